/*
 * Reads the Elasticsearch component license once from a license address. The static buildLicense
 * creates a fresh factory, which opens a LicZooKeeper connection, walks the returned license down
 * to its ELASTICSEARCH component entry and closes the connection. Any exception reaches callers as
 * IOException, while each missing step in that chain is logged and yields null instead.
 */
package io.zennenex.license.es;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.zookeeper.LicZooKeeper;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.elasticsearch.common.logging.Loggers;

public class ESLicenseFactory {
    public static final Logger LOG = Loggers.getLogger(ESLicenseFactory.class);

    /**
     * Static synchronized, so concurrent callers build one license at a time; each call uses its
     * own factory and connection.
     */
    protected static synchronized ESLicense buildLicense(String licenseAddr) throws IOException {
        try {
            LOG.info("LicenseAddr is " + licenseAddr);
            ESLicenseFactory factory = new ESLicenseFactory();
            ESLicense license = factory.buildLicenses(licenseAddr);
            return license;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private LicZooKeeper licZooKeeper = null;

    private ESLicense buildLicenses(String licenseAddr) throws Exception {
        createZKConnection(licenseAddr);
        ESLicense license = updateLicenses();
        closeZKConnection();
        return license;
    }

    /**
     * Closes any connection left by an earlier call on the same factory before opening a new one.
     */
    private void createZKConnection(String licenseAddr) throws Exception {
        if (null != licZooKeeper) {
            licZooKeeper.close();
        }
        licZooKeeper = new LicZooKeeper(licenseAddr, new LicenseZnodeWatcher(), CompLicInfoV2.CompTypeV2.ELASTICSEARCH);
    }

    private void closeZKConnection() {
        if (null != licZooKeeper) {
            licZooKeeper.close();
        }
    }

    /**
     * Returns null at the first missing link (connection, wrapper, license info, ELASTICSEARCH
     * component), logging which one; otherwise pairs the component entry with the whole license.
     */
    private ESLicense updateLicenses() {
        if (null == licZooKeeper) {
            LOG.error("licZooKeeper is null, please check it!");
            return null;
        }
        LicInfoWithErrorCodeV2 newLicenseWithErrorCode = licZooKeeper.getLicense();
        if (null == newLicenseWithErrorCode) {
            LOG.error("LicInfoWithErrorCodeV2 is null, please check it!");
            return null;
        }
        LicInfoV2 newLicense = newLicenseWithErrorCode.getLicenseInfo();
        if (null == newLicense) {
            LOG.error("LicInfoV2 is null, please check it! LicInfoWithErrorCodeV2 is " + newLicenseWithErrorCode);
            return null;
        }
        CompLicInfoV2 hyperbaseInfo = newLicense.getCompMap().get(CompLicInfoV2.CompTypeV2.ELASTICSEARCH);
        if (null == hyperbaseInfo) {
            LOG.error("CompLicInfoV2 is null, please check it! LicInfoWithErrorCodeV2 is "
                    + newLicenseWithErrorCode + ", LicInfoV2 is " + newLicense);
            return null;
        }
        return new ESLicense(hyperbaseInfo, newLicense);
    }

    /**
     * Passed to each new connection; its process method ignores every event.
     */
    public class LicenseZnodeWatcher implements Watcher {
        public void process(WatchedEvent event) {
        }
    }
}
