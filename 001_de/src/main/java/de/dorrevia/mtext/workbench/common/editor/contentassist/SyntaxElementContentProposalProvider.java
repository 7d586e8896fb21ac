/*
 * Supplies content-assist proposals for a syntax element in an edited file: variables, extension
 * proposals, system fields and data providers. connect must be called first, because every later
 * lookup takes the project and syntax tree root from the element, the file, the proposal-type bit
 * mask and the system-field switch that it stores. Lookups go through the plug-in's
 * SyntaxAnalysisHelper. The result sets are then passed to contributors loaded from the
 * syntaxProposalExtension extension point. createProposalList merges all of this into one list
 * that is keyed by proposal value, sorted, and cached.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.DataProviderProposal;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceToken;
import de.dorrevia.mtext.workbench.common.editor.VariableProposal;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.IContentProposal;

public class SyntaxElementContentProposalProvider extends AbstractContentProposalProvider {

	/**
	 * Bit flags combined in mContentProposalTypes and tested with a bitwise AND; for example 3
	 * requests both variables and data providers, while 2 yields data providers only.
	 */
	public static int VARIABLES = 1;
	public static int DATA_PROVIDERS = 2;
	public static int MODELS = 4;
	
	protected IFile mEditedFile;
	/**
	 * Position of the element's first snippet line, used to scope data provider lookups; it stays
	 * 0 until connect gets a non-null element, and can become -1.
	 */
	protected int mLineNumber = 0;
	protected ISyntaxElement mElement;
	
	/**
	 * Filled once in the constructor from the extension registry and consulted by the lookups and
	 * by dispose.
	 */
	private final ArrayList<ISyntaxProposalExtension> mContributors = 
		new ArrayList<ISyntaxProposalExtension>();
	protected int mContentProposalTypes;
	protected boolean mIncludeSystemFields;
	protected String mProviderSuffix;
	
	/**
	 * Orders proposals by content, except that a '*' prefix and a '$' prefix are compared in
	 * reverse, so '*' entries come before '$' entries even though '$' sorts lower in plain string
	 * order. Example: '*a' against '$b' returns '$b'.compareTo('*a'), a negative value, so '*a'
	 * comes first.
	 */
	protected Comparator mComparator = new Comparator<IContentProposal>() {
		
		public int compare(IContentProposal o1, IContentProposal o2) {
			String s1 = o1.getContent();
			String s2 = o2.getContent();
			if ((s1.startsWith("*") && s2.startsWith("$"))
				|| (s1.startsWith("$") && s2.startsWith("*")))
			{
				return s2.compareTo(s1);
			}
			return s1.compareTo(s2);
		}
	};
	
	public SyntaxElementContentProposalProvider(boolean filterProposals) {
		super(filterProposals);
		
		// Without a registry no contributors are loaded and proposals come from the helper alone.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return;
		}

		IExtensionPoint point = registry.getExtensionPoint(
			"de.dorrevia.mtext.common.syntaxProposalExtension");
		
		IExtension[] extensions = point.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			IConfigurationElement[] elements = extension.getConfigurationElements();
			for (int j = 0; j < elements.length; j++) {
				try {
					// Each configuration element names its implementation in the 'class'
					// attribute; a failure is logged and only that element is skipped, so the
					// remaining contributors still load.
					ISyntaxProposalExtension contributor = (ISyntaxProposalExtension) 
						elements[j].createExecutableExtension("class");
					mContributors.add(contributor);
				}
				catch (CoreException e) {
					String contributorName = elements[j].getContributor().getName();
					CommonPlugin.logError(NewMTextProjectWizard.class, 
						"Failed to create page contributor for "+contributorName, e);
				}
			}
		}
	}
	
	public IFile getCurrentFile() {
		return mEditedFile;
	}
	
	/**
	 * Returns the position of the snippet's first line within the whole source, or -1 when the
	 * element has no snippet, an empty one, or no source code.
	 */
	public int getFirstLineNumber(ISyntaxElement element) {
		ISourceSnippet snippet = element.getSnippet();
		ISourceCode sourceCode = element.getSourceCode();
		if (snippet != null && snippet.size() > 0 && sourceCode != null) {
			return sourceCode.indexOf(snippet.get(0));
		}
		return -1;
	}
	
	public void connect(ISyntaxElement element, IFile editedFile, 
		int contentProposalTypes, boolean includeSystemFields) 
	{
		mElement = element;
		// A null element leaves mLineNumber at its previous value.
		if (mElement != null) {
			mLineNumber = getFirstLineNumber(element);
		}
		mEditedFile = editedFile;
		mContentProposalTypes = contentProposalTypes;
		mIncludeSystemFields = includeSystemFields;
	}

	public void connect(ISyntaxElement element, IFile editedFile, 
			int contentProposalTypes, boolean includeSystemFields, String suffix) 
	{
		connect(element, editedFile, contentProposalTypes, includeSystemFields);
		// A null suffix means data providers are not filtered by suffix.
		mProviderSuffix = suffix;
	}
	
	public Set<DataProviderProposal> getDataProviders(int lineNumber) {
		return getDataProviders(lineNumber, true);
	}

	/**
	 * The TreeSet keeps results sorted; after the helper fills it, contributors may adjust the set
	 * before it is returned.
	 */
	public Set<DataProviderProposal> getDataProviders(int lineNumber, boolean includeUser) {
		Set<DataProviderProposal> result = new TreeSet<DataProviderProposal>();
		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		helper.getDataProviders(getCurrentProject(), getSyntaxTree(), 
			lineNumber, result, includeUser);
		contributeToProposals(result);
		return result;
	}
	
	public Set<VariableProposal> getGlobalVariables() {
		return getGlobalVariables(true);
	}
	
	public Set<VariableProposal> getGlobalVariables(boolean numeric) {
		Set<VariableProposal> result = new TreeSet<VariableProposal>();
		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		// No line number is passed and the filter accepts every candidate.
		helper.getGlobalVariables(getCurrentProject(), getSyntaxTree(), null, 
			result, numeric, s -> true);
		contributeToProposals(result);
		return result;
	}
	
	public String[] getFragments() {
		Set<String> result = new TreeSet<String>();
		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		helper.getFragments(getCurrentProject(), getSyntaxTree(), result);
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Each contributor is called in load order with the current project and an empty current text,
	 * and may change the set in place.
	 */
	protected void contributeToProposals(Set set) {
		for (int i = 0; i < mContributors.size(); i++) {
			ISyntaxProposalExtension contributor = mContributors.get(i);
			contributor.updateVariableProposals(getCurrentProject(), set, "");
		}
	}

	protected List<IContentProposal> createProposalList() {
		// The list is built only while mProposalList is null, so later calls return the same list.
		if (mProposalList == null) {
			// Keyed by proposal value, so a later put with the same value replaces an earlier one:
			// variables, then extension proposals, then system fields, then data providers, which
			// win any clash.
			Map<String, IContentProposal> proposals = new HashMap<String, IContentProposal>();
			if ((VARIABLES & mContentProposalTypes) > 0) {
				for (VariableProposal variable : getGlobalVariables(true)) {
					String value = variable.getValue();
					proposals.put(value, new ContentProposal(variable, 
						ContentProposal.ContentProposalType.VARIABLE));
				}
				// Extension proposals and system fields are only added when the VARIABLES bit is
				// set.
				addExtensionProposals(proposals);
				addSystemFields(proposals);
			}
			
			// Data providers are checked against their own bit, independent of VARIABLES.
			addDataProviders(proposals);
				
			mProposalList = new ArrayList<IContentProposal>(proposals.values());
			Collections.sort(mProposalList, mComparator);
		}
		return mProposalList;
	}
	
	protected void addExtensionProposals(Map<String, IContentProposal> proposals) {
		for (ISyntaxProposalExtension.Proposal field : getExtensionProposals(getCurrentProject(), "*")) {
			String value = field.getValue();
			proposals.put(value, new ContentProposal(value, field.getHint(), 
				ContentProposal.ContentProposalType.VARIABLE));
		}
	}

	protected void addSystemFields(Map<String, IContentProposal> proposals) {
		if (mIncludeSystemFields) {
			for (VariableProposal variable : getSystemFields()) {
				String value = variable.getValue();
				proposals.put(value, new ContentProposal(variable, 
					ContentProposal.ContentProposalType.VARIABLE));
			}
		}
	}

	protected void addDataProviders(Map<String, IContentProposal> proposals) {
		if ((DATA_PROVIDERS & mContentProposalTypes) > 0) {
			// Uses the line stored by connect, not one passed in.
			for (VariableProposal dataProvider : getDataProviders(mLineNumber)) {
				String value = dataProvider.getValue();
				// Example with suffix '_list': 'orders_list' is kept and 'orders' is skipped.
				if (mProviderSuffix == null || value.endsWith(mProviderSuffix)) {
					proposals.put(value, new ContentProposal(dataProvider,
						ContentProposal.ContentProposalType.DATA_PROVIDER));
				}
			}
		}
	}

	public List<VariableProposal> getSystemFields() {
		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		return helper.getSystemFields();
	}
	
	public List<ISyntaxProposalExtension.Proposal> getExtensionProposals(IProject project, String current) {
		List<ISyntaxProposalExtension.Proposal> contributed = 
			new ArrayList<ISyntaxProposalExtension.Proposal>();
		// All contributors append into the same list, and getFragments is recomputed for each
		// contributor.
		for (int i = 0; i < mContributors.size(); i++) {
			ISyntaxProposalExtension contributor = mContributors.get(i);
			contributor.getProposals( 
				ISyntaxProposalExtension.ProposalType.ALL, project, getFragments(), current, 
				MTextSourceToken.TARGET_VARIABLE, null, contributed);
		}
		return contributed;
	}
	
	protected IProject getCurrentProject() {
		// Null when no file is connected, and the helper calls then receive a null project.
		if (mEditedFile != null) {
			return mEditedFile.getProject();
		}
		return null;
	}
	
	public ISyntaxElement getSyntaxTree() {
		// Lookups use the root of the element's tree, not the element itself.
		return (mElement == null) ? null : mElement.getRoot();
	}

    public IFile getEditedFile() {
		return mEditedFile;
	}

    @Override
	public void dispose() {
		// Contributors are disposed but stay in the list.
		for (ISyntaxProposalExtension proposal : mContributors) {
			proposal.dispose();
		}
	}
}
