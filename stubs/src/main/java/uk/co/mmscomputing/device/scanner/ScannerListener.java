/*
 * Stand-in for the TWAIN library (uk.co.mmscomputing.device.scanner): receives the events of an
 * acquisition. See Scanner.
 */
package uk.co.mmscomputing.device.scanner;

public interface ScannerListener {

    void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata);
}
