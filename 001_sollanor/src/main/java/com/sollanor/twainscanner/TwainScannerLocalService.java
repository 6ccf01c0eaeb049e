/*
 * Lists the scanners attached to this machine and scans one page on request, then uploads the
 * image and reports the outcome in a response object. Each operation takes one of two routes: the
 * TWAIN library, or a PowerShell script that drives WIA. The scripts are written into the
 * configuration directory on first use and reused afterwards. The script route reads the script's
 * standard output and treats lines starting with OK or KO as the result. Both routes send the
 * image file through MyUtil.uploadScannedFlux with the same form fields. In test mode, four fixed
 * fake scanner names are added to the list and are answered without touching any driver.
 */
package com.sollanor.twainscanner;

import com.sollanor.MyEasyLocalService;
import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sollanor.MyUtil;
import com.sollanor.business.ScanImageResponse;
import com.sollanor.business.ScannerConfigResponse;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerIOException;

public class TwainScannerLocalService {

    private static final Logger logger = Logger.getLogger(TwainScannerLocalService.class);

    /**
     * Device names offered only in test mode; onScanImageTwain matches the requested device
     * against them exactly to choose a canned outcome.
     */
    private static final String UNAVAILABLE_SCANNER = "[TEST] Indisponible";
    private static final String FAILURE_SCANNER = "[TEST] Échec";
    private static final String CANCELED_SCANNER = "[TEST] Annulation";
    private static final String IMAGE_SCANNER = "[TEST] Image";

    /**
     * Shared log message for the IOException handlers of both PowerShell routes and the script
     * writers.
     */
    private static final String IOEXCEPTION = "IOException";

    /**
     * Returns null whenever the chosen listing route fails: script creation failed, an
     * IOException, or a ScannerIOException. Otherwise it returns one scanner name per line.
     */
    public ScannerConfigResponse onScannerConfig(boolean isPowerShell) {
        String scannerConfig;
        if (!isPowerShell) {
            scannerConfig = scannerConfigTwain();
        } else {
            scannerConfig = scannerConfigPowerShell();
        }
        if (scannerConfig == null) {
            return null;
        }
        ScannerConfigResponse res = new ScannerConfigResponse();
        res.setScannerConfig(scannerConfig);
        return res;
    }

    /**
     * Runs the WIA listing script and collects one scanner name per output line. It also calls
     * waitFor, so the request waits until PowerShell exits.
     */
    private String scannerConfigPowerShell() {
        String fileName = "detect_scan_1.ps1";
        // An existing script file is reused as it is, so a change to the script text only takes
        // effect under a new file name.
        if (!creationScriptConfigIfNotExist(fileName)) {
            return null;
        }
        try {
            StringBuilder command = basePowerShell(fileName);
            Process powerShellProcess = Runtime.getRuntime().exec(command.toString());

            // Fermer le canal de sortie après l'exécution de la commande
            powerShellProcess.getOutputStream().close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));

