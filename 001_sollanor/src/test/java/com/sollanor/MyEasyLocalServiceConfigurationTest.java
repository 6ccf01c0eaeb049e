package com.sollanor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of loading and committing, each on a configuration loaded as the program loads it,
 * from the config.properties of a home of its own.
 */
class MyEasyLocalServiceConfigurationTest {

    private String userHome;
    private Path home;

    @BeforeEach
    void ownHome() throws IOException {
        MyEasyLocalServiceConfiguration.getInstance();
        userHome = System.getProperty("user.home");
        home = Files.createTempDirectory(Path.of(userHome), "config");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    private MyEasyLocalServiceConfiguration load(String properties) throws Exception {
        if (properties != null) {
            File file = configFile();
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), properties);
        }
        Constructor<MyEasyLocalServiceConfiguration> constructor = MyEasyLocalServiceConfiguration.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private File configFile() {
        return new File(MyEasyLocalServiceConfiguration.getConfigDir(), "config.properties");
    }

    @Test
    void missingOrMalformedValuesFallBackToDefaults() throws Exception {
        MyEasyLocalServiceConfiguration missing = load(null);
        assertEquals(9000, missing.getPort());
        assertEquals(10, missing.getSvNfcTimeout());
        assertTrue(missing.isAutoCloseScanWindow());
        assertEquals("", missing.getAssistance());

        MyEasyLocalServiceConfiguration malformed = load("port=90a0\nsvNfcTimeout=dix\n");
        assertEquals(9000, malformed.getPort());
        assertEquals(10, malformed.getSvNfcTimeout());
    }

    @Test
    void autoCloseIsTrueUnlessFalseAndInfogeranceFalseUnlessTrue() throws Exception {
        MyEasyLocalServiceConfiguration typos = load("autoCloseScanWindow=flase\ninfogerance=oui\n");
        assertTrue(typos.isAutoCloseScanWindow());
        assertFalse(typos.isInfogerance());

        MyEasyLocalServiceConfiguration upperCase = load("autoCloseScanWindow=FALSE\ninfogerance=TRUE\n");
        assertFalse(upperCase.isAutoCloseScanWindow());
        assertTrue(upperCase.isInfogerance());
    }

    @Test
    void readerFlagIsTrueFalseOrUnknown() throws Exception {
        assertNull(load("port=9000\n").isSvLecteurConnected());
        assertEquals(Boolean.TRUE, load("svLecteurConnected=True\n").isSvLecteurConnected());
        assertEquals(Boolean.FALSE, load("svLecteurConnected=false\n").isSvLecteurConnected());
        assertNull(load("svLecteurConnected=peut-être\n").isSvLecteurConnected());
    }

    @Test
    void rsaKeysAreReadAndWrittenOnlyAsAPair() throws Exception {
        String publicKey = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3});
        String privateKey = Base64.getEncoder().encodeToString(new byte[] {4, 5});
        assertNull(load("wacomRsaPublicKey=" + publicKey + "\n").getWacomRsaPublicKey());

        MyEasyLocalServiceConfiguration pair = load("wacomRsaPublicKey=" + publicKey + "\nwacomRsaPrivateKey=" + privateKey + "\n");
        assertArrayEquals(new byte[] {1, 2, 3}, pair.getWacomRsaPublicKey());
        assertArrayEquals(new byte[] {4, 5}, pair.getWacomRsaPrivateKey());

        MyEasyLocalServiceConfiguration single = load("port=9000\n");
        single.setWacomRsaPublicKey(new byte[] {7});
        single.commit();
        String written = Files.readString(configFile().toPath(), StandardCharsets.ISO_8859_1);
        assertFalse(written.contains("wacomRsa"), written);
    }

    @Test
    void failedCommitKeepsTheGettersAndDropsTheStagedValues() throws Exception {
        MyEasyLocalServiceConfiguration configuration = load("port=9100\nassistance=AnyDesk\n");
        Files.delete(configFile().toPath());
        configFile().mkdir();

        configuration.setPort(9200);
        configuration.setAssistance("TeamViewer");
        assertTrue(configuration.isDirty());
        assertThrows(IOException.class, configuration::commit);

        assertEquals(9100, configuration.getPort());
        assertEquals("AnyDesk", configuration.getAssistance());
        assertFalse(configuration.isDirty());
    }
}
