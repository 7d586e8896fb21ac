/*
 * A node in a tree of default command values: name, class name, value text, encoding type and a
 * lock flag. Children and parent links are maintained together by addChild and removeChild. A node
 * whose flag is set reports itself as locked. The preference page uses such a node as an invisible
 * root holding the editable values.
 */
package de.dorrevia.mtext.workbench.markingdesigner.preferences;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.ICommandValueProvider;

import java.util.ArrayList;
import java.util.List;

public class CommandDefaultValue implements ICommandValueProvider
{
    private String mName;

    private String mClassName;

    private String mValue;

    /**
     * Encoding of the value; getValueType and getType both return it.
     */
    private Command.Encoding mType;

    private List<ICommandValueProvider> mChildren = new ArrayList<ICommandValueProvider>();

    private ICommandValueProvider mParent;

    /**
     * Set for built-in defaults; isLocked reports it, and locked entries cannot be removed on the
     * preference page.
     */
    private boolean mIsDefaultValue;

    public CommandDefaultValue( String name, String className, String value, Command.Encoding type,
        boolean isDefaultValue )
    {
        mName = name;
        mClassName = className;
        mValue = value;
        mType = type;
        mIsDefaultValue = isDefaultValue;
    }

    public String getName()
    {
        return mName;
    }

    public String getValue()
    {
        return mValue;
    }

    public String getClassName()
    {
        return mClassName;
    }

    public ICommandValueProvider getParentValueProvider()
    {
        return( mParent );
    }

    public List<ICommandValueProvider> getChildren()
    {
        return mChildren;
    }

    public Command.Encoding getValueType()
    {
        return mType;
    }

    public void addChild( CommandDefaultValue child )
    {
        // Duplicates are skipped by equals, which is not overridden here, so it compares identity;
        // the parent link is set even when the child is already present.
        if( !mChildren.contains( child ) )
        {
            mChildren.add( child );
        }
        child.mParent = this;
    }

    public void removeChild( CommandDefaultValue child )
    {
        mChildren.remove( child );
        // The parent is cleared even if the child was not in the list.
        child.mParent = null;
    }

    @Override
    public CommandDefaultValue clone()
    {
        // Copies the plain fields only; the copy starts with no children and no parent.
        return( new CommandDefaultValue( mName, mClassName, mValue, mType, mIsDefaultValue ) );
    }

    public boolean isLocked()
    {
        return( mIsDefaultValue );
    }

    public Command.Encoding getType()
    {
        return mType;
    }

    public void setName( String name )
    {
        mName = name;
    }

    public void setClassName( String className )
    {
        mClassName = className;
    }

    public void setValue( String value )
    {
        mValue = value;
    }

    public void setType( Command.Encoding type )
    {
        mType = type;
    }
}
