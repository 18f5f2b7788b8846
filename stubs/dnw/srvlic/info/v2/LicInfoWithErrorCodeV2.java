/*
 * Stand-in for the license library's answer to a license request: the license, or none and the
 * error code that says why.
 */
package dnw.srvlic.info.v2;

public class LicInfoWithErrorCodeV2 {
    private final int errorCode;
    private final LicInfoV2 licenseInfo;

    public LicInfoWithErrorCodeV2(int errorCode, LicInfoV2 licenseInfo) {
        this.errorCode = errorCode;
        this.licenseInfo = licenseInfo;
    }

    public LicInfoV2 getLicenseInfo() {
        return licenseInfo;
    }

    @Override
    public String toString() {
        return "LicInfoWithErrorCodeV2{errorCode=" + errorCode + ", licenseInfo=" + licenseInfo + "}";
    }
}
