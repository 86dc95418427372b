// Stand-in for the maker's framework class com.coreframework.log.Logger, which no registry serves:
// hands on to java.util.logging.
package com.coreframework.log;

public class Logger {
	private static final Logger INSTANCE = new Logger();
	private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.coreframework");

	public static Logger get() {
		return INSTANCE;
	}

	public void debug(String message) {
		log.fine(message);
	}

	public void error(String message, LogBody body) {
		log.severe(message + " " + body);
	}
}
