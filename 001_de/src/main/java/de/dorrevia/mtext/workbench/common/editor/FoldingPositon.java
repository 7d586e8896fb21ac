/*
 * Gives a text Position with a fixed collapsed flag for folding. toString shows only offset and
 * length, for example "FoldingPosition(10, 5)".
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.text.Position;

public class FoldingPositon extends Position
{
    private final boolean mCollapsed;

    public FoldingPositon(int offset, int length, boolean collapsed)
    {
        super(offset, length);
        mCollapsed = collapsed;
    }

    public boolean isCollapsed()
    {
        return mCollapsed;
    }

    public String toString()
    {
        return "FoldingPosition(" + getOffset() + ", " + getLength() + ")";
    }
}
