/*
 * Loads the service's settings from config.properties in a hidden per-user directory into one
 * shared instance, and lets callers stage changes and save them. The private constructor reads the
 * file once. It falls back to a default for each malformed value, or to all defaults when the file
 * cannot be read. It then clones itself into a second object that holds pending values. Setters
 * write only to that pending copy, so getters keep returning the loaded values until commit()
 * writes the pending copy to disk and copies it into the live fields. isDirty() compares the two
 * copies.
 */
package com.sollanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.ObjectUtils;

public class MyEasyLocalServiceConfiguration {
	public static final int DEFAULT_PORT = 9000;
	public static final boolean DEFAULT_AUTOCLOSE_SCAN_WINDOW = true;
	/**
	 * A null here means "not known": commit() writes this key only when the value is true or
	 * false.
	 */
	public static final Boolean DEFAULT_SV_LECTEUR_CONNECTED = null;
	/**
	 * Used when the key is absent or not a valid integer, and when the file cannot be read.
	 */
	public static final int DEFAULT_SV_NFC_TIMEOUT = 10;

	/**
	 * Eager static initialisation means the file is read from disk when the class is first loaded.
	 */
	private static final MyEasyLocalServiceConfiguration INSTANCE = new MyEasyLocalServiceConfiguration();
	public static MyEasyLocalServiceConfiguration getInstance() {
		return INSTANCE;
	}
	/**
	 * For example, a user.home of /home/u gives /home/u/.<APPLICATION_NAME>/ with a trailing
	 * separator.
	 */
	public static String getConfigDir() {
		return new File(System.getProperty("user.home"), "." + MyEasyLocalService.APPLICATION_NAME).getAbsolutePath() + File.separator;
	}
	
	private static final String PORT_KEY = "port";
	private static final String AUTOCLOSE_SCAN_WINDOW_KEY = "autoCloseScanWindow";
	private static final String INFOGERANCE_KEY = "infogerance";
	private static final String ASSISTANCE_KEY = "assistance";

	private static final String SV_NFC_READER_KEY = "svNfcReader";
	private static final String SV_NFC_TIMEOUT_KEY = "svNfcTimeout";
	private static final String SV_LECTEUR_CONNECTED_KEY = "svLecteurConnected";
	
	private static final String WACOM_RSA_PUBLIC_KEY = "wacomRsaPublicKey";
	private static final String WACOM_RSA_PRIVATE_KEY = "wacomRsaPrivateKey";

	private final Logger logger = Logger.getLogger(getClass());
	
	private int port;
	private boolean autoCloseScanWindow;
	private boolean infogerance;
	private String assistance;
	
	private String svNfcReader;
	private int svNfcTimeout;
	private Boolean svLecteurConnected;

	private byte[] wacomRsaPublicKey;
	private byte[] wacomRsaPrivateKey;

	// Pending values set through the setters, applied by commit()
	private final MyEasyLocalServiceConfiguration transientValues;

