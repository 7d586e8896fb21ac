/*
 * Presents a run as one Eclipse debug thread. Resume, suspend, terminate and their can-checks are
 * handed to the debug target. Stepping, breakpoints, the stack and expression values come from the
 * DebugProcessControl that the owning DebugProcess supplies, and a step sets the single-step kind
 * on that controller before resuming the target. Stack frames are rebuilt from the controller's
 * current stack only when its modification counter has moved past the value cached here. Frame
 * objects are reused by their distance from the bottom of the stack.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.ResourceLocation;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;

public abstract class DebugThread extends DebugElement implements IThread
{
    private final DebugProcess mProcess;

    /**
     * Cached frames with the top frame at index 0; empty until a stack has been read, and reset to
     * empty when the controller reports no stack.
     */
    private IStackFrame[] mStackFrames = new IStackFrame[0];
    /**
     * Controller counter value the cache was built for; starting at -1 makes the first
     * getStackFrames call rebuild whenever the controller's counter is zero or more.
     */
    private int mStackModificationCounter = -1;

    public DebugThread(IDebugTarget target, DebugProcess process)
    {
        super(target);
        mProcess = process;
    }

    /**
     * Reports at most one breakpoint, the one the controller currently stands on, and an empty
     * array when there is none.
     */
    public IBreakpoint[] getBreakpoints()
    {
        IBreakpoint bp = mProcess.getDebugger().getCurrentBreakpoint();
        return bp == null ? new IBreakpoint[0] : new IBreakpoint[]{bp};
    }

    public int getPriority() throws DebugException
    {
        return 0;
    }

    /**
     * Resolves a stack resource name against the process's project base, with the type chosen by
     * getResourceType; returns null on a provider or folder name failure, so the caller keeps the
     * raw name.
     */
    private DocumentName resolveResourceName(String modelName)
    {
        try
        {
            ResourceType resourceType = getResourceType(new DocumentName(modelName));
            return UI.getInstance().getResourceProvider().resolveResourceName(mProcess.getProjectBase(),
                DocumentName.fromPath(modelName), resourceType);
        }
        catch (ProviderException e)
        {
            return null;
        }
        catch (InvalidFolderNameException e)
        {
            return null;
        }
    }

    /**
     * Classifies by name alone: a leading '#' means a model (e.g. #Orders), a .mtxt ending means a
     * template, anything else a document; the '#' test comes first, so #a.mtxt counts as a model.
     */
    public static ResourceType getResourceType(DocumentName documentName)
    {
        if (documentName.getName().startsWith("#"))
            return ResourceType.MODEL;
        else if (documentName.getName().endsWith(".mtxt"))
            return ResourceType.TEMPLATE;
        else
            return ResourceType.DOCUMENT;
    }

    public IStackFrame[] getStackFrames()
    {
        DebugProcessControl debugger = mProcess.getDebugger();
        // Rebuilds only when the controller's stack changed since the last build; otherwise the
        // same cached array is returned unchanged.
        if (mStackModificationCounter < debugger.getStackModificationCounter())
        {
            mStackModificationCounter = debugger.getStackModificationCounter();
            ResourceLocation[] stack = debugger.getCurrentStack();
            if (stack != null)
            {
                MTextStackFrame[] result = new MTextStackFrame[stack.length];
                DebugProcessControl.VariableValue[] values = debugger.getCurrentValues();

                // Values for top stack frame only
                int shift = stack.length - mStackFrames.length;
                // Old and new stacks are aligned at the bottom: with 2 cached frames and 3 new
                // ones shift is 1, so new frame 1 reuses old frame 0 and new frame 0 is created;
                // with fewer new frames the shift is negative and the top cached frames are
                // dropped.
                for (int i = 0; i < stack.length; i++)
                {
                    String unresolvedResourceName = stack[i].getResourceName();
                    String resourceName = unresolvedResourceName;
                    // When resolution fails the raw name is kept unchanged and gets no extension.
                    DocumentName resolved = resolveResourceName(resourceName);
                    if (resolved != null)
                    {
                        resourceName = resolved.getFullName();
                        ResourceType resourceType = getResourceType(resolved);
                        // Appends the extension by type: .mtxm for models, .mtx for documents,
                        // nothing for templates, whose names already end in .mtxt.
                        switch (resourceType)
                        {
                        case MODEL:
                            resourceName += ".mtxm";
                            break;
                        case TEMPLATE:
                            break;
                        default:
                            resourceName += ".mtx";
                        }
                    }
                    // Strips a leading \library prefix, so \library\a.mtx becomes \a.mtx.
                    if (resourceName.startsWith("\\library"))
                    {
                        resourceName = resourceName.substring("\\library".length());
                    }
                    int lineNumber = stack[i].getLineNumber();
                    int oriIdx = i - shift;
                    // A reused frame is updated in place, keeping frame identity for the outer
                    // calls across steps; only index 0 receives variable values.
                    if (oriIdx >= 0 && oriIdx < mStackFrames.length)
                    {
                        result[i] = (MTextStackFrame) mStackFrames[oriIdx];
                        result[i].set(resourceName, unresolvedResourceName, lineNumber, i > 0 ? null : values);
                    }
                    else
                    {
                        result[i] = new MTextStackFrame(this, resourceName, unresolvedResourceName, lineNumber,
                            values);
                    }
                    // Clearing after the first pass gives every frame below the top null values.
                    values = null;
                }
                mStackFrames = result;
            }
            else
                mStackFrames = new IStackFrame[0];
        }
        return mStackFrames;
    }

    @Override
    public IStackFrame getTopStackFrame()
    {
        IStackFrame[] frames = getStackFrames();
        // Index 0 is the top frame; null when there is no stack.
        return frames.length == 0 ? null : frames[0];
    }

    public boolean hasStackFrames() throws DebugException
    {
        // Asks the controller directly rather than the cache, so it reflects the stack even before
        // getStackFrames has rebuilt.
        ResourceLocation[] stack = mProcess.getDebugger().getCurrentStack();
        if (stack == null || stack.length == 0)
            return false;
        else
            return true;
    }

    public String getModelIdentifier()
    {
        return "de.dorrevia.mtext.workbench.debug";
    }

    @Override
    public boolean canResume()
    {
        return getDebugTarget().canResume();
    }

    @Override
    public boolean canSuspend()
    {
        return getDebugTarget().canSuspend();
    }

    @Override
    public boolean isSuspended()
    {
        return getDebugTarget().isSuspended();
    }

    @Override
    public void resume() throws DebugException
    {
        getDebugTarget().resume();
    }

    @Override
    public void suspend() throws DebugException
    {
        getDebugTarget().suspend();
    }

    @Override
    public boolean canStepInto()
    {
        // Stepping is offered only while the target is suspended.
        return isSuspended();
    }

    @Override
    public boolean canStepOver()
    {
        return isSuspended();
    }

    @Override
    public boolean canStepReturn()
    {
        return isSuspended();
    }

    @Override
    public boolean isStepping()
    {
        return mProcess.getDebugger().isStepping();
    }

    @Override
    public void stepInto() throws DebugException
    {
        // Each step sets the controller's single-step mode first and then resumes, so the mode is
        // in place before execution continues.
        mProcess.getDebugger().setSingleStep(DebugProcessControl.SingleStepType.STEP_INTO);
        resume();
    }

    @Override
    public void stepOver() throws DebugException
    {
        mProcess.getDebugger().setSingleStep(DebugProcessControl.SingleStepType.STEP_OVER);
        resume();
    }

    @Override
    public void stepReturn() throws DebugException
    {
        mProcess.getDebugger().setSingleStep(DebugProcessControl.SingleStepType.STEP_RETURN);
        resume();
    }

    /**
     * Package-level variant that also passes the frame the step is taken relative to.
     */
    void step(DebugProcessControl.SingleStepType kind, ResourceLocation currentFrame) throws DebugException
    {
        mProcess.getDebugger().setSingleStep(kind, currentFrame);
        resume();
    }

    @Override
    public boolean canTerminate()
    {
        return getDebugTarget().canTerminate();
    }

    @Override
    public boolean isTerminated()
    {
        return getDebugTarget().isTerminated();
    }

    @Override
    public void terminate() throws DebugException
    {
        getDebugTarget().terminate();
    }

    DebugProcess getProcess()
    {
        return mProcess;
    }

    IValue evaluate(String expression)
    {
        // Looks the expression up in the controller and wraps the result as a value belonging to
        // this thread.
        DebugProcessControl debugger = mProcess.getDebugger();
        return new ExpressionValue(this, debugger.getVariableValue(expression));
    }

}
