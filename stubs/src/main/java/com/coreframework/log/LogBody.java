// Stand-in for the maker's framework class com.coreframework.log.LogBody, which no registry
// serves: collects what is set, in order, for one log line.
package com.coreframework.log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogBody {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public static LogBody me() {
		return new LogBody();
	}

	public LogBody set(Throwable e) {
		return set("exception", e);
	}

	public LogBody set(String key, Object value) {
		values.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
