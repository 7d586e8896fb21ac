// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerProperties;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.ICommandValueProvider;
import de.dorrevia.mtext.workbench.markingdesigner.preferences.CommandDefaultValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one Command of a marking together with the test value the user gives it. The value starts
 * as the one stored in the editor properties under the command's full path, else the default
 * value for the command's class name and encoding.
 */
public class CommandWrapper extends AbstractMomsConfigurationObject implements ICommandValueProvider
{
    private Command mCommand;
    private CommandWrapper mParent;
    private MarkingWrapper mMarkingWrapper;
    /**
     * Filled from outside this class; whether the command counts as a container depends only on
     * this list being non-empty.
     */
    private List<CommandWrapper> mCommands = new ArrayList<CommandWrapper>();
    /**
     * Stays empty when neither a stored value nor a default value applies.
     */
    private String mValue = "";
    private Command.Encoding mValueType;

    public CommandWrapper(Command command, CommandWrapper parent, MarkingWrapper markingWrapper, MomsConfigurationHandler handler)
    {
        super(handler);
        mCommand = command;
        mParent = parent;
        mMarkingWrapper = markingWrapper;
        // The command's encoding is the starting type; a stored type can replace it below.
        mValueType = command == null ? null : command._getEncoding();

        MarkingDesignerProperties.CommandValueData stored = null;
        // The path needs the parent or marking wrapper set, which the assignments above ensure,
        // and stored values are looked up only when the handler has an editor.
        String path = getFullPath();
        if (path != null && handler != null && handler.getEditor() != null)
        {
            stored = handler.getCommandValues().get(path);
        }
        if (stored != null)
        {
            mValue = stored.mValue;
            if (stored.mType != null)
            {
                // Enum valueOf throws IllegalArgumentException if the stored type names no
                // Encoding constant.
                mValueType = Command.Encoding.valueOf(stored.mType);
            }
        }
        else if (command != null && handler != null)
        {
            // Reached only without a stored entry, so the default is looked up by class name and
            // the command's own encoding.
            CommandDefaultValue defaultValue = handler.getDefaultValue(command.getClassName(), mValueType);
            if (defaultValue != null)
            {
                mValue = defaultValue.getValue();
            }
        }
        if (handler != null)
        {
            // Registration with the handler comes last, after value and type are settled.
            handler.addCommandWrapper(this);
        }
    }

    public Command getCommand()
    {
        return mCommand;
    }

    public CommandWrapper getParent()
    {
        return mParent;
    }

    public List<CommandWrapper> getCommands()
    {
        return mCommands;
    }

    public boolean isContainer()
    {
        return !mCommands.isEmpty();
    }

    /** Marking path and command name joined by a backslash, e.g. "Stack1\M1\C1"; null if a part is missing. */
    public String getFullPath()
    {
        // A parent command's path wins over the marking's: command C2 under C1 in a marking whose
        // path is "Stack1\M1" gives "Stack1\M1\C1\C2"; an unnamed ancestor makes the whole path
        // null.
        String parentPath = mParent != null ? mParent.getFullPath() : (mMarkingWrapper != null ? mMarkingWrapper.getFullPath() : null);
        if (parentPath == null || StringUtilities.isEmpty(getName()))
        {
            return null;
        }
        return parentPath + "\\" + getName();
    }

    @Override
    public String createXPath()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return mCommand == null ? null : mCommand.getName();
    }

    @Override
    public void setName(String name)
    {
        if (mCommand != null)
        {
            mCommand.setName(name);
        }
    }

    @Override
    public String getClassName()
    {
        // Gives an empty string without a command, whereas getName gives null in that case.
        return mCommand == null ? "" : mCommand.getClassName();
    }

    @Override
    public void setClassName(String className)
    {
        if (mCommand != null)
        {
            mCommand.setClassName(className);
        }
    }

    @Override
    public String getValue()
    {
        return mValue;
    }

    @Override
    public void setValue(String value)
    {
        mValue = value;
    }

    @Override
    public Command.Encoding getValueType()
    {
        return mValueType;
    }

    @Override
    public void setType(Command.Encoding valueType)
    {
        mValueType = valueType;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<ICommandValueProvider> getChildren()
    {
        // The raw cast returns the same list, not a copy, so changes made through it change this
        // wrapper's children.
        return (List<ICommandValueProvider>) (List) mCommands;
    }

    @Override
    public boolean isLocked()
    {
        // name, class and encoding come from the configuration; only the value is edited
        return true;
    }

    @Override
    public ICommandValueProvider getParentValueProvider()
    {
        // Top-level commands report their marking wrapper as parent; with neither set, null.
        return mParent != null ? mParent : mMarkingWrapper;
    }
}
