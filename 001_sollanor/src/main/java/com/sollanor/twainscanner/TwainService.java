package com.sollanor.twainscanner;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.apache.log4j.Logger;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;

/**
 * One acquisition from a TWAIN scanner. The callback is called exactly once: "Success" with the
 * image, "Canceled" when the acquisition ends with no image, "Failure" on an error, "Unavailable"
 * when the scanner is not there.
 */
public class TwainService implements ScannerListener {

    private static final Logger logger = Logger.getLogger(TwainService.class);

    private final Scanner scanner;
    private final TwainScannerCallback callback;
    private final boolean available;
    private boolean called;

    public TwainService(String device, TwainScannerCallback callback) throws ScannerIOException {
        this.callback = callback;
        this.scanner = Scanner.getDevice();
        this.available = Arrays.asList(scanner.getDeviceNames()).contains(device);
        if (available) {
            scanner.select(device);
            scanner.addListener(this);
        } else {
            logger.warn("Scanner Twain indisponible : " + device);
        }
    }

    public void aquire() throws ScannerIOException {
        if (available) {
            scanner.acquire();
        } else {
            onScan(null, "Unavailable");
        }
    }

    public void release() {
        scanner.removeListener(this);
    }

    @Override
    public void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
        if (ScannerIOMetadata.ACQUIRED.equals(type)) {
            BufferedImage image = metadata.getImage();
            onScan(image, image != null ? "Success" : "Canceled");
        } else if (ScannerIOMetadata.EXCEPTION.equals(type)) {
            logger.warn("Erreur lors de l'acquisition", metadata.getException());
            onScan(null, "Failure");
        } else if (ScannerIOMetadata.STATECHANGE.equals(type) && metadata.isFinished()) {
            onScan(null, "Canceled");
        }
    }

    private synchronized void onScan(BufferedImage image, String state) {
        if (!called) {
            called = true;
            callback.onScan(image, state);
        }
    }
}
