package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Options being used to specify result of region computation done in {@link PageLayout#getRegions(PageLayoutRegionFilterOptions)}.
 */
public class PageLayoutRegionFilterOptions
{
    public static enum RegionFilterOptions
    {
        /**
         * {@link #ALL} specifies that we get ALL regions from this page layout and down throughout the inheritance chain.
         * This is in contrast to {@link #MERGED_REGIONS}.
         */
        ALL,

        /**
         * {@link #MERGED_REGIONS} specifies that regions of this page layout replace inherited regions with the
         * same name.
         */
        MERGED_REGIONS,

        /**
         * {@link #INCLUDE_DEFAULT_BODY_REGION} inform that the resulting regions array of {@link PageLayout#getRegions(PageLayoutRegionFilterOptions)} always
         * contains at least one entry.
         * In case there are no regions, the default body region is returned.
         */
        INCLUDE_DEFAULT_BODY_REGION,

        /**
         * {@link #IGNORE_BODY_REGIONS} inform that the resulting regions array of {@link PageLayout#getRegions(PageLayoutRegionFilterOptions)} does NOT contains any
         * body Regions.
         */
        IGNORE_BODY_REGIONS,

    }

    private long mFlags;

    /**
     * @param options
     *  The options (see {@link RegionFilterOptions})
     */
    public PageLayoutRegionFilterOptions(RegionFilterOptions ...options)
    {
        set(options);
    }

    private void set(RegionFilterOptions... options)
    {
        if (options == null)
        {
            return;
        }
        for (RegionFilterOptions option : options)
        {
            // A null array or null entries are skipped, leaving their bits unset.
            if (option == null)
            {
                continue;
            }

            // Each option sets the bit at its ordinal: ALL=1, MERGED_REGIONS=2,
            // INCLUDE_DEFAULT_BODY_REGION=4, IGNORE_BODY_REGIONS=8. Reordering the constants
            // reassigns the bits.
            int mask = 1 << option.ordinal();

            mFlags |= mask;
        }
    }

    /**
     * true if instance has given option
     */
    public boolean has(RegionFilterOptions option)
    {
        // The mask is an int, so only ordinals 0 to 31 get distinct bits.
        int mask = 1 << option.ordinal();
        return (mFlags & mask) != 0;
    }
}
