// Stand-in for the maker's framework class com.coreframework.vo.ReturnValue, which no registry
// serves: only the members this project calls. It travels back over the remoting, so it is
// Serializable.
package com.coreframework.vo;

import java.io.Serializable;

public class ReturnValue implements Serializable {
	private static final long serialVersionUID = 1L;
	private int code;
	private String message;

	public ReturnValue(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
