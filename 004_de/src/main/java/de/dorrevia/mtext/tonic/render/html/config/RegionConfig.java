/*
 * Holds the classes, id, style, region type and parent id for one region, in final fields set once
 * by the constructor; TonicHTMLRendererConfiguration keeps instances under a region name.
 */
package de.dorrevia.mtext.tonic.render.html.config;

public class RegionConfig {

    private final String mClasses;
    private final String mId;
    private final String mStyle;
    private final RegionType mRegionType;
    private final String mParentId;

    /**
     * The argument named role is the one stored and later returned by getRegionType.
     */
    public RegionConfig(String classes, String id, String style, RegionType role, String parentId) {
        mClasses = classes;
        mId = id;
        mStyle = style;
        mRegionType = role;
        mParentId = parentId;
    }

    public String getClasses() {
        return mClasses;
    }

    public String getId() {
        return mId;
    }

    public String getStyle() {
        return mStyle;
    }

    public RegionType getRegionType() {
        return mRegionType;
    }

    public String getParentId() {
        return mParentId;
    }
}
