// Stand-in for the maker's class com.common.json.JSONObject, which no registry serves: hands on
// to org.json, and getJSONObject returns this type.
package com.common.json;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	@Override
	public JSONObject getJSONObject(String key) {
		org.json.JSONObject value = super.getJSONObject(key);
		if (value instanceof JSONObject)
			return (JSONObject) value;
		JSONObject copy = new JSONObject();
		for (String k : value.keySet())
			copy.put(k, value.get(k));
		return copy;
	}
}
