/*
 * Stack frame holding the resource name, unresolved name, line and variable values reported by
 * DebugProcessControl. The package-private set replaces that state in place and fires a STATE
 * change event. Variables are filtered by plugin preferences on each request. Step requests go to
 * the owning DebugThread with a ResourceLocation built from the unresolved name and current line.
 * Expression results are cached per frame and refreshed only while the frame is its thread's top
 * frame.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.editor.model.ResourceLocation;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class MTextStackFrame
    extends ThreadObject
    implements IStackFrame
{
    private String                                  mResourceName;
    /**
     * Step requests send this unresolved name back to the thread, not mResourceName.
     */
    private String                                  mUnresolvedResourceName;
    private int                                     mLineNumber;
    private DebugProcessControl.VariableValue[]     mValues;
    /**
     * Created lazily and keyed by the exact expression text; cleared whenever set moves the frame.
     */
    private HashMap<String, IValue>                 mEvaluatedExpressions;
    
    MTextStackFrame(IThread thread, String resourceName, String unresolvedResourceName, int lineNumber, DebugProcessControl.VariableValue[] values)
    {
        super(thread);
        mResourceName = resourceName;
        mUnresolvedResourceName = unresolvedResourceName;
        mLineNumber = lineNumber;
        mValues = values;
    }
    
    public int getCharEnd() throws DebugException
    {
        // -1 for both character positions means no character range is available, so only the line
        // number locates the frame.
        return -1;
    }

    public int getCharStart() throws DebugException
    {
        return -1;
    }

    public int getLineNumber() throws DebugException
    {
        return mLineNumber;
    }
    
    @Override
    public String getName()
    {
        return mResourceName + ":" + mLineNumber;
    }
    
    public IRegisterGroup[] getRegisterGroups() throws DebugException
    {
        return new IRegisterGroup[0];
    }
    
    public IVariable[] getVariables() throws DebugException
    {
        // No reported values gives an empty array rather than null.
        if (mValues == null) return new IVariable[0];

        MTextDebugPlugin    debugPlugin = MTextDebugPlugin.getDefault();
        // Preferences are read on each call, so a changed setting applies the next time variables
        // are requested.
        boolean             showEmpty = debugPlugin.isShowEmptyValues();
        boolean             showSystem = debugPlugin.isShowSystemFieldValues();
        ArrayList<IVariable> values = new ArrayList<IVariable>();
        
        for (int i = 0; i < mValues.length; ++i)
        {
            DebugProcessControl.VariableValue value = mValues[i];
            
            // A value that is both a system field and empty is dropped if either setting hides it.
            if (!showSystem && value.isSystemField()) continue;
            if (!showEmpty && value.isEmpty()) continue;

            // Each call creates new wrappers; they are not cached.
            values.add(new MTextVariableValue(getThread(), value));
        }
        
        return values.toArray(new IVariable[values.size()]);
    }

    public boolean hasRegisterGroups() throws DebugException
    {
        return false;
    }

    public boolean hasVariables() throws DebugException
    {
        // Counts values before filtering, so this can be true while getVariables returns an empty
        // array.
        return mValues == null ? false : mValues.length > 0;
    }
    
    public String getResourceName()
    {
        return mResourceName;
    }

    public String getUnresolvedResourceName()
    {
        return mUnresolvedResourceName;
    }
    
    /**
     * Updates the stack frame entry and fires a change event if the resource or line differs.
     */
    void set(String resourceName, String unresolvedResourceName, int lineNumber, DebugProcessControl.VariableValue[] values)
    {
        // Only the resource name and line are compared. When both match, the method returns early,
        // leaving the unresolved name and values untouched and firing no event. mResourceName must
        // be non-null here.
        if (mResourceName.equals(resourceName) && (mLineNumber == lineNumber)) return;
        mResourceName = resourceName;
        mUnresolvedResourceName = unresolvedResourceName;
        mLineNumber = lineNumber;
        mValues = values;
        if (mEvaluatedExpressions != null) mEvaluatedExpressions.clear();
        fireChangeEvent(DebugEvent.STATE);
    }

    public void stepOver() throws DebugException
    {
        DebugThread thread = (DebugThread) getThread();

        thread.step(DebugProcessControl.SingleStepType.STEP_OVER, new ResourceLocation(mUnresolvedResourceName, "", mLineNumber));
    }

    public void stepReturn() throws DebugException
    {
        DebugThread thread = (DebugThread) getThread();

        thread.step(DebugProcessControl.SingleStepType.STEP_RETURN, new ResourceLocation(mUnresolvedResourceName, "", mLineNumber));
    }

    void runTo(ResourceLocation pos) throws DebugException
    {
        DebugThread thread = (DebugThread) getThread();

        thread.step(DebugProcessControl.SingleStepType.RUN_TO, pos);
    }
    
    @Override
    public String toString()
    {
        return getName();
    }
    
    public IValue evaluate(String expression) throws DebugException
    {
        DebugThread     thread = (DebugThread) getThread();
        
        // Only the top frame evaluates. The stored result stays readable from this frame after it
        // is no longer on top, until set clears the cache.
        if (thread.getTopStackFrame() == this)
        {
            IValue          result = thread.evaluate(expression);

            if (mEvaluatedExpressions == null)
                mEvaluatedExpressions = new HashMap<String, IValue>();

            mEvaluatedExpressions.put(expression, result);
        }
            
        if (mEvaluatedExpressions != null)
        {
            IValue          result;
            
            result = mEvaluatedExpressions.get(expression);
            // A null result from the thread is treated the same as a missing entry.
            if (result != null) return result;    
        }
        
        // For example, a lower frame asked for an expression that was never evaluated while it was
        // on top gets this placeholder value.
        return new ExpressionValue(thread, Messages.getString("MTextStackFrame.UnknownExpressionValue"));
    }
}
