/*
 * Answers license questions for Elasticsearch through the LicenseMonitor singleton. Each check
 * fetches the current license with getESLicense and applies its test. A LicenseException is
 * rethrown unchanged, and any other exception is wrapped in one. All public methods are
 * synchronized on the instance.
 */
package io.zennenex.license.es;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;

public class ZkLicense implements ZennenexLicense<ESFeature> {

    protected final Logger logger;
    private final Settings settings;

    @Inject
    public ZkLicense(Settings settings) {
        this.logger = Loggers.getLogger(getClass(), settings);
        this.settings = settings;
    }

    /**
     * Fails when no license is loaded or when an EVALUATION license has expired.
     */
    @Override
    public synchronized void isLicenseExpired() throws LicenseException {
        try {
            ESLicense license = getESLicense(settings);
            checkLicense(license);
        } catch (LicenseException e) {
            logger.warn("check license failed, " + e);
            throw e;
        } catch (Exception e) {
            logger.warn("get license from zk failed, " + e);
            throw new LicenseException(e.getMessage());
        }
    }

    /**
     * Returns getCompSize of the current license; a null license ends as LicenseException through
     * the generic catch.
     */
    @Override
    public synchronized int getLicenseNumber() throws LicenseException {
        try {
            ESLicense license = getESLicense(settings);
            return license.getCompSize();
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseException(e.getMessage());
        }
    }


    /**
     * Passes null settings, so it only works once the singleton exists; otherwise getInstance
     * fails and this returns false.
     */
    @Override
    public synchronized boolean closeLicense() {
        try {
            LicenseMonitor license = LicenseMonitor.getInstance(null);
            assert null != license;
            license.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Throws LicenseException when the license does not allow the feature; other failures, such as
     * a null license, are logged and wrapped.
     */
    @Override
    public synchronized void checkFeature(ESFeature feature) {
        try {
            ESLicense license = getESLicense(settings);
            boolean isAvail = license.isAvailableOf(feature);
            if (!isAvail) {
                logger.warn("Can not use feature " + feature + " because license is not availabled " + license + ".");
                throw new LicenseException("Can not use feature " + feature + " because license is not availabled " + license + ".");
            }
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("Can not use feature " + feature + " because " + e.getMessage());
            throw new LicenseException(e.getMessage());
        }
    }

    /**
     * The settings only take effect on the first call, the one that creates the monitor; later
     * calls get the existing instance.
     */
    protected ESLicense getESLicense(Settings settings) throws LicenseException {
        ESLicense license = LicenseMonitor.getInstance(settings).getLicense();
        return license;
    }

    private static void checkLicense(ESLicense license) throws LicenseException {
        if (null == license) {
            throw new LicenseException("License is " + license + ", can not start es!");
        }
        // Only EVALUATION licenses are checked for expiry; any other type passes.
        switch (license.getLicType()) {
            case EVALUATION:
                if (license.isExpired()) {
                    throw new LicenseException("Can not start es because license is expired!" + license);
                }
                break;
        }
    }
}
