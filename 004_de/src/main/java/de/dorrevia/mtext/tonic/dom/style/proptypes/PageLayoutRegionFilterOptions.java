/*
 * Holds region filter options for PageLayout.getRegions as bit flags, one bit per enum ordinal.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class PageLayoutRegionFilterOptions {

    public enum RegionFilterOptions {
        ALL, MERGED_REGIONS, INCLUDE_DEFAULT_BODY_REGION, IGNORE_BODY_REGIONS
    }

    private long mFlags;

    public PageLayoutRegionFilterOptions(RegionFilterOptions... options) {
        set(options);
    }

    private void set(RegionFilterOptions... options) {
        if (options != null) {
            for( RegionFilterOptions option : options) {
                if (option != null) {
                    // Example: IGNORE_BODY_REGIONS has ordinal 3, so its mask is 8. Null arrays
                    // and null entries are skipped, and has throws on a null option.
                    int mask = 1 << option.ordinal();
                    mFlags |= mask;
                }
            }
        }
    }

    public boolean has(RegionFilterOptions options) {
        int mask = 1 << options.ordinal();

        if ((mFlags & mask) != 0) {
            return true;
        }
        return false;
    }

}
