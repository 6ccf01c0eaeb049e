/*
 * Drives the scanner endpoints over HTTP with getJson: /scannerConfig lists scanners and
 * /scanImage scans, by TWAIN or by PowerShell as the powerShell parameter chooses. Two one-colour
 * PNG images are written once into the SCANNER_STUB_DIR folder and serve as the expected scans.
 * Each scan uploads to an UploadServer started once on a free port, which saves the file under
 * user.home/uploads and answers the stored fields as name=value lines. The scan's JSON carries
 * that text in its response field, and stored parses it into Properties for the checks. Test mode
 * is switched with the mels.testMode system property and cleared afterwards.
 */
package com.sollanor.twainscanner;

import static com.sollanor.ServiceTestSupport.encode;
import static com.sollanor.ServiceTestSupport.getJson;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sollanor.ServiceTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.UploadServer;

/**
 * The scanner jobs through the HTTP service: the scanners are the images of SCANNER_STUB_DIR, seen
 * by the TWAIN stand-in and by the powershell.exe stand-in that the tests have first on PATH.
 */
class TwainScannerLocalServiceTest {

    /**
     * SCANNER_STUB_DIR must be set in the environment: new File(null) throws a
     * NullPointerException, which fails class loading.
     */
    private static final File SCANNERS = new File(System.getenv("SCANNER_STUB_DIR"));
    /**
     * Cleared before the upload server starts, so only files uploaded by this class's cases are
     * found there.
     */
    private static final File UPLOADS = new File(System.getProperty("user.home"), "uploads");
    private static HttpServer uploadServer;
    private static String uploadUrl;

    @BeforeAll
    static void scannersAndUploadServer() throws Exception {
        // The folder is recreated so that it holds just these two images.
        FileUtils.deleteDirectory(SCANNERS);
        SCANNERS.mkdirs();
        ImageIO.write(image(40, 30, Color.RED), "png", new File(SCANNERS, "Scanner A.png"));
        ImageIO.write(image(20, 10, Color.BLUE), "png", new File(SCANNERS, "Scanner B.png"));
        FileUtils.deleteDirectory(UPLOADS);
        // uploadUrl is sent with every scan so that the upload reaches this server.
        int port = ServiceTestSupport.freePort();
        uploadServer = UploadServer.start(port, UPLOADS);
        uploadUrl = "http://localhost:" + port + "/upload";
    }

    @AfterAll
    static void stopUploadServer() {
        uploadServer.stop(0);
        // mels.testMode is cleared once more after all cases, whatever a case left set.
        System.clearProperty("mels.testMode");
    }

    /**
     * Every pixel gets the same colour; for example, 40 by 30 in red gives 1200 equal values to
     * compare against the uploaded copy.
     */
    private static BufferedImage image(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return image;
    }

    /**
     * device and uploadUrl pass through encode because they hold spaces and reserved characters.
     * The fixed session, path, file name and ids let cases check what reaches the upload server,
     * and factureId is added only when not null.
     */
    private static JsonNode scan(boolean powerShell, String device, String factureId) throws Exception {
        return getJson("/scanImage?powerShell=" + powerShell + "&device=" + encode(device) + "&uploadUrl=" + encode(uploadUrl)
                + "&jSessionId=session42&path=documents&filename=ordonnance.png&clientId=7&visiteGroupId=8"
                + (factureId != null ? "&factureId=" + factureId : ""));
    }

    /**
     * Each name=value line written by the upload server becomes one property.
     */
    private static Properties stored(JsonNode answer) throws IOException {
        Properties stored = new Properties();
        stored.load(new StringReader(answer.get("response").asText()));
        return stored;
    }

    /**
     * Gives all ARGB values row by row, so that comparisons ignore how the PNG bytes were encoded.
     */
    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    void listsTheTwainAndPowerShellScanners() throws Exception {
        // Both listing modes must give the same two names, and a detect_scan_1.ps1 script must
        // exist in the configuration folder afterwards.
        assertEquals("Scanner A\nScanner B", getJson("/scannerConfig?powerShell=false").get("scannerConfig").asText());
        assertEquals("Scanner A\nScanner B", getJson("/scannerConfig?powerShell=true").get("scannerConfig").asText());
        assertTrue(new File(MyEasyLocalServiceConfiguration.getConfigDir(), "detect_scan_1.ps1").isFile());
    }

