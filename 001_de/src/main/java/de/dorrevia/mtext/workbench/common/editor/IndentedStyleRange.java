/*
 * A StyleRange that also carries a line indent, which IndentedStyledText applies to the lines the
 * range covers.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

public class IndentedStyleRange extends StyleRange
{
    private final int mIndent;

    public IndentedStyleRange(int start, int length, Color foreground, Color background, int fontStyle, int indent)
    {
        super(start, length, foreground, background, fontStyle);
        mIndent = indent;
    }

    public int getIndent()
    {
        return mIndent;
    }
}
