package io.zennenex.license.es;

/**
 * License checks of a component, over the features F that its license can list.
 */
public interface ZennenexLicense<F> {

    void isLicenseExpired() throws LicenseException;

    int getLicenseNumber() throws LicenseException;

    boolean closeLicense();

    void checkFeature(F feature);
}
