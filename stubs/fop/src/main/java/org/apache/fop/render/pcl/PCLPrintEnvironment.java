package org.apache.fop.render.pcl;

import java.awt.Color;
import java.io.Serializable;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README
 * "Stand-ins"), written from its callers.
 */
/**
 * The state that a PCL stream has left the printer in, as far as a {@link PCLGenerator} sets it:
 * transparency modes, foreground color and the selected PCL and HP-GL/2 fonts. A generator writes
 * a setting only if it differs from the state recorded here. A value that is not known (null)
 * always counts as different, so an environment that starts unknown records just the settings
 * that its stream made; {@link #update(PCLPrintEnvironment)} hands them on to another one.
 */
public class PCLPrintEnvironment implements Serializable {

    private static final long serialVersionUID = 1L;

    Boolean sourceTransparency;
    Boolean patternTransparency;
    Color foregroundColor;
    String primaryPclSymbolSet;
    String primaryPclFont;
    String secondaryPclFont;
    Boolean pclSecondaryFontSelected;
    String primaryHpglFont;
    String secondaryHpglFont;
    Boolean hpglSecondaryFontSelected;

    /**
     * Creates an environment.
     * @param printerDefaults true for the state right after a printer reset, false for a state
     *          of which nothing is known
     */
    public PCLPrintEnvironment(boolean printerDefaults) {
        if (printerDefaults) {
            reset();
        }
    }

    /**
     * Creates a copy of an environment.
     * @param src the environment to copy
     */
    public PCLPrintEnvironment(PCLPrintEnvironment src) {
        update(src);
    }

    /**
     * Sets the state that a printer reset leaves: transparent source and pattern, black, primary
     * fonts selected and no fonts chosen yet.
     */
    public void reset() {
        sourceTransparency = Boolean.TRUE;
        patternTransparency = Boolean.TRUE;
        foregroundColor = Color.BLACK;
        primaryPclSymbolSet = null;
        primaryPclFont = null;
        secondaryPclFont = null;
        pclSecondaryFontSelected = Boolean.FALSE;
        resetHpgl();
    }

    /**
     * Forgets the HP-GL/2 font selections, so that they are written again.
     */
    public void resetHpgl() {
        primaryHpglFont = null;
        secondaryHpglFont = null;
        hpglSecondaryFontSelected = null;
    }

    /**
     * Takes over every value that the given environment knows: after a stream that was recorded
     * with the given environment has been written, this environment tells the state again.
     * @param changes the environment of the stream that has been written
     */
    public void update(PCLPrintEnvironment changes) {
        sourceTransparency = pick(changes.sourceTransparency, sourceTransparency);
        patternTransparency = pick(changes.patternTransparency, patternTransparency);
        foregroundColor = pick(changes.foregroundColor, foregroundColor);
        primaryPclSymbolSet = pick(changes.primaryPclSymbolSet, primaryPclSymbolSet);
        primaryPclFont = pick(changes.primaryPclFont, primaryPclFont);
        secondaryPclFont = pick(changes.secondaryPclFont, secondaryPclFont);
        pclSecondaryFontSelected = pick(changes.pclSecondaryFontSelected, pclSecondaryFontSelected);
        primaryHpglFont = pick(changes.primaryHpglFont, primaryHpglFont);
        secondaryHpglFont = pick(changes.secondaryHpglFont, secondaryHpglFont);
        hpglSecondaryFontSelected = pick(changes.hpglSecondaryFontSelected, hpglSecondaryFontSelected);
    }

    private static <T> T pick(T changed, T current) {
        return changed != null ? changed : current;
    }

    /** @return the source transparency mode, or null if not known */
    public Boolean getSourceTransparency() {
        return sourceTransparency;
    }

    /** @return the pattern transparency mode, or null if not known */
    public Boolean getPatternTransparency() {
        return patternTransparency;
    }

    /** @return the foreground color, or null if not known */
    public Color getForegroundColor() {
        return foregroundColor;
    }
}
