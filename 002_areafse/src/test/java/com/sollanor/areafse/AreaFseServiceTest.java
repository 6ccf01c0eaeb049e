/*
 * Runs the inherited AreaFseJobs cases on this module's AreaFseService and adds the answers it
 * gives when AreaFse is not installed.
 */
package com.sollanor.areafse;

import static com.sollanor.ServiceTestSupport.configure;
import static com.sollanor.ServiceTestSupport.getJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sollanor.ServiceTestSupport;

import org.junit.jupiter.api.Test;

/**
 * Part 002's AreaFseService, which replaces part 001's on this module's class path.
 */
class AreaFseServiceTest extends AreaFseJobs {

    @Test
    void notInstalledRecordsAnUnknownFlagFalseThenAnswersByInfogerance() throws Exception {
        ServiceTestSupport.uninstallAreaFse();

        configure(false, false);
        assertAnswer(-1, "Poste non équipé de lecteur de carte CPS et Vitale", getJson("/startAreaFse?tempo=true"));

        // With the flag unknown and the second setting true, the answer is -4 and the flag is
        // recorded as FALSE. A following unknown flag alone then answers 0 and keeps FALSE.
        configure(null, true);
        assertAnswer(-4, null, getJson("/startAreaFse?tempo=false"));
        assertEquals(Boolean.FALSE, readerFlag());

        configure(null, false);
        assertAnswer(0, null, getJson("/startAreaFse?tempo=false"));
        assertEquals(Boolean.FALSE, readerFlag());

        configure(true, false);
        assertAnswer(-3, "svLecteurConnected=true mais AreaFse n'est pas encore installé", getJson("/startAreaFse?tempo=false"));
    }
}
