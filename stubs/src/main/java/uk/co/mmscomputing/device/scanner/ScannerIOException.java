/*
 * Stand-in for the TWAIN library (uk.co.mmscomputing.device.scanner): the error of a scanner
 * operation. See Scanner.
 */
package uk.co.mmscomputing.device.scanner;

import java.io.IOException;

public class ScannerIOException extends IOException {

    public ScannerIOException(String message) {
        super(message);
    }
}