	private MyEasyLocalServiceConfiguration() {
		File configFile = getConfigFile();
		logger.info("Chargement de la config : " + configFile);

		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(configFile);
			properties.load(in);
			try {
				// A missing key parses the default string "9000". A value such as "90a0" throws
				// and is replaced by the default in the catch.
				port = Integer.parseInt(properties.getProperty(PORT_KEY, Integer.toString(DEFAULT_PORT)));
			} catch (NumberFormatException nfe) {
				logger.error("Port mal formaté dans la configuration (" + properties.getProperty(PORT_KEY, Integer.toString(DEFAULT_PORT)) + ") utilisation de la valeur par défaut");
				port = DEFAULT_PORT;
			}
			// Only "false" in any letter case disables the option. Any other value, such as "no"
			// or an empty string, leaves it true.
			autoCloseScanWindow = !("false".equalsIgnoreCase(properties.getProperty(AUTOCLOSE_SCAN_WINDOW_KEY, Boolean.toString(DEFAULT_AUTOCLOSE_SCAN_WINDOW))));
			// This is the reverse rule: only "true" in any letter case enables it, and a missing
			// key gives false.
			infogerance = "true".equalsIgnoreCase(properties.getProperty(INFOGERANCE_KEY, Boolean.toString(false)));
			assistance = properties.getProperty(ASSISTANCE_KEY, "");
			// There is no default, so a missing key leaves the reader name null.
			svNfcReader = properties.getProperty(SV_NFC_READER_KEY);
			try {
				svNfcTimeout = Integer.parseInt(properties.getProperty(SV_NFC_TIMEOUT_KEY, Integer.toString(DEFAULT_SV_NFC_TIMEOUT)));
			} catch (NumberFormatException nfe) {
				logger.error("Timeout NFC SesamVitale mal formaté dans la configuration (" + properties.getProperty(SV_NFC_TIMEOUT_KEY, Integer.toString(DEFAULT_SV_NFC_TIMEOUT)) + ") utilisation de la valeur par défaut");
				svNfcTimeout = DEFAULT_SV_NFC_TIMEOUT;
			}
			// This is a tri-state value: "true" or "false" in any letter case map to a Boolean,
			// and a missing key or any other text maps to null.
			String lecteurConnected = properties.getProperty(SV_LECTEUR_CONNECTED_KEY);
			if (lecteurConnected == null) {
				svLecteurConnected = DEFAULT_SV_LECTEUR_CONNECTED;
			} else {
				if ("true".equalsIgnoreCase(lecteurConnected)) {
					svLecteurConnected = true;
				} else if ("false".equalsIgnoreCase(lecteurConnected)) {
					svLecteurConnected = false;
				} else {
					svLecteurConnected = DEFAULT_SV_LECTEUR_CONNECTED;
				}
			}
			
			// Both keys must be present. If only one is, both key arrays stay null, so a half pair
			// is never loaded.
			if (properties.getProperty(WACOM_RSA_PUBLIC_KEY) != null && properties.getProperty(WACOM_RSA_PRIVATE_KEY) != null) {
				wacomRsaPublicKey = Base64.getDecoder().decode(properties.getProperty(WACOM_RSA_PUBLIC_KEY));
				wacomRsaPrivateKey = Base64.getDecoder().decode(properties.getProperty(WACOM_RSA_PRIVATE_KEY));
			}
			
		} catch (IOException ioe) {
			// This branch is reached when the file cannot be opened or read, for example on the
			// first run before any commit(). The RSA key fields are not assigned and stay null.
			logger.error("Impossible de charger la configuration de " + MyEasyLocalService.APPLICATION_NAME + ", utilisation des valeurs par défaut", ioe);
			port = DEFAULT_PORT;
			autoCloseScanWindow = DEFAULT_AUTOCLOSE_SCAN_WINDOW;
			svNfcReader = null;
			svNfcTimeout = DEFAULT_SV_NFC_TIMEOUT;
			svLecteurConnected = DEFAULT_SV_LECTEUR_CONNECTED;
			infogerance = false;
			assistance = "";
		} finally {
			// closeQuietly also accepts the null stream left when opening the file failed.
			IOUtils.closeQuietly(in);
		}
		logger.info("Configuration : " + this);
		// The pending copy is created last so that it holds the final loaded or default values,
		// and isDirty() starts out false.
		this.transientValues = new MyEasyLocalServiceConfiguration(this);
	}

	/**
	 * A copy made here has a null transientValues, so setters, isDirty() and commit() work only on
	 * the singleton. The byte arrays are shared by reference, not cloned.
	 */
	public MyEasyLocalServiceConfiguration(MyEasyLocalServiceConfiguration config) {
		this.port = config.port;
		this.autoCloseScanWindow = config.autoCloseScanWindow;
		this.svNfcReader = config.getSvNfcReader();
		this.svNfcTimeout = config.getSvNfcTimeout();
		this.svLecteurConnected = config.isSvLecteurConnected();
		this.infogerance = config.isInfogerance();
		this.assistance = config.getAssistance();
		this.wacomRsaPublicKey = config.getWacomRsaPublicKey();
		this.wacomRsaPrivateKey = config.getWacomRsaPrivateKey();
		this.transientValues = null;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The staged port stays hidden from getPort() until commit() succeeds.
	 */
	public void setPort(int port) {
		synchronized (transientValues) {
			transientValues.port = port;
		}
	}
	
	public boolean isAutoCloseScanWindow() {
		return autoCloseScanWindow;
	}

	public void setAutoCloseScanWindow(boolean autoCloseScanWindow) {
		synchronized (transientValues) {
			transientValues.autoCloseScanWindow = autoCloseScanWindow;
		}
	}

	public String getSvNfcReader() {
		return svNfcReader;
	}

	public void setSvNfcReader(String svNfcReader) {
		synchronized (transientValues) {
			transientValues.svNfcReader = svNfcReader;
		}
	}

	public int getSvNfcTimeout() {
		return svNfcTimeout;
	}

	public void setSvNfcTimeout(int svNfcTimeout) {
		synchronized (transientValues) {
			transientValues.svNfcTimeout = svNfcTimeout;
		}
	}

	public byte[] getWacomRsaPublicKey() {
		return wacomRsaPublicKey;
	}
	/**
	 * The reference is stored in the pending copy, and getWacomRsaPublicKey() returns it only
	 * after commit().
	 */
	public void setWacomRsaPublicKey(byte[] wacomRsaPublicKey) {
		transientValues.wacomRsaPublicKey = wacomRsaPublicKey;
	}
	public byte[] getWacomRsaPrivateKey() {
		return wacomRsaPrivateKey;
	}
	public void setWacomRsaPrivateKey(byte[] wacomRsaPrivateKey) {
		transientValues.wacomRsaPrivateKey = wacomRsaPrivateKey;
	}

	/**
	 * Returns true as soon as any staged value differs from its committed one. For example,
	 * setPort(9001) while port is 9000 makes this true until commit(). Strings and arrays are
	 * compared through Spring's null-safe equality.
	 */
	public boolean isDirty() {
		return port != transientValues.port ||
			   autoCloseScanWindow != transientValues.autoCloseScanWindow ||
			   !ObjectUtils.nullSafeEquals(svNfcReader, transientValues.svNfcReader) ||
			   svNfcTimeout != transientValues.svNfcTimeout ||
			   svLecteurConnected != transientValues.svLecteurConnected ||
			   infogerance != transientValues.infogerance ||
			   !ObjectUtils.nullSafeEquals(assistance, transientValues.assistance) ||
			   !ObjectUtils.nullSafeEquals(wacomRsaPublicKey, transientValues.wacomRsaPublicKey) ||
			   !ObjectUtils.nullSafeEquals(wacomRsaPrivateKey, transientValues.wacomRsaPrivateKey);
	}

	/**
	 * The Properties object is built only from the pending values, so the whole file is rewritten
	 * and any key not set below disappears from it.
	 */
	public void commit() throws IOException {
		synchronized (transientValues) {
			Properties properties = new Properties();
			properties.setProperty(PORT_KEY, Integer.toString(transientValues.port));
			properties.setProperty(AUTOCLOSE_SCAN_WINDOW_KEY, Boolean.toString(transientValues.autoCloseScanWindow));
			if (transientValues.svNfcReader == null) {
				// The Properties object is new, so this only keeps the key absent. The next load
				// then reads the reader as null.
				properties.remove(SV_NFC_READER_KEY);
			} else {
				properties.setProperty(SV_NFC_READER_KEY, transientValues.svNfcReader);
			}
			properties.setProperty(SV_NFC_TIMEOUT_KEY, Integer.toString(transientValues.svNfcTimeout));
			if (transientValues.svLecteurConnected == null) {
				properties.remove(SV_LECTEUR_CONNECTED_KEY);
			} else {
				properties.setProperty(SV_LECTEUR_CONNECTED_KEY, Boolean.toString(transientValues.svLecteurConnected));
			}
			// The RSA keys are written only as a pair. If either one is null, both keys are left
			// out of the file.
			if (transientValues.wacomRsaPublicKey != null && transientValues.wacomRsaPrivateKey != null) {
				properties.setProperty(WACOM_RSA_PUBLIC_KEY, Base64.getEncoder().encodeToString(transientValues.wacomRsaPublicKey));
				properties.setProperty(WACOM_RSA_PRIVATE_KEY, Base64.getEncoder().encodeToString(transientValues.wacomRsaPrivateKey));
			}
			properties.setProperty(INFOGERANCE_KEY, Boolean.toString(transientValues.infogerance));
			properties.setProperty(ASSISTANCE_KEY, transientValues.assistance);

			OutputStream out = null;
			try {
				File configFile = getConfigFile();
				// Creates the hidden directory the first time the configuration is saved.
				configFile.getParentFile().mkdirs();
				out = new FileOutputStream(configFile);
				properties.store(out, "Fichier de configuration de " + MyEasyLocalService.APPLICATION_NAME + ", toute modification manuelle est déconseillée");
				// The live fields are copied only after store() succeeds, so a failed write leaves
				// every getter unchanged.
				port = transientValues.port;
				autoCloseScanWindow = transientValues.autoCloseScanWindow;
				svNfcReader = transientValues.svNfcReader;
				svNfcTimeout = transientValues.svNfcTimeout;
				svLecteurConnected = transientValues.svLecteurConnected;
				wacomRsaPublicKey = transientValues.wacomRsaPublicKey;
				wacomRsaPrivateKey = transientValues.wacomRsaPrivateKey;
				infogerance = transientValues.infogerance;
				assistance = transientValues.assistance;
			} catch (IOException ioe) {
				// On failure the staged edits are discarded by resetting them to the live values.
				// The exception is then rethrown, and isDirty() reports false afterwards.
				transientValues.port = port;
				transientValues.autoCloseScanWindow = autoCloseScanWindow;
				transientValues.svNfcReader = svNfcReader;
				transientValues.svNfcTimeout = svNfcTimeout;
				transientValues.svLecteurConnected = svLecteurConnected;
				transientValues.wacomRsaPublicKey = wacomRsaPublicKey;
				transientValues.wacomRsaPrivateKey = wacomRsaPrivateKey;
				transientValues.infogerance = infogerance;
				transientValues.assistance = assistance;
				throw ioe;
			} finally {
				IOUtils.closeQuietly(out);
			}
		}
	}

	/**
	 * This is the single file path used by both the constructor and commit().
	 */
	private File getConfigFile() {
		return new File(getConfigDir(), "config.properties");
	}

	/**
	 * Used by the constructor's log line. The RSA key arrays are left out of this text.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(MyEasyLocalService.APPLICATION_NAME + "Configuration [port=");
		builder.append(port);
		builder.append(", autoCloseScanWindow=");
		builder.append(autoCloseScanWindow);
		builder.append(", svNfcReader=");
		builder.append(svNfcReader);
		builder.append(", svNfcTimeout=");
		builder.append(svNfcTimeout);
		builder.append(", svLecteurConnected=");
		builder.append(svLecteurConnected);
		builder.append(", infogerance=");
		builder.append(infogerance);
		builder.append(", assistance=");
		builder.append(assistance);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * May return null when the connection state was never recorded or the stored text was neither
	 * "true" nor "false".
	 */
	public Boolean isSvLecteurConnected() {
		return svLecteurConnected;
	}

	public void setSvLecteurConnected(Boolean svLecteurConnected) {
		synchronized (transientValues) {
			transientValues.svLecteurConnected = svLecteurConnected;
		}
	}

	public boolean isInfogerance() {
		return infogerance;
	}

	public void setInfogerance(boolean infogerance) {
		synchronized (transientValues) {
			transientValues.infogerance = infogerance;
		}
	}

	public String getAssistance() {
		return assistance;
	}

	/**
	 * commit() always writes this key, whereas the reader name and connection state are left out
	 * when null.
	 */
	public void setAssistance(String assistance) {
		synchronized (transientValues) {
			transientValues.assistance = assistance;
		}
	}
}
