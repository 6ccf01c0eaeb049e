package com.sollanor.twainscanner;

import java.awt.image.BufferedImage;

/**
 * Called once at the end of each acquisition: with the image and "Success", or with no image and
 * "Canceled", "Failure" or "Unavailable".
 */
public interface TwainScannerCallback {

    void onScan(BufferedImage image, String state);
}
