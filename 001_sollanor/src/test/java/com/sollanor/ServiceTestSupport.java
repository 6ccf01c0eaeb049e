package com.sollanor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Starts the program once for the tests' JVM and calls it as the web application does; sets the
 * configuration and the AreaFse folder that the jobs read; answers the program's dialogs.
 */
public final class ServiceTestSupport {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static String baseUrl;

    private ServiceTestSupport() {
    }

    public static synchronized String startService() throws Exception {
        if (baseUrl == null) {
            int port = freePort();
            MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
            configuration.setPort(port);
            configuration.commit();
            MyEasyLocalService.main(new String[0]);
            baseUrl = "http://localhost:" + port;
        }
        return baseUrl;
    }

    public static HttpResponse<String> get(String pathAndQuery) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(startService() + pathAndQuery)).timeout(Duration.ofSeconds(60)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode getJson(String pathAndQuery) throws Exception {
        HttpResponse<String> response = get(pathAndQuery);
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Records the reader flag and the managed-workstation flag that the AreaFse jobs read. */
    public static void configure(Boolean lecteurConnected, boolean infogerance) throws IOException {
        MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
        configuration.setSvLecteurConnected(lecteurConnected);
        configuration.setInfogerance(infogerance);
        configuration.commit();
    }

    public static Properties storedConfiguration() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(MyEasyLocalServiceConfiguration.getConfigDir(), "config.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    /** The Windows start-up folder that AreaFseService lists, as its path reads under user.home here. */
    public static File startupFolder() {
        File folder = new File(System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup");
        folder.mkdirs();
        return folder;
    }

    /**
     * Makes a fresh AreaFse folder named by areaFseInstall.properties, with portHTTP in
     * conf\areafse.properties (none when null), and returns it.
     */
    public static File installAreaFse(String name, String portHttp) throws IOException {
        File dir = new File(System.getProperty("user.home"), "areafse-" + name);
        FileUtils.deleteDirectory(dir);
        File conf = new File(dir, "conf\\");
        conf.mkdirs();
        if (portHttp != null) {
            Files.writeString(new File(conf, "areafse.properties").toPath(), "portHTTP=" + portHttp + "\n");
        }
        Files.writeString(installProperties().toPath(), "installDir=" + (dir.getAbsolutePath() + File.separator).replace("\\", "\\\\") + "\n");
        return dir;
    }

    public static void uninstallAreaFse() {
        installProperties().delete();
    }

    private static File installProperties() {
        return new File(MyEasyLocalServiceConfiguration.getConfigDir(), "areaFseInstall.properties");
    }

    /** The components of a type under a container, in their order. */
    public static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(components((Container) component, type));
            }
        }
        return found;
    }

    /** Chooses an item of the tray icon's menu, as a click on it does. */
    public static void clickTrayMenu(String label) throws Exception {
        startService();
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getLabel())) {
                ActionEvent click = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label);
                SwingUtilities.invokeLater(() -> Arrays.stream(item.getActionListeners()).forEach(listener -> listener.actionPerformed(click)));
                return;
            }
        }
        throw new IllegalArgumentException(label);
    }

    /** Polls for 20 s at most until the search finds something, and gives it. */
    public static <T> T waitFor(String failure, Supplier<T> search) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            T found = search.get();
            if (found != null) {
                return found;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(failure);
    }

    private static Stream<JDialog> showingDialogs() {
        return Arrays.stream(Window.getWindows()).filter(window -> window.isShowing() && window instanceof JDialog).map(JDialog.class::cast);
    }

    /** Waits for a dialog with this title to show. */
    public static JDialog showingDialog(String title) {
        return waitFor("Boîte de dialogue non affichée : " + title,
                () -> showingDialogs().filter(dialog -> title.equals(dialog.getTitle())).findFirst().orElse(null));
    }

    /** Answers the next message box that shows with the option, and gives its message. */
    public static CompletableFuture<Object> answerNextDialog(int option) {
        return CompletableFuture.supplyAsync(() -> {
            JOptionPane pane = waitFor("Aucune boîte de dialogue affichée", () -> showingDialogs()
                    .flatMap(dialog -> components(dialog.getContentPane(), JOptionPane.class).stream())
                    .filter(found -> found.getValue() == JOptionPane.UNINITIALIZED_VALUE).findFirst().orElse(null));
            try {
                // Lets the dialog finish showing: showing resets its value
                Thread.sleep(300);
                SwingUtilities.invokeAndWait(() -> pane.setValue(option));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return pane.getMessage();
        });
    }
}
