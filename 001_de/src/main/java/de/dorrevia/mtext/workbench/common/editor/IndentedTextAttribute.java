/*
 * A TextAttribute that also carries a line indent, with equality and hashing extended to include
 * that indent.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class IndentedTextAttribute extends TextAttribute
{
    private final int mLineIndent;

    /**
     * Copies the foreground, background, style and font from an existing attribute and adds the
     * indent. The attribute must be non-null.
     */
    public IndentedTextAttribute(TextAttribute attribute, int lineIndent)
    {
        this(attribute.getForeground(), attribute.getBackground(), attribute.getStyle(), attribute.getFont(), lineIndent);
    }

    public IndentedTextAttribute(Color foreground, Color background, int style, Font font, int lineIndent)
    {
        super(foreground, background, style, font);
        mLineIndent = lineIndent;
    }

    public IndentedTextAttribute(Color foreground, Color background, int style, int lineIndent)
    {
        super(foreground, background, style);
        mLineIndent = lineIndent;
    }

    public IndentedTextAttribute(Color foreground, int lineIndent)
    {
        super(foreground);
        mLineIndent = lineIndent;
    }

    public int getLineIndent()
    {
        return mLineIndent;
    }

    /**
     * Equal only when the base attributes match and the other object is also an
     * IndentedTextAttribute with the same indent, so a plain TextAttribute never equals one.
     */
    @Override
    public boolean equals(Object object)
    {
        if (super.equals(object) && object instanceof IndentedTextAttribute)
        {
            if (mLineIndent == ((IndentedTextAttribute)object).mLineIndent)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Mixes the indent into the base hash: a base hash of 10 with indent 4 gives 10 * 37 + 4 =
     * 374.
     */
    @Override
    public int hashCode()
    {
        return super.hashCode() * 37 + mLineIndent;
    }
}
