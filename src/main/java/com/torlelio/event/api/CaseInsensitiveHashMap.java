package com.torlelio.event.api;

import java.util.HashMap;

/**
 * Parameter map of an EventMessage: put and get match a key in any case, while each key keeps
 * the case it was last put with.
 */
public class CaseInsensitiveHashMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public Object put(String key, Object value) {
		Object old = super.remove(keyOf(key));
		super.put(key, value);
		return old;
	}

	@Override
	public Object get(Object key) {
		return super.get(keyOf(key));
	}

	/** The key as it is stored, when one matches ignoring case; else the key as given. */
	private Object keyOf(Object key) {
		if (key instanceof String && !super.containsKey(key))
			for (String k : keySet())
				if (k.equalsIgnoreCase((String) key))
					return k;
		return key;
	}
}