    @Test
    void twainScanUploadsTheImageWithTheFieldsAndTheSession() throws Exception {
        // factureId 99 is passed so that it shows up among the stored fields.
        Properties stored = stored(scan(false, "Scanner A", "99"));

        BufferedImage uploaded = ImageIO.read(new File(UPLOADS, stored.getProperty("fichier")));
        // The TWAIN upload is compared by pixels, not bytes. Session 42 must arrive as a
        // JSESSIONID cookie, and visiteGroupId 8 as the visiteId field.
        assertArrayEquals(pixels(ImageIO.read(new File(SCANNERS, "Scanner A.png"))), pixels(uploaded));
        assertEquals("JSESSIONID=session42", stored.getProperty("cookie"));
        assertEquals("documents", stored.getProperty("path"));
        assertEquals("ordonnance.png", stored.getProperty("filename"));
        assertEquals("7", stored.getProperty("clientId"));
        assertEquals("8", stored.getProperty("visiteId"));
        assertEquals("true", stored.getProperty("scan"));
        assertEquals("99", stored.getProperty("factureId"));
        assertEquals("true", stored.getProperty("convert"));
        assertEquals("1.35.8", stored.getProperty("version"));
    }

    @Test
    void powerShellScanUploadsTheDeviceFileAndDeletesItsCopy() throws Exception {
        JsonNode answer = scan(true, "Scanner B", null);
        assertEquals(0, answer.get("errCode").asInt());
        Properties stored = stored(answer);

        String copy = stored.getProperty("fichier");
        // The PowerShell upload must equal the device file byte for byte, and its copy must be
        // gone from java.io.tmpdir. convert must be false, and there must be no factureId since
        // none was passed.
        assertArrayEquals(Files.readAllBytes(new File(SCANNERS, "Scanner B.png").toPath()), Files.readAllBytes(new File(UPLOADS, copy).toPath()));
        assertFalse(new File(System.getProperty("java.io.tmpdir"), copy).exists());
        assertEquals("false", stored.getProperty("convert"));
        assertFalse(stored.containsKey("factureId"));
    }

    @Test
    void absentScannerAnswersItsErrorWithoutWaiting() throws Exception {
        // By TWAIN an absent device answers Unavailable. By PowerShell it answers errCode -1, with
        // the message prefixed by KO in errLib and by a space in response.
        assertEquals("Unavailable", scan(false, "Absent", null).get("response").asText());

        JsonNode powerShell = scan(true, "Absent", null);
        assertEquals(-1, powerShell.get("errCode").asInt());
        assertEquals("KO Le scanner Absent n'est pas connecté.", powerShell.get("errLib").asText());
        assertEquals(" Le scanner Absent n'est pas connecté.", powerShell.get("response").asText());
    }

    @Test
    void testModeListsAndAnswersTheTestScanners() throws Exception {
        System.setProperty("mels.testMode", "true");
        try {
            // The four [TEST] scanners are expected after the real ones in both listings.
            String tests = "\n[TEST] Indisponible\n[TEST] Échec\n[TEST] Annulation\n[TEST] Image";
            assertEquals("Scanner A\nScanner B" + tests, getJson("/scannerConfig?powerShell=false").get("scannerConfig").asText());
            assertEquals("Scanner A\nScanner B" + tests, getJson("/scannerConfig?powerShell=true").get("scannerConfig").asText());

            // Each test scanner gives a fixed outcome; the image one must upload the pixels of the
            // classpath resource test-image.png.
            assertEquals("Unavailable", scan(false, "[TEST] Indisponible", null).get("response").asText());
            assertEquals("Failure", scan(false, "[TEST] Échec", null).get("response").asText());
            assertEquals("Canceled", scan(false, "[TEST] Annulation", null).get("response").asText());
            BufferedImage uploaded = ImageIO.read(new File(UPLOADS, stored(scan(false, "[TEST] Image", null)).getProperty("fichier")));
            assertArrayEquals(pixels(ImageIO.read(getClass().getResource("/test-image.png"))), pixels(uploaded));
        } finally {
            // Cleared in finally, so later cases see normal mode even when an assertion fails.
            System.clearProperty("mels.testMode");
        }
    }

    @Test
    void quoteArgumentEscapesQuotesAndBackslashesForWindows() throws Exception {
        // quoteArgument is private static, so it is invoked with a null target.
        Method quoteArgument = TwainScannerLocalService.class.getDeclaredMethod("quoteArgument", String.class);
        quoteArgument.setAccessible(true);

        // Windows quoting as expected here: a quote gets one backslash before it, and backslashes
        // just before a quote are doubled before that one is added. For example, a, one backslash,
        // a quote and b gives three backslashes before the quote. Other backslashes stay single,
        // and a trailing backslash is doubled before the closing quote.
        assertEquals("\"Scanner A\"", quoteArgument.invoke(null, "Scanner A"));
        assertEquals("\"a\\\"b\"", quoteArgument.invoke(null, "a\"b"));
        assertEquals("\"a\\\\\\\"b\"", quoteArgument.invoke(null, "a\\\"b"));
        assertEquals("\"C:\\dir\\file\"", quoteArgument.invoke(null, "C:\\dir\\file"));
        assertEquals("\"C:\\dir\\\\\"", quoteArgument.invoke(null, "C:\\dir\\"));
    }
}
