package com.sollanor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollanor.areafse.AreaFseService;
import com.sollanor.business.AbstractResponse;
import com.sollanor.twainscanner.TwainScannerLocalService;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The service: answers the web application over HTTP on localhost, and shows the tray icon.
 */
public class MyEasyLocalService {
	public static final String APPLICATION_NAME = "MyEasyLocalService";

	/**
	 * Switches test mode on: the [TEST] scanners are listed and answer without a device.
	 */
	private static final String TEST_MODE_PROPERTY = "mels.testMode";

	private static final String RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	private static final String POLICIES_SYSTEM_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System";

	private static final Logger logger = Logger.getLogger(MyEasyLocalService.class);

	public static String getVersion() {
		Properties properties = new Properties();
		try (InputStream in = MyEasyLocalService.class.getResourceAsStream("/version.properties")) {
			properties.load(in);
		} catch (IOException e) {
			logger.error("Impossible de lire la version de " + APPLICATION_NAME, e);
		}
		return properties.getProperty("version");
	}

	public static boolean isTestMode() {
		return Boolean.getBoolean(TEST_MODE_PROPERTY);
	}

	/**
	 * The image that the "[TEST] Image" scanner delivers.
	 */
	public static InputStream getTestImage() {
		return MyEasyLocalService.class.getResourceAsStream("/test-image.png");
	}

	/**
	 * Starts this program at the user's logon, through the Run key of the registry.
	 */
	public static void doAutomaticStart() {
		String command = "\"" + System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaw.exe\" -cp \""
				+ System.getProperty("java.class.path") + "\" " + MyEasyLocalService.class.getName();
		Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, APPLICATION_NAME, command);
		logger.info("Démarrage automatique ajouté au registre : " + command);
	}

	/**
	 * Turns off the UAC prompt for administrators.
	 */
	public static void doHideUacMessage() {
		Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, POLICIES_SYSTEM_KEY, "ConsentPromptBehaviorAdmin", 0);
		logger.info("Message UAC désactivé dans le registre");
	}

	public static void main(String[] args) throws Exception {
		logger.info("Démarrage de " + APPLICATION_NAME + " version " + getVersion());
		MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(configuration.getPort());
		server.addConnector(connector);
		server.setHandler(new ServiceHandler());
		server.start();
		logger.info(APPLICATION_NAME + " à l'écoute sur le port " + configuration.getPort());

		if (SystemTray.isSupported()) {
			new MyTrayIcon();
		} else {
			logger.info("Pas de zone de notification, " + APPLICATION_NAME + " démarre sans icône");
		}
	}

	/**
	 * Answers each route with the service method's response as JSON, and 500 when it is null.
	 */
	private static class ServiceHandler extends AbstractHandler {
		private final ObjectMapper mapper = new ObjectMapper();
		private final TwainScannerLocalService twainScannerLocalService = new TwainScannerLocalService();

		@Override
		public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
			AbstractResponse result;
			if ("/scannerConfig".equals(target)) {
				result = twainScannerLocalService.onScannerConfig("true".equals(request.getParameter("powerShell")));
			} else if ("/scanImage".equals(target)) {
				result = twainScannerLocalService.onScanImage(request);
			} else if ("/startAreaFse".equals(target)) {
				result = new AreaFseService().onStartAreaFse("true".equals(request.getParameter("tempo")), false);
			} else if ("/majAreaFse".equals(target)) {
				String miseAJour = request.getParameter("miseAJour");
				result = new AreaFseService().onMajAreaFse(request.getParameter("cryptoLibVersion"), request.getParameter("areaVersion"),
						miseAJour == null ? null : mapper.readTree(miseAJour));
			} else if ("/majConfigMels".equals(target)) {
				result = new AreaFseService().onMajConfigMels("true".equals(request.getParameter("lecteurConnected")));
			} else {
				return;
			}
			baseRequest.setHandled(true);
			response.setHeader("Access-Control-Allow-Origin", "*");
			if (result == null) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			response.setContentType("application/json;charset=UTF-8");
			mapper.writeValue(response.getOutputStream(), result);
		}
	}
}
