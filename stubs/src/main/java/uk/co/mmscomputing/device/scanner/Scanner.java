/*
 * Stand-in for the TWAIN library (uk.co.mmscomputing.device.scanner), which no registry serves.
 * Its devices are the image files of the folder named by the environment variable SCANNER_STUB_DIR
 * (device name = file name without its extension; no device when the variable is unset).
 * acquire() delivers the selected device's image to the listeners, from another thread as TWAIN does.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Rescans the folder at each getDeviceNames or select call and names each file by its text before
 * the last dot, keeping a leading-dot name whole, so files sharing that text give one device.
 * acquire reads the selected file on a new thread and sends listeners the image or the error, then
 * one finished state change.
 */
public class Scanner {

    public static final String FOLDER_VARIABLE = "SCANNER_STUB_DIR";

    private final List<ScannerListener> listeners = new CopyOnWriteArrayList<>();
    private File selected;

    public static Scanner getDevice() {
        return new Scanner();
    }

    public String[] getDeviceNames() throws ScannerIOException {
        return devices().keySet().toArray(new String[0]);
    }

    public void select(String name) throws ScannerIOException {
        File file = devices().get(name);
        if (file == null) {
            throw new ScannerIOException("Scanner inconnu : " + name);
        }
        selected = file;
    }

    public void addListener(ScannerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScannerListener listener) {
        listeners.remove(listener);
    }

    public void acquire() throws ScannerIOException {
        if (selected == null) {
            throw new ScannerIOException("Aucun scanner sélectionné");
        }
        final File file = selected;
        new Thread(() -> {
            try {
                BufferedImage image = ImageIO.read(file);
                if (image == null) {
                    throw new IOException("Format d'image non reconnu : " + file);
                }
                fire(ScannerIOMetadata.ACQUIRED, new ScannerIOMetadata(image, null, false));
            } catch (IOException e) {
                fire(ScannerIOMetadata.EXCEPTION, new ScannerIOMetadata(null, e, false));
            }
            fire(ScannerIOMetadata.STATECHANGE, new ScannerIOMetadata(null, null, true));
        }, "twain-acquisition").start();
    }

    private void fire(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
        for (ScannerListener listener : listeners) {
            listener.update(type, metadata);
        }
    }

    private static Map<String, File> devices() throws ScannerIOException {
        Map<String, File> devices = new TreeMap<>();
        String folder = System.getenv(FOLDER_VARIABLE);
        if (folder == null) {
            return devices;
        }
        File[] files = new File(folder).listFiles(File::isFile);
        if (files == null) {
            throw new ScannerIOException("Dossier des scanners illisible : " + folder);
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            devices.put(dot > 0 ? name.substring(0, dot) : name, file);
        }
        return devices;
    }
}
