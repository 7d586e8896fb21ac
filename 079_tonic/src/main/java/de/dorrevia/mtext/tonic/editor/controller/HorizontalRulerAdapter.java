/*
 * Receives edits made on the horizontal ruler. These cover the first, left and right indents and
 * the tab stops of a given paragraph style, plus the setting of a table row view, with new values
 * given in points.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.view.RowView;

/**
 * Adapter for the horizontal ruler.
 */
@SuppressWarnings("javadoc")
public interface HorizontalRulerAdapter extends AbstractRulerAdapter {
    void setFirstIndent(ParStyle styleRef, int firstIndentOriginalPT, int newValuePT, boolean isRelative);

    void setLeftIndent(ParStyle styleRef, int leftIndentOriginalPT, int newValuePT, boolean isRelative);

    void setRightIndent(ParStyle styleRef, int rightIndentOriginalPT, int newValuePT, boolean isRelative);

    void setTabs(ParStyle styleRef, int userDefinedTabIndex, int newValuePT);

    void setTableRow(RowView rowView, int newValuePT);
}
