// Stand-in for the host platform (kd.bos.logging): hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		return new JulLog(Logger.getLogger(cls.getName()));
	}

	private static final class JulLog implements Log {

		private final Logger logger;

		JulLog(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void info(String format, Object... args) {
			log(Level.INFO, format, args);
		}

		@Override
		public void warn(String format, Object... args) {
			log(Level.WARNING, format, args);
		}

		@Override
		public void error(String format, Object... args) {
			log(Level.SEVERE, format, args);
		}

		@Override
		public void error(Throwable t) {
			logger.log(Level.SEVERE, String.valueOf(t), t);
		}

		@Override
		public void debug(String format, Object... args) {
			log(Level.FINE, format, args);
		}

		@Override
		public boolean isDebugEnabled() {
			return logger.isLoggable(Level.FINE);
		}

		private void log(Level level, String format, Object[] args) {
			if (!logger.isLoggable(level)) {
				return;
			}
			// a Throwable left over after the placeholders is logged with its stack, as slf4j does
			StringBuilder sb = new StringBuilder();
			int argIdx = 0;
			int from = 0;
			String text = String.valueOf(format);
			int at;
			// Unlike slf4j, an escaped \{} is not printed as literal braces here: the backslash
			// stays and the braces take the next argument like any other placeholder.
			while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIdx < args.length) {
				sb.append(text, from, at).append(args[argIdx++]);
				from = at + 2;
			}
			sb.append(text.substring(from));
			Throwable thrown = null;
			if (args != null && argIdx < args.length && args[args.length - 1] instanceof Throwable) {
				thrown = (Throwable) args[args.length - 1];
			}
			logger.log(level, sb.toString(), thrown);
		}
	}
}
