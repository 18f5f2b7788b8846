/*
 * Combines one component's license with the whole license it belongs to. Size and features come
 * from the component part, while type and expiry come from the whole license.
 */
package io.zennenex.license.es;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;

import java.util.Date;

/**
 * The Elasticsearch component's license, read together with the whole license it belongs to.
 */
public class ESLicense {
    private final CompLicInfoV2 compInfo;
    private final LicInfoV2 licInfo;

    public ESLicense(CompLicInfoV2 compInfo, LicInfoV2 licInfo) {
        this.compInfo = compInfo;
        this.licInfo = licInfo;
    }

    public int getCompSize() {
        return compInfo.getSize();
    }

    public LicInfoV2.LicTypeV2 getLicType() {
        return licInfo.getLicType();
    }

    public boolean isExpired() {
        // A license is expired only when its expiry in milliseconds is strictly before the current
        // clock, so an expiry equal to now still counts as valid.
        return licInfo.getExpireTime() < System.currentTimeMillis();
    }

    public boolean isAvailableOf(ESFeature feature) {
        // Matches the enum constant's name exactly against the listed strings, so a listed "sql"
        // would not make SQL available.
        return compInfo.getFeatures().contains(feature.name());
    }

    @Override
    public String toString() {
        return "ESLicense{licType=" + getLicType() + ", expireTime=" + new Date(licInfo.getExpireTime())
                + ", compSize=" + getCompSize() + ", features=" + compInfo.getFeatures() + "}";
    }
}
