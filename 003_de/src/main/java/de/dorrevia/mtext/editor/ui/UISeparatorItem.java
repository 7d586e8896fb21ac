/*
 * A separator entry: it passes fixed null, true and false values to UIItem and keeps only an
 * optional name.
 */
package de.dorrevia.mtext.editor.ui;

public class UISeparatorItem extends UIItem
{
    protected final String mName;

    public UISeparatorItem()
    {
        this(null);
    }

    public UISeparatorItem(String name)
    {
        super(null, null, true, null, null, false);
        mName = name;
    }

    public String getName()
    {
        return mName;
    }
}
