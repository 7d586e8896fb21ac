/*
 * Immutable description of a named page region, placed by four side anchors and carrying an
 * optional role, a content rotation, a rule for whether it appears on the last page and a
 * page-number scope. The full constructor fills in defaults for a null last-page rule and a null
 * scope. The short constructor and the static factories pass fixed defaults, so callers only need
 * to supply a name and anchors.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;

public class Region
{
    private final String mName;
    private final RegionAnchor mLeft;
    private final RegionAnchor mTop;
    private final RegionAnchor mRight;
    private final RegionAnchor mBottom;
    private final RoleType mRole;
    private final Rotation mContentRotation;
    private final RegionProduceOnLastPage mProduceOnLastPage;
    private final PageNumberScope mLastPageScope;

    /**
     * Delegates with no role, no rotation, the DEFAULT last-page rule and SECTION scope.
     */
    public Region(String name, RegionAnchor left, RegionAnchor top, RegionAnchor right, RegionAnchor bottom)
    {
        this(name, left, top, right, bottom, null, Rotation.NONE, RegionProduceOnLastPage.DEFAULT, PageNumberScope.SECTION);
    }

    public Region(String name, RegionAnchor left, RegionAnchor top, RegionAnchor right, RegionAnchor bottom, RoleType role,
        Rotation contentRotation, RegionProduceOnLastPage produceOnLastPage,
        PageNumberScope lastPageScope)
    {
        super();
        this.mName = name;
        this.mLeft = left;
        this.mTop = top;
        this.mRight = right;
        this.mBottom = bottom;
        this.mRole = role;
        this.mContentRotation = contentRotation;
        // A null last-page rule becomes DEFAULT and a null scope becomes SECTION, so those two
        // getters never return null; role and rotation are stored as given and may be null.
        this.mProduceOnLastPage =
            produceOnLastPage != null ? produceOnLastPage : RegionProduceOnLastPage.DEFAULT;
        this.mLastPageScope = lastPageScope == null ? PageNumberScope.SECTION : lastPageScope;
    }

    public static Region createDefaultBodyRegion()
    {
        return createDefaultBodyRegion(new UnitValue(1.0, UnitValue.Unit.CM));
    }

    /**
     * Zero-margin body region, built through the same helper as the public default but with 0 mpt
     * instead of 1 cm.
     */
    protected static Region createAttachmentDefaultBodyRegion()
    {
        return createDefaultBodyRegion(new UnitValue(0.0, UnitValue.Unit.MPT));
    }

    private static Region createDefaultBodyRegion(UnitValue sideDistance)
    {
        // One anchor instance with side SAME is shared by all four sides, so with the public
        // default every side gets 1 cm.
        RegionAnchor anchor = new RegionAnchor(sideDistance, AnchorSide.SAME);

        return new Region("Body", anchor, anchor, anchor, anchor, null, Rotation.NONE, RegionProduceOnLastPage.DEFAULT, PageNumberScope.SECTION);
    }

    public String getName()
    {
        return mName;
    }

    public RegionAnchor getLeft()
    {
        return mLeft;
    }

    public RegionAnchor getTop()
    {
        return mTop;
    }

    public RegionAnchor getRight()
    {
        return mRight;
    }

    public RegionAnchor getBottom()
    {
        return mBottom;
    }

    public RoleType getRole()
    {
        return mRole;
    }

    public Rotation getContentRotation()
    {
        return mContentRotation;
    }

    public RegionProduceOnLastPage getProduceOnLastPage()
    {
        return mProduceOnLastPage;
    }

    public PageNumberScope getLastPageScope() {
        return mLastPageScope;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        result.append("Region [mName=").append(mName);
        result.append(", mLeft=").append(mLeft);
        result.append(", mTop=").append(mTop);
        result.append(", mRight=").append(mRight);
        result.append(", mBottom=").append(mBottom);
        result.append(", mContentRotation=").append(mContentRotation);

        // Role is appended only when set, since it is optional.
        if (mRole != null)
            result.append(", mRole=").append(mRole.toString());

        result.append(", mProduceOnLastPage=").append(mProduceOnLastPage);
        
        result.append("]");

        return result.toString();
    }

    /**
     * Builds a region with the given name and RegionAnchor's default on all four sides, which is 1
     * cm with side SAME; the short constructor supplies the remaining defaults.
     */
    public static Region getDefaultInstance(String name) {
        RegionAnchor anchor = RegionAnchor.getDefaultInstance();

        return new Region(name, anchor, anchor, anchor, anchor);
    }
    
}
