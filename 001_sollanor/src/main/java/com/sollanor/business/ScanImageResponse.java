package com.sollanor.business;

/**
 * Answer of a scan: the upload server's answer, or the scan's state.
 */
public class ScanImageResponse extends AbstractResponse {

	private String response;

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
