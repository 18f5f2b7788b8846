/*
 * Stand-in for the license library's license of one component: its licensed size and the
 * features it lists. The library is not to be had; this holds only what the project reads.
 */
package dnw.srvlic.info.v2;

import java.util.Set;

public class CompLicInfoV2 {
    public enum CompTypeV2 {
        ELASTICSEARCH
    }

    private final int size;
    private final Set<String> features;

    public CompLicInfoV2(int size, Set<String> features) {
        this.size = size;
        this.features = features;
    }

    public int getSize() {
        return size;
    }

    public Set<String> getFeatures() {
        return features;
    }
}
