/*
 * Runs every inherited AreaFseJobs case on this module's AreaFseService. It adds the answers this
 * service gives when AreaFse is not installed, and a direct check of the private isInsideDir
 * through reflection.
 */
package com.sollanor.areafse;

import static com.sollanor.ServiceTestSupport.configure;
import static com.sollanor.ServiceTestSupport.getJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sollanor.ServiceTestSupport;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * Part 001's AreaFseService.
 */
class AreaFseServiceTest extends AreaFseJobs {

    @Test
    void notInstalledAnswersByInfogeranceThenReaderFlag() throws Exception {
        // Uninstalled explicitly, since the inherited hook runs only after a case.
        ServiceTestSupport.uninstallAreaFse();

        // Answers follow the flag and the second setting. False gives -1. Unknown with the second
        // setting true gives -4 and leaves the flag null. Unknown alone gives -2 and records
        // false. True gives -3.
        configure(false, false);
        assertAnswer(-1, "Poste non équipé de lecteur de carte CPS et Vitale", getJson("/startAreaFse?tempo=true"));

        configure(null, true);
        assertAnswer(-4, null, getJson("/startAreaFse?tempo=false"));
        assertNull(readerFlag());

        configure(null, false);
        assertAnswer(-2, "AreaFse n'est pas encore installé sur ce poste", getJson("/startAreaFse?tempo=false"));
        assertEquals(Boolean.FALSE, readerFlag());

        configure(true, false);
        assertAnswer(-3, "svLecteurConnected=true mais AreaFse n'est pas encore installé", getJson("/startAreaFse?tempo=false"));
    }

    @Test
    void isInsideDirRefusesEntriesOutsideTheFolder() throws Exception {
        Method isInsideDir = AreaFseService.class.getDeclaredMethod("isInsideDir", String.class, String.class);
        isInsideDir.setAccessible(true);
        // isInsideDir is static, so it is invoked with a null target. The base ends with a slash.
        // Paths that climb out with .. anywhere, and a null path, must be refused.
        String base = System.getProperty("user.home") + "/areafse/";

        assertTrue((Boolean) isInsideDir.invoke(null, base, "lib/areaFseCore.jar"));
        assertFalse((Boolean) isInsideDir.invoke(null, base, "../areafse2/areaFseCore.jar"));
        assertFalse((Boolean) isInsideDir.invoke(null, base, "lib/../../autre"));
        assertFalse((Boolean) isInsideDir.invoke(null, base, null));
    }
}
