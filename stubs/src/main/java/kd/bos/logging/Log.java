// Stand-in for the host platform (kd.bos.logging): the logger interface; `{}` placeholders take the arguments in turn, and a Throwable left over is logged with its stack.
package kd.bos.logging;

public interface Log {

	void info(String format, Object... args);

	void warn(String format, Object... args);

	void error(String format, Object... args);

	void error(Throwable t);

	void debug(String format, Object... args);

	boolean isDebugEnabled();
}