            // Names are joined with a newline and no trailing separator. For example, two scanners
            // A and B give "A\nB".
            StringBuilder scanners = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!StringUtil.isEmpty(line)) {
                    // PowerShell prints the object list as a table with the property name as
                    // header and a dash underline. The 11 dashes match the 11 letters of
                    // ScannerName, so both header lines are dropped and only device names remain.
                    if (!"ScannerName".equals(line) && !"-----------".equals(line)) {
                        logger.info("Scanner PowerShell disponible : " + line);
                        if (scanners.length() > 0) {
                            scanners.append("\n");
                        }
                        scanners.append(line);
                    }
                }
            }

            // Standard output is read to its end before waitFor, so the child never blocks on a
            // full output pipe while this thread waits for it to exit.
            reader.close();
            powerShellProcess.waitFor();

            // The test names are appended after the real ones, in the same newline-joined format
            // the caller splits on.
            ajoutScannerTestMode(scanners);

            // Retourner la liste sous forme de chaîne
            return scanners.toString();

        } catch (IOException e) {
            logger.warn(IOEXCEPTION, e);
            return null;
        } catch (InterruptedException e) {
            logger.warn("InterruptedException", e);
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Builds a single command string, e.g. powershell.exe -File "<configDir>detect_scan_1.ps1".
     * The quotes keep a directory that contains spaces in one argument.
     */
    private StringBuilder basePowerShell(String script) {
        StringBuilder command = new StringBuilder();
        command.append("powershell.exe -File");
        command.append(" \"");
        // No separator is inserted between the directory and the script name, so the path is only
        // well formed when getConfigDir() ends with one.
        command.append(MyEasyLocalServiceConfiguration.getConfigDir());
        command.append(script);
        command.append("\"");
        return command;
    }

    /**
     * Asks the TWAIN source manager for its device names and joins them with newlines. Null and
     * empty names are skipped. A ScannerIOException turns the whole result into null.
     */
    private String scannerConfigTwain() {
        Scanner scanner = null;
        try {
            StringBuilder scanners = new StringBuilder();
            scanner = Scanner.getDevice();
            for (String deviceName : scanner.getDeviceNames()) {
                // Skipping empty names means no blank line is produced for a source that reports
                // no name.
                if (deviceName != null && deviceName.length() > 0) {
                    logger.info("Scanner Twain disponible : " + deviceName);
                    if (scanners.length() > 0) {
                        scanners.append("\n");
                    }
                    scanners.append(deviceName);
                }
            }

            // The test names are added even when the driver returned no device. In that case the
            // result begins with a newline, because ajoutScannerTestMode always writes the
            // separator first.
            ajoutScannerTestMode(scanners);

            return scanners.toString();

        } catch (ScannerIOException e) {
            logger.warn("Exception", e);
            return null;
        }
    }

    /**
     * Only acts when test mode is on. Each fake name is preceded by a newline, matching the format
     * the callers build.
     */
    private void ajoutScannerTestMode(StringBuilder scanners) {
        if (MyEasyLocalService.isTestMode()) {
            scanners.append("\n");
            scanners.append(UNAVAILABLE_SCANNER);
            scanners.append("\n");
            scanners.append(FAILURE_SCANNER);
            scanners.append("\n");
            scanners.append(CANCELED_SCANNER);
            scanners.append("\n");
            scanners.append(IMAGE_SCANNER);
        }
    }

    /**
     * Only the exact text true in the powerShell parameter selects the script route. An absent or
     * differently written value falls through to TWAIN.
     */
    public ScanImageResponse onScanImage(HttpServletRequest httpServletRequest) {
        boolean isPowerShell = "true".equals(httpServletRequest.getParameter("powerShell"));
        if (!isPowerShell) {
            return onScanImageTwain(httpServletRequest);
        } else {
            return onScanImagePowerShell(httpServletRequest);
        }
    }

    /**
     * Runs the versioned WIA scan script with the scan settings from the request. It parses the
     * OK/KO line from its output and, on OK, uploads the saved file and deletes it. It returns
     * null when the script cannot be created or the process fails with an exception.
     */
    private ScanImageResponse onScanImagePowerShell(HttpServletRequest httpServletRequest) {
        ScanImageResponse res = new ScanImageResponse();
        String jSessionId = httpServletRequest.getParameter("jSessionId");
        String uploadUrl = httpServletRequest.getParameter("uploadUrl");
        String device = httpServletRequest.getParameter("device");
        String fileDbPath = httpServletRequest.getParameter("path");
        String clientId = httpServletRequest.getParameter("clientId");
        String visiteGroupId = httpServletRequest.getParameter("visiteGroupId");
        String factureId = httpServletRequest.getParameter("factureId");
        // An absent or empty filename parameter becomes an empty string, so the upload field is
        // never null.
        String filename = (httpServletRequest.getParameter("filename") != null && httpServletRequest.getParameter("filename").length() > 0) ? httpServletRequest.getParameter("filename") : "";

        String modeScan = httpServletRequest.getParameter("modeScan");
        String color = httpServletRequest.getParameter("color");
        String resolution = httpServletRequest.getParameter("resolution");
        String brightness = httpServletRequest.getParameter("brightness");
        String contrast = httpServletRequest.getParameter("contrast");

        // The version is part of the script file name. Raising it forces a fresh script to be
        // written, because an existing file is never overwritten.
        int version = 2;
        // Si on change de version du script, supprimer celui qui n'est plus utilisé.
        for (int i = version - 1; i < version; i++) {
            // With version 2 the loop runs once, for i = 1, so only scanWIA_1.ps1 is removed if it
            // is still present.
            File oldVersion = new File(MyEasyLocalServiceConfiguration.getConfigDir(), "scanWIA_" + i + ".ps1");
            if (oldVersion.exists()) {
                if (oldVersion.delete()) {
                    logger.error("Suppression ancienne version de scan PowerShell :  scanWIA_" + i + ".ps1");
                }
            }
        }

        String fileName = "scanWIA_" + version + ".ps1";
        if (!creationScriptScanImageIfNotExist(fileName)) {
            return null;
        }
        try {

            // The arguments are passed as an array, so Runtime.exec does no splitting of its own,
            // and quoteArgument makes each value survive the Windows command-line parsing of
            // powershell.exe. String.valueOf passes an absent parameter as the text null.
            String[] command = {
                    "powershell.exe",
                    "-File",
                    quoteArgument(MyEasyLocalServiceConfiguration.getConfigDir() + fileName),
                    "-modeScan",
                    quoteArgument(String.valueOf(modeScan)),
                    "-scannerName",
                    quoteArgument(String.valueOf(device)),
                    "-color",
                    quoteArgument(String.valueOf(color)),
                    "-resolution",
                    quoteArgument(String.valueOf(resolution)),
                    "-brightness",
                    quoteArgument(String.valueOf(brightness)),
                    "-contrast",
                    quoteArgument(String.valueOf(contrast))
            };

            logger.info(String.join(" ", command));

            // The process starts before the focus thread, so the thread has a WIA window to look
            // for during its retries.
            Process powerShellProcess = Runtime.getRuntime().exec(command);

            // Runs on its own thread and does not block this request. With wait set it makes up to
            // three passes 500 ms apart, giving the scan dialog about 1.5 seconds to appear.
            setFocusOnPowerShellWindow(true);

            // Fermer le canal de sortie après l'exécution de la commande
            powerShellProcess.getOutputStream().close();

            // Only standard output is read. The script reports everything through Write-Host,
            // which PowerShell -File writes to that stream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!StringUtil.isEmpty(line)) {
                    logger.info("scanImage " + line);
                    // The length check keeps substring(0, 2) from failing on a one-character line.
                    // Lines with any other prefix are only logged, such as the Scanner detected
                    // trace lines.
                    if (line.length() >= 2) {
                        // Every matching line overwrites the result, so the last OK or KO printed
                        // wins. The KO response keeps the space after the prefix because it is not
                        // trimmed.
                        if ("KO".equals(line.substring(0, 2))) {
                            // KO suivi du type d'erreur
                            res.setErrCode(-1);
                            res.setErrLib(line);
                            res.setResponse(line.substring(2));
                        } else if ("OK".equals(line.substring(0, 2))) {
                            // OK suivi chemin fichier responseFile
                            res.setErrCode(0);
                            res.setResponse(line.substring(2).trim());
                        }
                    }
                }
            }

            // Only an OK line sets the code to 0 here. After OK, the response holds the path of
            // the saved image, which is replaced below by the upload result or by a message.
            if (res.getErrCode() == 0) {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("path", fileDbPath);
                fields.put("filename", filename);
                fields.put("clientId", clientId);
                fields.put("visiteId", visiteGroupId);
                fields.put("reLoadFile", "false");
                fields.put("scan", "true");
                // When an invoice id is sent, it is forwarded and conversion is requested.
                // Otherwise convert is explicitly false.
                if (factureId != null) {
                    fields.put("factureId", factureId);
                    fields.put("convert", "true");
                } else {
                    fields.put("convert", "false");
                }
                // The path comes from the script's OK line, e.g. "OK <TEMP>\<timestamp>.png" gives
                // <TEMP>\<timestamp>.png after the prefix is removed and the text trimmed.
                File tempFile = new File(res.getResponse());
                if (tempFile.exists()) {
                    logger.info("upload file to MEO server");
                    // The temporary file is deleted only after the upload call returns, and the
                    // upload's result text becomes the response.
                    final String result = MyUtil.uploadScannedFlux(tempFile, uploadUrl, jSessionId, logger, fields, MyEasyLocalService.getVersion());
                    logger.info("file uploaded to MEO server");
                    if (tempFile.delete()) {
                        logger.info("delete : " + tempFile.getPath());
                    }

                    res.setResponse(result);
                } else {
                    // The error code stays 0 in this branch, so a caller can only tell this case
                    // apart by the message text.
                    String message = "Le fichier " + res.getResponse() + " n'exite pas";
                    logger.info(message);
                    res.setResponse(message);
                }
            }

            // waitFor comes after all output has been read and the upload has finished, so the
            // request returns only once PowerShell has exited.
            reader.close();
            powerShellProcess.waitFor();

            return res;
        } catch (IOException e) {
            logger.warn(IOEXCEPTION, e);
            return null;
        } catch (InterruptedException e) {
            logger.warn("InterruptedException", e);
            Thread.currentThread().interrupt();
            return null;
        }
    }



   /**
    * Looks for any top-level window whose title contains the WIA acquisition text and brings it to
    * the front. The search is done in a background thread. wait chooses between three delayed
    * passes and one immediate pass.
    */
   public void setFocusOnPowerShellWindow(boolean wait) {
        // The title is compared in lower case against lower-cased window text, so the match
        // ignores case and only needs the substring.
        final String lookedUpWindowTitle = "acquisition des données";
        (new Thread(new Runnable() {
            // Kept as a field of the Runnable because the inner callback cannot assign a captured
            // local. Once it is set, the outer loop stops after the current pass.
            boolean found;

            public void run() {
                logger.info("Tentative de focus sur la fenêtre " + lookedUpWindowTitle);
                final User32 user32 = User32.INSTANCE;
                // On lance une callback pour récupérer la liste de toutes les pages cadre et leur identifiant
                int maxTries = wait ? 3 : 1;
                // Each pass enumerates all top-level windows. With wait, the 500 ms sleep comes
                // before every pass, including the first.
                for (int tries = 0; !found && tries < maxTries; tries++) {
                    if (wait) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The callback returns true in every case, so enumeration continues after a
                    // match and every matching window in that pass is raised.
                    user32.EnumWindows(new WinUser.WNDENUMPROC() {
                        @Override
                        public boolean callback(WinDef.HWND hWnd, Pointer userdata) {
                            // Titles longer than 511 characters are cut by GetWindowText to fit
                            // the buffer, and Native.toString stops at the terminating null
                            // character.
                            char[] windowText = new char[512];
                            user32.GetWindowText(hWnd, windowText, windowText.length);
                            String wText = Native.toString(windowText).toLowerCase();

                            if (!wText.isEmpty()) {
                                if (wText.contains(lookedUpWindowTitle)) {
                                    try {
                                        // Simule une action de la molette avant le passage au premier plan
                                        Robot r = new Robot();
                                        r.mouseWheel(0);
                                    } catch (AWTException e) {
                                        e.printStackTrace();
                                    }
                                    logger.info("La fenêtre " + wText + " ressemble à une fenêtre " + lookedUpWindowTitle + ", passage au premier plan");
                                    // The window is made the foreground window first, then
                                    // SetWindowPos is called with a special insert-after handle
                                    // and flags, leaving its position and size at 0,0,0,0.
                                    user32.SetForegroundWindow(hWnd);
                                    user32.SetWindowPos(hWnd, new WinDef.HWND(Pointer.createConstant(-1)), 0, 0, 0, 0, 3);
                                    found = true;
                                }
                            }
                            return true;
                        }
                    }, null);
                }
            }
        })).start();
    }

    /**
     * Starts a TWAIN acquisition for the requested device and blocks on a latch until the callback
     * has handled the image or reported a state. It always returns the response object, filled by
     * the callback.
     */
    public ScanImageResponse onScanImageTwain(HttpServletRequest httpServletRequest) {
        final ScanImageResponse res = new ScanImageResponse();
        // Count of one: the callback releases it on every path, whether the upload succeeded or
        // failed or no image was delivered.
        final CountDownLatch latch = new CountDownLatch(1);
        String jSessionId = httpServletRequest.getParameter("jSessionId");
        String uploadUrl = httpServletRequest.getParameter("uploadUrl");
        final String device = httpServletRequest.getParameter("device");
        String fileDbPath = httpServletRequest.getParameter("path");
        String clientId = httpServletRequest.getParameter("clientId");
        String visiteGroupId = httpServletRequest.getParameter("visiteGroupId");
        String factureId = httpServletRequest.getParameter("factureId");
        String filename = (httpServletRequest.getParameter("filename") != null && httpServletRequest.getParameter("filename").length() > 0) ? httpServletRequest.getParameter("filename") : "";

        // Called by TwainService when acquisition ends, or directly below for test devices and
        // driver errors. It fills res and must count the latch down exactly once on each path.
        TwainScannerCallback scannerCallback = new TwainScannerCallback() {
            @Override
            public void onScan(BufferedImage image, String state) {
                if (image != null) {
                    File tempFile;
                    try {
                        // The image is written as PNG to a temporary file named MELSScanFile*.png,
                        // which is the file that gets uploaded.
                        tempFile = File.createTempFile("MELSScanFile", ".png");
                        ImageIO.write(image, "png", tempFile);
                    } catch (IOException e) {
                        logger.warn("Erreur lors de la récupération des données d'image", e);
                        res.setResponse("Failure");
                        latch.countDown();
                        return;
                    }
                    // A zero-byte file means ImageIO wrote nothing for this image, so the upload
                    // is skipped and Failure reported.
                    if (tempFile.length() == 0) {
                        logger.warn("Le fichier scanné est vide, abandon");
                        res.setResponse("Failure");
                        latch.countDown();
                        return;
                    }
                    // Same upload fields as the PowerShell route, so the server receives one
                    // format from either scanning method.
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("path", fileDbPath);
                    fields.put("filename", filename);
                    fields.put("clientId", clientId);
                    fields.put("visiteId", visiteGroupId);
                    fields.put("reLoadFile", "false");
                    fields.put("scan", "true");
                    if (factureId != null) {
                        fields.put("factureId", factureId);
                        fields.put("convert", "true");
                    } else {
                        fields.put("convert", "false");
                    }
                    logger.info("upload file to MEO server");
                    final String result = MyUtil.uploadScannedFlux(tempFile, uploadUrl, jSessionId, logger, fields, MyEasyLocalService.getVersion());
                    logger.info("file uploaded to MEO server");
                    logger.info(tempFile.toString());
                    tempFile.delete();
                    res.setResponse(result);
                } else {
                    // With no image, the state text becomes the response, e.g. Unavailable,
                    // Canceled or Failure.
                    res.setResponse(state);
                }
                // Reached after a successful upload or when no image was given. The two early
                // returns above count down on their own.
                latch.countDown();
            }
        };

        // Si le mode de test de l'application est activé, ne pas interroger les drivers TWAIN pour les
        // tests mais retourner les données de test injectées par .getTestImage()
        if (MyEasyLocalService.isTestMode()) {
            // Each fake device calls the callback synchronously on this thread and returns without
            // waiting on the latch. A device name outside the four falls through to real TWAIN.
            if (UNAVAILABLE_SCANNER.equals(device)) {
                scannerCallback.onScan(null, "Unavailable");
                return res;
            } else if (CANCELED_SCANNER.equals(device)) {
                scannerCallback.onScan(null, "Canceled");
                return res;
            } else if (FAILURE_SCANNER.equals(device)) {
                scannerCallback.onScan(null, "Failure");
                return res;
            } else if (IMAGE_SCANNER.equals(device)) {
                // Test image is decoded and run through the full upload path. A decoding error is
                // reported as Failure instead.
                InputStream is = MyEasyLocalService.getTestImage();
                try {
                    scannerCallback.onScan(ImageIO.read(is), "Success");
                } catch (IOException ioe) {
                    logger.warn("Error while sending test image", ioe);
                    scannerCallback.onScan(null, "Failure");
                    return res;
                } finally {
                    IOUtils.closeQuietly(is);
                }
                return res;
            }
        }

        // The service is released in finally, so the driver is freed even when the wait is
        // interrupted.
        try {
            TwainService twainService = new TwainService(device, scannerCallback);
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Lancement de l'acquisition depuis le scanner");
                }
                // The call returns before the scan completes. The result arrives later through the
                // callback, which is why the latch is awaited next.
                twainService.aquire();
                if (logger.isDebugEnabled()) {
                    logger.debug("Attente de la fin de l'acquisition des données");
                }
                // Blocks with no timeout until the callback counts the latch down.
                latch.await();
                if (logger.isDebugEnabled()) {
                    logger.debug("Fin du processus d'acquisition");
                }
            } finally {
                twainService.release();
            }
            twainService = null;
        } catch (InterruptedException e) {
            logger.warn("Exception", e);
        } catch (ScannerIOException e) {
            logger.warn("Erreur lors de l'interaction avec le scanner", e);
            // A driver error is turned into a Failure response through the same callback, which
            // also counts the latch down.
            scannerCallback.onScan(null, "Failure");
        }
        return res;
    }

    /**
     * Writes the WIA listing script on first use. The script outputs one object per device with a
     * ScannerName property, which gives the table scannerConfigPowerShell parses. Returns true
     * when the file exists or was written.
     */
    private boolean creationScriptConfigIfNotExist(String fileName) {

        File scriptFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);
        // Existing files are never checked or rewritten. A partly written file from an earlier
        // failure would be reused as it is.
        if (!scriptFile.exists()) {
            try {
                // createNewFile returns false when the file appeared between the exists check and
                // this call. That case is logged and reported as failure.
                if (scriptFile.createNewFile()) {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile.getAbsoluteFile()));

                    bw.newLine();
                    writeLine(bw, "$deviceManager = New-Object -ComObject WIA.DeviceManager");
                    writeLine(bw,"");
                    writeLine(bw,"# Récupérer la liste des scanners");
                    writeLine(bw,"$scannerList = @()");
                    writeLine(bw,"foreach ($deviceInfo in $deviceManager.DeviceInfos) {");
                    writeLine(bw,"    $scannerList += $deviceInfo.Properties | Where-Object { $_.Name -eq \"Name\" } | Select-Object -ExpandProperty Value");
                    writeLine(bw,"}");
                    writeLine(bw,"");
                    writeLine(bw,"# Associer les scanners avec les périphériques PnP correspondants");
                    writeLine(bw,"$scannerInfoList = @()");
                    writeLine(bw,"for ($i = 0; $i -lt $scannerList.Count; $i++) {");
                    writeLine(bw,"    $scanner = $scannerList[$i]");
                    writeLine(bw,"    $scannerInfoList += [PSCustomObject]@{");
                    writeLine(bw,"        ScannerName = $scanner");
                    writeLine(bw,"    }");
                    writeLine(bw,"}");
                    writeLine(bw,"");
                    writeLine(bw,"# Afficher les informations");
                    writeLine(bw,"$scannerInfoList");

                    bw.close();

                    // The execution policy is adjusted only right after a new script is written,
                    // not on later runs that reuse the file.
                    MyUtil.changeExecutionPolicy();
                    return true;
                } else {
                    logger.warn("Création du fichier " + fileName + " impossible");
                    return false;
                }
            } catch (IOException e) {
                logger.warn(IOEXCEPTION, e);
                return false;
            }
        } else {
            return true;
        }
    }
    /**
     * Each script line ends with the platform line separator from BufferedWriter.newLine.
     */
    private void writeLine(BufferedWriter bw, String ligne) throws IOException {
        bw.write(ligne);
        bw.newLine();
    }

    /**
     * Wraps a value in double quotes by the Windows command-line rules. Backslashes count only
     * when they come before a quote. For example, a"b becomes "a\"b", x\" becomes "x\\\"", and
     * C:\dir\ becomes "C:\dir\\".
     */
    private static String quoteArgument(String value) {
        StringBuilder sb = new StringBuilder("\"");
        // Backslashes are counted rather than copied at once, because how many to write depends on
        // what follows them.
        int backslashes = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                backslashes++;
            } else if (c == '"') {
                // Before a quote, the run of n backslashes is doubled and one more is added to
                // escape the quote. For example, one backslash gives three.
                for (int j = 0; j < backslashes * 2 + 1; j++) {
                    sb.append('\\');
                }
                sb.append(c);
                backslashes = 0;
            } else {
                // Before any other character, backslashes are literal and are copied unchanged.
                for (int j = 0; j < backslashes; j++) {
                    sb.append('\\');
                }
                sb.append(c);
                backslashes = 0;
            }
        }
        // A trailing run is doubled so that it does not escape the closing quote added next.
        for (int j = 0; j < backslashes * 2; j++) {
            sb.append('\\');
        }
        sb.append('"');
        return sb.toString();
    }


    /**
     * Writes the WIA scan script on first use. It takes mode, scanner name and image settings as
     * parameters and saves the scan as a PNG in the user's TEMP directory. The script prints OK
     * plus the path, or KO plus a reason, the lines that onScanImagePowerShell parses.
     */
    private boolean creationScriptScanImageIfNotExist(String fileName) {

        File scriptFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);
        if (!scriptFile.exists()) {
            try {
                if (scriptFile.createNewFile()) {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile.getAbsoluteFile()));

                    // These parameter names must match the -modeScan, -scannerName, -color,
                    // -resolution, -brightness and -contrast switches built in
                    // onScanImagePowerShell.
                    writeLine(bw, "Param(");
                    writeLine(bw, "[String]$modeScan,");
                    writeLine(bw, "[String]$scannerName,");
                    writeLine(bw, "[String]$color,");
                    writeLine(bw, "[String]$resolution,");
                    writeLine(bw, "[String]$brightness,");
                    writeLine(bw, "[String]$contrast");
                    writeLine(bw, ")");
                    writeLine(bw, "");

                    writeLine(bw, "# Créer une instance de CommonDialog pour interagir avec le scanner");
                    writeLine(bw, "$dialog = New-Object -ComObject WIA.CommonDialog");
                    writeLine(bw, "");

                    // Names and device ids are collected in parallel arrays, so index i in one
                    // list refers to the same device in the other.
                    writeLine(bw, "$deviceManager = New-Object -ComObject WIA.DeviceManager");
                    writeLine(bw, "");
                    writeLine(bw, "# Récupérer la liste des scanners");
                    writeLine(bw, "$scannerNameList = @()");
                    writeLine(bw, "$scannerIdList = @()");
                    writeLine(bw, "foreach ($deviceInfo in $deviceManager.DeviceInfos) {");
                    writeLine(bw, "    $scannerNameList += $deviceInfo.Properties | Where-Object { $_.Name -eq \"Name\" } | Select-Object -ExpandProperty Value");
                    writeLine(bw, "    $scannerIdList += $deviceInfo.DeviceID");
                    writeLine(bw, "}");
                    writeLine(bw, "");
                    writeLine(bw, "# Retrouver l'id du scanner MEO par défaut");
                    writeLine(bw, "$scannerInfoList = @()");
                    // Stays 0 unless a device name equals the requested name exactly. With several
                    // matches, the last one wins.
                    writeLine(bw, "$idScanner = 0");
                    writeLine(bw, "Write-Host \"Scanner configuré dans MEO\" $scannerName");
                    writeLine(bw, "for ($i = 0; $i -lt $scannerNameList.Count; $i++) {");
                    writeLine(bw, "    Write-Host \"Scanner detected\" ($i+1) $scannerNameList[$i]");
                    writeLine(bw, "    if($scannerNameList[$i] -eq $scannerName) {");
                    writeLine(bw, "        $idScanner = $scannerIdList[$i]");
                    writeLine(bw, "        Write-Host \"Scanner identified\" $scannerName \"ID:\" $idScanner");
                    writeLine(bw, "    }");
                    writeLine(bw, "}");
                    // An unknown or disconnected scanner yields a KO line, which the Java side
                    // stores as error code -1.
                    writeLine(bw, "if ($idScanner -eq 0) {");
                    writeLine(bw, "    Write-Host \"KO\" \"Le scanner\" $scannerName \"n'est pas connecté.\"");
                    writeLine(bw, "} else {");
                    writeLine(bw, "    try {");
                    writeLine(bw, "        $device = $deviceManager.DeviceInfos.Item($idScanner).connect()");
                    writeLine(bw, "");
                    // Mode 2 opens the driver's acquisition dialog. Any other value scans directly
                    // with the properties set below on the first item of the device.
                    writeLine(bw, "        if ($modeScan -eq \"2\") {");
                    writeLine(bw, "            # Affiche la fenêtre Numériser au moyen de Brother DS-640 (la même que quand MEO est configuré en WIA)");
                    writeLine(bw, "            # fonctionne mais les valeurs ci-dessous sont sans effet (sauf UseCommonUi)");
                    writeLine(bw, "            # 4 WiaImageIntent : UnspecifiedIntent 0, ColorIntent 1, GrayscaleIntent 2, TextIntent 4");
                    writeLine(bw, "            # 65536 WiaImageBias : MinimizeSize 65536, MaximizeQuality 131072");
                    writeLine(bw, "            # \"{B96B3CAF-0728-11D3-9D7B-0000F81EF32E}\" FormatID");
                    writeLine(bw, "            # 0 UseCommonUI : 0 (false) 1 (true) affiche une fenêtre supplémentaire pour sélectionner le scanner");
                    writeLine(bw, "            # 1 (true) retourne une erreur si l'utilisateur à annuler (L'utilisateur a annulé)");
                    writeLine(bw, "            $image = $dialog.ShowAcquireImage($device.Type, 4, 65536, \"{B96B3CAF-0728-11D3-9D7B-0000F81EF32E}\", 0, 1)");
                    writeLine(bw, "        } else {");
                    writeLine(bw, "            # Créer un objet pour le scanner sélectionné");
                    writeLine(bw, "            $scanner = $device.Items.Item(1)");
                    writeLine(bw, "");
                    writeLine(bw, "            # Configurer les propriétés de numérisation");
                    writeLine(bw, "            # WiaPropertyType 16 String, 5 Long, 4 UnsignedInteger, 15 ClassID");
                    // Each setting is applied only when its parameter is non-empty, and the new
                    // value is echoed as a trace line that the Java side only logs.
                    writeLine(bw, "            $scanner.Properties | ForEach-Object {");
                    writeLine(bw, "                #Write-Host \"scanner PropertyID: $($_.PropertyID), Name: $($_.Name), Value: $($_.Value), WiaPropertyType: $($_.Type)\"");
                    writeLine(bw, "                $oldValue = $_.Value");
                    writeLine(bw, "                if ($_.PropertyID -eq 6146 -and $color) {");
                    writeLine(bw, "                    $_.Value = $color  # 0 (défaut) Couleur, 1 Couleur, 2 Nuance de gris, 3 plante, 4 noir et blanc");
                    writeLine(bw, "                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"");
                    writeLine(bw, "                }");
                    writeLine(bw, "                if (($_.PropertyID -eq 6147 -or $_.PropertyID -eq 6148) -and $resolution)  {");
                    writeLine(bw, "                    $_.Value = $resolution  # 100, 150, 200, 300, 400, 600, 1200");
                    writeLine(bw, "                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"");
                    writeLine(bw, "                }");
                    writeLine(bw, "                if ($_.PropertyID -eq 6154 -and $brightness) {");
                    writeLine(bw, "                    $_.Value = $brightness  # 0 (défaut) à 50");
                    writeLine(bw, "                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"");
                    writeLine(bw, "                }");
                    writeLine(bw, "                if ($_.PropertyID -eq 6155 -and $contrast) {");
                    writeLine(bw, "                    $_.Value = $contrast  # 0 (défaut) à 50");
                    writeLine(bw, "                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"");
                    writeLine(bw, "                }");
                    writeLine(bw, "                if ($_.PropertyID -eq 4104) {");
                    writeLine(bw, "                    [String]$bitsPerPixel = \"1\" # 1 (défaut) à 24 mais plus on augmente plus le fichier est gros.");
                    writeLine(bw, "                    $_.Value = $bitsPerPixel");
                    writeLine(bw, "                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"");
                    writeLine(bw, "                }");
                    writeLine(bw, "                #if ($_.PropertyID -eq 4118) { # accès refusé en param de ShowAcquireImage ne change pas la taille");
                    writeLine(bw, "                #    $BufferSize = \"65536\" # 65536 ou 131072 (defaut)");
                    writeLine(bw, "                #    $_.Value = $BufferSize");
                    writeLine(bw, "                #    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"");
                    writeLine(bw, "                #}");
                    writeLine(bw, "            }");
                    writeLine(bw, "            # Numériser directement le document");
                    writeLine(bw, "            # {B96B3CAF-0728-11D3-9D7B-0000F81EF32E} FormatID");
                    writeLine(bw, "            # 1 (true) retourne une erreur si l'utilisateur à annuler (L'utilisateur a annulé)");
                    writeLine(bw, "            $image = $dialog.ShowTransfer($scanner, \"{B96B3CAF-0728-11D3-9D7B-0000F81EF32E}\", 1)");
                    writeLine(bw, "        }");
                    // The file name is a timestamp to the second plus .png, e.g.
                    // 20240101-120000.png for a scan made at 12:00:00.
                    writeLine(bw, "        $date = Get-Date -Format \"yyyyMMdd-HHmmss\"");
                    writeLine(bw, "        $fname = ( $date + \".png\" )");
                    writeLine(bw, "        #$env:TEMP est users\\appData\\local\\temp");
                    writeLine(bw, "        $image.SaveFile(\"$env:TEMP/$fname\")");
                    // The path is printed after the OK prefix, and onScanImagePowerShell strips
                    // the prefix to find the file to upload.
                    writeLine(bw, "        Write-Host \"OK\" $env:TEMP\\$fname");
                    // Any error while connecting, setting properties or transferring, including a
                    // cancel, is reported as KO followed by the exception message.
                    writeLine(bw, "    } catch {");
                    writeLine(bw, "        $erreur = $($_.Exception.Message)");
                    writeLine(bw, "        Write-Host \"KO\" $erreur");
                    writeLine(bw, "    }");
                    writeLine(bw, "}");

                    bw.close();

                    MyUtil.changeExecutionPolicy();
                    return true;
                } else {
                    logger.warn("Création du fichier " + fileName + " impossible");
                    return false;
                }
            } catch (IOException e) {
                logger.warn(IOEXCEPTION, e);
                return false;
            }
        } else {
            return true;
        }
    }
}
