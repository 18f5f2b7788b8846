import java.util.concurrent.Callable;

import io.zennenex.license.es.ESFeature;
import io.zennenex.license.es.LicenseMonitor;
import io.zennenex.license.es.ZkLicense;

import org.elasticsearch.common.settings.Settings;

/**
 * Does the part of the cluster's server that loads the license component: creates a ZkLicense on
 * node settings that point at the local ZooKeeper, calls it, and prints what each call returns or
 * the LicenseException it throws.
 */
public class LicenseExample {

    public static void main(String[] args) {
        Settings settings = Settings.builder().put(LicenseMonitor.ZK_QUORUM, "127.0.0.1:2181").build();
        ZkLicense license = new ZkLicense(settings);
        print("isLicenseExpired", () -> {
            license.isLicenseExpired();
            return "passed";
        });
        print("getLicenseNumber", license::getLicenseNumber);
        print("checkFeature(" + ESFeature.SQL + ")", () -> {
            license.checkFeature(ESFeature.SQL);
            return "available";
        });
        print("closeLicense", license::closeLicense);
    }

    private static void print(String call, Callable<Object> result) {
        try {
            System.out.println(call + ": " + result.call());
        } catch (Exception e) {
            System.out.println(call + ": " + e);
        }
    }
}
