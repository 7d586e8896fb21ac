package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogLabel;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Represents a single label field in the MText document
 */
public class LabelFieldSyntax extends AbstractFieldSyntax implements IDialogLabel
{
    /**
     * Detached default label at 0,0 with the localized default caption.
     */
    public LabelFieldSyntax()
    {
        this(null, null, new AtomImgLabelSyntax(null,null, new DialogUnitPoint(DialogUnitValue.ZERO,DialogUnitValue.ZERO), 
        		  Messages.getString("LabelFieldSyntax.DEFAULT_LABEL_CAPTION"),-1,0,null, null));  //$NON-NLS-1$
    }

    public LabelFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomImgLabelSyntax field)
    {
        super(parent, sourceCode, field);
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.workbench.common.contentassist.fieldsyntax.IDialogFieldSyntax#getCaption()
     */
    @Override
    public String getCaption()
    {
        return ((AtomImgLabelSyntax) getField()).getLabel();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.workbench.common.contentassist.fieldsyntax.IDialogFieldSyntax#getDisplayLabel()
     */
    @Override
    public String getDisplayLabel()
    {
    	return getCaption();
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.workbench.common.contentassist.fieldsyntax.IDialogFieldSyntax#setCaption()
     */
    @Override
    public void setCaption(String label)
    {
        ((AtomImgLabelSyntax) getField()).setLabel(label);
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.IDialogElement#getId()
     */
    @Override
    public DialogFieldType getId()
    {
        return DialogFieldType.LABEL;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax#getOriginalText()
     */
    @Override
    public String getOriginalText()
    {
        return getCaption();
    }
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.IDialogElement#getText()
     */
    @Override
    public String getText()
    {
        return getOriginalText();
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogLabel#getFontIndex()
     */
    @Override
    public int getFontIndex()
    {
        return ((AtomImgLabelSyntax) getField()).getFontIndex();
    }

    @Override
    public void setFontIndex(int fontIndex)
    {
        ((AtomImgLabelSyntax) getField()).setFontIndex(fontIndex);
    }

    public void setFont(DialogFont dialogFont)
    {
        // A null font while the current entry has a non-black color is replaced by an unnamed
        // default font, so the color is not lost.
        if (dialogFont == null)
        {
            // If no font is given but a non-black color is set: keep the color with a default font
            int idx = getFontIndex();
            if (idx > 0)
            {
                // Requires the label to sit below a ModelDialogSyntax; getModelDialogSyntax
                // returns null otherwise.
                Color color = getModelDialogSyntax().getColor(idx);
                if (color != null && !Color.BLACK.equals(color))
                    dialogFont = new DialogFont(null,null,0.0,0);
            }
        }
        // With neither a font nor a color to keep, index 0 is used and font entries no longer used
        // are cleared from the dialog.
        if (dialogFont == null)
        {
            setFontIndex(0);
            getModelDialogSyntax().clearUnusedFonts();
        }
        else
        {
            // The dialog supplies the index for this font, given the label's current index.
            int fontIndex = getModelDialogSyntax().getFontIndex(dialogFont, getFontIndex());
            setFontIndex(fontIndex);
        }
    }

    public void setColor(Color color)
    {
        // A null color while the current entry has a named font becomes black, so the font is not
        // lost.
        if (color == null)
        {
            // If no color is given but a named font is set: keep the font with black color
            int idx = getFontIndex();
            if (idx > 0)
            {
                DialogFont font = getModelDialogSyntax().getFontData(idx);
                if (font != null && font.getFontName() != null)
                    color = Color.BLACK;
            }
        }

        // With neither a color nor a named font to keep, index 0 is used and font entries no
        // longer used are cleared.
        if (color == null)
        {
            setFontIndex(0);
            getModelDialogSyntax().clearUnusedFonts();
        }
        else
        {
            // The dialog supplies the index for this color, given the label's current index.
            int fontIndex = getModelDialogSyntax().getFontIndex(color, getFontIndex());
            setFontIndex(fontIndex);
        }
    }

    /**
     * Sets the rotation of the label's atom.
     */
    public void setRotation(int rotation)
    {
        ((AtomImgLabelSyntax) getField()).setRotation(rotation);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogLabel#getRotation()
     */
    @Override
    public int getRotation()
    {
        return ((AtomImgLabelSyntax) getField()).getRotation();
    }

    /**
     * Copies all property values to the given instance.
     * 
     * @param field the instance receiving the values
     * @return the instance that was passed
     */
    protected LabelFieldSyntax copyPropertyValues(LabelFieldSyntax field)
    {
        field = (LabelFieldSyntax) super.copyPropertyValues(field);
        field.setCaption(getCaption());
        // The raw font index is copied. It refers to entries of the dialog that owns this label.
        field.setFontIndex(getFontIndex());
        field.setRotation(getRotation());
        field.setFocusControl(getFocusControl());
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
        // The copy starts from the detached default label, so it is not attached to any snippet.
        LabelFieldSyntax result = new LabelFieldSyntax();
        result = copyPropertyValues(result);
        return result;
    }
    
    /**
     * Will always return null since labels do not have an explicit width
     * 
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax#getWidth()
     */
    @Override
    public DialogUnitValue getWidth()
    {
        // Labels size to their caption, so width and height are always null.
        return null;
    }

    /**
     * Will always return null since labels do not have an explicit height
     * 
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax#getHeight()
     */
    @Override
    public DialogUnitValue getHeight()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogLabel#getFocusControl()
     */
    @Override
    public VariableName getFocusControl()
    {
        return ((AtomImgLabelSyntax) getField()).getFocusControl();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogLabel#setFocusControl()
     */
    @Override
    public void setFocusControl(VariableName focusControl)
    {
        ((AtomImgLabelSyntax) getField()).setFocusControl(focusControl);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.editor.model.IDialogLabel#getModelDialogSyntax()
     */
    @Override
    public ModelDialogSyntax getModelDialogSyntax()
    {
        IRootSyntaxElement root = getRoot();
        ISyntaxElement parent = getParent();
        // Walks up the parents, stopping at the root or at the first ModelDialogSyntax. The root
        // itself is still checked below.
        while (parent != null && parent != root && !(parent instanceof ModelDialogSyntax))
        {
            parent = parent.getParent();
        }
        if (parent instanceof ModelDialogSyntax)
            return (ModelDialogSyntax) parent;
        // Returns null when no ModelDialogSyntax is found up to the root.
        return null;
    }
}
