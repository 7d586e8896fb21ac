/*
 * Holds a style's display name plus three optional flags stored as nullable Booleans. The
 * is-methods resolve an unset flag to a default: font and colour apply unless explicitly false,
 * and inline is off unless explicitly true. The get-methods return the raw value, so callers can
 * tell an unset flag from an explicit choice.
 */
package de.dorrevia.mtext.editor.model;

public class StyleDisplayInfo {
    private String mDisplayName;
    private final Boolean mApplyFont;
    private final Boolean mApplyColor;
    private final Boolean mInline;

    public StyleDisplayInfo(String displayName) {
        this(displayName, null, null, null);
    }

    public StyleDisplayInfo(String displayName, Boolean applyFont, Boolean applyColor, Boolean inline) {
        this.mDisplayName = displayName;
        this.mApplyFont = applyFont;
        this.mApplyColor = applyColor;
        this.mInline = inline;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public boolean isApplyFont() {
        return mApplyFont == null ? true : mApplyFont;
    }

    public boolean isApplyColor() {
        return mApplyColor == null ? true : mApplyColor;
    }

    public boolean isInline() {
        return mInline == null ? false : mInline;
    }

    public Boolean getInline() {
        return mInline;
    }

    public Boolean getApplyColor() {
        return mApplyColor;
    }

    public Boolean getApplyFont() {
        return mApplyFont;
    }
}
