package com.sollanor.business;

/**
 * JSON answer of the HTTP service: errCode 0 when all went well, errLib the message of an error.
 */
public abstract class AbstractResponse {

	private int errCode;
	private String errLib;

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrLib() {
		return errLib;
	}

	public void setErrLib(String errLib) {
		this.errLib = errLib;
	}
}
