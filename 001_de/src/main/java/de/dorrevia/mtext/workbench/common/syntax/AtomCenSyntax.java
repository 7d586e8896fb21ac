/*
 * Models a .CEN line that sets centre alignment with an optional integer position. It extends
 * AbstractAtomAlignSyntax, and getAlign reports ParagraphAlign.ALIGN_CENTER whatever the position
 * is. setPosition, called directly or through setPropertyValue("position", ...), stores only a
 * value that differs. It then calls modified() and updateSnippet(true) and fires a "position"
 * change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomCenSyntax extends AbstractAtomAlignSyntax
{
    private int mPosition;

    public AtomCenSyntax(ISyntaxElement parent, ISourceSnippet snippet, int position)
    {
        super(parent, snippet, MTextCommand.CEN, "AtomCenSyntax" + uniqueTagIdent());

        mPosition = position;
    }

    @Override
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        result.append(".CEN");
        // The position is passed to ifGreaterZero with a space as separator, and whatever that
        // helper returns is appended after the bare .CEN keyword.
        result.append(ifGreaterZero(mPosition, " "));
        return result.toString();
    }

    public int getPosition()
    {
        return mPosition;
    }

    public boolean isPositionChanged(int position)
    {
        // A plain int comparison, so setting the same position again does nothing.
        if (mPosition != position)
            return true;
        return false;
    }

    public void setPosition(int position)
    {
        if (isPositionChanged(position))
        {
            mPosition = position;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "position");
        }
    }

    @Override
    boolean isGlobalValue()
    {
        return false;
    }

    @Override
    public Object getPropertyValue(String name)
    {
        if ("position".equals(name))
            return toObject(getPosition());

        return null;
    }

    @Override
    public void setPropertyValue(String name, Object value)
    {
        // intValue converts the incoming object before the change check runs.
        if ("position".equals(name))
            setPosition(intValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "position" };

    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class<?>[] PROPERTY_CLASSES = new Class[] { int.class };

    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    @Override
    public Class<?>[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }

    @Override
    public ParagraphAlign getAlign()
    {
        // The alignment is fixed; mPosition has no effect on it.
        return ParagraphAlign.ALIGN_CENTER;
    }
}
