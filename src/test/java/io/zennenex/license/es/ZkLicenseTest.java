/*
 * Tests ZkLicense against the local ZooKeeper and against licenses built in memory. The in-memory
 * licenses come from a subclass whose getESLicense returns a prepared ESLicense instead of reading
 * one.
 */
package io.zennenex.license.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

public class ZkLicenseTest {
    private static final Settings SETTINGS = Settings.builder().put(LicenseMonitor.ZK_QUORUM, "127.0.0.1:2181").build();
    /**
     * NOW is read once. Expiry offsets of one second before and a minute after keep each case
     * clearly on one side of the moment of the check.
     */
    private static final long NOW = System.currentTimeMillis();

    @Test
    public void theLocalZooKeeperGivesNoLicense() {
        // Against the local ZooKeeper no license is expected, so isLicenseExpired must throw.
        // closeLicense must still return true afterwards.
        ZkLicense license = new ZkLicense(SETTINGS);
        try {
            license.isLicenseExpired();
            fail("the check passed without a license");
        } catch (LicenseException expected) {
        }
        assertTrue(license.closeLicense());
    }

    /**
     * A ZkLicense that reads the given license instead of the one over ZooKeeper.
     */
    private static ZkLicense licensed(LicInfoV2.LicTypeV2 type, long expireTime, String... features) {
        // The size 16 here is the value getLicenseNumber is expected to return.
        CompLicInfoV2 compInfo = new CompLicInfoV2(16, new HashSet<>(Arrays.asList(features)));
        // The component map is left empty because the override hands over this ESLicense directly.
        ESLicense license = new ESLicense(compInfo, new LicInfoV2(type, expireTime, Collections.emptyMap()));
        return new ZkLicense(SETTINGS) {
            @Override
            protected ESLicense getESLicense(Settings settings) {
                return license;
            }
        };
    }

    @Test
    public void onlyAnExpiredEvaluationLicenseIsRefused() {
        // The cases show that only type EVALUATION combined with a past expiry is refused. A
        // commercial license passes even after its expiry.
        licensed(LicInfoV2.LicTypeV2.COMMERCIAL, NOW - 1000).isLicenseExpired();
        licensed(LicInfoV2.LicTypeV2.EVALUATION, NOW + 60000).isLicenseExpired();
        try {
            licensed(LicInfoV2.LicTypeV2.EVALUATION, NOW - 1000).isLicenseExpired();
            fail("an expired evaluation license passed");
        } catch (LicenseException expected) {
        }
    }

    @Test
    public void featuresAndLicenseNumberComeFromTheComponentLicense() {
        // Only SQL is listed, so checking SECURITY must throw LicenseException.
        ZkLicense license = licensed(LicInfoV2.LicTypeV2.COMMERCIAL, NOW, ESFeature.SQL.name());
        license.checkFeature(ESFeature.SQL);
        assertEquals(16, license.getLicenseNumber());
        try {
            license.checkFeature(ESFeature.SECURITY);
            fail("a feature the license does not list passed");
        } catch (LicenseException expected) {
        }
    }
}
