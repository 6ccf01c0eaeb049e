package com.sollanor.business;

/**
 * Answer of the scanner list: one scanner name a line.
 */
public class ScannerConfigResponse extends AbstractResponse {

	private String scannerConfig;

	public String getScannerConfig() {
		return scannerConfig;
	}

	public void setScannerConfig(String scannerConfig) {
		this.scannerConfig = scannerConfig;
	}
}
