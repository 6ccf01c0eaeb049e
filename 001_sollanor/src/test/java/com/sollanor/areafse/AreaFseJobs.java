/*
 * Shared JUnit 5 cases for AreaFseService. Most of them go through the HTTP service with getJson
 * and check the errCode and errLib of each JSON answer. Most cases first set the reader flag and a
 * second setting with configure, and many install an AreaFse folder with installAreaFse. Cases
 * that need a running AreaFse answer start AreaFseServer on a free port. A few reach private
 * methods of AreaFseService by reflection to check download, unzip and lock handling directly.
 * Each concrete subclass inherits every case and adds its own.
 */
package com.sollanor.areafse;

import static com.sollanor.ServiceTestSupport.configure;
import static com.sollanor.ServiceTestSupport.getJson;
import static com.sollanor.ServiceTestSupport.installAreaFse;
import static com.sollanor.ServiceTestSupport.storedConfiguration;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sollanor.ServiceTestSupport;
import com.sollanor.business.AbstractResponse;
import com.sollanor.business.AssistanceResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AreaFseServer;

/**
 * The AreaFse jobs that both parts answer alike, through the HTTP service; each part's
 * AreaFseServiceTest runs them on its own AreaFseService and adds what its part answers its own way.
 */
public abstract class AreaFseJobs {

    /**
     * JUnit runs an inherited BeforeAll method for each concrete test class, so the service is
     * started before the cases of every subclass.
     */
    @BeforeAll
    static void startService() throws Exception {
        ServiceTestSupport.startService();
    }

    /**
     * Runs after every case, subclass cases included, so ServiceTestSupport can undo whatever
     * installation the case made before the next one starts.
     */
    @AfterEach
    void uninstall() {
        ServiceTestSupport.uninstallAreaFse();
    }

    /**
     * The whole answer is the message of the first check, so a wrong code prints the full JSON.
     * textValue gives null for a JSON null, which lets callers expect a null errLib.
     */
    protected static void assertAnswer(int errCode, String errLib, JsonNode answer) {
        assertEquals(errCode, answer.get("errCode").asInt(), answer.toString());
        assertEquals(errLib, answer.get("errLib").textValue());
    }

    /**
     * Boolean rather than boolean: the flag can be TRUE, FALSE or null while unknown, and cases
     * assert all three.
     */
    protected static Boolean readerFlag() {
        return MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected();
    }

