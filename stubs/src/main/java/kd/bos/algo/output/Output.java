// Stand-in for the host platform (kd.bos.algo.output): the common type of the sinks a job session writes to.
package kd.bos.algo.output;

public abstract class Output {
}
