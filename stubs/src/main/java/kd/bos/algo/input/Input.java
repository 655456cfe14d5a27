// Stand-in for the host platform (kd.bos.algo.input): a source of rows for a job session.
package kd.bos.algo.input;

public interface Input {
}
