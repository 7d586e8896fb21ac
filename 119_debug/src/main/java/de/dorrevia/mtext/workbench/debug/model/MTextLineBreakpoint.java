/*
 * Defines a line breakpoint for MText templates whose state is held in a workspace marker of a
 * dedicated type. The no-argument constructor leaves the marker unset, and the two-argument
 * constructor creates and fills the marker. The model identifier matches the one the debug target
 * uses to collect breakpoints.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.workbench.debug.Messages;

import java.text.MessageFormat;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * A line breakpoint in a MText template.
 */
public class MTextLineBreakpoint extends LineBreakpoint
{
	/**
	 * Constructor for MTextLineBreakpoint.
	 */
	public MTextLineBreakpoint()
	{
	}
		
	/**
	 * Constructor for MTextLineBreakpoint which creates the breakpoint marker on the given resource.
	 */
	public MTextLineBreakpoint(final IResource resource, final int lineNumber) throws CoreException
	{
		IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException
			{
				IMarker marker = resource.createMarker("de.dorrevia.mtext.workbench.debug.lineBreakpoint.marker");
				// The marker is bound to the breakpoint before its attributes are written, so the
				// breakpoint reads them from this marker.
				setMarker(marker);
				marker.setAttribute(IBreakpoint.ENABLED, Boolean.TRUE);
				marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
				marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
				MessageFormat fmt = new MessageFormat(Messages.getString("MTextLineBreakpoint.LINE_BREAKPOINT_DESCRIPTION"));
				// The description pattern gets the resource name as its first argument and the
				// line number as its second.
				marker.setAttribute(IMarker.MESSAGE, fmt.format(new Object[] { resource.getName(), Integer.valueOf(lineNumber)}));
			}
		};
		// Runs under the marker's scheduling rule, so creating the marker and setting all of its
		// attributes happen as one workspace operation.
		run(getMarkerRule(resource), runnable);
	}

	/**
	 * @see org.eclipse.debug.core.model.IBreakpoint#getModelIdentifier()
	 */
	public String getModelIdentifier()
	{
		return "de.dorrevia.mtext.workbench.debug";
	}
}
