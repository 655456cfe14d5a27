// Stand-in for the host platform (kd.bos.algo): a source of rows for a job session.
package kd.bos.algo;

public interface Input {
}
