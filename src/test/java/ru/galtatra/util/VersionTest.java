/*
 * Checks Version.compareVersions: parts between dots compare as numbers (10 beats 9), missing
 * trailing parts count as zero, and "beta" sorts below 0.0.0.1.
 */
package ru.galtatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version rule the update download rests on. */
public class VersionTest {

    @Test
    public void versionsCompareByNumbersBetweenDots() {
        assertTrue(Version.compareVersions("2.0.15.4", "2.0.16.0") < 0);
        assertTrue(Version.compareVersions("2.0.15.10", "2.0.15.9") > 0);
        assertEquals(0, Version.compareVersions("2.0.15", "2.0.15.0"));
        assertTrue(Version.compareVersions("beta", "0.0.0.1") < 0);
    }
}
