// Stand-in for the host platform (kd.bos.algo.output): a sink that drops its rows (the job runs only for its side effects).
package kd.bos.algo.output;

public class IgnoreOutput extends Output {
}
