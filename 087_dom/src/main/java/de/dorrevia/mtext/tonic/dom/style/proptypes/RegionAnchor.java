/*
 * Immutable pairing of a distance with the anchor side it is measured against, used for each edge
 * of a region.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class RegionAnchor
{
    private final UnitValue mDistance;
    private final AnchorSide mAnchorSide;

    public RegionAnchor(UnitValue distance, AnchorSide anchorSide)
    {
        super();
        this.mDistance = distance;
        this.mAnchorSide = anchorSide;
    }

    public UnitValue getDistance()
    {
        return mDistance;
    }

    public AnchorSide getAnchorSide()
    {
        return mAnchorSide;
    }

    @Override
    public String toString()
    {
        return "RegionAnchor [mDistance=" + mDistance + ", mAnchorSide=" + mAnchorSide + "]";
    }

    /**
     * Returns a fresh 1 cm anchor with side SAME on each call, matching the default body region.
     */
    public static RegionAnchor getDefaultInstance() {
        return new RegionAnchor(new UnitValue(1.0, UnitValue.Unit.CM), AnchorSide.SAME);
    }
    
}
