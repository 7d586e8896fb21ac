/*
 * Records the parent of a resource as two id and version pairs, one on the pristine side and one
 * on the overlay side.
 */
package de.dorrevia.mtext.contenthubsupport.serverview;

public class ContentHubResourceParent {
    /**
     * Boxed Long fields let each value be null for not set, and the no-argument constructor leaves
     * all four null. Unboxing a null one into a long throws a NullPointerException.
     */
    private Long mPristineParentId;
    private Long mPristineParentVersion;
    private Long mOverlayParentId;
    private Long mOverlayParentVersion;

    public ContentHubResourceParent(){}

    /**
     * Arguments go pristine id, pristine version, overlay id, overlay version. All four are Long,
     * so a mix-up still compiles.
     */
    public ContentHubResourceParent(Long pristineParentId, Long pristineParentVersion,Long overlayParentId, Long overlayParentVersion) {
        this.mPristineParentId = pristineParentId;
        this.mPristineParentVersion = pristineParentVersion;
        this.mOverlayParentId = overlayParentId;
        this.mOverlayParentVersion = overlayParentVersion;
    }

    public Long getPristineParentId() {
        return mPristineParentId;
    }

    public Long getPristineParentVersion() {
        return mPristineParentVersion;
    }

    public Long getOverlayParentId() {
        return mOverlayParentId;
    }

    public Long getOverlayParentVersion() {
        return mOverlayParentVersion;
    }

    public void setPristineParentId(Long pristineParentId) {
        mPristineParentId = pristineParentId;
    }

    public void setPristineParentVersion(Long pristineParentVersion) {
        mPristineParentVersion = pristineParentVersion;
    }

    public void setOverlayParentId(Long overlayParentId) {
        mOverlayParentId = overlayParentId;
    }

    public void setOverlayParentVersion(Long overlayParentVersion) {
        mOverlayParentVersion = overlayParentVersion;
    }
}
