/*
 * Starts, stops, installs and updates a local HTTP server on Windows, reporting outcomes through
 * AssistanceResponse error codes and Swing dialogs. onStartAreaFse reads the port from
 * conf\areafse.properties under the install directory, probes the server over HTTP, can offer a
 * restart (a netstat lookup followed by taskkill), and launches it through lancerAreaFse.bat.
 * Installation and update go through installationAreaFSE, which stops the running server, takes a
 * lock file, downloads and unzips archives into installation\, runs MSI packages, copies files
 * into place, releases the lock and starts the server again. The state shared by these paths is
 * the card-reader flag in the configuration singleton, which is read throughout and written only
 * while still null, by onMajConfigMels, plus the optional tray icon, which receives progress
 * titles and dialog open and close calls whenever it is present.
 */
package com.sollanor.areafse;

import com.fasterxml.jackson.databind.JsonNode;
import com.sollanor.MyEasyLocalService;
import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sollanor.MyTrayIcon;
import com.sollanor.business.AbstractResponse;
import com.sollanor.business.AssistanceResponse;
import com.sun.jna.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
	 * Null when the no-argument constructor is used; every use is null-checked except in
	 * areaFseFirtInstallation, which therefore needs the one-argument constructor.
	 */
	MyTrayIcon myTrayIcon ;


	public AreaFseService(MyTrayIcon myTrayIcon) {
		this.myTrayIcon = myTrayIcon;
	}


	/**
	 * With this constructor the tray icon stays null, so progress titles, dialog closing and the
	 * launch polling loop are all skipped.
	 */
	public AreaFseService() {}

	private static final Logger logger = Logger.getLogger(AreaFseService.class);

	private static final String PORT_AREA_FSE = "portHTTP";
	private static final String AREAFSE_PROPERTIES = "areafse.properties";
	private static final String AJOUR = "AJOUR";


	/**
	 * The reader flag is tri-state: null means not yet recorded, FALSE stops here with -1, TRUE
	 * goes on. Codes set: 0 when the server already answers, 1 when the user accepts installation
	 * (nothing is installed here), -1 for a bad port, a missing reader or an unsupported OS, -2,
	 * -3 and -4 for the silent not-installed cases. isShowMessage enables the dialogs and the
	 * restart offer.
	 */
	public AbstractResponse onStartAreaFse(final boolean isTempo, final boolean isShowMessage) {
		AbstractResponse result = new AssistanceResponse();

		// The shortcut cleanup and the batch-file repair run only while the flag is still
		// unrecorded, which in practice is until the first call that records it.
		if (MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected() == null) {
			suppressionRaccourciMenuDemarrer();
			correctionLancerAreaFseBat();
		} else if (Boolean.FALSE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
			String libelle = "Poste non équipé de lecteur de carte CPS et Vitale";
			logger.info(libelle);
			result.setErrCode(-1);
			result.setErrLib(libelle);
			return result;
		}

		// Port 0 is the sentinel areaFsePortHttp returns for a missing, unreadable or non-numeric
		// value.
		int portAreaFse = 0;
		File areaProperties = getAreaFseConfigFile(getAreaFseDir());
		if (areaProperties.exists()) {
			// An existing config file proves an installation, so the first run records the reader
			// as connected.
			if (MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected() == null) {
				onMajConfigMels(true);
			}

			portAreaFse = areaFsePortHttp(areaProperties);
			// Since only 0 reaches this branch, the message always names port 0.
			if (portAreaFse == 0) {
				String message = new StringBuilder().append("Le port ").append(portAreaFse)
						.append(" configuré dans ")
						.append(AREAFSE_PROPERTIES)
						.append(" est incorrect")
						.toString();
				JOptionPane.showMessageDialog(null, message,
						"Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
				result.setErrCode(-1);
				result.setErrLib(message);
				return result;
			}

			// Silent calls just report "already started" with code 0; with messages, the user is
			// offered a restart, and only a restart whose stop succeeded falls through to a new
			// launch, otherwise the same code 0 is returned.
			if (ctrlSiAreaFseStarted(portAreaFse, isShowMessage)) {
				if (!isShowMessage || !onRestartAreaFse(portAreaFse)) {
					if (myTrayIcon != null) {
						myTrayIcon.areaFseDialogClose();	
					}
					result.setErrCode(0);
					result.setErrLib("Le serveur AreaFse est déjà démarré");
					return result;
				}
			}

			// On non-Windows systems lanceAreaFse sets -1 in result; otherwise the code is left as
			// it was.
			lanceAreaFse(isTempo, portAreaFse, isShowMessage, result);
		} else {
			if (isShowMessage) {
				Object[] message = { "AreaFse n'est pas encore installé.", "Procéder à l'installation?" };
				if (JOptionPane.showConfirmDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					logger.info("Installation d'areafse a été demandée");
					// Code 1 only tells the caller that installation was requested; this method
					// installs nothing.
					result.setErrCode(1);
				} else {
					logger.info("Installation d'areafse a été refusée");
				}
			} else {
				// Infogérance is tested first, so -4 is returned whatever the reader flag holds.
				if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
					result.setErrCode(-4);//Cas spécifique pour les mels en infogérance.
				} else if (MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected() == null) {
					String libelle = "AreaFse n'est pas encore installé sur ce poste";
					logger.info(libelle);
					result.setErrCode(-2);
					result.setErrLib(libelle);
					// Not installed on the first run, so the reader is recorded as absent.
					onMajConfigMels(false);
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
	 * Accepts the script only if a line containing %~d0 is followed, on the same or a later line,
	 * by one containing cd %~dp0. Otherwise the script is renamed to a timestamped .old file and
	 * rewritten as three lines: the drive switch, the cd to the script's folder, and the last line
	 * found that mentions either jar. If no such line exists, the third line is empty; if the
	 * script cannot be read, the IOException is only logged.
	 */
	private void correctionLancerAreaFseBat() {
		File lancerAreaFseBat = new File(getAreaFseDir(), "lancerAreaFse.bat");
		try {
			boolean okLigne1 = false;
			boolean okLigne2 = false;
			String startLine = "";
			List<String> lines = Files.readAllLines(Paths.get(new File(getAreaFseDir(), "lancerAreaFse.bat").getPath()));
			for (String line : lines) {
				if (line.contains("%~d0")) {
					okLigne1 = true;
				}
				// Requiring okLigne1 first makes the order matter: a cd line placed before the
				// drive line does not count.
				if (okLigne1 && line.contains("cd %~dp0")) {
					okLigne2 = true;
				}
				// Each later match overwrites startLine, so the last launching line wins.
				if (line.contains("areaFseCore.jar")|| line.contains("areaFse.jar")) {
					startLine = line;
				}
			}
			if (okLigne1 && okLigne2) {
				logger.info("Le fichier LancerAreaFse.bat est correct.");
			} else {
				// LocalDateTime.toString contains colons, which Windows file names reject, so they
				// become dashes in the file name below while the logged nameold keeps them.
				String nameold = "lancerAreaFse" + LocalDateTime.now().toString() + ".old";
				File lancerAreaFseOld = new File(getAreaFseDir(), nameold.replace(":", "-"));
				// The rewrite happens only after a successful rename, so the previous script is
				// never overwritten without a backup.
				if (lancerAreaFseBat.renameTo(lancerAreaFseOld)) {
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
	 * Removes, from the current user's Startup folder, each non-directory whose lower-cased name
	 * contains both lancerareafse and .lnk; listFiles returns null when that folder is missing or
	 * unreadable, and then nothing is done.
	 */
	private void suppressionRaccourciMenuDemarrer() {
		File startupDir = new File(System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup");
		File[] files = startupDir.listFiles();
		if (files == null) {
			return;
		}
		for (File raccourci : files) {
			if (!raccourci.isDirectory() && raccourci.getName().toLowerCase().contains("lancerareafse") && raccourci.getName().toLowerCase().contains(".lnk")) {
				if (raccourci.delete()) {
					logger.info("Suppression du raccourci du menu démarrage : " + raccourci.getName());
				} else {
					logger.error("Erreur lors de la suppression du raccourci du menu démarrage : " + raccourci.getName());
				}
			}
		}
	}


	/**
	 * The batch file is started through cmd /C without waiting for it to exit. isTempo adds one
	 * fixed 10-second wait. With a tray icon the server is then probed until it answers or 11
	 * probes have run; without isTempo each probe is preceded by 5 seconds of sleep, so up to 55
	 * seconds, with isTempo they run back to back.
	 */
	private void lanceAreaFse(final boolean isTempo, final int portAreaFse,
			final boolean isShowMessage, final AbstractResponse result) {
		if (Platform.isWindows()) {
			String[] command = {"cmd", "/C", new File(getAreaFseDir(), "lancerAreaFse.bat").getAbsolutePath()};
			logger.info("Lancement " + Arrays.toString(command));
			try {
				Runtime.getRuntime().exec(command);
				if (isTempo) {
					logger.info("Attente démarrage AreaFse de 10 secondes");
					Thread.sleep(10000);
				}
				if (myTrayIcon != null) {
					boolean ok = false;
					int c = 0;
					while (!ok) {
						if (!isTempo) {
							Thread.sleep(5000);
						}
						ok = ctrlSiAreaFseStarted(portAreaFse, false);
						// c reaches 11 on the eleventh probe, which ends the loop whether or not
						// the server ever answered.
						if (++c > 10) {
							ok = true;
						}
					}
				}
			} catch (IOException e) {
				logger.error("Erreur lancement AreaFse: ", e);
			} catch (InterruptedException e) {
				logger.info("Erreur Thread.sleep pour lancement AreaFse", e);
				// Restores the interrupt flag so callers further up can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
			if (myTrayIcon != null) {
				myTrayIcon.areaFseDialogClose();	
			}
		} else {
			result.setErrCode(-1);
			result.setErrLib("OS non supporté");
		}

	}


	/**
	 * Returns true only when the user says yes and onStopAreaFse confirms the stop; declining
	 * closes the progress dialog and returns false, which onStartAreaFse treats as "already
	 * started".
	 */
	private boolean onRestartAreaFse(final int portAreaFse) {
		if (myTrayIcon != null) {
			myTrayIcon.areaFseDialogAffiche("Démarrage d'AreaFse");
		}
		Object[] message = { "Le serveur AreaFse est déjà démarré.", "Souhaitez-vous procéder à un redémarrage?" };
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
	 * Only whether the request succeeds matters; the body is never read. Refused connections,
	 * timeouts and HTTP error statuses all surface as exceptions and give false. The areafseServer
	 * system property replaces the whole base URL, including the port, and must end with a slash
	 * because fermerSession is appended directly. Each failure also opens the tray progress
	 * dialog, which is why the launch loop closes it afterwards.
	 */
	private boolean ctrlSiAreaFseStarted(final int portAreaFse, final boolean isShowMessage) {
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
			if (isShowMessage) {
				Object[] message = { "Le serveur AreaFse n'est pas démarré.", "Cliquez sur OK pour le démarrer." };
				JOptionPane.showMessageDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
	}


	/**
	 * Returns AJOUR, meaning skip, only when areaFseCore.version holds exactly one line equal to
	 * the requested version, for example "3.1" against "3.1". Two lines, a different value or a
	 * read error all return the argument unchanged. The path is built by plain concatenation, so
	 * the install directory must end with a separator.
	 */
	private String versionAreaFse(final String areaVersion) {
		String versionArea = areaVersion;
		logger.info("Lecture version d'areaFse dans areaFseCore.version");
		try {
			List<String> lines = Files.readAllLines(Paths.get(getAreaFseDir()+"areaFseCore.version"));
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
	 * Requires the reader flag to be TRUE; unlike onStartAreaFse, a null flag is rejected here
	 * too. cryptoLibVersion is passed unchecked, so only the caller's own AJOUR value skips that
	 * package, and all dialogs are off.
	 */
	public AbstractResponse onMajAreaFse(final String cryptoLibVersion, final String areaVersion,
			final JsonNode miseAJour) {
		AbstractResponse result = new AssistanceResponse();

		if (!Boolean.TRUE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
			String libelle = "Poste non équipé de lecteur de carte CPS et Vitale";
			logger.info(libelle);
			result.setErrCode(-1);
			result.setErrLib(libelle);
			return result;
		}

		String areaFseVersion = areaVersion;
		if (!AJOUR.equals(areaFseVersion)) {
			areaFseVersion = versionAreaFse(areaFseVersion);
		}

		installationAreaFSE(cryptoLibVersion, areaFseVersion, miseAJour, result, false);

		return result;
	}


	/**
	 * Steps, in this order: OS check (-9), stop the running server, take the lock, optional galss
	 * install, cryptoLib install, server archive install, release the lock, start the server. The
	 * two package steps both run even if the first fails, and their error messages are combined.
	 * Errors are reported through result; the final start uses its own response, which is
	 * discarded.
	 */
	private void installationAreaFSE(final String cryptoLibVersion, final String areaVersion,
			final JsonNode miseAJour, final AbstractResponse result, final boolean isShowMessage) {
		if (!Platform.isWindows()) {
			result.setErrCode(-9);
			result.setErrLib("L'installation n'est pas gérée sur votre OS.");
			return;
		}

		String areaFseDir = getAreaFseDir();
		File f = new File(areaFseDir);
		// Creates the install directory for a first installation; the boolean result is not needed
		// because an existing directory is fine.
		f.mkdirs();
		String pathFile = getInstallationDir(areaFseDir);

		int portAreaFse = 0;
		File areaProperties = getAreaFseConfigFile(areaFseDir);
		if (areaProperties.exists()) {

			portAreaFse = areaFsePortHttp(areaProperties);
			// Port 0 means the listener cannot be identified, so no stop is attempted and the
			// update proceeds.
			if (portAreaFse != 0 && !onStopAreaFse(portAreaFse)) {
				result.setErrCode(-1);
				String message = "Impossible d'arrêter AreaFse pour mise à jour.";
				result.setErrLib(message);
				logger.error(message);
				return;
			}
		}

		// The lock file is created only after the server has been stopped, and the finally block
		// below always removes it.
		File areaLock = new File(areaFseDir, "areafseMaj.lock");
		if (!createAreaLockFile(areaLock, result, isShowMessage)) {
			return;
		}
		try {
			// Used only to name the log file mentioned in the error dialogs.
			String nomMels = "MyEasyLocalService".equals(MyEasyLocalService.APPLICATION_NAME) ? "mels" : "WinOptics2LocalService";

			if (isShowMessage) {
				Object[] question = { "Si le lecteur est configuré en PSS, l'installation du Galss est nécéssaire.", "Installer le Galss 3.43.04?"};
				if (JOptionPane.showConfirmDialog(null, question, "Sesam Vitale AreaFse", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					if (!cryptoLibGalssInstallation(areaFseDir, pathFile, "galss_034304")) {
						JOptionPane.showMessageDialog(null,
								"Un erreur s'est produite lors de l'installation du Galss - consulter le fichier " + nomMels + ".log.",
								"Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
					}
				}
			}

			boolean cryptoLibErreur = false;
			// AJOUR short-circuits the condition, so the download and the MSI run are skipped
			// entirely.
			if (!AJOUR.equals(cryptoLibVersion) && !cryptoLibGalssInstallation(areaFseDir, pathFile, cryptoLibVersion)) {
				cryptoLibErreur = true;
				result.setErrCode(-1);
				String message = "Erreur lors de la mise à jour de la CryptoLib.";
				result.setErrLib(message);
				logger.error(message);
			}

			// When the cryptoLib step already failed, the message mentions both failures.
			if (!AJOUR.equals(areaVersion) && !areaFseInstallation(areaFseDir, pathFile, areaVersion, miseAJour)) {
				result.setErrCode(-1);
				String message = cryptoLibErreur ? "Erreur lors de la mise à jour d'AreaFse et de la CryptoLib." : "Erreur lors de la mise à jour d'AreaFse.";
				result.setErrLib(message);
				logger.error(message);
			}

			if (isShowMessage && result.getErrCode() != 0) {
				JOptionPane.showMessageDialog(null, "Un erreur s'est produite lors de l'installation d'AreaFse - consulter le fichier " + nomMels + ".log.",
						"Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
			}
		} finally {
			// Runs even when a step throws, so a failed update leaves no lock behind; if this
			// deletion fails, every later update is refused as "already in progress".
			areaFseDelete(areaFseDir, areaLock.getName());
		}

		// Started silently and without the initial wait, whatever the outcome of the steps above.
		onStartAreaFse(false, false);

		if (isShowMessage && result.getErrCode() == 0) {
			JOptionPane.showMessageDialog(null, "l'installation d'AreaFse est terminée.");
		}
	}


	/**
	 * Success is judged by result's code still being 0 afterwards, so result must arrive with code
	 * 0. createNewFile is atomic, so an update that creates the lock between the exists check and
	 * this call also makes it return false.
	 */
	private boolean createAreaLockFile(final File areaLock,
			final AbstractResponse result, final boolean isShowMessage) {
		String message = null;
		if (areaLock.exists()) {
			result.setErrCode(-1);
			message = "Une mise à jour d'AreaFse est déjà en cours";
		} else {
			try {
				if (!areaLock.createNewFile()) {
					result.setErrCode(-1);
					message = new StringBuilder().append("Création du fichier ")
							.append(areaLock.getAbsolutePath())
							.append(" pour mise à jour d'AreaFse impossible.")
							.toString();
				}
			} catch (IOException e) {
				result.setErrCode(-1);
				message = new StringBuilder().append("Création du fichier ")
						.append(areaLock.getAbsolutePath())
						.append(" pour mise à jour d'AreaFse impossible.")
						.toString();
			}
		}
		if (result.getErrCode() == 0) {
			logger.info("Installation/Mise à jour d'AreaFse - fichier lock créé : " + areaLock.getAbsolutePath());
			return true;
		}
		if (isShowMessage) {
			JOptionPane.showMessageDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
		}
		result.setErrLib(message);
		logger.error(message);
		return false;
	}


	/**
	 * Returns true when nothing listens on the port, or when taskkill reports the kill of the PID
	 * read from netstat. The search stops at the first trimmed netstat line matching the pattern;
	 * in that pattern the dots match any character and the port is followed by .*, so the exact
	 * field checks below decide whether the line really belongs to this port.
	 */
	private boolean onStopAreaFse(final int portAreaFse) {
		boolean retour = false;
		try {
			String[] command = {"netstat", "-ano"};
			logger.info("Execution de " + Arrays.toString(command) + " pour trouver le PID d'AreaFse");
			Process child = Runtime.getRuntime().exec(command);
			BufferedReader stdinStream = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF8"));
			String ligne;
			boolean isPidArea = false;
			while ((ligne = stdinStream.readLine()) != null) {
				if (Pattern.compile("^TCP.*0.0.0.0:" + portAreaFse + ".*0.0.0.0:0.*LISTENING").matcher(ligne.trim()).find()) {
					logger.info("PID AreaFse = " + ligne);
					isPidArea = true;
					break;
				}
			}
			stdinStream.close();

			if (!isPidArea) {
				logger.info("AreaFse n'est pas démarré sur le port: " + portAreaFse);
				retour = true;
			} else {
				// La ligne netstat commence par des espaces : le premier champ après découpage est vide
				ligne = ligne.replaceAll("\\s+", " ");
				String[] champs = ligne.split(" ");
				if ("TCP".equals(champs[1]) && ("0.0.0.0:" + portAreaFse).equals(champs[2])&& "LISTENING".equals(champs[4])) {
					String[] kill = {"taskkill", "/PID", champs[5], "/F"};
					logger.info("Execution de " + Arrays.toString(kill) + " pour stopper AreaFse");
					Process childKill = Runtime.getRuntime().exec(kill);
					BufferedReader stdinStreamKill = new BufferedReader(new InputStreamReader(childKill.getInputStream(), "850"));
					while ((ligne = stdinStreamKill.readLine()) != null) {
						if (!StringUtils.isEmpty(ligne)) {
							logger.info("Taskkill retour : " + ligne);
						}
						// Success depends on this exact French output text; with any other wording
						// retour stays false even if the process was killed.
						if (ligne.contains("le processus avec PID " + champs[5] + " a été terminé")) {
							retour = true;
						}
					}
					stdinStreamKill.close();
				}
			}

		} catch (IOException e) {
			logger.error("Erreur lors de l'arrêt d'AreaFse : ", e);
		}

		if (!retour) {
			logger.error("Arrêt impossible du serveur AreaFse");
		}

		return retour;
	}


	/**
	 * Passes "new" for both versions, which are not AJOUR, so both packages are installed with
	 * dialogs enabled; the response is not returned, only the dialogs report the outcome.
	 */
	public void areaFseFirtInstallation() {
		myTrayIcon.areaFseDialogAffiche("Installation d'AreaFse");
		AbstractResponse result = new AssistanceResponse();
		installationAreaFSE("new", "new", null, result, true);
	}


	/**
	 * The archive name is areafse_<version> plus a suffix chosen by APPLICATION_NAME, for example
	 * areafse_new_prod_Win_WinOptics_clients.zip. It is downloaded into installation\ and unzipped
	 * there, and the files are then expected under installation\AreaFse\. The staging folder is
	 * deleted only when everything succeeded; a failed selective update returns before that step.
	 */
	private boolean areaFseInstallation(final String areaFseDir, final String pathFile,
			final String areaVersion, final JsonNode miseAJour) {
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

		if (!unzipFile(pathFile, areaFseFile.toString(), getInstallationDir(areaFseDir))) {
			logger.error("Mise à jour abandonnée - unzipFile impossible de " + areaFseFile.toString());
			return false;
		}

		File areaProperties = getAreaFseConfigFile(areaFseDir);
		// The config file tells an update from a first install: an update copies only the listed
		// entries, a first install copies everything and opens the firewall port.
		if (areaProperties.exists()) {
			// In this branch miseAJour must be non-null and hold both a "fichiers" and a
			// "repertoires" array.
			if (!areFseMiseAJour(areaFseDir, miseAJour, areaVersion)) {
				return false;
			}
		} else {
			areaFseCopyAll(areaFseDir, areaVersion);
			autorisePortAreaFse(areaFseDir);
		}

		areaFseDirectoryDelete(areaFseDir, getInstallationAreaFseDir(areaFseDir));

		return true;
	}


	/**
	 * Each listed file and directory is replaced by deleting the installed copy, then copying it
	 * from the staging folder. An error on one entry sets the result to false but the remaining
	 * entries are still processed. For example "lib/../conf/x.properties" is accepted, while
	 * "../x" is rejected and skipped.
	 */
	private boolean areFseMiseAJour(final String areaFseDir, final JsonNode miseAJour,
			final String areaVersion) {
		logger.info("Début de la mise à jour d'AreaFse - version: " + areaVersion);
		boolean retour = true;
		Iterator<JsonNode> itFichiers = miseAJour.get("fichiers").iterator();
		while (itFichiers.hasNext()) {
			String file = itFichiers.next().textValue();
			// The name is resolved against both roots because it is later used relative to each of
			// them.
			if (!isInsideDir(areaFseDir, file) || !isInsideDir(getInstallationAreaFseDir(areaFseDir), file)) {
				logger.error("Le fichier à mettre à jour est incorrect : " + file);
				retour = false;
				continue;
			}
			// A failed delete, for instance when the file is new in this version, still lets the
			// copy run, but it makes the whole update report false.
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
			if (!isInsideDir(areaFseDir, dir) || !isInsideDir(getInstallationAreaFseDir(areaFseDir), dir)) {
				logger.error("Le repertoire à mettre à jour est incorrect : " + dir);
				retour = false;
				continue;
			}
			// The path is built by prefixing areaFseDir, which satisfies the prefix check in
			// areaFseDirectoryDelete.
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
	 * Canonical paths resolve ".." and links before comparing. The trailing separator keeps a
	 * sibling such as c:\areafse2 from matching c:\areafse, and also makes the base directory
	 * itself, such as name ".", count as outside.
	 */
	private static boolean isInsideDir(final String baseDir, final String name) {
		if (name == null) {
			return false;
		}
		try {
			String base = new File(baseDir).getCanonicalPath() + File.separator;
			return new File(baseDir, name).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Copies each top-level entry of the staging folder into the install directory, overwriting
	 * what exists; the first IOException stops the remaining copies and is only logged, so the
	 * caller cannot see it.
	 */
	private void areaFseCopyAll(final String areaFseDir, final String areaVersion) {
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
	 * Adds an inbound allow rule for the configured TCP port through netsh; the command's output
	 * is only logged, so a refused rule does not change the installation result.
	 */
	private void autorisePortAreaFse(final String areaFseDir) {
		File areaProperties = getAreaFseConfigFile(areaFseDir);
		if (areaProperties.exists()) {
			int portAreaFse = areaFsePortHttp(areaProperties);
			String[] command = { "netsh.exe", "advfirewall", "firewall", "add", "rule", "name=\"AreaFse_MEO\"", "protocol=TCP",
					"dir=in", "localport=" + portAreaFse, "action=allow" };
			logger.info("Execution de '" + Arrays.toString(command) + "' pour autoriser le port d'AreaFse");
			try {
				Process childNetsh = Runtime.getRuntime().exec(command);
				BufferedReader stdinStreamNetsh = new BufferedReader(new InputStreamReader(childNetsh.getInputStream(), "850"));
				String ligne;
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
	 * copyDirectoryToDirectory puts the source inside the target, so dir "lib" ends up as
	 * areaFseDir\lib, named after the last component of dir.
	 */
	private boolean areaFseDirectoryCopy(final String areaFseDir, final String dir) {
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
	 * FileUtils.copyFile overwrites the target and creates its missing parent folders.
	 */
	private boolean areaFseCopy(final String areaFseDir, final String file) {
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
	 * The guard is a plain string prefix test, not a canonical one; callers always build dir by
	 * prefixing areaFseDir. FileUtils.deleteDirectory returns quietly for a directory that does
	 * not exist, so that case counts as success.
	 */
	private boolean areaFseDirectoryDelete(final String areaFseDir, final String dir) {
		if (dir.startsWith(areaFseDir)) {
			File file = new File(dir);
			try {
				FileUtils.deleteDirectory(file);
				logger.info("Suppression du dossier " + file.getPath());
				return true;
			} catch (IOException e) {
				logger.error("Erreur de suppression du dossier " + file.getPath(), e);
				return false;
			}
		} else {
			logger.error("Le repertoire à supprimer est incorrect : " + dir);
			return false;
		}
	}


	/**
	 * File.delete also returns false when the file does not exist, so a missing file is reported
	 * as an error.
	 */
	private boolean areaFseDelete(final String areaFseDir, final String fileToDelete) {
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
	 * "galss_034304" downloads galss_034304.zip and expects an installation\galss\ folder; any
	 * other version downloads cryptoLib_<version>.zip and expects installation\cryptoLib\. The
	 * file whose name contains x64 is installed with msiexec /qb, and the extracted folder is
	 * removed only after an accepted exit code.
	 */
	private boolean cryptoLibGalssInstallation(final String areaFseDir, final String pathFile, final String version) {
		StringBuilder cryptoLibGalssFile = new StringBuilder();
		String cryptoLibGalssDir;

		if ("galss_034304".equals(version)) {
			cryptoLibGalssFile.append(version);
			cryptoLibGalssFile.append(".zip");
			cryptoLibGalssDir = getInstallationDir(areaFseDir)+"galss\\";
		} else {
			cryptoLibGalssFile.append("cryptoLib_");
			cryptoLibGalssFile.append(version);
			cryptoLibGalssFile.append(".zip");
			cryptoLibGalssDir = getInstallationDir(areaFseDir)+"cryptoLib\\";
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
		if (repertoire.exists()) {
			// When several names contain x64, the last one listed wins, and listing order is not
			// guaranteed.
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

		String[] command = {"msiexec.exe", "/i", cryptoLibGalssDir + msiFile, "/qb"};
		logger.info("Début de l'nstallation de " + msiFile);
		logger.info("Execution de '" + Arrays.toString(command) + "' :");
		try {
			Process child = Runtime.getRuntime().exec(command);
			BufferedReader stdinStream = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF8"));
			String ligne;
			// Reading stdout to its end before waitFor keeps msiexec from blocking on a full
			// output pipe.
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
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}


	/**
	 * Defaults to c:\areafse\ on Windows and null elsewhere; a non-empty installDir in
	 * areaFseInstall.properties in the configuration folder replaces it. Callers append names
	 * directly, so a custom value must end with a separator. The file is read again on every call.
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
	 * Relies on areaFseDir ending with a separator, like the two helpers below.
	 */
	private File getAreaFseConfigFile(final String areaFseDir) {
		return new File(areaFseDir + "conf\\", AREAFSE_PROPERTIES);
	}


	private static String getInstallationDir(final String areaFseDir) {
		return areaFseDir + "installation\\";
	}


	/**
	 * With the default directory this gives c:\areafse\installation\AreaFse\, the staging folder.
	 */
	private static String getInstallationAreaFseDir(final String areaFseDir) {
		return getInstallationDir(areaFseDir) + "AreaFse\\";
	}


	/**
	 * Reads portHTTP, for example "portHTTP=8080" gives 8080. A missing key, "abc" or an
	 * unreadable file gives 0. Any integer that parses is returned, and callers treat only 0 as
	 * invalid.
	 */
	private int areaFsePortHttp(final File configFile) {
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
			logger.error("Le port dans areafse.properties est mal formaté (" + properties.getProperty(PORT_AREA_FSE, "0"));
		} catch (IOException ioe) {
			logger.error("Impossible de charger la configuration d'AreaFse", ioe);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return portAreaFse;
	}


	/**
	 * Fetches fileName from the fixed update base URL into path, creating only the last folder
	 * level. Success requires the byte count to equal Content-Length, so an unknown length (-1)
	 * always fails. The percentage is in whole KB, summed per chunk: with 2,097,152 bytes
	 * totalSize is 2048, and after sixteen full 64 KB chunks downloaded is 1024, giving 50%.
	 */
	private boolean downloadFile(final String path, final String fileName) {
		long lastTooltip = System.currentTimeMillis();
		InputStream in = null;
		File dowLoadedFile = null;
		FileOutputStream out = null;
		boolean etat = false;

		logger.info("Téléchargement du fichier " + fileName);

		try {
			File f = new File(path);
			f.mkdir();
			URL url = new URL(
					"https://update.editeur.example/areafse/" + fileName);
			URLConnection urlConnection = url.openConnection();
			int originalSize = urlConnection.getContentLength();
			int totalSize = urlConnection.getContentLength() / 1024;
			in = urlConnection.getInputStream();

			dowLoadedFile = new File(f, fileName);
			out = new FileOutputStream(dowLoadedFile);
			final byte[] buffer = new byte[64 * 1024];
			int downloaded = 0;
			int downloadedSize = 0;
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				downloadedSize += length;
				downloaded += (length / 1024);
				int pourcent = totalSize > 0 ? (downloaded * 100) / totalSize : 0;
				if (myTrayIcon != null) {
					// Throttles title updates to one every 100 ms.
					if (System.currentTimeMillis() - lastTooltip >= 100) {
						myTrayIcon.getAreaFseDialog().setTitle(fileName + ": " + pourcent + "%");
						lastTooltip = System.currentTimeMillis();
					}
				}
			}
			if (originalSize != downloadedSize) {
				logger.error("Différence de taille entre le fichier original ("
						+ originalSize + ") et celui écrit (" + downloadedSize
						+ ")");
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
			if (myTrayIcon != null) {
				myTrayIcon.resetTooltip();
			}
		}
		// Resets the dialog title after each download, whether it succeeded or not.
		if (myTrayIcon != null) {
			myTrayIcon.getAreaFseDialog().setTitle("Installation d'AreaFse");
		}
		return etat;
	}


	/**
	 * False when the archive cannot be opened or read to its end, or an entry fails to write.
	 * Entries that would land outside unzipPath are skipped and logged.
	 */
	private boolean unzipFile(final String path, final String fileName, final String unzipPath) {
		boolean isDecompresse = false;
		try {
			logger.info("Début UnzipFile de " + path + fileName);
			// path and fileName are concatenated, so path must end with a separator.
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(path + fileName)));
			ZipEntry ze = null;
			try {
				// The trailing separator makes the prefix test reject sibling folders as well as
				// entries like "../x" that canonicalize outside the target.
				String unzipCanonicalPath = new File(unzipPath).getCanonicalPath() + File.separator;
				while ((ze = zis.getNextEntry()) != null) {
					File f = new File(unzipPath, ze.getName());
					// Les entrées qui sortiraient du répertoire cible sont ignorées
					if (!f.getCanonicalPath().startsWith(unzipCanonicalPath)) {
						logger.error("UnzipFile - entrée ignorée hors du répertoire cible : " + ze.getName());
						continue;
					}
					if (ze.isDirectory()) {
						f.mkdirs();
						continue;
					}
					// Needed for archives that list files without separate directory entries.
					f.getParentFile().mkdirs();
					OutputStream fos = new BufferedOutputStream(
							new FileOutputStream(f));
					try {
						try {
							final byte[] buf = new byte[8192];
							int bytesRead;
							// zis.read returns -1 at the end of the current entry, not the whole
							// archive.
							while (-1 != (bytesRead = zis.read(buf))) {
								fos.write(buf, 0, bytesRead);
							}
						} finally {
							fos.close();
						}
					} catch (IOException ioe) {
						// The partial file is removed and the extraction fails.
						boolean delete = f.delete();
						logger.error("UnzipFile - Erreur IOException delete="
								+ delete, ioe);
						return false;
					}
				}
			} catch (IOException ioe) {
				logger.error("Erreur IOException", ioe);
				return false;
			} finally {
				// A return false above still wins over the true set here, so the method returns
				// true only when every entry was read and the archive closed cleanly.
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
	 * Records the reader flag only while it is still null, then persists it with commit; later
	 * calls only log the stored value. A failed commit returns -1 with its message.
	 */
	public AbstractResponse onMajConfigMels(final boolean isLecteurConnected) {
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
			logger.info("sVLecteurConnected déjà valorisé - valeur : "  + configuration.isSvLecteurConnected());
		}
		return result;
	}
}
