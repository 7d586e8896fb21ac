package de.dorrevia.tools.xml.config.ui.builders;

import java.util.Map;

import org.eclipse.core.internal.events.ResourceDeltaFactory;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.internal.watson.ElementTree;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.validation.ValidationFramework;
import org.eclipse.wst.validation.Validator;
import org.eclipse.wst.validation.internal.ValOperation;

/**
 * Builder for XML configuration. Validates the resources of the project with the WST XML validator.
 */
public class XMLConfigBuilder extends IncrementalProjectBuilder implements IResourceDeltaVisitor
{

	/**
	 * Progress monitor
	 */
	private IProgressMonitor mMonitor;

	public XMLConfigBuilder()
	{
		super();
		
	}

	@SuppressWarnings("deprecation")
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException
	{
		// start invoking at the root
		IResourceDelta delta = null;

		// A full build, or any build without earlier builder state, has no previous state. The whole
		// project subtree is compared against an empty tree, so every resource shows up in the delta
		// and gets validated.
		if (kind == IncrementalProjectBuilder.FULL_BUILD
				|| (delta = this.getDelta(this.getProject())) == null)
		{
			// on a full build, compute a delta of the whole project against an empty tree
			Workspace ws = (Workspace) ResourcesPlugin.getWorkspace();

			ElementTree validatedTree = ws.getElementTree().getSubtree(this.getProject().getFullPath());
			ElementTree pastTree = new ElementTree();

			delta = ResourceDeltaFactory.computeDelta(ws, pastTree, validatedTree, Path.ROOT, 0L);
		}
		// On incremental builds, delta already holds the delta since the last build, read in the
		// condition above, so only resources contained in it are visited.
		
		mMonitor = monitor;
		mMonitor.beginTask("Validate XML Configuration", 1);
		
		try
		{
			delta.accept(this);
		}
		finally
		{
			// done() sits in finally so the task is closed even when validation throws.
			mMonitor.done();
		}

		// No projects are returned, so no deltas of other projects are requested for the next
		// build.
		return new IProject[0];
	}

	public boolean visit(IResourceDelta delta) throws CoreException
	{
		ValidationFramework vf = ValidationFramework.getDefault();
		IProject prj = this.getProject();
		// The XML validator is looked up for every visited resource. That includes folders and the
		// project itself.
		Validator validator = vf.getValidator("org.eclipse.wst.xml.core.xml", prj);
		
		IResource  resource = delta.getResource();
		validator.validate(resource, 0, new ValOperation(), mMonitor);
		
		mMonitor.worked(1);
		
		// Returning true makes the visit descend into the children of every delta.
		return true;
	}

}
