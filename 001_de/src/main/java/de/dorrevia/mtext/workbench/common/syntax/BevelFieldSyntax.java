/*
 * A dialog bevel field that draws only a frame and shows no text. It wraps an AtomImgBevelSyntax
 * and forwards size and border style to that atom. Width and height are read from the size point.
 * Setting one rebuilds the point and keeps the other dimension. clone starts from a default bevel
 * and then copies this field's values onto it.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogBevel;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Repraesentiert ein &quot;Bevel&quot;-Feld. Dieses Feld wird nicht angezeigt, sondern gibt nur
 * einen Rahmen ab.
 */
public class BevelFieldSyntax
    extends AbstractFieldSyntax
    implements IDialogBevel
{
    public BevelFieldSyntax()
    {
        // The default bevel has no parent and no source code. It sits at the origin, is 10 columns
        // wide and 5 rows high, and uses a lowered border style.
        this(
            (ISyntaxElement) null,
            (ISourceCode) null,
            new AtomImgBevelSyntax(null, null, new DialogUnitPoint(
                DialogUnitValue.ZERO, DialogUnitValue.ZERO), new DialogUnitPoint(
                new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth),
                new DialogUnitValue(5, DialogUnitValue.DialogUnit.RowsWidth)),
                BorderStyle.LOWERED, null));
    }

    public BevelFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomImgBevelSyntax field)
    {
        super(parent, snippet, field);
        
        // Both constructors fix the sort order at 0.
        setSortOrder(0);
    }

    public BevelFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomImgBevelSyntax field)
    {
        super(parent, sourceCode, field);
        
        setSortOrder(0);
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax#getId()
     */
    public DialogFieldType getId()
    { return DialogFieldType.BEVEL; }

    /** @see IDialogField#getOriginalText() */
    public String getOriginalText()
    { return ""; }

    /**
     * Liefert einen Leerstring, da es kein sichtbares Feld ist
     */
    public String getText()
    {
        return "";
    }

    /** @see IDialogField#getSize() */
    public DialogUnitPoint getSize()
    { 
        // The wrapped field must be an AtomImgBevelSyntax, otherwise this cast throws
        // ClassCastException. The same holds for every accessor below.
        AtomImgBevelSyntax fld = (AtomImgBevelSyntax) getField();
        return fld.getSize();
    }

    public void setSize(DialogUnitPoint size)
    { 
        AtomImgBevelSyntax fld = (AtomImgBevelSyntax) getField();
        fld.setSize(size);
    }
    
    public BorderStyle getStyle()
    {
        AtomImgBevelSyntax fld = (AtomImgBevelSyntax) getField();
        return fld.getBorderStyle();
    }

    public void setStyle(BorderStyle value)
    {
        AtomImgBevelSyntax fld = (AtomImgBevelSyntax) getField();
        fld.setBorderStyle(value);
    }

    /** @see IDialogBevel#getHeight() */
    public DialogUnitValue getHeight()
    { return getSize().getY(); }

    /** @see IDialogBevel#getWidth() */
    public DialogUnitValue getWidth()
    { return getSize().getX(); }

    /** @see IDialogBevel#setHeight(de.dorrevia.mtext.editor.model.DialogUnitValue) */
    public void setHeight(DialogUnitValue value)
    {
        // The current width is kept. For example, a size of 10 columns by 5 rows with setHeight(8
        // rows) becomes 10 columns by 8 rows.
        setSize(new DialogUnitPoint(getWidth(), value));
    }

    /** @see IDialogBevel#setWidth(de.dorrevia.mtext.editor.model.DialogUnitValue) */
    public void setWidth(DialogUnitValue value)
    {
        // The current height is kept and only the width is replaced.
        setSize(new DialogUnitPoint(value, getHeight()));
    }
    
    protected BevelFieldSyntax copyPropertyValues(BevelFieldSyntax field)
    {
        // The base class copies its own values first, and the result is cast back to a bevel.
        field = (BevelFieldSyntax) super.copyPropertyValues(field);

        field.setStyle(getStyle());
        // Each setter reads the target's current other dimension. After both calls, the target
        // holds this field's height and width.
        field.setHeight(getHeight());
        field.setWidth(getWidth());

        return field;
    }
    
    public Object clone()
    {
        // Instead of Object.clone, this builds a fresh default bevel (10 by 5, lowered) and
        // overwrites its values with this field's.
        BevelFieldSyntax result = new BevelFieldSyntax();
        result = copyPropertyValues(result);
        return result;
    }
}
