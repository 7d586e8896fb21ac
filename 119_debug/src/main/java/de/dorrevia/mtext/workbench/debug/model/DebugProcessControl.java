/*
 * Pauses and resumes a script run for the Eclipse debugger. The executing thread calls
 * waitForResume with its current context, or handleError after a failure, and blocks on this
 * object's monitor. In waitForResume the active step mode and the per-document line breakpoints
 * decide whether to stop. The UI side drives the run through resume, suspend, terminate,
 * setSingleStep and the breakpoint methods, and reads the captured stack, breakpoint and variables
 * while paused. Fields marked synchronized are shared across those threads and guarded by the
 * instance monitor. Variables edited while paused are queued and written back when the run
 * continues.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.InternalDebuggerAdapter;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.ResourceLocation;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDebugListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.core.model.ITerminate;

class DebugProcessControl extends InternalDebuggerAdapter implements IInternalDebugger, ISuspendResume, ITerminate,
        IDebugListener.IVariableValueProvider {

    /**
     * Kind of pending step; NONE means run freely until a breakpoint, and getSingleStep reads a
     * null mSingleStep as NONE.
     */
    enum SingleStepType {
        NONE, STEP_INTO, STEP_OVER, STEP_RETURN, RUN_TO
    }

    private final ConsoleOutput mConsole;
    // synchronized
    private boolean mSuspended;

    // synchronized
    private boolean mTerminated;

    // synchronized
    private SingleStepType mSingleStep;
    
    /**
     * Line breakpoints per document, keyed in DocumentName.toReference() form so that the key
     * built from a workspace path in getBreakpointKey matches the one waitForResume builds from
     * the context's resource name.
     */
    private final HashMap<String, ResourceBreakpoints> mBreakpoints = new HashMap<String, ResourceBreakpoints>();

    private final SuspendNotification mNotification;

    // synchronized
    private IBreakpoint mCurrentBreakpoint;
    
    // synchronized
    private ResourceLocation[] mCurrentStack;
    
    // synchronized
    private int mStackModificationCounter = 0;
    
    /**
     * Latest variable snapshot keyed by full name; calculateStackFrames replaces the map but
     * reuses existing entries so each keeps its previous value for isChanged.
     */
    private HashMap<String, VariableValue> mCurrentValues = new HashMap<String, VariableValue>();
    
    /**
     * Text shown as the synthetic current-line entry returned by getCurrentValues.
     */
    private String mCurrentLine;
    
    // synchronized
    private ResourceLocation mDropToFrame;
    
    /**
     * Context from the latest waitForResume call, possibly null; getVariableValue resolves names
     * through it.
     */
    private IInternalDebugger.IDebugContext mContext;

    /**
     * Full names of variables edited while paused; waitForResume writes each back to the context
     * once the pause ends and then empties the set.
     */
    private Set<String> mModifyList = new HashSet<String>();

    /**
     * Filled by writeMessage with four arguments: the level right-aligned to seven characters, the
     * document name, the line and the message text.
     */
    private final MessageFormat FORMAT = new MessageFormat(Messages
            .getString("DebugProcessControl.DEBUG_CONSOLE_FORMAT", true)); //$NON-NLS-1$

    /**
     * Passing suspended as true makes the first waitForResume or handleError call block until
     * resume or terminate, even with a null context.
     */
    DebugProcessControl(ConsoleOutput console, SuspendNotification notification, boolean suspended) {
        mConsole = console;
        mSuspended = suspended;
        mNotification = notification;
    }

    public boolean isSuspended() {
        synchronized (this) {
            return mSuspended;
        }
    }

    /**
     * Called by the executing thread with its current position; it returns at once when no stop is
     * due and the run is not suspended, otherwise it blocks until resume or terminate. A null
     * context skips the stop checks and the write-back and only waits while already suspended.
     */
    public void waitForResume(IInternalDebugger.IDebugContext context) {
        mContext = context;
        synchronized (this) {
            if (context != null) {
                boolean suspend = false;
                DocumentName resourceName = DocumentName.fromPath(context.getResourceName());
                String resource = resourceName.toReference();

                // Step mode is checked before breakpoints; when it already decides to stop, the
                // breakpoint lookup is skipped and mCurrentBreakpoint is not set for this stop.
                if (isStepping()) {
                    switch (getSingleStep()) {
                        // STEP_INTO stops at the very next call, in any document.
                        case STEP_INTO:
                            suspend = true;
                            break;
                        case STEP_OVER:
                        // Step over and step return compare only the document, not the line. With
                        // a target in document A, the run stops at the first call whose document
                        // equals A's. A null reference always stops, and a null target with a
                        // non-null reference never stops.
                        case STEP_RETURN:
                            if (resource == null) {
                                suspend = true;
                            } else if (mDropToFrame != null) {
                                suspend = resourceName.equals(mDropToFrame.getResourceDocumentName());
                            }
                            break;
                        // Stops only when mDropToFrame equals a location built from the current
                        // document, an empty second argument and the current line, so the target
                        // must have been created so that it compares equal to that.
                        case RUN_TO:
                            if (mDropToFrame != null) {
                                suspend = mDropToFrame
                                        .equals(new ResourceLocation(resource, "", context.getCurrentLineNumber()));
                            }
                            break;
                        case NONE:
                            // impossible;
                            break;
                        default:
                            break;
                    }
                }
                
                // A breakpoint stops the run only if one exists for this document and line and it
                // reports itself enabled; if isEnabled throws, the error is logged and the run
                // continues.
                if (!suspend) {
                    ResourceBreakpoints breakpoints = mBreakpoints.get(resource);
                    if (breakpoints != null) {
                        IBreakpoint bp = breakpoints.get(context.getCurrentLineNumber());
                        try {
                            if (bp != null && bp.isEnabled()) {
                                setCurrentBreakpoint(bp);
                                suspend = true;
                            }
                        } catch (CoreException e) {
                            MTextDebugPlugin.logError(getClass(), "Exception in BreakPoint.isEnabled()", e); //$NON-NLS-1$
                        }
                    }
                }

                if (suspend) {
                    doSuspend(context);
                }
            }
            // Rechecks both flags after every wakeup. Terminate ends the wait without clearing
            // mSuspended, and an interrupt clears it, so an interrupted thread continues as if
            // resumed.
            while (!mTerminated && mSuspended) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    mSuspended = false;
                }
            }
            // Each queued name is pushed back as a system field that is not a data provider,
            // taking value, name and children from its current snapshot entry; clearing the queue
            // afterwards keeps the next stop from resending it.
            if (context != null && mModifyList.size() > 0) {
                for (String name : mModifyList) {
                    final VariableValue value = mCurrentValues.get(name);
                    context.setVariableValue(new IInternalDebugger.IVariableValue() {

                        public boolean isDataProvider() {
                            return false;
                        }

                        public boolean isSystemField() {
                            return true;
                        }

                        public String getValue() {
                            return value.getValue();
                        }
                        
                        public String getName() {
                            return value.getName();
                        }
                        
                        public String getFullName() {
                            return value.getFullName();
                        }
                        
                        public List<IVariableValue> getVariables() {
                            return value.getIVariables();
                        }
                        });
                }
                mModifyList.clear();
            }
        }
    }

    /**
     * Clears the step mode first, so that after resume the run continues freely until the next
     * breakpoint or a new step request. It then captures stack and variables, notifies listeners,
     * and sets the suspended flag last; that flag is what makes the caller wait.
     */
    private void doSuspend(IInternalDebugger.IDebugContext context) {
        setSingleStep(SingleStepType.NONE);
        IInternalDebugger.IVariableValue[] values = context.getVariableValues();
        calculateStackFrames(context, values);
        updateVariableHints(context, values);
        suspend();
    }

    /**
     * Passes this object, an IVariableValueProvider, together with the resource name; the values
     * array is not used here.
     */
    private void updateVariableHints(IInternalDebugger.IDebugContext context, IInternalDebugger.IVariableValue[] values) {
        String resName = context.getResourceName();
        CommonPlugin.getInstance().notifyVariablesChanged(this, resName);
    }

    /**
     * Reads the plugin's stop-on-error setting on each call, so a change applies to the next
     * error.
     */
    private boolean isStopOnError() {
        MTextDebugPlugin plugin = MTextDebugPlugin.getDefault();
        return plugin.isStopOnError();
    }
    
    /**
     * Writes the exception text to the error console at the failing document and line, then pauses
     * only if stop-on-error is set. Unlike waitForResume it checks no step mode or breakpoint and
     * writes back no edited variables; with a null context it only waits while already suspended.
     */
    public void handleError(IDebugContext context, Exception exception) {
        synchronized (this) {
            if (context != null) {
                String resourceName = context.getResourceName();
                int lineNumber = context.getCurrentLineNumber();
                String message = exception.getLocalizedMessage();
                writeMessage(IDebugger.MessageLevel.ERROR, resourceName, lineNumber, message);
                if (isStopOnError()) {
                    doSuspend(context);
                }
            }
            while (!mTerminated && mSuspended) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    mSuspended = false;
                }
            }
        }
    }

    /**
     * Bumps the modification counter so readers can tell a fresh stack from one they already hold.
     * Variables are matched by full name: an existing entry is updated in place and keeps its old
     * text as the previous value. A new name gets a fresh entry, which counts as changed, and
     * names missing from this snapshot are dropped.
     */
    private void calculateStackFrames(IDebugContext context, IVariableValue[] values) {
        synchronized (this) {
            mStackModificationCounter++;
            mCurrentStack = context.getStackTrace();
            HashMap<String, VariableValue> updated = new HashMap<String, VariableValue>();
            for (int i = 0; i < values.length; i++) {
                String name = values[i].getFullName();
                VariableValue value = mCurrentValues.get(name);
                if (value == null) {
                    updated.put(name, new VariableValue(values[i]));
                } else {
                    updated.put(name, value);
                    value.setValue(values[i]);
                }
            }
            mCurrentValues = updated;
            // The resolved line is preferred; if resolving throws MTextFormatException, the raw
            // current line is shown instead.
            try {
                mCurrentLine = context.getResolvedLine();
            } catch (MTextFormatException e) {
                mCurrentLine = context.getCurrentLine();
            }
        }
    }

    /**
     * Without a console the message is dropped; ERROR goes to the error stream and every other
     * level to standard output.
     */
    public void writeMessage(IDebugger.MessageLevel level, String message) {
        if (mConsole == null) {
            return;
        }
        if (IDebugger.MessageLevel.ERROR.equals(level)) {
            mConsole.stderr(message);
        } else {
            mConsole.stdout(message);
        }
    }

    /**
     * Pads on the left with spaces up to length; a value at or over length comes back unchanged.
     * For example, a 4-character level padded to 7 gets three leading spaces.
     */
    private String rightAlign(String value, int length) {
        StringBuffer result = new StringBuffer();
        for (int i = value.length(); i < length; i++) {
            result.append(" "); //$NON-NLS-1$
        }
        result.append(value);
        return result.toString();
    }
    
    /**
     * Formats a located message through FORMAT, then routes it by level exactly like the
     * two-argument form.
     */
    public void writeMessage(IDebugger.MessageLevel level, String modelName, int modelLine, String message) {
        String formatted = FORMAT.format(new Object[] { rightAlign(level.toString(), 7), modelName, modelLine, message });
        writeMessage(level, formatted);
    }

    public boolean canResume() {
        return isSuspended();
    }

    public boolean canSuspend() {
        return !isSuspended();
    }

    /**
     * Drops the breakpoint and stack snapshot and bumps the counter so readers see the stack is
     * gone. It then wakes every thread waiting in waitForResume or handleError, and only then
     * tells the notification.
     */
    public void resume() {
        synchronized (this) {
            setCurrentBreakpoint(null);
            mStackModificationCounter++;
            mCurrentStack = null;
            mSuspended = false;
            this.notifyAll();
            mNotification.resumed();
        }
    }

    /**
     * Only sets the flag and notifies; the executing thread stops at its next waitForResume or
     * handleError call.
     */
    public void suspend() {
        synchronized (this) {
            mSuspended = true;
            mNotification.suspended();
        }
    }

    public boolean canTerminate() {
        return true;
    }

    public boolean isTerminated() {
        synchronized (this) {
            return mTerminated;
        }
    }

    /**
     * Wakes waiters, which leave their loop because mTerminated is checked first; mSuspended keeps
     * its value.
     */
    public void terminate() {
        synchronized (this) {
            mTerminated = true;
            this.notifyAll();
        }
    }

    private void setCurrentBreakpoint(IBreakpoint breakpoint) {
        synchronized (this) {
            mCurrentBreakpoint = breakpoint;
        }
    }

    IBreakpoint getCurrentBreakpoint() {
        synchronized (this) {
            return mCurrentBreakpoint;
        }
    }

    ResourceLocation[] getCurrentStack() {
        synchronized (this) {
            return mCurrentStack;
        }
    }

    /**
     * Incremented on each stack capture and on resume; two equal reads mean the stack array was
     * not replaced in between.
     */
    int getStackModificationCounter() {
        synchronized (this) {
            return mStackModificationCounter;
        }
    }

    /**
     * Returns the current-line entry first, followed by the variables sorted case-insensitively by
     * name. Because the TreeSet uses mComparator, two variables whose names differ only in case
     * compare equal, and only the first added is kept.
     */
    VariableValue[] getCurrentValues() {
        synchronized (this) {
            IInternalDebugger.IVariableValue currentLine = new IInternalDebugger.IVariableValue() {

                public String getName() {
                    return Messages.getString("DebugProcessControl.CURRENT_LINE_VARIABLE"); //$NON-NLS-1$
                }

                public String getFullName() {
                    return getName();
                }
                
                public String getValue() {
                    return mCurrentLine;
                }

                public boolean isSystemField() {
                    return true;
                }

                public List<IInternalDebugger.IVariableValue> getVariables() {
                    return null;
                }

                public boolean isDataProvider() {
                    return false;
                }
                };
            TreeSet<VariableValue> result = new TreeSet<VariableValue>(mComparator);
            result.add(new VariableValue(currentLine));
            result.addAll(mCurrentValues.values());
            return result.toArray(new VariableValue[result.size()]);
        }
    }

    SingleStepType getSingleStep() {
        synchronized (this) {
            return mSingleStep == null ? SingleStepType.NONE : mSingleStep;
        }
    }

    boolean isStepping() {
        synchronized (this) {
            return mSingleStep != null && !SingleStepType.NONE.equals(mSingleStep);
        }
    }

    private int getFrameCount() {
        synchronized (this) {
            return mCurrentStack == null ? 0 : mCurrentStack.length;
        }
    }

    /**
     * Returns null for a negative index, a missing stack, or an index at or past the end.
     */
    private ResourceLocation getFrame(int index) {
        synchronized (this) {
            if (index < 0) {
                return null;
            }
            if (mCurrentStack == null) {
                return null;
            }
            if (index >= mCurrentStack.length) {
                return null;
            }
            return mCurrentStack[index];
        }
    }
    
    /**
     * Picks the target frame from the captured stack. STEP_OVER uses the given frame's own entry,
     * STEP_RETURN the entry after it, RUN_TO the given location itself, and other kinds none. If
     * currentFrame is not in the stack its index is -1, so STEP_OVER gets no target and
     * STEP_RETURN gets entry 0.
     */
    void setSingleStep(SingleStepType kind, ResourceLocation currentFrame) {
        synchronized (this) {
            if (SingleStepType.RUN_TO.equals(kind)) {
                mDropToFrame = currentFrame;
            }
            switch(kind) {
            case STEP_OVER:
                setSingleStepFrame(kind, getFrame(getCurrentFrameIndex(currentFrame)));
                break;
            case STEP_RETURN:
                setSingleStepFrame(kind, getFrame(getCurrentFrameIndex(currentFrame) + 1));
                break;
            case RUN_TO:
                setSingleStepFrame(kind, currentFrame);
                break;
            default:
                    setSingleStepFrame(kind, null);
            }
        }
    }

    /**
     * Linear search by equals for the first matching entry, giving -1 if absent or if there is no
     * stack; callers already hold the monitor.
     */
    private int getCurrentFrameIndex(ResourceLocation currentFrame) {
        int currentFrameIndex = -1;
        if (mCurrentStack != null) {
            for (int i = 0; i < mCurrentStack.length; i++) {
                if (mCurrentStack[i].equals(currentFrame)) {
                    currentFrameIndex = i;
                    break;
                }
            }
        }
        return currentFrameIndex;
    }

    /**
     * getFrame rejects an index equal to the frame count, so this always sets the step mode with
     * no target frame.
     */
    void setSingleStep(SingleStepType kind) {
        synchronized (this) {
            setSingleStepFrame(kind, getFrame(getFrameCount()));
        }
    }

    /**
     * NONE and STEP_INTO need no target and clear it; the other kinds store the given target,
     * which may be null.
     */
    private void setSingleStepFrame(SingleStepType kind, ResourceLocation dropToFrame) {
        synchronized (this) {
            mSingleStep = kind;
            switch (kind) {
            case NONE:
            case STEP_INTO:
                mDropToFrame = null;
                break;
            case STEP_OVER:
            case STEP_RETURN:
            case RUN_TO:
                mDropToFrame = dropToFrame;
                break;
            default:
            }
        }
    }

    /**
     * Converts the marker's workspace path into the same reference form that waitForResume derives
     * from the context's resource name.
     */
    private String getBreakpointKey(IResource resource) {
        IPath path = resource.getFullPath();
        DocumentName name = PathUtil.toDocumentName(path);
        return name.toReference();
    }

    /**
     * Each document holds one breakpoint per line, so adding on an occupied line replaces the
     * older one. If reading the line number fails, the error is logged and nothing is added.
     */
    void addLineBreakpoint(MTextLineBreakpoint breakpoint) {
        IResource resource = breakpoint.getMarker().getResource();
        try {
            int lineNumber = breakpoint.getLineNumber();
            String key = getBreakpointKey(resource);
            synchronized (this) {
                ResourceBreakpoints list = mBreakpoints.get(key);
                if (list == null) {
                    list = new ResourceBreakpoints();
                    mBreakpoints.put(key, list);
                }
                list.addLine(lineNumber, breakpoint);
            }
        } catch (CoreException e) {
            MTextDebugPlugin.logError(getClass(), e.getMessage(), e);
        }
    }

    /**
     * Removes whatever breakpoint is on that line, not necessarily this instance, and drops a
     * document's entry once its last line is gone so the map holds no empty entries.
     */
    void removeLineBreakpoint(MTextLineBreakpoint breakpoint) {
        IResource resource = breakpoint.getMarker().getResource();
        try {
            int lineNumber = breakpoint.getLineNumber();
            String key = getBreakpointKey(resource);
            synchronized (this) {
                ResourceBreakpoints list = mBreakpoints.get(key);
                if (list != null) {
                    list.removeLine(lineNumber);
                    if (list.isEmpty()) {
                        mBreakpoints.remove(key);
                    }
                }
            }
        } catch (CoreException e) {
            MTextDebugPlugin.logError(getClass(), e.getMessage(), e);
        }
    }

    /**
     * Line-number to breakpoint map for one document.
     */
    private static class ResourceBreakpoints {

        private final HashMap<Integer, IBreakpoint> mLines = new HashMap<Integer, IBreakpoint>();

        ResourceBreakpoints() {
        }

        void addLine(int lineNumber, IBreakpoint breakpoint) {
            mLines.put(lineNumber, breakpoint);
        }

        void removeLine(int lineNumber) {
            mLines.remove(lineNumber);
        }

        IBreakpoint get(int lineNumber) {
            return mLines.get(lineNumber);
        }

        boolean isEmpty() {
            return mLines.isEmpty();
        }
    }

    /**
     * Orders entries case-insensitively by name, placing one whose name matches the localized
     * current-line label first; the label is looked up on every comparison.
     */
    private static Comparator mComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            String currentLine = Messages.getString("DebugProcessControl.CURRENT_LINE_VARIABLE"); //$NON-NLS-1$
            String n1 = ((VariableValue) o1).getName();
            String n2 = ((VariableValue) o2).getName();
            if (n1.equalsIgnoreCase(currentLine)) {
                return -1;
            }
            if (n2.equalsIgnoreCase(currentLine)) {
                return 1;
            }
            return n1.compareToIgnoreCase(n2);
        }
    };
    
    /**
     * Snapshot of one variable, holding its current and previous text for change marking and its
     * children, which are converted only on first access.
     */
    class VariableValue {

        private final String mName;

        private final String mFullName;

        private String mValue;

        private String mPreviousValue;

        private final boolean mSystemField;

        private final boolean mDataProvider;

        private SortedSet<VariableValue> mVariables;

        private List<IVariableValue> mIVariables;

        private boolean mHasVariables;

        private IInternalDebugger.IVariableValue mVariableValue;
        
        VariableValue(IInternalDebugger.IVariableValue value) {
            mVariableValue = value;
            mName = value.getName();
            mFullName = value.getFullName();
            mValue = value.getValue();
            mSystemField = value.isSystemField();
            mDataProvider = value.isDataProvider();
            mIVariables = value.getVariables();
            // Counts as having children only when the list is non-null and not empty.
            mHasVariables = mIVariables == null ? false : mIVariables.size() < 1 ? false : true;
        }

        /**
         * Children with an empty name are skipped; the rest are wrapped and sorted by mComparator.
         */
        private SortedSet<VariableValue> convertValues(List<IInternalDebugger.IVariableValue> values) {
            if (values == null) {
                return null;
            }
            SortedSet<VariableValue> result = new TreeSet<VariableValue>(mComparator);
            for (Iterator<IInternalDebugger.IVariableValue> iter = values.iterator(); iter.hasNext();) {
                IVariableValue value = iter.next();
                if (value.getName().length() != 0) {
                    result.add(new VariableValue(value));
                }
            }
            return result;
        }

        IVariableValue getVariableValue() {
            return mVariableValue;
        }        

        /**
         * A value without a previous value counts as changed, so a newly seen variable reads as
         * changed at its first stop.
         */
        boolean isChanged() {
            if (mPreviousValue == null || !mPreviousValue.equals(mValue)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Empty means an empty value text and, recursively, only empty children.
         */
        boolean isEmpty() {
            if (mValue.length() > 0) {
                return false;
            }
            if (hasVariables()) {
                for (Iterator<VariableValue> iter = getVariables().iterator(); iter.hasNext();) {
                    if (!iter.next().isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }

        String getValue() {
            return mValue;
        }

        /**
         * Used for an edit; the old text stays as the previous value.
         */
        void setValue(String value) {
            mPreviousValue = mValue;
            mValue = value;
        }
        
        /**
         * Refreshes from a new snapshot of the same variable: the old text becomes the previous
         * value, and the child cache is cleared so getVariables rebuilds it from the new list.
         */
        void setValue(IVariableValue value) {
            mPreviousValue = mValue;
            mVariableValue = value;
            mValue = value.getValue();
            mValue = value.getValue();
            mIVariables = value.getVariables();
            if (mVariableValue == null || !mVariableValue.equals(value)) {
                mVariableValue = value;
                mPreviousValue = null;
            }
            mHasVariables = mIVariables == null ? false : mIVariables.size() < 1 ? false : true;
            mVariables = null;
        }

        String getName() {
            return mName;
        }

        public String getFullName() {
            return mFullName;
        }

        public boolean isSystemField() {
            return mSystemField;
        }
        
        /**
         * Queues this variable's full name, so waitForResume writes it back to the context after
         * the current pause ends.
         */
        public void setModified() {
            mModifyList.add(getFullName());
        }

        /**
         * Once the child set exists, getVariables returns it as is instead of converting the raw
         * list.
         */
        public void setVariable(VariableValue variable) {
            if (mVariables == null) {
                mVariables = new TreeSet<VariableValue>(mComparator);
            }
            mVariables.add(variable);
        }
        
        /**
         * Converts the raw child list only on first use; stays null when there are no children.
         */
        public SortedSet<VariableValue> getVariables() {
            if (mHasVariables && mVariables == null) {
                mVariables = convertValues(mIVariables);
            }
            return mVariables;
        }

        public List<IInternalDebugger.IVariableValue> getIVariables() {
            return mIVariables;
        }

        public boolean hasVariables() {
            return mHasVariables;
        }

        public boolean isDataProvider() {
            return mDataProvider;
        }
    }

    /**
     * Resolves through the context from the latest waitForResume call; an empty name or no context
     * gives an empty string.
     */
    public String getVariableValue(String variable) {
        if (variable.length() == 0) {
            return ""; //$NON-NLS-1$
        }
        if (mContext != null) {
            return mContext.resolveVariable(variable);
        }
        return ""; //$NON-NLS-1$
    }
}
