// Stand-in for the host platform (kd.bos.algox): opens a job session (the name is only a label) of the in-memory job engine.
package kd.bos.algox;

public class AlgoX {

	public static JobSession createSession(String name) {
		return new JobSession();
	}
}
