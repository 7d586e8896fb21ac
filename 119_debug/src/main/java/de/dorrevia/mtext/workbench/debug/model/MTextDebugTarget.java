/*
 * Adapts one DebugProcess to the Eclipse debug model as a target with exactly one thread. The
 * constructor creates the thread, adds the process to the launch, passes already registered
 * breakpoints to the debugger and then listens for breakpoint changes and debug events. A SUSPEND
 * event whose source is the process starts a helper thread that waits 250 ms and then selects the
 * top stack frame in the Debug view on the UI thread, retrying once if nothing got selected. A
 * TERMINATE event from the process removes both listeners and terminates the process. Suspend,
 * resume, disconnect and the can-queries go to the process's debugger, and stepping goes to the
 * thread.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IStep;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;

/**
 * MText debug target.
 */
class MTextDebugTarget extends PlatformObject implements IDebugTarget, IStep
{
	/** The process. */
	private final DebugProcess mProcess;

	/** The thread. */
	private final DebugThread mThread;

	/** True if we have disconnected. */
	private boolean mDisconnected;

	/**
	 * Held in a field so that the TERMINATE branch removes the same instance that the constructor
	 * registered.
	 */
	private IDebugEventSetListener mDebugEventListener;
	
	/**
	 * Constructor.
	 * 
	 * @param launch
	 *            the launch the target is added to.
	 * @param process
	 *            the process associated with the launch.
	 */
	MTextDebugTarget(ILaunch launch, DebugProcess process)
	{
		mProcess = process;
		// The thread is created before any listener is registered, so the SUSPEND handler, which
		// reads mThread, always has a thread to take the frame from.
		mThread = process.createThread(this);
		launch.addProcess(mProcess);
		// Breakpoints that already exist are forwarded first, because the listener registered on
		// the next line only reports breakpoints added or removed from now on.
		installDeferredBreakpoints();
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		mDebugEventListener = createDebugEventListener();
		DebugPlugin.getDefault().addDebugEventListener(mDebugEventListener);
	}
	
	/**
	 * Creates a new listener for debug events on the target.
	 * 
	 * @return the new instance.
	 */
	private IDebugEventSetListener createDebugEventListener()
	{
		return new IDebugEventSetListener()
		{
			public void handleDebugEvents(final DebugEvent[] events)
			{
				for(int i=0; i< events.length; i++)
				{
					// Identity check on the process: the events that this target fires itself in
					// resume, suspend and terminate use the target as source, so they never reach
					// the switch below.
					if (events[i].getSource() == mProcess)
					{
						switch(events[i].getKind())
						{
							case DebugEvent.SUSPEND:
								// The handler only starts a thread and returns; the delay and the
								// UI work happen elsewhere, so the event dispatch is not blocked.
								Thread t = new ScheduleSelectStackFrame(new SelectStackFrameRunnable(mThread));
								t.start();
								break;
							case DebugEvent.TERMINATE:
								// Both listeners are removed before the process is terminated, so
								// this target stops forwarding breakpoint changes and reacting to
								// events from then on.
								DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(MTextDebugTarget.this);
								DebugPlugin.getDefault().removeDebugEventListener(mDebugEventListener);
								try
								{
									mProcess.terminate();
								}
								catch (DebugException e)
								{
									// The listener method cannot throw DebugException, so a failed
									// terminate is only reported.
									Debug.reportException("", e);
								}
								break;
						}
					}
				}
			}
		};
	}

	/**
	 * Thread which schedules the selection of the active stack frame.
	 */
	private static class ScheduleSelectStackFrame extends Thread
	{
		/** The runnable to schedule. */
		private final SelectStackFrameRunnable mRunnable;
		
		/**
		 * Constructor.
		 * 
		 * @param runnable
		 *            the runnable to schedule.
		 */
		public ScheduleSelectStackFrame(SelectStackFrameRunnable runnable)
		{
			mRunnable = runnable;
		}
		
		/**
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{
			runSelection();
		}

		/**
		 * Waits briefly and then schedules the selection in the UI thread.
		 */
		private void runSelection()
		{
			try
			{
				// An interruption only cuts the wait short; the selection is still posted
				// afterwards.
				sleep(250);
			}
			catch (InterruptedException e)
			{
			}
			// asyncExec queues the runnable on the display thread and returns, so the tree widgets
			// are only touched on the UI thread.
			Display.getDefault().asyncExec(mRunnable);
		}
	}
	
	/**
	 * Runnable which selects the active stack frame in the debug view.
	 */
	private static class SelectStackFrameRunnable implements Runnable
	{
		/** The thread holding the active stack frame. */
		private final DebugThread mThread;
		
		/** The retry count for trying to select the active stack frame. */
		private int mRetryCount;
		
		/**
		 * Constructor.
		 * 
		 * @param thread
		 *            the thread holding the active stack frame.
		 */
		SelectStackFrameRunnable(DebugThread thread)
		{
			mThread = thread;
		}
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			selectActiveStackFrame();
		}

