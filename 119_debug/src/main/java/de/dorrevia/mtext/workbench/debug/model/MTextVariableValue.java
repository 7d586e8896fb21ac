/*
 * Exposes one DebugProcessControl.VariableValue as a debug-model variable. Its value is an inner
 * Value that reads the same VariableValue, whose children become further MTextVariableValue
 * wrappers and so form a tree. Edits are written back to the VariableValue, and both type-name
 * methods return the same localized string-type message. Adapter lookup supplies a watch
 * expression built from the value's full name.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.workbench.debug.Messages;

import java.util.Iterator;
import java.util.SortedSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.actions.IWatchExpressionFactoryAdapter;

public class MTextVariableValue
    extends ThreadObject
    implements IVariable
{
    private final DebugProcessControl.VariableValue mValue;
    /**
     * Created on first request and then reused.
     */
    private IWatchExpressionFactoryAdapter      mWatchExpressionFactoryAdapter;
    
    MTextVariableValue(IThread thread, DebugProcessControl.VariableValue value)
    {
        super(thread);
        mValue = value;
    }

    public String getName() throws DebugException
    {
        return mValue.getName();
    }

    public String getReferenceTypeName() throws DebugException
    {
        return Messages.getString("MTextVariableValue.STRING_TYPE");
    }

    public IValue getValue() throws DebugException
    {
        // A new Value is built on each call; it reads mValue when queried, so it reflects later
        // edits.
        return new Value(getThread());
    }

    public boolean hasValueChanged() throws DebugException
    {
        return mValue.isChanged();
    }

    public void setValue(String expression) throws DebugException
    {
        mValue.setValue(expression);
        // The value is marked modified after it is stored, then a STATE event is fired so views
        // refresh.
        mValue.setModified();
        fireChangeEvent(DebugEvent.STATE);
    }

    public void setValue(IValue value) throws DebugException
    {
        // Copies only the value string; this overload neither calls setModified nor fires an
        // event.
        mValue.setValue(value.getValueString());
    }

    public boolean supportsValueModification()
    {
        // Data-provider values cannot be edited from the UI.
        return !mValue.isDataProvider();
    }

    public boolean verifyValue(String expression) throws DebugException
    {
        // No validation, so every expression is accepted.
        return true;
    }

    public boolean verifyValue(IValue value) throws DebugException
    {
        return true;
    }
    
    private class Value extends ThreadObject implements IValue
    {
        public Value(IThread thread)
        {
            super(thread);
        }

        public String getReferenceTypeName() throws DebugException
        {
            return Messages.getString("MTextVariableValue.STRING_TYPE");
        }

        public String getValueString() throws DebugException
        {
            // Reads the enclosing variable's mValue.
            return mValue.getValue();
        }

        public IVariable[] getVariables() throws DebugException
        {
            SortedSet<DebugProcessControl.VariableValue>    values = mValue.getVariables();
            
            if (values != null)
            {
                Iterator<DebugProcessControl.VariableValue>     it = values.iterator();
                // The array is sized from the set and filled in the set's iteration order.
                IVariable[]                     variables = new IVariable[values.size()];
                int                             i = 0;
                
                while (it.hasNext())
                {
                    // Child variables share this variable's thread.
                    variables[i++] = new MTextVariableValue(mThread, it.next());
                }

                return variables;
            }
            else return new IVariable[0];
        }

        public boolean hasVariables() throws DebugException
        {
            SortedSet<DebugProcessControl.VariableValue>    values = mValue.getVariables();
            
            // A null set and an empty set both mean there are no children.
            return values != null && values.size() != 0;
        }

        public boolean isAllocated() throws DebugException
        {
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getAdapter(Class adapter)
    {
        // Only the watch-expression adapter is handled here; every other adapter request goes to
        // the superclass.
        if (adapter == IWatchExpressionFactoryAdapter.class)
            return getWatchExpressionFactoryAdapter();
        
        return super.getAdapter(adapter);
    }

    private IWatchExpressionFactoryAdapter getWatchExpressionFactoryAdapter()
    {
        if (mWatchExpressionFactoryAdapter == null)
        {
            mWatchExpressionFactoryAdapter = new IWatchExpressionFactoryAdapter() {
                public String createWatchExpression(IVariable variable)
                    throws CoreException
                {
                    // The variable argument is ignored; the expression is always the full name of
                    // this wrapper's mValue.
                    return mValue.getFullName();
                }
            };
        }
        
        return mWatchExpressionFactoryAdapter;
    }
}
