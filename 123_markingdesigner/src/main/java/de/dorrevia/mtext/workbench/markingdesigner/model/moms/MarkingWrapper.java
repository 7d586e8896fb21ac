/*
 * Adapts one Marking of a marking configuration for the designer. It keeps wrapper lists for the
 * marking's formats and commands in step with the model lists, builds the marking's XPath and a
 * display path, and serves as the locked root of a command value tree. Creating or removing a
 * format or command changes the Marking's own list and the wrapper list together. Removing the
 * last format of an auto-created marking that has no commands also removes the marking from its
 * parent. Test values come from a TestValueGenerator built in the constructor.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.ICommandValueProvider;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.MarkingPropertySource;

import java.util.ArrayList;
import java.util.List;

public class MarkingWrapper extends AbstractMomsConfigurationObject implements ICommandValueProvider
{
    private Marking mMarking;
    private boolean mAutoCreated;
    private MarkingConfigurationWrapper mParent;
    /**
     * Default test value, which is kept when the generator returns null in the constructor.
     */
    private TestValue mTestValue = new TestValue(this);
    private List<MarkingFormatWrapper> mMarkingFormatWrappers = new ArrayList<>();
    private List<CommandWrapper> mCommandWrappers = new ArrayList<>();
    private TestValueGenerator mTestValueGenerator;

    public MarkingWrapper(MomsConfigurationHandler momsConfigurationHandler, Marking marking, MarkingConfigurationWrapper parent, boolean autoCreated)
    {
        super(momsConfigurationHandler);
        this.mMarking = marking;
        this.mParent = parent;
        this.mAutoCreated = autoCreated;
        // A null marking is allowed: the wrapper lists then stay empty, and only the test value
        // generator is set up.
        if (this.mMarking != null)
        {
            if (this.mMarking.getMarkingFormats() != null)
            {
                for (MarkingFormat f : this.mMarking.getMarkingFormats())
                {
                    this.mMarkingFormatWrappers.add(new MarkingFormatWrapper(f, this, mHandler));
                }
            }
            if (this.mMarking.getCommands() != null)
            {
                for (Command c : this.mMarking.getCommands())
                {
                    this.mCommandWrappers.add(new CommandWrapper(c, null, this, mHandler));
                }
            }
        }
        // Runs last, once both wrapper lists are filled; generateValue(false) replaces the default
        // test value only when it returns non-null.
        mTestValueGenerator = new TestValueGenerator(this);
        TestValue testValue = mTestValueGenerator.generateValue(false);
        if (testValue != null)
        {
            mTestValue = testValue;
        }
    }

    public Marking getMarking()
    {
        return mMarking;
    }

    public TestValue getTestValue()
    {
        return mTestValue;
    }

    public void setTestValue(TestValue testValue)
    {
        mTestValue = testValue;
    }

    public Object getPropertySource()
    {
        return new MarkingPropertySource(getHandler(), this);
    }

    public boolean getAutoCreated()
    {
        return mAutoCreated;
    }

    public void removeMarkingFormatWrapper(MarkingFormatWrapper markingFormatWrapper)
    {
        if (markingFormatWrapper != null && markingFormatWrapper.getMarkingFormat() != null)
        {
            boolean removeMarking = false;
            if (this.mMarking != null && this.mMarking.getMarkingFormats() != null)
            {
                this.mMarking.getMarkingFormats().remove(markingFormatWrapper.getMarkingFormat());
                // Only an auto-created marking qualifies, and only when its formats list is now
                // empty and its commands are null or empty. If the marking or its format list is
                // null, this stays false and the parent is never asked.
                removeMarking = (mAutoCreated && this.mMarking.getMarkingFormats().size() == 0 && (this.mMarking.getCommands() == null || this.mMarking.getCommands().size() == 0));
            }
            mMarkingFormatWrappers.remove(markingFormatWrapper);

            if (removeMarking && this.mParent != null)
            {
                this.mParent.removeMarkingWrapper(this);
            }
        }
    }

    public MarkingFormatWrapper createMarkingFormatWrapper(MarkingFormat markingFormat)
    {
        if (markingFormat == null)
        {
            return null;
        }

        // Precondition: mMarking and its format list must be non-null, since nothing guards this
        // call. The format is appended to the model and to the wrapper list at the end of each.
        mMarking.getMarkingFormats().add(markingFormat);
        MarkingFormatWrapper result = new MarkingFormatWrapper(markingFormat, this, mHandler);
        mMarkingFormatWrappers.add(result);
        return result;
    }

    public CommandWrapper createCommandWrapper(Command command)
    {
        if (command == null)
        {
            return null;
        }

        // Same precondition as for formats: mMarking and its command list must be non-null.
        mMarking.getCommands().add(command);
        CommandWrapper result = new CommandWrapper(command, null, this, mHandler);
        mCommandWrappers.add(result);
        return result;
    }



    public List<MarkingFormatWrapper> getMarkingFormatWrappers()
    {
        return mMarkingFormatWrappers;
    }

    public MarkingConfigurationWrapper getParent()
    {
        return mParent;
    }

    @Override
    public String getName()
    {
        return mMarking != null ? this.mMarking.getName() : null;
    }

    @Override
    public void setName(String name)
    {
        if (mMarking != null)
        {
            this.mMarking.setName(name);
        }
    }

    public List<CommandWrapper> getCommandWrappers()
    {
        return mCommandWrappers;
    }

    // ============================= implements ICommandValueProvider ============================
    @Override
    public String getClassName()
    {
        // As a command value provider, the marking is a fixed root node: its class name and value
        // are empty, its encoding is NONE, it is always locked and has no parent, and the setters
        // here do nothing.
        return "";
    }

    @Override
    public void setClassName(String className)
    {

    }

    @Override
    public String getValue()
    {
        return "";
    }

    @Override
    public void setValue(String value)
    {

    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<ICommandValueProvider> getChildren()
    {
        // The raw cast hands out the live command wrapper list itself rather than a copy, so
        // changes made through it reach this wrapper's list.
        return (List<ICommandValueProvider>) (List) getCommandWrappers();
    }

    @Override
    public Command.Encoding getValueType()
    {
        return Command.Encoding.NONE;
    }

    @Override
    public void setType(Command.Encoding valueType)
    {

    }

    @Override
    public boolean isLocked()
    {
        return true;
    }

    @Override
    public ICommandValueProvider getParentValueProvider()
    {
        return null;
    }

    public String getFullPath()
    {
        // Joins the owner name, a backslash and the marking name, so owner "Printer1" and marking
        // "Duplex" give "Printer1\Duplex". The result is null if either name is empty or if the
        // parent or owner is missing.
        String result = getName();
        if (StringUtilities.isEmpty(result))
        {
            return null;
        }

        if (getParent() == null || getParent().getOwner() == null || StringUtilities.isEmpty(getParent().getOwner().getName()))
        {
            return null;
        }
        return getParent().getOwner().getName() + "\\" + result;
    }

    public TestValueGenerator getTestValueGenerator()
    {
        return mTestValueGenerator;
    }

    /**
     * Quotes a non-null value as an XPath string literal. It uses single quotes when the value has
     * no apostrophe and double quotes when it has no double quote. Otherwise it builds a concat()
     * split at each apostrophe, so a'b"c becomes concat('a', "'", 'b"c').
     */
    static String toXPathLiteral(String value)
    {
        if (value.indexOf('\'') == -1)
        {
            return "'" + value + "'";
        }
        if (value.indexOf('"') == -1)
        {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    @Override
    public String createXPath()
    {
        String result = getParent().createXPath();
        if (result != null)
        {
            // An unnamed marking is addressed by its 1-based position in the parent's wrapper list
            // (list index 0 gives [1]), a named one by a name predicate. The parent must be
            // non-null. The result is null when the parent has no XPath or an unnamed marking is
            // not in the list.
            if (StringUtilities.isEmpty(getName()))
            {
                int index = getParent().getMarkingWrappers().indexOf(this);
                if (index != -1)
                {
                    return result + "/*[local-name()='Marking'][" + (index + 1) + "]";
                }
            }
            else
            {
                return result + "/*[local-name()='Marking']" + "[@name=" + toXPathLiteral(getName()) + "]";
            }
        }
        return null;
    }
}
