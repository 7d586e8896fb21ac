/*
 * Carries a line view and a position like its base wrapper, plus a style name that starts as null
 * and changes only through setStyleName.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.view.LineView;

public class TextStructuredObjectWrapper extends StructuredObjectWrapper {

    private String mStyleName;

    /**
     * @param lineView
     * @param position
     */
    public TextStructuredObjectWrapper(LineView lineView, int position) {
        super(lineView, position);
    }

    public String getStyleName() {
        return mStyleName;
    }

    /**
     * @param styleName
     */
    public void setStyleName(String styleName) {
        mStyleName = styleName;
    }

}
