/*
 * Supplies editor completion proposals for JavaScript resources. For JavaScript resource tokens it
 * lists the script files of the project, and recursively of the projects it references, as
 * backslash paths that can carry an "mtx:" prefix. It then sorts all proposals by directory and
 * file name. updateVariableProposals expands a script-backed data provider variable into the
 * script's top-level ids, with this class's resource provider installed on DataModelScriptManager
 * only for that call; dispose releases the provider.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.datamapping.IScriptableResource;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceToken;
import de.dorrevia.mtext.workbench.common.editor.ScriptDataProviderProposal;
import de.dorrevia.mtext.workbench.common.editor.SourceLineToken;
import de.dorrevia.mtext.workbench.common.editor.VariableProposal;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.mozilla.javascript.Function;

public class JavaScriptProposalExtension implements ISyntaxProposalExtension
{
	private static final String FULLPATH_PREFIX = "\\\\";

	private static final String MTX_PREFIX = "mtx:";

	private static final String SEPARATOR = ".";

	private IResourceProvider mResourceProvider = ResourceProviderDecorator.decorate(new DocumentResourceProvider(null),
		new DefaultResourceProvider(CommonPlugin.getInstance().getResourceCaches()),
		ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);

	/**
	 * Exposes a workspace script to DataModelScriptManager. Every name method except getName
	 * returns the file's MText path, getName returns the bare file name, and caching is allowed.
	 */
	private class ScriptableResourceImpl implements IScriptableResource
	{
		private IFile mJavaScriptResource;

		public ScriptableResourceImpl(IFile resource)
		{
			mJavaScriptResource = resource;
		}

		public String getRealResourceName()
		{
			return PathUtil.toMTextPath(mJavaScriptResource.getFullPath(), true);
		}

		public String getResourceName()
		{
			return getRealResourceName();
		}

		public String getName()
		{
			return mJavaScriptResource.getName();
		}

		public String getScriptName()
		{
			return getRealResourceName();
		}

		public boolean cacheScriptable()
		{
			return true;
		}
	}

	/**
	 * Sorts the whole list for every token type, including entries added before this call.
	 */
	public void getProposals(ProposalType proposalType, IProject project, String[] fragments, String current, MTextSourceToken tokenType, SourceLineToken token, List<Proposal> result)
	{
		if(MTextSourceToken.JAVA_SCRIPT_RESOURCE.equals(tokenType))
		{
			getJavaScriptResources(project, current, result, false);
		}
		else if(MTextSourceToken.JAVA_SCRIPT_FORM_RESOURCE.equals(tokenType))
		{
			getJavaScriptResources(project, current, result, true);
		}

		sort(result);
	}

	private void sort(List<Proposal> result)
	{
		// Compares the part before the last backslash first, then the file name, using the
		// default-locale collator after quotes are stripped. For example, "a.js" has directory ""
		// and sorts before "scripts\b.js".
		Collections.sort(result, new Comparator<Proposal>()
		{
			final Collator mLexicalCollator = Collator.getInstance(Locale.getDefault());

			public int compare(Proposal o1, Proposal o2)
			{
				String v1 = normalize(o1.getValue());
				String v2 = normalize(o2.getValue());
				int compare = mLexicalCollator.compare(dirName(v1), dirName(v2));
				if(compare == 0)
					compare = mLexicalCollator.compare(fileName(v1), fileName(v2));
				return compare;
			}

			private String dirName(String value)
			{
				int idx = value.lastIndexOf('\\');
				return idx > -1 ? value.substring(0, idx) : "";
			}

			private String fileName(String value)
			{
				int idx = value.lastIndexOf('\\');
				return idx > -1 ? value.substring(idx + 1) : value;
			}

			// Drops a leading and a trailing quote, which getJavaScriptResources adds around paths
			// with spaces, so quoted entries sort among the rest; null becomes "".
			private String normalize(String value)
			{
				if(value == null)
					return "";
				int start = 0;
				int end = value.length();
				if(value.startsWith("'") || value.startsWith("\""))
					start = 1;
				if(end > start && value.endsWith("'") || value.endsWith("\""))
					--end;
				if(start > 0 || end < value.length())
					value = value.substring(start, end);
				return value;
			}
		});
	}

	public void updateVariableProposals(IProject project, Set<VariableProposal> proposals, String current)
	{
		// Iterates over a copy because resolved proposals are added to the same set inside the
		// loop.
		VariableProposal[] original = proposals.toArray(new VariableProposal[proposals.size()]);
		DataModelScriptManager manager = DataModelScriptManager.getInstance();
		int idx = current.indexOf('.');
		// Only the text before the first dot is matched, ignoring case, so "Data.ca" gives the
		// prefix "Data".
		String prefix = idx == -1 ? current : current.substring(0, idx);

		try
		{
			manager.setCurrentResourceProvider(mResourceProvider);

			for(int i = 0; i < original.length; i++)
			{
				if(original[i] instanceof ScriptDataProviderProposal)
				{
					if(((ScriptDataProviderProposal)original[i]).getScriptResource() != null)
					{
						ScriptDataProviderProposal dataProposal = (ScriptDataProviderProposal)original[i];
						String value = dataProposal.getValue();
						if(prefix.equalsIgnoreCase(value))
						{
							String resource = dataProposal.getScriptResource();
							IFile file = WorkspaceResourceUtils.getResourceFile(project, resource);
							if(file != null && file.exists())
							{
								ArrayList<VariableProposal> resolved = new ArrayList<VariableProposal>();
								try
								{
									List<DataModelScriptManager.PropertyInfo> infos = manager.getJavaScriptIds(new ScriptableResourceImpl(file));
									for(DataModelScriptManager.PropertyInfo info : infos)
									{
										String name = info.getName();
										String hint = name;
										// A function id "calc" becomes "Data.calc()" with the hint
										// "function calc()"; other ids keep their bare name as the
										// hint.
										if(info.getPropertyObject() instanceof Function)
										{
											name += "()";
											hint = "function " + name;
										}
										resolved.add(new VariableProposal(VariableName.newDataProviderName(prefix + SEPARATOR + name), hint));
									}

								}
								catch(IOException e)
								{
									CommonPlugin.logError(getClass(), "Error resolving javascript proposals.", e);
								}

								// Runs after the catch, so ids gathered before a read error are
								// still offered.
								proposals.addAll(resolved);
							}
						}
					}
				}
			}
		}
		finally
		{
			manager.clearCurrentResourceProvider();
		}
	}

	private void getJavaScriptResources(final IProject project, final String prefix, final List<Proposal> result, final boolean mtxPrefix)
	{
		// Tracks visited projects so that cyclic references end; only the starting project gets
		// short paths.
		HashMap<IProject, IProject> processed = new HashMap<IProject, IProject>();
		visitProjectJavaScripts(project, processed, prefix, result, mtxPrefix, false);
	}

	private void visitProjectJavaScripts(final IProject project, HashMap<IProject, IProject> processed, final String prefix, final List<Proposal> result, final boolean mtxPrefix, boolean fullPath)
	{
		if(processed.containsKey(project))
			return;

		processed.put(project, project);

		final ArrayList<IFile> scripts = new ArrayList<IFile>();
		IResourceVisitor visitor = new IResourceVisitor()
		{
			public boolean visit(IResource resource) throws CoreException
			{
				if(resource instanceof IFile && WorkbenchResourceType.JAVASCRIPT_FILE.equals(WorkbenchResourceType.getResourceType((IFile)resource)))
					scripts.add((IFile)resource);
				return true;
			}
		};

		try
		{
			project.accept(visitor);
		}
		catch(CoreException ex)
		{
			// The error is logged, and the scan continues with the files collected before the
			// failure.
			CommonPlugin.logError(this.getClass(), "Error searching for javascripts: " + ex.getMessage());
		}

		for(int i = 0; i < scripts.size(); i++)
		{
			IFile f = scripts.get(i);
			String fn = f.getProjectRelativePath().toString().replace('/', '\\');
			String resourceName = fn;
			int l = resourceName.lastIndexOf('\\');
			if(l > -1)
				resourceName = resourceName.substring(l + 1);

			// Referenced projects, or a prefix starting with two backslashes, give \\Project\path.
			// A single leading backslash gives \path; otherwise the project-relative path is kept.
			if(prefix.startsWith(FULLPATH_PREFIX) || fullPath == true)
			{
				fn = FULLPATH_PREFIX + f.getProject().getName() + "\\" + fn;
			}
			else if(prefix.startsWith("\\"))
			{
				fn = "\\" + fn;
			}

			if(prefix.length() == 0 //
				|| resourceName.toLowerCase().startsWith(prefix.toLowerCase()) //
				|| fn.toLowerCase().startsWith(prefix.toLowerCase()))
			{
				if(mtxPrefix)
					fn = MTX_PREFIX + fn;
				// Quoting comes last, so it also wraps the prefix, as in 'mtx:my scripts\a.js'.
				if(fn.indexOf(' ') > -1)
					fn = "'" + fn + "'";
				result.add(new Proposal(fn, ""));
			}
		}

		try
		{
			IProject[] references = project.getReferencedProjects();
			for(int i = 0; i < references.length; i++)
			{
				// Proposals from referenced projects always carry the project name.
				visitProjectJavaScripts(references[i], processed, prefix, result, mtxPrefix, true);
			}
		}
		catch(CoreException e)
		{
			CommonPlugin.logError(this.getClass(), "Error searching for javascripts:" + e.getMessage());
		}
	}

	public void dispose()
	{
		DocumentResourceProvider.clear(mResourceProvider);
	}
}
