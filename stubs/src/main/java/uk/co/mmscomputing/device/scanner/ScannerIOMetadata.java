/*
 * Stand-in for the TWAIN library (uk.co.mmscomputing.device.scanner): one event of an acquisition,
 * the image (ACQUIRED), the error (EXCEPTION) or the end of the acquisition (STATECHANGE, finished).
 * See Scanner.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;

public class ScannerIOMetadata {

    public static final Type ACQUIRED = new Type("ACQUIRED");
    public static final Type EXCEPTION = new Type("EXCEPTION");
    public static final Type STATECHANGE = new Type("STATECHANGE");

    private final BufferedImage image;
    private final Exception exception;
    private final boolean finished;

    ScannerIOMetadata(BufferedImage image, Exception exception, boolean finished) {
        this.image = image;
        this.exception = exception;
        this.finished = finished;
    }

    public BufferedImage getImage() {
        return image;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isFinished() {
        return finished;
    }

    public static final class Type {
        private final String name;

        private Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
