/*
 * Holds the application settings, which are passed once to the constructor and read back through
 * getters. The constructor puts defaults in place of null for some options, while the other
 * options stay null when they are not given.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;

/**
 * Application settings.
 */
public class Settings {

    /**
     * Autosave setting; it gets no default and may be null.
     */
    private Integer mAutosave;

    private Boolean mGuideHintAsBubble;

    private Boolean mAllowSaveAnywayInConflict;

    private Boolean mPasteUnformattedTextOnly;

    private final Boolean mShowRuler;

    private final Boolean mOpenInResponsiveMode;

    private final TextInsertionCheckOption mValidateTextInsertion;

    private final ModelPreviewType mModelPreviewType;

    private final Boolean mTextAnalysisEnabled;

    /**
     * Threshold for showing the spinner; it becomes 1000 when the constructor receives null.
     */
    private Long mShowSpinnerThreshold;

    private final Boolean mUpdateOnInputTyping;

    /**
     * Input update delay; it becomes 850 when the constructor receives null.
     */
    private Integer mInputUpdateDelay;

    /**
     * Zoom level; it becomes 100 when the constructor receives null.
     */
    private final Integer mZoom;

    private final Color mInplaceFieldBackgroundColor;

    private final Color mInplaceFieldTextColor;

    private final Boolean mAnnotationsEnabled;

    private final Boolean mExportDownloadAlways;

    /**
     * It becomes BOTH when the constructor receives null.
     */
    private AutoCollapseSidebarOption mAutoCollapseSidebar;

    /**
     * The parameter order differs from the field order: validateTextInsertion comes before
     * showRuler and openInResponsiveMode. Callers must pass the arguments in this order, or values
     * of the same Boolean type end up in the wrong option without a compile error.
     */
    public Settings(
        Integer autosave,
        Boolean guideHintAsBubble,
        Boolean allowSaveAnywayInConflict,
        Boolean pasteUnformattedTextOnly,
        TextInsertionCheckOption validateTextInsertion,
        Boolean showRuler,
        Boolean openInResponsiveMode,
        ModelPreviewType modelPreviewType,
        Boolean textAnalysisEnabled,
        Long showSpinnerThreshold,
        Boolean updateOnInputTyping,
        Integer inputUpdateDelay,
        Integer zoom,
        Color inplaceFieldBackgroundColor,
        Color inplaceFieldTextColor,
        Boolean annotationsEnabled,
        Boolean exportDownloadAlways,
        AutoCollapseSidebarOption autoCollapseSidebar) {
        mAutosave = autosave;
        mGuideHintAsBubble = guideHintAsBubble;
        mAllowSaveAnywayInConflict = allowSaveAnywayInConflict;
        mPasteUnformattedTextOnly = pasteUnformattedTextOnly;
        mValidateTextInsertion = validateTextInsertion;
        mShowRuler = showRuler;
        mOpenInResponsiveMode = openInResponsiveMode;
        // Options with a default are never null after construction. For example, passing null for
        // modelPreviewType, showSpinnerThreshold, updateOnInputTyping, inputUpdateDelay, zoom and
        // autoCollapseSidebar gives INLINE, 1000, false, 850, 100 and BOTH.
        mModelPreviewType = modelPreviewType != null ? modelPreviewType : ModelPreviewType.INLINE;
        // The options assigned without a fallback, such as this one and both colours, keep
        // whatever was passed, including null.
        mTextAnalysisEnabled = textAnalysisEnabled;
        mShowSpinnerThreshold = showSpinnerThreshold != null ? showSpinnerThreshold : 1000L;
        mUpdateOnInputTyping = updateOnInputTyping != null ? updateOnInputTyping : Boolean.FALSE;
        mInputUpdateDelay = inputUpdateDelay != null ? inputUpdateDelay : 850;
        mZoom = zoom != null ? zoom : 100;
        mInplaceFieldBackgroundColor = inplaceFieldBackgroundColor;
        mInplaceFieldTextColor = inplaceFieldTextColor;
        mAnnotationsEnabled = annotationsEnabled;
        mExportDownloadAlways = exportDownloadAlways;
        mAutoCollapseSidebar = autoCollapseSidebar != null ? autoCollapseSidebar : AutoCollapseSidebarOption.BOTH;
    }

    /**
     * May return null, because autosave has no default.
     */
    public Integer getAutosave() {
        return mAutosave;
    }

    public Boolean getGuideHintAsBubble() {
        return mGuideHintAsBubble;
    }

    public Boolean getAllowSaveAnywayInConflict() {
        return mAllowSaveAnywayInConflict;
    }

    public Boolean getPasteUnformattedTextOnly() {
        return mPasteUnformattedTextOnly;
    }

    public Boolean getOpenInResponsiveMode() {
        return mOpenInResponsiveMode;
    }

    public TextInsertionCheckOption getValidateTextInsertion() {
        return mValidateTextInsertion;
    }

    public Boolean getShowRuler() {
        return mShowRuler;
    }

    public ModelPreviewType getModelPreviewType() {
        return mModelPreviewType;
    }

    public Boolean getTextAnalysisEnabled() {
        return mTextAnalysisEnabled;
    }

    /**
     * Never null, because the constructor falls back to 1000.
     */
    public Long getShowSpinnerThreshold() {
        return mShowSpinnerThreshold;
    }

    public Boolean getUpdateOnInputTyping() {
        return mUpdateOnInputTyping;
    }

    public Integer getInputUpdateDelay() {
        return mInputUpdateDelay;
    }

    /**
     * Never null, because the constructor falls back to 100.
     */
    public Integer getZoom() {
        return mZoom;
    }

    /**
     * May return null when no colour was given.
     */
    public Color getInplaceFieldBackgroundColor() {
        return mInplaceFieldBackgroundColor;
    }

    public Color getInplaceFieldTextColor() {
        return mInplaceFieldTextColor;
    }

    public Boolean getAnnotationsEnabled() {
        return mAnnotationsEnabled;
    }

    public Boolean getExportDownloadAlways() {
        return mExportDownloadAlways;
    }

    public AutoCollapseSidebarOption getAutoCollapseSidebar() {
        return mAutoCollapseSidebar;
    }

}
