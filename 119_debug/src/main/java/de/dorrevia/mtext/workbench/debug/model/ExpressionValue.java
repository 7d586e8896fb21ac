/*
 * Wraps one evaluated expression's text as a debug value bound to a thread. It has no child
 * variables, always counts as allocated and reports a string type name from the message bundle.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * The value of an evaluated watch expression: a string without children.
 */
public class ExpressionValue extends ThreadObject implements IValue
{
    private final String mValue;

    /**
     * Package-private, so values are created only within this package; getValueString returns the
     * value as given.
     */
    ExpressionValue(IThread thread, String value)
    {
        super(thread);
        mValue = value;
    }

    public String getReferenceTypeName() throws DebugException
    {
        return Messages.getString("MTextVariableValue.STRING_TYPE");
    }

    public String getValueString() throws DebugException
    {
        return mValue;
    }

    public IVariable[] getVariables() throws DebugException
    {
        // A new empty array on each call, in line with hasVariables.
        return new IVariable[0];
    }

    public boolean hasVariables() throws DebugException
    {
        return false;
    }

    public boolean isAllocated() throws DebugException
    {
        return true;
    }
}