    @Test
    void startSeesTheRunningServerAndLaunchesAStoppedOne() throws Exception {
        // The same free port is written into the installed configuration and given to
        // AreaFseServer, so the service's check on that port finds a server answering.
        int port = ServiceTestSupport.freePort();
        installAreaFse("demarrage", String.valueOf(port));
        // A null flag is unknown; seeing the server running must set it to true both in memory and
        // in the stored configuration.
        configure(null, false);
        HttpServer areaFse = AreaFseServer.start(port);
        try {
            assertAnswer(0, "Le serveur AreaFse est déjà démarré", getJson("/startAreaFse?tempo=false"));
            assertEquals(Boolean.TRUE, readerFlag());
            assertEquals("true", storedConfiguration().getProperty("svLecteurConnected"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails. With the server
            // gone, the same request is expected to try a launch, which this system refuses.
            areaFse.stop(0);
        }
        assertAnswer(-1, "OS non supporté", getJson("/startAreaFse?tempo=false"));
    }

    @Test
    void unknownReaderFlagDeletesTheOldShortcutAndRewritesTheBatch() throws Exception {
        File dir = installAreaFse("raccourci", String.valueOf(ServiceTestSupport.freePort()));
        // With no startup folder, the first request has no shortcut to delete and still answers
        // the OS refusal.
        FileUtils.deleteDirectory(ServiceTestSupport.startupFolder());
        configure(null, false);
        assertAnswer(-1, "OS non supporté", getJson("/startAreaFse?tempo=false"));

        // Two empty shortcuts: only the LancerAreaFse one is expected to be removed, and the other
        // must survive.
        File shortcut = new File(ServiceTestSupport.startupFolder(), "LancerAreaFse - Raccourci.lnk");
        File other = new File(ServiceTestSupport.startupFolder(), "Autre.lnk");
        Files.writeString(shortcut.toPath(), "");
        Files.writeString(other.toPath(), "");
        // The batch starts with a line that is expected to be replaced by %~d0 while the other
        // lines stay, the old content being saved in exactly one lancerAreaFse*.old file.
        File bat = new File(dir, "lancerAreaFse.bat");
        List<String> original = List.of("@echo off", "cd %~dp0", "start javaw -jar areaFseCore.jar");
        Files.write(bat.toPath(), original);
        // The flag is set unknown again before the request that does the rewrite.
        configure(null, false);

        getJson("/startAreaFse?tempo=false");

        assertFalse(shortcut.exists());
        // delete returning true proves the other shortcut survived and also leaves the folder
        // empty.
        assertTrue(other.delete());
        List<String> rewritten = List.of("%~d0", "cd %~dp0", "start javaw -jar areaFseCore.jar");
        assertEquals(rewritten, Files.readAllLines(bat.toPath()));
        File[] saved = dir.listFiles((folder, name) -> name.startsWith("lancerAreaFse") && name.endsWith(".old"));
        assertEquals(1, saved.length);
        assertEquals(original, Files.readAllLines(saved[0].toPath()));

        // A second run on the rewritten batch must leave it unchanged and add no second .old file,
        // so the rewrite happens at most once.
        configure(null, false);
        getJson("/startAreaFse?tempo=false");
        assertEquals(rewritten, Files.readAllLines(bat.toPath()));
        assertEquals(1, dir.listFiles((folder, name) -> name.endsWith(".old")).length);
    }

    @Test
    void malformedAreaFsePortIsToldAndAnswered() throws Exception {
        // The port is given as a word rather than digits; the expected message then names port 0,
        // both in the JSON answer and in the dialog.
        installAreaFse("port", "huit");
        configure(true, false);
        // The dialog answer is armed before the request so that the dialog shown during it is
        // answered with OK. message.get() blocks until its message is captured.
        CompletableFuture<Object> message = ServiceTestSupport.answerNextDialog(JOptionPane.OK_OPTION);

        JsonNode answer = getJson("/startAreaFse?tempo=false");

        assertAnswer(-1, "Le port 0 configuré dans areafse.properties est incorrect", answer);
        assertEquals("Le port 0 configuré dans areafse.properties est incorrect", message.get());
    }

    @Test
    void updateNeedsAnEquippedWorkstationAndIsNotHandledOnThisSystem() throws Exception {
        File dir = installAreaFse("maj", String.valueOf(ServiceTestSupport.freePort()));
        // The installed version 1.2.2 is lower than the requested areaVersion 1.2.3.
        Files.writeString(new File(dir, "areaFseCore.version").toPath(), "1.2.2\n");
        // miseAJour carries JSON naming the files and folders to replace, passed through encode so
        // its braces and quotes fit in the query string.
        String update = "/majAreaFse?cryptoLibVersion=4.1&areaVersion=1.2.3&miseAJour="
                + ServiceTestSupport.encode("{\"fichiers\":[\"areaFseCore.jar\"],\"repertoires\":[\"lib\"]}");

        // With the flag unknown the update is refused for lack of a reader. With the flag true it
        // gets as far as the OS check, answers -9, and must leave no lock file behind.
        configure(null, false);
        assertAnswer(-1, "Poste non équipé de lecteur de carte CPS et Vitale", getJson(update));

        configure(true, false);
        assertAnswer(-9, "L'installation n'est pas gérée sur votre OS.", getJson(update));
        assertFalse(new File(dir, "areafseMaj.lock").exists());
    }

    @Test
    void readerFlagIsRecordedOnlyWhileUnknown() throws Exception {
        configure(null, false);

        // The first report fills the unknown flag with true. The later false is expected to be
        // ignored, so true stays both in memory and in the stored configuration.
        assertAnswer(0, null, getJson("/majConfigMels?lecteurConnected=true"));
        assertEquals(Boolean.TRUE, readerFlag());
        assertAnswer(0, null, getJson("/majConfigMels?lecteurConnected=false"));
        assertEquals(Boolean.TRUE, readerFlag());
        assertEquals("true", storedConfiguration().getProperty("svLecteurConnected"));
    }

    @Test
    void trayAreaFseOffersAndStartsTheFirstInstallation() throws Exception {
        configure(true, false);
        // The YES answer is armed before the click, and the captured message is the two-line array
        // the question showed.
        CompletableFuture<Object> question = ServiceTestSupport.answerNextDialog(JOptionPane.YES_OPTION);

        ServiceTestSupport.clickTrayMenu("AreaFse");

        assertArrayEquals(new Object[] {"AreaFse n'est pas encore installé.", "Procéder à l'installation?"}, (Object[]) question.get());
        // Answering yes must open the installation dialog, which is disposed so that it does not
        // stay open into later cases.
        ServiceTestSupport.showingDialog("Installation d'AreaFse").dispose();
    }

    @Test
    void updateArchiveIsDownloadedWholeAndFailsWhenTruncated() throws Exception {
        // The folder, ending with a separator, is the download target, and its installation
        // subfolder receives the unzipped files.
        String path = installAreaFse("archive", null).getAbsolutePath() + File.separator;
        String installation = path + "installation" + File.separator;
        // A small valid zip holding only a version file, served whole from a local HttpServer on a
        // port the system picks (port 0).
        ByteArrayOutputStream small = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(small)) {
            zip.putNextEntry(new ZipEntry("AreaFse/areaFseCore.version"));
            zip.write("1.2.3\n".getBytes(StandardCharsets.UTF_8));
        }
        HttpServer updates = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        updates.createContext("/areafse/", exchange -> {
            // Giving the exact length makes HttpServer send a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, small.size());
            exchange.getResponseBody().write(small.toByteArray());
            exchange.close();
        });
        updates.start();
        // The update server's https address leads to this local one
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // url.getFile() keeps the path and query, so any https host maps onto the same
                // path on the local server.
                return new URL("http", "localhost", updates.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
        // Both methods are private, so they are looked up by name and exact parameter types;
        // renaming them or changing their signatures makes this lookup throw.
        Method downloadFile = AreaFseService.class.getDeclaredMethod("downloadFile", String.class, String.class);
        Method unzipFile = AreaFseService.class.getDeclaredMethod("unzipFile", String.class, String.class, String.class);
        downloadFile.setAccessible(true);
        unzipFile.setAccessible(true);
        AreaFseService service = new AreaFseService();
        try {
            // The server is stopped right after the download, so the unzip below works only from
            // the downloaded file.
            assertEquals(true, downloadFile.invoke(service, path, "areafse_1.2.3.zip"));
        } finally {
            updates.stop(0);
        }
        assertEquals(true, unzipFile.invoke(service, path, "areafse_1.2.3.zip", installation));
        // The entry keeps its AreaFse/ prefix under the installation folder.
        assertEquals("1.2.3\n", Files.readString(new File(installation, "AreaFse/areaFseCore.version").toPath()));

        // Random(1) always yields the same 64 KiB, and random bytes barely compress. Keeping half
        // of the zip (about 32 KiB) therefore cuts into the entry data and drops the archive's end
        // records, and unzipFile must answer false.
        byte[] content = new byte[64 * 1024];
        new Random(1).nextBytes(content);
        ByteArrayOutputStream large = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(large)) {
            zip.putNextEntry(new ZipEntry("AreaFse/lib/areaFseCore.jar"));
            zip.write(content);
        }
        Files.write(Path.of(path, "tronque.zip"), Arrays.copyOf(large.toByteArray(), large.size() / 2));
        assertEquals(false, unzipFile.invoke(service, path, "tronque.zip", installation));
    }

    @Test
    void lockFileBlocksASecondUpdate() throws Exception {
        File lock = new File(installAreaFse("verrou", null), "areafseMaj.lock");
        // Private, so it is reached by reflection with its exact parameter types; the boolean is
        // passed as false in both calls.
        Method createAreaLockFile = AreaFseService.class.getDeclaredMethod("createAreaLockFile", File.class, AbstractResponse.class, boolean.class);
        createAreaLockFile.setAccessible(true);
        AreaFseService service = new AreaFseService();

        AbstractResponse first = new AssistanceResponse();
        // The first call creates the lock file and answers true.
        assertEquals(true, createAreaLockFile.invoke(service, lock, first, false));
        assertTrue(lock.exists());

        AbstractResponse second = new AssistanceResponse();
        // The lock file still exists, so the second call answers false and writes -1 and its
        // message into its own response only; the first response keeps a null errLib.
        assertEquals(false, createAreaLockFile.invoke(service, lock, second, false));
        assertEquals(-1, second.getErrCode());
        assertEquals("Une mise à jour d'AreaFse est déjà en cours", second.getErrLib());
        assertNull(first.getErrLib());
    }
}