		/**
		 * Selects the active stack frame in the debug view.
		 */
		private void selectActiveStackFrame()
		{
			// Without a top frame nothing is selected and no retry is scheduled.
			IStackFrame stackFrame = mThread.getTopStackFrame();
			if (stackFrame != null)
			{
				Workbench workbench = Workbench.getInstance();
				IWorkbenchWindow[] workbenchWindows = workbench.getWorkbenchWindows();
				for (int i = 0; i < workbenchWindows.length; i++)
				{
					IWorkbenchWindow window = workbenchWindows[i];
					IWorkbenchPage[] pages = window.getPages();
					for (int j = 0; j < pages.length; j++)
					{
						IWorkbenchPage page = pages[j];
						// If a page has no Debug view, the view is opened on the window's active
						// page and this page is searched again; if the active page is another
						// page, the second lookup can still return null and this page is skipped.
						IViewPart view = page.findView(IDebugUIConstants.ID_DEBUG_VIEW);
						if (view == null)
						{
							try
							{
								window.getActivePage().showView(IDebugUIConstants.ID_DEBUG_VIEW);
							}
							catch (PartInitException e)
							{
								MTextDebugPlugin.logError(MTextDebugTarget.class, "Error openig debug view.", e);
							}
							view = page.findView(IDebugUIConstants.ID_DEBUG_VIEW);
						}
						if (view != null)
						{
							// The Debug view's viewer is cast to a tree viewer. Expanding all
							// nodes makes sure a tree item exists for the frame before it is
							// selected through a one-element TreePath.
							AbstractTreeViewer treeView = (AbstractTreeViewer)((IDebugView)view).getViewer();
							treeView.expandAll();
							TreeSelection selection = new TreeSelection(new TreePath(new Object[]{stackFrame}));
							treeView.setSelection(selection, true);
							// The counter lives in the runnable and is shared by all pages and by
							// the rescheduled run, which reuses this instance. With one page: the
							// first pass gives 1 and, if the selection is empty, 1 < 2 schedules a
							// retry; the retry gives 2 and stops. With two pages, the second page
							// already reaches 2 in the first pass.
							mRetryCount++;
							if (treeView.getSelection().isEmpty() && (mRetryCount < 2))
							{
								Thread t = new ScheduleSelectStackFrame(this);
								t.start();
							}
							// Brings the window to the front for each page where the Debug view
							// was found.
							Shell shell = window.getShell();
							if (shell != null)
							{
								shell.forceActive();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugTarget#getName()
	 */
	public String getName() throws DebugException
	{
		return mProcess.getTitle();
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugTarget#getProcess()
	 */
	public IProcess getProcess()
	{
		return mProcess;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugTarget#getThreads()
	 */
	public IThread[] getThreads() throws DebugException
	{
		// There is always exactly one thread, which is why hasThreads returns true.
		return new IThread[] { mThread };
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugTarget#hasThreads()
	 */
	public boolean hasThreads() throws DebugException
	{
		return true;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugTarget#supportsBreakpoint(org.eclipse.debug.core.model.IBreakpoint)
	 */
	public boolean supportsBreakpoint(IBreakpoint breakpoint)
	{
		// Only MText line breakpoints are accepted; breakpointAdded and breakpointRemoved use the
		// same type check before calling the debugger.
		return breakpoint instanceof MTextLineBreakpoint;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getDebugTarget()
	 */
	public IDebugTarget getDebugTarget()
	{
		return this;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getLaunch()
	 */
	public ILaunch getLaunch()
	{
		return mProcess.getLaunch();
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getModelIdentifier()
	 */
	public String getModelIdentifier()
	{
		// Same identifier as MTextLineBreakpoint.getModelIdentifier and the filter in
		// installDeferredBreakpoints, which ties these breakpoints to this target.
		return "de.dorrevia.mtext.workbench.debug";
	}

	/**
	 * Returns the debugger associated with the target.
	 * 
	 * @return the debugger.
	 */
	public DebugProcessControl getDebugger()
	{
		return mProcess.getDebugger();
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume#canResume()
	 */
	@Override
	public boolean canResume()
	{
		// Resuming is offered only if the process is alive, the debugger is suspended and the
		// debugger itself allows resuming.
		if (!isTerminated() && isSuspended() && getDebugger().canResume())
		{
			return true;
		}
		return false;
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume#canSuspend()
	 */
	@Override
	public boolean canSuspend()
	{
		if (!isTerminated() && !isSuspended() && getDebugger().canSuspend())
		{
			return true;
		}
		return false;
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume#isSuspended()
	 */
	@Override
	public boolean isSuspended()
	{
		return getDebugger().isSuspended();
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume#resume()
	 */
	@Override
	public void resume() throws DebugException
	{
		getDebugger().resume();
		// The event is fired after the debugger call and uses the target as source, so the
		// SUSPEND/TERMINATE listener above ignores these events.
		mProcess.fireEvent(new DebugEvent(this, DebugEvent.RESUME));
	}

	/**
	 * @see org.eclipse.debug.core.model.ISuspendResume#suspend()
	 */
	@Override
	public void suspend() throws DebugException
	{
		getDebugger().suspend();
		mProcess.fireEvent(new DebugEvent(this, DebugEvent.SUSPEND));
	}

	/**
	 * @see org.eclipse.debug.core.IBreakpointListener#breakpointAdded(org.eclipse.debug.core.model.IBreakpoint)
	 */
	public void breakpointAdded(IBreakpoint breakpoint)
	{
		if (breakpoint instanceof MTextLineBreakpoint)
		{
			mProcess.getDebugger().addLineBreakpoint((MTextLineBreakpoint)breakpoint);
		}
	}

	/**
	 * @see org.eclipse.debug.core.IBreakpointListener#breakpointChanged(org.eclipse.debug.core.model.IBreakpoint,
	 *      org.eclipse.core.resources.IMarkerDelta)
	 */
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
	{
	}

	/**
	 * @see org.eclipse.debug.core.IBreakpointListener#breakpointRemoved(org.eclipse.debug.core.model.IBreakpoint,
	 *      org.eclipse.core.resources.IMarkerDelta)
	 */
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
	{
		if (breakpoint instanceof MTextLineBreakpoint)
		{
			mProcess.getDebugger().removeLineBreakpoint((MTextLineBreakpoint)breakpoint);
		}
	}

	/**
	 * @see org.eclipse.debug.core.model.IDisconnect#canDisconnect()
	 */
	public boolean canDisconnect()
	{
		return true;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDisconnect#disconnect()
	 */
	public void disconnect() throws DebugException
	{
		// Disconnecting resumes the debugger so that the run continues; the flag only feeds
		// isDisconnected.
		getDebugger().resume();
		mDisconnected = true;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDisconnect#isDisconnected()
	 */
	public boolean isDisconnected()
	{
		return mDisconnected;
	}

	/**
	 * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#getMemoryBlock(long, long)
	 */
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException
	{
		// Memory blocks are not offered; this matches supportsStorageRetrieval returning false.
		return null;
	}

	/**
	 * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#supportsStorageRetrieval()
	 */
	public boolean supportsStorageRetrieval()
	{
		return false;
	}

	/**
	 * @see org.eclipse.debug.core.model.ITerminate#canTerminate()
	 */
	@Override
	public boolean canTerminate()
	{
		return mProcess.canTerminate();
	}

	/**
	 * @see org.eclipse.debug.core.model.ITerminate#isTerminated()
	 */
	@Override
	public boolean isTerminated()
	{
		return mProcess.isTerminated();
	}

	/**
	 * @see org.eclipse.debug.core.model.ITerminate#terminate()
	 */
	@Override
	public void terminate() throws DebugException
	{
		mProcess.terminate();
		// The TERMINATE fired here has the target as source, so listener cleanup does not happen
		// here; it happens only when an event whose source is the process arrives.
		mProcess.fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
	}

	/**
	 * Installs already registered breakpoints.
	 */
	private void installDeferredBreakpoints()
	{
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		// Gets the breakpoints registered under this model id; breakpointAdded then skips any that
		// are not MTextLineBreakpoint.
		IBreakpoint[] breakpoints = breakpointManager.getBreakpoints("de.dorrevia.mtext.workbench.debug");
		for (int i = 0; i < breakpoints.length; i++)
		{
			breakpointAdded(breakpoints[i]);
		}
	}

	/**
	 * @see org.eclipse.debug.core.model.IStep#canStepInto()
	 */
	public boolean canStepInto()
	{
		// Step actions depend only on the debugger's suspended state; unlike canResume,
		// termination is not checked.
		return isSuspended();
	}

	/**
	 * @see org.eclipse.debug.core.model.IStep#canStepOver()
	 */
	public boolean canStepOver()
	{
		return isSuspended();
	}

	/**
	 * @see org.eclipse.debug.core.model.IStep#canStepReturn()
	 */
	public boolean canStepReturn()
	{
		return isSuspended();
	}

	/**
	 * @see org.eclipse.debug.core.model.IStep#isStepping()
	 */
	public boolean isStepping()
	{
		// Stepping state and the three step actions all delegate to the single thread.
		return mThread.isStepping();
	}

	/**
	 * @see org.eclipse.debug.core.model.IStep#stepInto()
	 */
	public void stepInto() throws DebugException
	{
		mThread.stepInto();
	}

	/**
	 * @see org.eclipse.debug.core.model.IStep#stepOver()
	 */
	public void stepOver() throws DebugException
	{
		mThread.stepOver();
	}

	/**
	 * @see org.eclipse.debug.core.model.IStep#stepReturn()
	 */
	public void stepReturn() throws DebugException
	{
		mThread.stepReturn();
	}
}
