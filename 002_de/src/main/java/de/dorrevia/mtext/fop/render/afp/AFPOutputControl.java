package de.dorrevia.mtext.fop.render.afp;

import de.dorrevia.mtext.editor.model.OutputControl;

/**
 * This adds an optional landscape flag to the base output settings. A null flag means no value is
 * set.
 */
public class AFPOutputControl extends OutputControl {
    /** True if the page must be printed in landscape, null for the default value. */
    private Boolean mIsLandscape = null;

    /**
     * Class constructor creating an instance with default values.
     */
    public AFPOutputControl() {
    }

    /**
     * Class constructor.
     * 
     * @param source
     *            source instance to copy selected properties from
     */
    public AFPOutputControl(OutputControl source) {
        // Only the base properties are copied, so the landscape flag stays null.
        super(source);
    }

    /**
     * Class constructor.
     * 
     * @param source
     *            source instance to copy properties from
     * @param sourceAFP
     *            source instance to copy properties from
     */
    public AFPOutputControl(OutputControl source, AFPOutputControl sourceAFP) {
        super(source);
        mIsLandscape = sourceAFP.isLandscape();
    }

    /**
     * Class constructor.
     * 
     * @param sourceAFP
     *            source instance to copy properties from
     */
    public AFPOutputControl(AFPOutputControl sourceAFP) {
        super(sourceAFP);
        mIsLandscape = sourceAFP.isLandscape();
    }

    /**
     * Returns true if this instance holds no settings.
     * 
     * @return true if this instance holds no settings
     */
    @Override
    public boolean isEmpty() {
        // Boolean.FALSE counts as a setting, so only null leaves the instance empty.
        return super.isEmpty() && (mIsLandscape == null);
    }

    /**
     * Returns true if the page must be printed in landscape.
     * 
     * @return true if the page must be printed in landscape
     */
    public Boolean isLandscape() {
        return mIsLandscape;
    }

    /**
     * Sets if the page must be printed in landscape.
     * 
     * @param isLandscape
     *            if the page must be printed in landscape
     */
    public void setLandscape(Boolean isLandscape) {
        mIsLandscape = isLandscape;
    }
}
