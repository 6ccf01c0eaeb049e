/*
 * Starts, stops, installs and updates a local HTTP server on Windows, and shows Swing dialogs when
 * run from the menu. onStartAreaFse reads the server's port from its properties file under the
 * install directory, probes the server over HTTP, and if it is down runs the launcher batch file
 * and polls until it answers. onMajAreaFse and areaFseFirtInstallation both go through
 * installationAreaFSE: it stops the running server, takes a lock file, downloads and unzips
 * packages into a staging folder, runs MSI installers or copies files, removes the lock and then
 * calls onStartAreaFse. The install directory is re-read on every call, and the optional tray icon
 * decides whether progress dialogs, polling and the relaunch retry happen. A tri-state reader flag
 * in the shared configuration singleton gates both starting and updating.
 */
package com.sollanor.areafse;

import com.fasterxml.jackson.databind.JsonNode;
import com.sollanor.MyEasyLocalService;
import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sollanor.MyTrayIcon;
import com.sollanor.MyUtil;
import com.sollanor.business.AbstractResponse;
import com.sollanor.business.AssistanceResponse;
import com.sun.jna.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class AreaFseService {

    /**
     * Optional tray icon. It is null after the no-argument constructor, which turns off progress
     * dialogs, startup polling and the relaunch retry. areaFseFirtInstallation uses it without a
     * null check, so that entry point needs the icon constructor.
     */
    MyTrayIcon myTrayIcon;

    public AreaFseService(MyTrayIcon myTrayIcon){
        super();
        this.myTrayIcon = myTrayIcon;
    }

    /**
     * Leaves myTrayIcon null, so every path that checks it runs without dialogs and without
     * polling.
     */
    public AreaFseService(){
    }

    private static final Logger logger = Logger.getLogger(AreaFseService.class);
    /**
     * Key in the server's properties file that holds the HTTP port the server listens on.
     */
    private static final String PORT_AREA_FSE = "portHTTP";
    private static final String AREAFSE_PROPERTIES = "areafse.properties";
    /**
     * Sentinel version string meaning nothing to install. When both the library version and the
     * server version equal it, installationAreaFSE returns at once without stopping or restarting
     * anything.
     */
    private static final String AJOUR = "AJOUR";

    /**
     * isTempo changes the launch timing: one 10 s wait followed by quick probes, instead of 5 s
     * before each probe. isMelsMenu turns on the dialogs and the restart prompt. Error codes set
     * here: -1 for no reader, a bad port or an unsupported OS; 0 when already running; 1 when the
     * user asks to install; -4 or -3 in the not-installed cases.
     */
    public AbstractResponse onStartAreaFse(boolean isTempo, boolean isMelsMenu) {
        AbstractResponse result = new AssistanceResponse();

        // The reader flag has three states. Null means not yet decided, so this first start
        // deletes the logon shortcut and repairs the batch file, and a later step records the
        // flag. FALSE stops here with -1. TRUE goes straight on.
        if (MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected() == null) {
            suppressionRaccourciMenuDemarrer();
            correctionLancerAreaFseBat();
        } else if (Boolean.FALSE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())){
            String libelle = "Poste non équipé de lecteur de carte CPS et Vitale";
            logger.info(libelle);
            result.setErrCode(-1);
            result.setErrLib(libelle);
            return result;
        }

        // 0 is the unknown-port sentinel. areaFsePortHttp also returns 0 when the key is missing,
        // cannot be parsed or the file cannot be read.
        int portAreaFse = 0;
        File areaProperties = getAreaFseConfigFile(getAreaFseDir());

        if (areaProperties.exists()) {
            // The server is installed and the flag is still unset, so the flag is recorded as
            // true. onMajConfigMels writes only while the flag is null, so this happens at most
            // once.
            if (MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected() == null) {
                onMajConfigMels(true);
            }
            portAreaFse = areaFsePortHttp(areaProperties);
            // The message shows the value 0 because only that value reaches this branch. The
            // caller receives -1 with the same text that the warning dialog shows.
            if (portAreaFse == 0) {
                String message = "Le port " + portAreaFse + " configuré dans " + AREAFSE_PROPERTIES + " est incorrect";
                JOptionPane.showMessageDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
                result.setErrCode(-1);
                result.setErrLib(message);
                return result;
            }

            // If the probe answers outside the menu, the call ends with code 0 and the
            // already-started message. In menu mode the user is asked whether to restart, and the
            // code falls through to launching only when onRestartAreaFse reports that the old
            // process was stopped. When the probe fails in menu mode, ctrlSiAreaFseStarted has
            // already shown a warning before the launch.
            if (ctrlSiAreaFseStarted(portAreaFse, isMelsMenu) && (!isMelsMenu || !onRestartAreaFse(portAreaFse))) {
                if (myTrayIcon != null) {
                    myTrayIcon.areaFseDialogClose();
                }
                result.setErrCode(0);
                result.setErrLib("Le serveur AreaFse est déjà démarré");
                return result;
            }

            // A single retry, and only with a tray icon. If polling never saw the server answer,
            // any leftover server process is killed and the launch is attempted once more. Without
            // an icon lanceAreaFse does not poll and returns false on Windows, but this retry is
            // skipped.
            boolean areaStarted = lanceAreaFse(isTempo, portAreaFse, isMelsMenu, result);
            if (myTrayIcon != null && !areaStarted && onStopAreaFse(portAreaFse)) {
                lanceAreaFse(isTempo, portAreaFse, isMelsMenu, result);
            }
        } else {
            // The properties file is missing, so the server is treated as not installed. In menu
            // mode, managed deployments only get a warning. Otherwise a yes answer sets code 1 so
            // the caller can start the installation, and a no answer leaves the result untouched.
            if (isMelsMenu) {
                if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
                    JOptionPane.showMessageDialog(null, "AreaFse n'est pas encore installé, contacter l'administrateur.", "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
                }  else {
                    Object[] message = {"AreaFse n'est pas encore installé.", "Procéder à l'installation?"};
                    if (JOptionPane.showConfirmDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        logger.info("Installation d'areafse a été demandée");
                        result.setErrCode(1);
                    } else {
                        logger.info("Installation d'areafse a été refusée");
                    }
                }
            } else {
                // Not installed and the flag is still unset, so the flag is recorded as false. The
                // branches below then read it back from the configuration.
                if (MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected() == null) {
                    onMajConfigMels(false);
                }
                // Managed deployments get -4. A station whose flag is TRUE but that has no server
                // gets -3 with a message. Any other case returns the result unchanged.
                if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
                    result.setErrCode(-4);
                } else if (Boolean.TRUE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
                    String libelle = "svLecteurConnected=true mais AreaFse n'est pas encore installé";
                    logger.info(libelle);
                    result.setErrCode(-3);
                    result.setErrLib(libelle);
                }
            }
        }

        return result;
    }

    /**
     * Checks that the launcher batch file contains a line with %~d0 and then, on that line or a
     * later one, "cd %~dp0". In cmd these switch to the drive and then the folder of the script
     * itself. If either check fails, the file is renamed to a timestamped .old backup and
     * rewritten with those two lines plus the last line that starts a jar.
     */
    private void correctionLancerAreaFseBat() {
        File lancerAreaFseBat = new File(getAreaFseDir(), "lancerAreaFse.bat");
        try {
            boolean okLigne1 = false;
            boolean okLigne2 = false;
            String startLine = "";
            // A missing or unreadable batch file throws IOException. It is caught below and only
            // logged, so nothing is renamed or written.
            List<String> lines = Files.readAllLines(Paths.get(new File(getAreaFseDir(), "lancerAreaFse.bat").getPath()));
            for (String line : lines) {
                if (line.contains("%~d0")) {
                    okLigne1 = true;
                }
                // okLigne2 counts only once okLigne1 is set, so order matters. A "cd %~dp0" line
                // that comes before any %~d0 line does not count unless a later line repeats it.
                if (okLigne1 && line.contains("cd %~dp0")) {
                    okLigne2 = true;
                }
                // No break here, so when several lines start a jar, the last one is kept as the
                // launch line for the rewrite.
                if (line.contains("areaFseCore.jar") || line.contains("areaFse.jar")) {
                    startLine = line;
                }
            }
            if (okLigne1 && okLigne2) {
                logger.info("Le fichier LancerAreaFse.bat est correct.");
            } else {
                // The time part of LocalDateTime.toString() contains colons, which Windows file
                // names cannot hold, so the next line turns them into dashes.
                String nameold = "lancerAreaFse" + LocalDateTime.now().toString() + ".old";
                File lancerAreaFseOld = new File(getAreaFseDir(), nameold.replace(":", "-"));
                if (lancerAreaFseBat.renameTo(lancerAreaFseOld)) {
                    // The rename moved the old File's target away, so a new File is built for the
                    // original name and Files.write then creates it.
                    lancerAreaFseBat = new File(getAreaFseDir(), "lancerAreaFse.bat");
                    lines.clear();
                    lines.add("%~d0");
                    lines.add("cd %~dp0");
                    lines.add(startLine);
                    Files.write(lancerAreaFseBat.toPath(), lines);
                    logger.info("Réécriture du fichier lancerAreaFse.bat - version précédente sauvegardée : " + nameold);
                } else {
                    logger.error("Impossible de renomer lancerAreaFse.bat en " + nameold);
                }
            }
        } catch (IOException e) {
            logger.error("Erreur lecture lancerAreaFse.bat : " + e.getMessage());
        }
    }

    /**
     * Deletes shortcuts from the current user's Windows Startup folder. Only non-directory entries
     * whose lower-cased name contains both "lancerareafse" and ".lnk" are deleted. A failed delete
     * is logged and the loop goes on to the next entry.
     */
    private void suppressionRaccourciMenuDemarrer() {
        File startupDir = new File(System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup");
        File[] files = startupDir.listFiles();
        // listFiles returns null when the folder does not exist or is not a directory, for example
        // on other systems. Then there is nothing to delete.
        if (files == null) {
            return;
        }
        for (File raccourci : files) {
            if (!raccourci.isDirectory() && raccourci.getName().toLowerCase().contains("lancerareafse")  && raccourci.getName().toLowerCase().contains(".lnk")){
                if (raccourci.delete()) {
                    logger.info("Suppression du raccourci du menu démarrage : " + raccourci.getName());
                } else {
                    logger.error("Erreur lors de la suppression du raccourci du menu démarrage : " + raccourci.getName());
                }
            }
        }
    }

    /**
     * Runs the batch file through cmd /C without waiting for it to finish. With isTempo there is
     * one 10 s sleep followed by up to 10 probes back to back. Otherwise each of up to 10 probes
     * is preceded by a 5 s sleep, about 50 s at most. Probing needs a tray icon, so without one
     * this returns false. On other OSes it sets -1 and returns true, so the caller does not try
     * again.
     */
    private boolean lanceAreaFse(boolean isTempo, int portAreaFse, boolean isMelsMenu, AbstractResponse result){
        if (Platform.isWindows()) {
            boolean areaStarted = false;
            String[] command = new String[]{
                    "cmd",
                    "/C",
                    new File(getAreaFseDir(), "lancerAreaFse.bat").getAbsolutePath(),
            };
            logger.info("Lancement " + Arrays.toString(command));
            try {
                Runtime.getRuntime().exec(command);
                if (isTempo) {
                    logger.info("Attente démarrage AreaFse de 10 secondes");
                    Thread.sleep(10000);
                }
                if (myTrayIcon != null) {
                    int c = 0;
                    while (!areaStarted && c < 10){
                        if (!isTempo) {
                            Thread.sleep(5000);
                        }
                        areaStarted = ctrlSiAreaFseStarted(portAreaFse, false);
                        c++;
                    }
                }
            } catch (IOException e) {
                logger.error("Erreur lancement AreaFse: ", e);
            } catch (InterruptedException e) {
                // The interrupt cuts the wait short. The dialog is closed here and again below,
                // and the method returns whatever the probes had seen so far.
                logger.info("Erreur Thread.sleep pour lancement AreaFse", e);
                if (myTrayIcon != null) {
                    myTrayIcon.areaFseDialogClose();
                }
                // Restores the interrupt flag that catching InterruptedException cleared, so code
                // further up the stack can still see it.
                Thread.currentThread().interrupt();
            }
            if (myTrayIcon != null) {
                myTrayIcon.areaFseDialogClose();
            }
            return areaStarted;
        } else {
            result.setErrCode(-1);
            result.setErrLib("OS non supporté");
        }
        return true;
    }

    /**
     * Shows the progress dialog and asks whether to restart the running server. Yes returns the
     * result of the forced stop, so true means the old process is gone and the caller should
     * launch again. No closes the dialog and returns false, which the caller reads as already
     * started.
     */
    private boolean onRestartAreaFse(int portAreaFse) {
        if (myTrayIcon != null) {
            myTrayIcon.areaFseDialogAffiche("Démarrage d'AreaFse");
        }
        Object[] message = {"Le serveur AreaFse est déjà démarré.", "Souhaitez-vous procéder à un redémarrage?"};
        int choix = JOptionPane.showConfirmDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (choix == JOptionPane.YES_OPTION) {
            logger.info("Redémarrage demandé");
            return onStopAreaFse(portAreaFse);
        } else {
            logger.info("Redémarrage non demandé");
            if (myTrayIcon != null) {
                myTrayIcon.areaFseDialogClose();
            }
            return false;
        }
    }

    /**
     * Probes the server by opening its fermerSession endpoint. The base URL comes from the
     * areafseServer system property when it is set, and must then end with a slash because the
     * endpoint name is appended to it. Any exception, such as a refused connection or an HTTP
     * error status from getInputStream, counts as not started and shows the progress dialog or, in
     * menu mode, a warning.
     */
    private boolean ctrlSiAreaFseStarted(int portAreaFse, boolean isMelsMenu) {
        String areaFseServer = System.getProperty("areafseServer", "http://127.0.0.1:" + portAreaFse + "/areafse/");
        String areaFseUrl = areaFseServer + "fermerSession";
        try {
            URL url = new URL(areaFseUrl);
            URLConnection urlConnection = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            reader.close();
            logger.error("Le serveur AreaFse est démarré");
            return true;
        } catch (Exception e) {
            logger.error("Le serveur AreaFse n'est pas démarré");
            if (myTrayIcon != null) {
                myTrayIcon.areaFseDialogAffiche("Démarrage d'AreaFse");
            }
            if (isMelsMenu) {
                Object[] message = {"Le serveur AreaFse n'est pas démarré.", "Cliquez sur OK pour le démarrer."};
                JOptionPane.showMessageDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
            }
        }
        return false;
    }

    /**
     * Reads areaFseCore.version from the install directory. Only a file of exactly one line equal
     * to the requested version turns the result into AJOUR. A different line, extra lines or a
     * missing file return the requested version unchanged, so the install goes ahead. The path is
     * built by plain concatenation, so the install directory must end with a separator.
     */
    private String versionAreaFse(String areaVersion) {
        String versionArea = areaVersion;
        logger.info("Lecture version d'areaFse dans areaFseCore.version");
        try {
            List<String> lines = Files.readAllLines(Paths.get(getAreaFseDir() + "areaFseCore.version"));
            if (lines.size() == 1 && lines.get(0).equals(areaVersion)) {
                logger.info("la version d'AreaFse est déjà à jour en version : " + areaVersion);
                versionArea = AJOUR;
            }
        } catch (IOException e) {
            logger.error("Erreur lecture du fichier areaFseCore.version");
        }
        return versionArea;
    }

    /**
     * Updating is allowed only when the reader flag is TRUE; null and FALSE both get -1. The
     * version file is not read when the caller already passes AJOUR. miseAJour is used only on the
     * update path, when the server's properties file already exists.
     */
    public AbstractResponse onMajAreaFse(String cryptoLibVersion, String areaVersion, JsonNode miseAJour) {
        AbstractResponse result = new AssistanceResponse();

        if (!Boolean.TRUE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
            String libelle = "Poste non équipé de lecteur de carte CPS et Vitale";
            logger.info(libelle);
            result.setErrCode(-1);
            result.setErrLib(libelle);
            return result;
        }

        if (!AJOUR.equals(areaVersion)) {
            areaVersion = versionAreaFse(areaVersion);
        }

        installationAreaFSE(cryptoLibVersion, areaVersion, miseAJour, result, false);

        return result;
    }

    private void installationAreaFSE(String cryptoLibVersion, String areaVersion, JsonNode miseAJour, AbstractResponse result ,boolean isMelsMenu) {
        // Both versions are up to date, so nothing is stopped, locked or restarted, and the result
        // is left as the caller passed it.
        if (areaVersion.equals(AJOUR) && cryptoLibVersion.equals(AJOUR)) {
            return;
        }
        if (!Platform.isWindows()) {
            result.setErrCode(-9);
            result.setErrLib("L'installation n'est pas gérée sur votre OS.");
            return;
        }
        String areaFseDir = getAreaFseDir();
        File f = new File(areaFseDir);
        // mkdirs creates the install directory on a first install. The staging folder inside it,
        // installation\, receives the downloads and extracted archives.
        f.mkdirs();
        String pathFile = getInstallationDir(areaFseDir);

        int portAreaFse = 0;
        File areaProperties = getAreaFseConfigFile(areaFseDir);
        // A running server must be stopped before its files are replaced. With no properties file
        // or port 0 there is nothing to stop. A failed stop ends the update with -1 before the
        // lock is taken.
        if (areaProperties.exists()) {
            portAreaFse = areaFsePortHttp(areaProperties);
            if (portAreaFse != 0) {
                if (!onStopAreaFse(portAreaFse)) {
                    result.setErrCode(-1);
                    String message = "Impossible d'arrêter AreaFse pour mise à jour.";
                    result.setErrLib(message);
                    logger.error(message);
                    return;
                }
            }
        }
        // The lock file blocks a second update from starting while one runs. Any existing lock
        // file, even one left behind, makes createAreaLockFile refuse. The finally block below
        // deletes it by name whatever happens in between.
        File areaLock = new File(areaFseDir, "areafseMaj.lock");
        if (!createAreaLockFile(areaLock, result, isMelsMenu)) {
            return;
        }
        try {
            // nomMels only names the log file that the error dialogs point the user to.
            String nomMels = "MyEasyLocalService".equals(MyEasyLocalService.APPLICATION_NAME) ? "mels" : "WinOptics2LocalService";

            // Menu mode only: an optional install of the galss_034304 package. Its failure shows a
            // warning but does not change the result code.
            if (isMelsMenu){
                Object[] question = {"Si le lecteur est configuré en PSS, l'installation du Galss est nécéssaire.", "Installer le Galss 3.43.04?"};
                if (JOptionPane.showConfirmDialog(null, question, "Sesam Vitale AreaFse", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    if (!cryptoLibGalssInstallation(areaFseDir, pathFile, "galss_034304")) {
                        JOptionPane.showMessageDialog(null, "Un erreur s'est produite lors de l'installation du Galss - consulter le fichier "+ nomMels + ".log.", "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }

            boolean cryptoLibErreur = false;

            // The library is installed first. If it fails, the error is recorded but the server
            // update is still attempted, and when both fail the message says so.
            if (!AJOUR.equals(cryptoLibVersion) && !cryptoLibGalssInstallation(areaFseDir, pathFile, cryptoLibVersion)) {
                cryptoLibErreur = true;
                result.setErrCode(-1);
                String message = "Erreur lors de la mise à jour de la CryptoLib.";
                result.setErrLib(message);
                logger.error(message);
            }

            if (!AJOUR.equals(areaVersion) && !areaFseInstallation(areaFseDir, pathFile, areaVersion, miseAJour)) {
                result.setErrCode(-1);
                String message =  cryptoLibErreur
                        ? "Erreur lors de la mise à jour d'AreaFse et de la CryptoLib."
                        : "Erreur lors de la mise à jour d'AreaFse.";
                result.setErrLib(message);

                logger.error(message);
            }
            // This relies on the result code being 0 on entry here. createAreaLockFile only
            // returns true when the code is 0, so only the two install steps above can have
            // changed it.
            if (isMelsMenu && result.getErrCode() != 0){
                JOptionPane.showMessageDialog(null, "Un erreur s'est produite lors de l'installation d'AreaFse - consulter le fichier " + nomMels + ".log.", "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
            }
        } finally {
            areaFseDelete(areaFseDir, areaLock.getName());
        }
        // Restarts the server without dialogs and with 5 s polling once the lock is gone, even
        // after an error. Its own response is dropped, so the caller's result keeps the install
        // outcome.
        onStartAreaFse(false, false);
        if (isMelsMenu && result.getErrCode() == 0){
            JOptionPane.showMessageDialog(null, "l'installation d'AreaFse est terminée.");
        }
    }

    /**
     * Returns true and leaves message null only when the result code is still 0 afterwards, so it
     * expects a result with code 0. An existing lock, createNewFile returning false (another
     * process made the file first) and an IOException each set -1. The message is shown in menu
     * mode, stored in the result and logged.
     */
    private boolean createAreaLockFile(File areaLock, AbstractResponse result, boolean isMelsMenu) {
        String message = null;
        if(areaLock.exists()) {
            result.setErrCode(-1);
            message = "Une mise à jour d'AreaFse est déjà en cours";
        } else {
            try {
                if (!areaLock.createNewFile()) {
                    result.setErrCode(-1);
                    message = "Création du fichier " + areaLock.getAbsolutePath() + " pour mise à jour d'AreaFse impossible.";
                }
            } catch (IOException e) {
                result.setErrCode(-1);
                message = "Création du fichier " + areaLock.getAbsolutePath() + " pour mise à jour d'AreaFse impossible.";
            }
        }
        if (result.getErrCode() == 0) {
            logger.info("Installation/Mise à jour d'AreaFse - fichier lock créé : " + areaLock.getAbsolutePath());
            return true;
        } else {
            if (isMelsMenu) {
                JOptionPane.showMessageDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
            }
            result.setErrLib(message);
            logger.error(message);
            return false;
        }
    }

    /**
     * Makes sure the PowerShell listing script exists in the config directory, runs it and waits
     * for it to exit, then parses its output. If no process line is found, the result is true
     * because there is nothing to stop. Otherwise each found process id is killed with taskkill
     * /F, and the result is true once any output line reports that a process was ended. The port
     * appears only in log messages.
     */
    private boolean onStopAreaFse(int portAreaFse) {
        boolean retour = false;
        try {
            String fileName = "stop_areaFse_1.ps1";
            if (creationScriptStopAreaIfNotExist(fileName)) {
                StringBuilder command = new StringBuilder();
                command.append("powershell.exe -File");
                command.append(" \"");
                command.append(MyEasyLocalServiceConfiguration.getConfigDir());
                command.append(fileName);
                command.append("\"");

                Process powerShellProcess = Runtime.getRuntime().exec(command.toString());
                // Closing the child's stdin means PowerShell gets end-of-input at once instead of
                // waiting for commands.
                powerShellProcess.getOutputStream().close();
                powerShellProcess.waitFor();

                boolean isPidArea = false;
                List<String> pids = new ArrayList<>();
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    logger.info(line);
                    // The pattern ".*java*" finds any line containing "jav", which matches the
                    // java.exe and javaw.exe rows the script selects.
                    if (Pattern.compile(".*java*").matcher(line.trim()).find()) {
                        logger.info("PID AreaFse = " + line);
                        isPidArea = true;
                        // The first nine characters are taken as the ProcessId column. For
                        // example, a row "     4321 javaw.exe -jar ..." gives "     4321", and
                        // trim makes it "4321".
                        pids.add(line.substring(0, 9).trim());
                    }
                }
                reader.close();
                if (!isPidArea) {
                    logger.info("AreaFse n'est pas démarré sur le port: " + portAreaFse);
                    retour = true;
                } else {
                    for (String pid : pids) {
                        String[] kill = new String[]{
                                "taskkill",
                                "/PID",
                                pid,
                                "/F",
                        };
                        logger.info("Execution de " + Arrays.toString(kill) + " pour stopper AreaFse");
                        Process childKill = Runtime.getRuntime().exec(kill);
                        BufferedReader stdinStreamKill = new BufferedReader(new InputStreamReader(childKill.getInputStream(), "850"));
                        while ((line = stdinStreamKill.readLine()) != null) {
                            if (!StringUtils.isEmpty(line)) {
                                logger.info("Taskkill retour : " + line);
                            }
                            // Success is detected from taskkill's French confirmation text for
                            // this exact id. Output in another language or wording leaves retour
                            // false even if the process ended.
                            if (line.contains("le processus avec PID " + pid + " a été terminé")) {
                                retour = true;
                            }
                        }
                        stdinStreamKill.close();
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Erreur lors de l'arrêt d'AreaFse : ", e);
        } catch (InterruptedException e) {
            logger.error("InterruptedException", e);
            Thread.currentThread().interrupt();
        }
        if (!retour) {
            logger.error("Arrêt impossible du serveur AreaFse");
        }
        return retour;
    }

    /**
     * Passes "new" for both versions. Neither equals AJOUR, so both the library package and the
     * server package (named with "new") are downloaded and installed, with menu dialogs. The
     * response is dropped, and the outcome is reported through those dialogs.
     */
    public void areaFseFirtInstallation() {
        myTrayIcon.areaFseDialogAffiche("Installation d'AreaFse");
        AbstractResponse result = new AssistanceResponse();
        installationAreaFSE("new", "new", null, result, true);
    }

    /**
     * Builds the archive name from "areafse_", the version and a suffix chosen by the application
     * name. With "new" it starts "areafse_new_prod_Win_". The archive is downloaded into the
     * staging folder and extracted there.
     */
    private boolean areaFseInstallation(String areaFseDir, String pathFile, String areaVersion, JsonNode miseAJour) {
        StringBuilder areaFseFile = new StringBuilder();
        areaFseFile.append("areafse_");
        areaFseFile.append(areaVersion);
        if ("MyEasyLocalService".equals(MyEasyLocalService.APPLICATION_NAME)) {
            areaFseFile.append("_prod_Win_MyEasyOptic_clients.zip");
        } else {
            areaFseFile.append("_prod_Win_WinOptics_clients.zip");
        }

        if (!downloadFile(pathFile, areaFseFile.toString())) {
            logger.error("Mise à jour abandonnée - download impossible de " + areaFseFile.toString());
            return false;
        }
        // The copy steps below read from the AreaFse subfolder of the staging folder, so the
        // archive is expected to contain that folder.
        if (!unzipFile(pathFile, areaFseFile.toString(), getInstallationDir(areaFseDir))) {
            logger.error("Mise à jour abandonnée - unzipFile impossible de " + areaFseFile.toString());
            return false;
        }

        // An existing properties file means an update: only the files and folders listed in
        // miseAJour are replaced, which keeps the local configuration. With no properties file
        // everything is copied and the firewall is opened for the port just installed.
        File areaProperties = getAreaFseConfigFile(areaFseDir);
        if (areaProperties.exists()) {
            if (!areFseMiseAJour(areaFseDir, miseAJour, areaVersion)){
                return false;
            }
        } else {
            areaFseCopyAll(areaFseDir, areaVersion);
            autorisePortAreaFse(areaFseDir);
        }

        // Removes the extracted staging folder after either path. The string starts with the
        // install directory, so it passes the guard in areaFseDirectoryDelete.
        areaFseDirectoryDelete(areaFseDir, getInstallationAreaFseDir(areaFseDir));

        return true;
    }

    /**
     * miseAJour holds two arrays, "fichiers" and "repertoires", of paths relative to the install
     * directory. Each entry is deleted and then copied back from staging. A failure is logged and
     * the loop goes on, and the method returns false at the end if any step failed.
     */
    private boolean areFseMiseAJour(String areaFseDir, JsonNode miseAJour, String areaVersion) {
        logger.info("Début de la mise à jour d'AreaFse - version: " + areaVersion);
        boolean retour = true;
        Iterator<JsonNode> itFichiers = miseAJour.get("fichiers").iterator();
        while (itFichiers.hasNext()) {
            String file = itFichiers.next().textValue();
            if (!areaFseDelete(areaFseDir, file)) {
                logger.error("Erreur lors de la suppression (areaFseDelete)");
                retour = false;
            }
            if (!areaFseCopy(areaFseDir, file)) {
                logger.error("Erreur lors de la copy (areaFseCopy)");
                retour = false;
            }
        }
        Iterator<JsonNode> itRepertoires = miseAJour.get("repertoires").iterator();
        while (itRepertoires.hasNext()) {
            String dir = itRepertoires.next().textValue();
            // The folder path is built by concatenation, for example install directory + "lib".
            // That keeps it inside the install directory, so the delete guard accepts it.
            if (!areaFseDirectoryDelete(areaFseDir, areaFseDir + dir)) {
                logger.error("Erreur lors de la suppression (areaFseDirectoryDelete)");
                retour = false;
            }
            if (!areaFseDirectoryCopy(areaFseDir, dir)) {
                logger.error("Erreur lors de la copy (areaFseDirectoryCopy)");
                retour = false;
            }
        }
        logger.info("Fin de la mise à jour d'AreaFse - version: " + areaVersion);
        return retour;
    }

    /**
     * Copies each top-level entry of the staging AreaFse folder into the install directory,
     * folders as subfolders and files by name. The first IOException stops the remaining copies
     * and is only logged, so the caller still reports success.
     */
    private void areaFseCopyAll(String areaFseDir, String areaVersion) {
        logger.info("Début de l'installation d'AreaFse - version: " + areaVersion);
        File installation = new File(getInstallationAreaFseDir(areaFseDir));
        File areaFse = new File(areaFseDir);
        String message = " vers " + areaFse.getPath();
        try {
            File[] files = installation.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(file, areaFse);
                    logger.info("Copie du dossier " + file.getPath() + message);
                } else {
                    FileUtils.copyFile(file, new File(areaFseDir, file.getName()));
                    logger.info("Copie du fichier de " + file.getPath() + message);
                }
            }
            logger.info("Fin de l'installation d'AreaFse - version: " + areaVersion);
        } catch (IOException e) {
            logger.error("Erreur de copie de " + installation.getPath() + message, e);
        }
    }

    /**
     * Reads the port from the freshly copied properties file and adds an inbound TCP allow rule
     * for it with netsh. Output lines are only logged and the exit status is not checked. Without
     * a properties file nothing is done.
     */
    private void autorisePortAreaFse(String areaFseDir) {
        File areaProperties = getAreaFseConfigFile(areaFseDir);
        if (areaProperties.exists()) {
            int portAreaFse = areaFsePortHttp(areaProperties);
            String[] command = new String[]{
                    "netsh.exe",
                    "advfirewall",
                    "firewall",
                    "add",
                    "rule",
                    "name=\"AreaFse_MEO\"",
                    "protocol=TCP",
                    "dir=in",
                    "localport=" + portAreaFse,
                    "action=allow"
            };
            logger.info("Execution de '" + Arrays.toString(command) + "' pour autoriser le port d'AreaFse");
            try {
                String ligne;
                Process childNetsh = Runtime.getRuntime().exec(command);
                // Reads netsh's output until the stream ends, so the process has finished writing
                // before the method returns.
                BufferedReader stdinStreamNetsh = new BufferedReader(new InputStreamReader(childNetsh.getInputStream(), "850"));
                while ((ligne = stdinStreamNetsh.readLine()) != null) {
                    if (!ligne.isEmpty()) {
                        logger.info("Autorisation du port: " + portAreaFse + " retour : " + ligne);
                    }
                }
                stdinStreamNetsh.close();
            } catch (IOException e) {
                logger.error("Erreur lors de l'autorisation du port d'AreaFse", e);
            }
        }
    }

    /**
     * copyDirectoryToDirectory puts the source folder under the destination with the same name, so
     * staging\AreaFse\dir ends up as installDir\dir.
     */
    private boolean areaFseDirectoryCopy(String areaFseDir, String dir) {
        File installationLib = new File(getInstallationAreaFseDir(areaFseDir), dir);
        File areaFseLib = new File(areaFseDir);
        String message = " vers " + areaFseLib.getPath();
        try {
            FileUtils.copyDirectoryToDirectory(installationLib, areaFseLib);
            logger.info("Copie du dossier " + dir + " de " + installationLib.getPath() + message);
            return true;
        } catch (IOException e) {
            logger.error("Erreur de copie du dossier " + dir + " de " + installationLib.getPath() + message, e);
            return false;
        }
    }

    /**
     * copyFile overwrites the target and creates missing parent folders, so the listed file is put
     * back at the same relative path.
     */
    private boolean areaFseCopy(String areaFseDir, String file) {
        File installation = new File(getInstallationAreaFseDir(areaFseDir), file);
        File areaFse = new File(areaFseDir, file);
        String message = " vers " + areaFse.getPath();
        try {
            FileUtils.copyFile(installation, areaFse);
            logger.info("Copie du fichier de " + installation.getPath() + message);
            return true;
        } catch (IOException e) {
            logger.error("Erreur de copie du fichier de " + installation.getPath() + message, e);
            return false;
        }
    }

    /**
     * Deletes a folder only when its path string starts with the install directory. For example,
     * "c:\areafse\installation\AreaFse\" passes under the default, and any path on another drive
     * is refused and returns false. The check is a plain, case-sensitive string prefix.
     */
    private boolean areaFseDirectoryDelete(String areaFseDir, String dir) {
        if (dir.startsWith(areaFseDir)) {
            File file = new File(dir);
            try {
                FileUtils.deleteDirectory(file);
                logger.info("Suppression du dossier " + file.getPath());
                return true;
            } catch (IOException e) {
                logger.error("Erreur de suppression du dossier " + file.getPath(), e);
            }
        } else {
            logger.error("Le repertoire à supprimer est incorrect : " + dir);
        }
        return false;
    }

    /**
     * Deletes one file relative to the install directory. File.delete returns false when the file
     * is missing or cannot be removed, and that is reported as a failure.
     */
    private boolean areaFseDelete(String areaFseDir, String fileToDelete) {
        File file = new File(areaFseDir, fileToDelete);
        if (file.delete()) {
            logger.info("Suppression du fichier " + file.getPath() + fileToDelete);
            return true;
        } else {
            logger.error("Erreur de Suppression du fichier " + file.getPath() + fileToDelete);
            return false;
        }
    }

    /**
     * "galss_034304" maps to galss_034304.zip, extracted into the galss\ folder. Any other version
     * v maps to cryptoLib_v.zip and the cryptoLib\ folder. After extraction, the file in that
     * folder whose name contains "x64" (the last one listed if there are several) is installed
     * with msiexec in basic-UI mode, and the folder is removed after success.
     */
    private boolean cryptoLibGalssInstallation(String areaFseDir, String pathFile, String version) {
        StringBuilder cryptoLibGalssFile = new StringBuilder();
        String cryptoLibGalssDir;

        if ("galss_034304".equals(version)) {
            cryptoLibGalssFile.append(version);
            cryptoLibGalssFile.append(".zip");
            cryptoLibGalssDir = getInstallationDir(areaFseDir) + "galss\\";
        } else {
            cryptoLibGalssFile.append("cryptoLib_");
            cryptoLibGalssFile.append(version);
            cryptoLibGalssFile.append(".zip");
            cryptoLibGalssDir = getInstallationDir(areaFseDir) + "cryptoLib\\";
        }
        if (!downloadFile(pathFile, cryptoLibGalssFile.toString())) {
            logger.error("Mise à jour abandonnée - download impossible de " + cryptoLibGalssFile.toString());
            return false;
        }
        if (!unzipFile(pathFile, cryptoLibGalssFile.toString(), getInstallationDir(areaFseDir))) {
            logger.error("Mise à jour abandonnée - unzipFile impossible de " + cryptoLibGalssFile.toString());
            return false;
        }

        String msiFile = null;
        File repertoire = new File(cryptoLibGalssDir);
        // A missing folder or no file containing "x64" leaves msiFile null, which returns false
        // before any installer runs.
        if (repertoire.exists()) {
            for (String fichier : repertoire.list()) {
                if (fichier.contains("x64")) {
                    msiFile = fichier;
                }
            }
        }
        if (msiFile == null) {
            logger.error("Erreur installation " + cryptoLibGalssFile.toString() + ", le nom du fichier est null");
            return false;
        }

        String[] command = new String[]{
                "msiexec.exe",
                "/i",
                cryptoLibGalssDir + msiFile,
                "/qb",
        };
        logger.info("Début de l'nstallation de " + msiFile);
        logger.info("Execution de '" + Arrays.toString(command) + "' :");

        try {
            BufferedReader stdinStream;
            String ligne;
            Process child = Runtime.getRuntime().exec(command);

            // Draining the installer's output before waitFor keeps a full pipe from blocking the
            // child process.
            stdinStream = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF8"));
            // Read the installer output until it ends
            while ((ligne = stdinStream.readLine()) != null) {
            }
            stdinStream.close();
            int exitCode = child.waitFor();
            // 3010: installed, a restart is needed
            if (exitCode != 0 && exitCode != 3010) {
                logger.error("Erreur installation " + msiFile + ", code retour " + exitCode);
                return false;
            }

            logger.info("Fin de l'installation de " + msiFile);
            areaFseDirectoryDelete(areaFseDir, cryptoLibGalssDir);

            return true;
        } catch (IOException e) {
            logger.error("Erreur lors de l'execution de '" + Arrays.toString(command) + "' :");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Defaults to "c:\areafse\" on Windows and null elsewhere. The default is replaced by a
     * non-empty installDir from areaFseInstall.properties in the config directory. Callers append
     * subpaths directly, so a custom value must end with a path separator. The file is re-read and
     * logged on every call.
     */
    private static String getAreaFseDir() {
        String areaFseDir = Platform.isWindows() ? "c:\\areafse\\" : null;
        File areaInstallFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), "areaFseInstall.properties");
        if (areaInstallFile.exists()) {
            logger.info("Lecture configuration MELS areaFse personnalisée: " + areaInstallFile);
            Properties properties = new Properties();
            InputStream in = null;
            try {
                in = new FileInputStream(areaInstallFile);
                properties.load(in);
                String installDir = properties.getProperty("installDir");
                if (!StringUtils.isEmpty(installDir)) {
                    areaFseDir = installDir;
                    logger.info("Configuration MELS AreaFse personnalisée: installDir=" + areaFseDir);
                } else {
                    logger.info("installDir non renseigné dans configuration MELS AreaFse personnalisée, utilisation de la valeur par défaut");
                }
            } catch (IOException ioe) {
                logger.error("Impossible de charger la configuration MELS AreaFse personnalisée", ioe);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } else {
            logger.info("Défaut installDir=" + areaFseDir + ". Pas de configuration personnalisée " + areaInstallFile + " inexistant");
        }
        return areaFseDir;
    }

    /**
     * The server's settings file is conf\areafse.properties under the install directory. Whether
     * it exists is what decides between a fresh install and an update.
     */
    private File getAreaFseConfigFile(String areaFseDir) {
        return new File(areaFseDir + "conf\\", AREAFSE_PROPERTIES);
    }

    /**
     * Staging folder for downloads and extracted archives. It is always a subfolder of the install
     * directory, so the delete guard accepts paths inside it.
     */
    private static String getInstallationDir(String areaFseDir) {
        return areaFseDir + "installation\\";
    }

    /**
     * Folder that the server archive is expected to extract into, and the source for every copy
     * into the install directory.
     */
    private static String getInstallationAreaFseDir(String areaFseDir) {
        return getInstallationDir(areaFseDir) + "AreaFse\\";
    }

    /**
     * A missing key falls back to "0" and gives 0. A value such as "abc" throws
     * NumberFormatException, which is logged and also gives 0, as does an unreadable file.
     * "portHTTP=8080" gives 8080. Callers treat only 0 as invalid.
     */
    private int areaFsePortHttp(File configFile) {
        int portAreaFse = 0;

        logger.info("Lecture du port de communication d'areaFse: " + configFile);
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(configFile);
            properties.load(in);
            portAreaFse = Integer.parseInt(properties.getProperty(PORT_AREA_FSE, "0"));
            logger.info(PORT_AREA_FSE + "=" + portAreaFse);
        } catch (NumberFormatException nfe) {
            logger.error(
                    "Le port dans " + AREAFSE_PROPERTIES + " est mal formaté (" + properties.getProperty(PORT_AREA_FSE, "0")
            );
        } catch (IOException ioe) {
            logger.error("Impossible de charger la configuration d'AreaFse", ioe);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return portAreaFse;
    }

    /**
     * Streams the named file into the folder path with a 64 KiB buffer. It succeeds only when the
     * bytes written equal the Content-Length, so an unknown length (-1) always counts as a
     * failure. Progress is shown in the tray dialog title at most every 100 ms.
     */
    private boolean downloadFile(String path, String fileName) {
        long lastTooltip = System.currentTimeMillis();
        int originalSize;
        InputStream in = null;
        File dowLoadedFile = null;
        FileOutputStream out = null;
        boolean etat = false;
        logger.info("Téléchargement du fichier " + fileName);
        try {
            File f = new File(path);
            // mkdir creates only the last level. The staging folder's parent, the install
            // directory, was already created by installationAreaFSE.
            f.mkdir();
            URL url = new URL("https://updates.vendor.example/areafse/" + fileName);
            URLConnection urlConnection = url.openConnection();
            originalSize = urlConnection.getContentLength();
            int totalSize = urlConnection.getContentLength() / 1024;
            in = urlConnection.getInputStream();
            dowLoadedFile = new File(f, fileName);
            out = new FileOutputStream(dowLoadedFile);
            byte[] buffer = new byte[64 * 1024];
            int downloadedSize = 0;
            int downloaded = 0;
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                downloadedSize = downloadedSize + length;
                // Progress is counted in whole KiB per read, so reads shorter than 1024 bytes add
                // nothing. For a 10 MiB file, totalSize is 10240, and after 80 full 64 KiB reads
                // downloaded is 5120, which shows 50%.
                downloaded = downloaded + length / 1024;
                int pourcent = totalSize > 0 ? (downloaded * 100) / totalSize : 0;
                if (myTrayIcon!=null && System.currentTimeMillis() - lastTooltip >= 100) {
                    myTrayIcon.getAreaFseDialog().setTitle(fileName + ": " + pourcent + "%");
                    lastTooltip = System.currentTimeMillis();
                }

            }
            if (originalSize != downloadedSize) {
                logger.error("Différence de taille entre le fichier original (" + originalSize + ") et celui écrit (" + downloadedSize + ")");
            } else {
                etat = true;
            }
        } catch (MalformedURLException e) {
            logger.error("MalformedURLException:" + e.getMessage());

        } catch (IOException e) {
            logger.error("IOException:" + e.getMessage());

        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            if (myTrayIcon!=null) {
                myTrayIcon.resetTooltip();
            }
        }
        // Puts the dialog title back to the install caption after the per-file percentages,
        // whether or not the download succeeded.
        if (myTrayIcon!=null) {
            myTrayIcon.getAreaFseDialog().setTitle("Installation d'AreaFse");
        }
        return etat;
    }

    /**
     * Extracts the archive at path + fileName into unzipPath, so path must end with a separator.
     * An entry whose canonical target falls outside the target folder, such as "../x", is skipped.
     * A write error deletes the partial file and returns false. Otherwise the result is true once
     * the stream closes without error.
     */
    private boolean unzipFile(String path, String fileName, String unzipPath) {
        boolean isDecompresse = false;
        try {
            logger.info("Début UnzipFile de " + path + fileName);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(path + fileName)));
            ZipEntry ze = null;
            try {
                String unzipCanonicalPath = new File(unzipPath).getCanonicalPath() + File.separator;
                while ((ze = zis.getNextEntry()) != null) {
                    File f = new File(unzipPath, ze.getName());
                    if (!f.getCanonicalPath().startsWith(unzipCanonicalPath)) {
                        logger.error("UnzipFile - entrée ignorée hors du répertoire cible : " + ze.getName());
                        continue;
                    }
                    if (ze.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    // Creates the parent folders first, because archives may list a file before
                    // its folder or leave out folder entries altogether.
                    f.getParentFile().mkdirs();
                    OutputStream fos = new BufferedOutputStream(new FileOutputStream(f));
                    try {
                        try {
                            byte[] buf = new byte[8192];
                            int bytesRead;
                            while (-1 != (bytesRead = zis.read(buf)))
                                fos.write(buf, 0, bytesRead);
                        } finally {
                            fos.close();
                        }
                    } catch (final IOException ioe) {
                        boolean delete = f.delete();
                        logger.error("UnzipFile - Erreur IOException delete=" + delete, ioe);
                        return false;
                    }
                }
            } catch (IOException ioe) {
                logger.error("Erreur IOException", ioe);
                return false;
            } finally {
                try {
                    zis.close();
                    logger.info("Fin UnzipFile de " + path + fileName);
                    isDecompresse = true;
                } catch (IOException e) {
                    logger.error("UnzipFile - Error lors de la fermeture du fichier zip " + path + fileName, e);
                }
            }
        } catch (FileNotFoundException e) {
            logger.error("UnzipFile - Le fichier à décompresser n'existe pas erreur : ", e);
        }
        return isDecompresse;
    }

    /**
     * Sets the reader flag and commits the configuration only while the flag is still null. Once
     * set, the flag is left as is and the call returns the default result. A failed commit returns
     * -1 with a message.
     */
    public AbstractResponse onMajConfigMels(boolean isLecteurConnected) {

        AbstractResponse result = new AssistanceResponse();

        MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();

        if (configuration.isSvLecteurConnected() == null) {
            try {
                configuration.setSvLecteurConnected(isLecteurConnected);
                configuration.commit();
            } catch (IOException ioe) {
                String libelle = "Erreur lors de l'enregistrement de la configuration - svLecteurConnected";
                logger.info(libelle, ioe);
                result.setErrCode(-1);
                result.setErrLib(libelle);
                return result;
            }
        } else {
            logger.info("sVLecteurConnected déjà valorisé - valeur : " + configuration.isSvLecteurConnected());
        }

        return result;
    }

    /**
     * Creates the PowerShell listing script in the config directory on first use. After a blank
     * line, it has a single command that lists java.exe and javaw.exe processes whose command line
     * matches *-jar*areaFse* and selects the ProcessId and CommandLine columns that onStopAreaFse
     * parses. An existing file is reused unchanged. Returns false only when the file cannot be
     * created.
     */
    private boolean creationScriptStopAreaIfNotExist(String fileName) {
        File scriptFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);
        if (!scriptFile.exists()) {
            try {
                if (scriptFile.createNewFile()) {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile.getAbsoluteFile()));
                    bw.newLine();
                    StringBuilder line = new StringBuilder();
                    line.append("Get-WmiObject Win32_Process ");
                    line.append("| Where-Object {(($_.Name -eq \"javaw.exe\" -or $_.Name -eq \"java.exe\") -and $_.CommandLine -like \"*-jar*areaFse*\")} ");
                    line.append("| Select-Object ProcessId, CommandLine");
                    bw.write(line.toString());
                    bw.close();
                    // Runs only right after the script is first written. Later calls find the file
                    // and skip this.
                    MyUtil.changeExecutionPolicy();
                } else {
                    logger.warn("Création du fichier " + fileName + " impossible");
                    return false;
                }
            } catch (IOException e) {
                logger.warn("IOException", e);
                return false;
            }
        }
        return true;
    }
}
