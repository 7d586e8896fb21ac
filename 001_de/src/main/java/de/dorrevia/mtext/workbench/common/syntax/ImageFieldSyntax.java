package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogImage;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Image field of a dialog. It never has text; file name, size and stretching are all read from and
 * written to the wrapped AtomImgImageSyntax.
 */
public class ImageFieldSyntax extends AbstractFieldSyntax implements IDialogImage
{
    public ImageFieldSyntax()
    {
        // Detached default image with no parent and no source: placed at 0,0, 15 columns wide and
        // 4 rows high, empty file name, not stretched. clone() starts from this.
        this((ISyntaxElement) null, (ISourceCode) null, new AtomImgImageSyntax(null, null, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO),
                new DialogUnitPoint(new DialogUnitValue(15, DialogUnitValue.DialogUnit.ColsWidth), new DialogUnitValue(4, DialogUnitValue.DialogUnit.RowsWidth)), "", false, null));
    }

    public ImageFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomImgImageSyntax field)
    {
        super(parent, snippet, field);
    }

    public ImageFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomImgImageSyntax field)
    {
        super(parent, sourceCode, field);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#getId()
     */
    @Override
    public DialogFieldType getId()
    {
        return DialogFieldType.IMAGE;
    }

    /**
     * Returns an empty string (no text, ever, for image fields)
     * 
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax#getOriginalText()
     */
    @Override
    public String getOriginalText()
    {
        return "";
    }

    /**
     * Returns an empty string (no text, ever, for image fields)
     * 
     * @see de.dorrevia.mtext.workbench.common.syntax.IDialogElement#getText()
     */
    @Override
    public String getText()
    {
        return "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#getFileName()
     */
    @Override
    public String getFileName()
    {
        // The cast holds because every constructor only accepts an AtomImgImageSyntax as the
        // field.
        AtomImgImageSyntax fld = (AtomImgImageSyntax) getField();
        return fld.getFileName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#setFileName(java.lang.String)
     */
    @Override
    public void setFileName(String value)
    {
        AtomImgImageSyntax fld = (AtomImgImageSyntax) getField();
        fld.setFileName(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#isStretched()
     */
    @Override
    public boolean isStretched()
    {
        AtomImgImageSyntax fld = (AtomImgImageSyntax) getField();
        return fld.isStretched();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#setStretched(boolean)
     */
    @Override
    public void setStretched(boolean value)
    {
        AtomImgImageSyntax fld = (AtomImgImageSyntax) getField();
        fld.setStretched(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#getHeight()
     */
    @Override
    public DialogUnitValue getHeight()
    {
        return getSize().getY();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#getSize()
     */
    @Override
    public DialogUnitPoint getSize()
    {
        AtomImgImageSyntax fld = (AtomImgImageSyntax) getField();
        return fld.getSize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#getWidth()
     */
    @Override
    public DialogUnitValue getWidth()
    {
        return getSize().getX();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#setHeight(de.dorrevia.mtext.editor.model.DialogUnitValue)
     */
    @Override
    public void setHeight(DialogUnitValue value)
    {
        // Only the height changes; the current width is kept and a new size point replaces the old
        // one.
        setSize(new DialogUnitPoint(getWidth(), value));
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#setSize(de.dorrevia.mtext.editor.model.DialogUnitPoint)
     */
    @Override
    public void setSize(DialogUnitPoint size)
    {
        AtomImgImageSyntax fld = (AtomImgImageSyntax) getField();
        fld.setSize(size);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogImage#setWidth(de.dorrevia.mtext.editor.model.DialogUnitValue)
     */
    @Override
    public void setWidth(DialogUnitValue value)
    {
        // Only the width changes; the current height is kept and a new size point replaces the old
        // one.
        setSize(new DialogUnitPoint(value, getHeight()));
    }

    /**
     * Copies all property values to the given instance.
     * 
     * @param field the instance receiving the values
     * @return the instance that was passed
     */
    protected ImageFieldSyntax copyPropertyValues(ImageFieldSyntax field)
    {
        field = (ImageFieldSyntax) super.copyPropertyValues(field);
        // Each setter rebuilds the size from the target's other axis. Running both copies the full
        // size whatever the target's default size was.
        field.setHeight(getHeight());
        field.setWidth(getWidth());
        field.setFileName(getFileName());
        field.setStretched(isStretched());
        return field;
    }

    /**
     * Creates a deep copy of the field with all internal state. Note that the field will not be attached to any snippet.
     * 
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax#clone()
     */
    @Override
    public Object clone()
    {
        // The result starts from the detached default instance, so it is never attached to a
        // snippet.
        ImageFieldSyntax result = new ImageFieldSyntax();
        result = copyPropertyValues(result);
        return result;
    }
}
