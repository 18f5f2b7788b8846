/*
 * Stand-in for the license library's whole license: its type, its expiry time in milliseconds
 * and the licenses of its components. The library is not to be had; this holds only what the
 * project reads.
 */
package dnw.srvlic.info.v2;

import java.util.Map;

public class LicInfoV2 {
    public enum LicTypeV2 {
        EVALUATION, COMMERCIAL
    }

    private final LicTypeV2 licType;
    private final long expireTime;
    private final Map<CompLicInfoV2.CompTypeV2, CompLicInfoV2> compMap;

    public LicInfoV2(LicTypeV2 licType, long expireTime, Map<CompLicInfoV2.CompTypeV2, CompLicInfoV2> compMap) {
        this.licType = licType;
        this.expireTime = expireTime;
        this.compMap = compMap;
    }

    public LicTypeV2 getLicType() {
        return licType;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public Map<CompLicInfoV2.CompTypeV2, CompLicInfoV2> getCompMap() {
        return compMap;
    }
}
