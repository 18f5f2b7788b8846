/*
 * Stand-in for the license library's client of the licence server, which is not to be had. It
 * always refuses: every license request is answered with an error code and no license.
 */
package dnw.srvlic.zookeeper;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;

import org.apache.zookeeper.Watcher;

public class LicZooKeeper {
    private static final int LICENSE_REFUSED = 1;

    public LicZooKeeper(String licenseAddr, Watcher watcher, CompLicInfoV2.CompTypeV2 compType) {
    }

    public LicInfoWithErrorCodeV2 getLicense() {
        return new LicInfoWithErrorCodeV2(LICENSE_REFUSED, null);
    }

    public void close() {
    }
}
