// Stand-in for the maker's framework class com.coreframework.vo.ServiceResult, which no registry
// serves: a ReturnValue that also carries a result.
package com.coreframework.vo;

public class ServiceResult<T> extends ReturnValue {
	private static final long serialVersionUID = 1L;
	private T result;

	public ServiceResult(int code, String message) {
		super(code, message);
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
