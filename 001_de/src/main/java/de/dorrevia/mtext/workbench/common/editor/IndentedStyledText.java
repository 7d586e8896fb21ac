/*
 * A StyledText that turns the indents carried by IndentedStyleRange entries into per-line indents
 * whenever style ranges are set or replaced. Each override first lets StyledText apply the styles.
 * It then maps range offsets to lines through the content and calls setLineIndent. Replacing a
 * region first resets that region's lines to the widget's default indent.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

public class IndentedStyledText extends StyledText
{
    public IndentedStyledText(Composite parent, int style)
    {
        super(parent, style);
    }

    @Override
    public void setStyleRanges(StyleRange[] ranges)
    {
        super.setStyleRanges(ranges);
        updateLineIndents(ranges);
    }

    @Override
    public void replaceStyleRanges(int start, int length, StyleRange[] ranges)
    {
        super.replaceStyleRanges(start, length, ranges);
        int startLine = rangeStartLine(start);
        int endLine = rangeEndLine(start, length);
        setLineIndent(startLine, endLine - startLine + 1, getIndent());
        updateLineIndents(ranges);
    }

    private void updateLineIndents(StyleRange[] ranges)
    {
        int currentIndent = -1;
        int currentStart = -1;
        // ranges are sorted
        StyleRange r;
        for (int i = 0; i < ranges.length; i++)
        {
            r = ranges[i];
            int indent = 0;
            // calculate start line
            int startLine = rangeStartLine(r.start);
            // end line is calculated in next iteration
            if (r instanceof IndentedStyleRange)
                indent = ((IndentedStyleRange)r).getIndent();
            if (currentIndent != indent)
            {
                if (currentIndent > -1 && currentStart > -1 && startLine - currentStart > 0)
                    setLineIndent(currentStart, startLine - currentStart, currentIndent);
                currentStart = startLine;
                currentIndent = indent;
            }
        }
        // Closes the final run, through the end line of the last range.
        if (ranges.length > 0)
        {
            r = ranges[ranges.length - 1];
            int endLine = rangeEndLine(r.start, r.length);
            // set last range
            setLineIndent(currentStart, endLine - currentStart + 1, currentIndent);
        }
    }

    @Override
    public void setStyleRanges(int start, int length, int[] ranges, StyleRange[] styles)
    {

        super.setStyleRanges(start, length, ranges, styles);
        int startLine = rangeStartLine(start);
        int endLine = rangeEndLine(start, length);
        setLineIndent(startLine, endLine - startLine + 1, getIndent());
        updateLineIndents(ranges, styles);
    }

    /**
     * Looks up the offset of the last character, so a range that ends exactly at a line start does
     * not reach that line. For example, start 10 with length 5 looks up offset 14, and a zero
     * length looks up start itself.
     */
    private int rangeEndLine(int start, int length)
    {
        if (length > 0)
            length--;
        return getContent().getLineAtOffset(start + length);
    }

    private int rangeStartLine(int start)
    {
        return getContent().getLineAtOffset(start);
    }

    @Override
    public void setStyleRanges(int[] ranges, StyleRange[] styles)
    {
        super.setStyleRanges(ranges, styles);
        updateLineIndents(ranges, styles);
    }

    @Override
    public void setStyleRange(StyleRange range)
    {
        super.setStyleRange(range);
        // The range's indent is applied to its lines; the other styles stay.
        if (range != null)
            updateLineIndents(new StyleRange[] { range });
    }

    /**
     * Reads ranges as start/length pairs, two ints per style. It sets indents only for
     * IndentedStyleRange entries, each over its own lines, and other styles leave line indents
     * unchanged.
     */
    private void updateLineIndents(int[] ranges, StyleRange[] styles)
    {
        int i, j;
        StyleRange r;
        i = 0;
        j = 0;

        // sorted ranges
        while (i < styles.length)
        {
            r = styles[i];
            int startLine = rangeStartLine(ranges[j]);
            int endLine = rangeEndLine(ranges[j], ranges[j + 1]);

            if (r instanceof IndentedStyleRange)
            {
                int indent = ((IndentedStyleRange)r).getIndent();
                setLineIndent(startLine, endLine - startLine + 1, indent);
            }
            i++;
            j = j + 2;
        }
    }
}
