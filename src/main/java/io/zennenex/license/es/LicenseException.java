package io.zennenex.license.es;

/**
 * A license that could not be loaded, has expired or does not cover what was asked.
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
