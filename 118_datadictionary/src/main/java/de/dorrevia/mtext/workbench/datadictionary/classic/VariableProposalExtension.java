/*
 * Offers data dictionary variables as editor proposals and fills in the descriptions of variable
 * proposals that have none. Both public methods first gather the given project and every project
 * it references, directly or indirectly, through listReferencedProjects. They then read each
 * project's variables from the shared SourceIndexer. getProposals filters by a case-insensitive
 * prefix and drops duplicate names. updateVariableProposals looks up each proposal whose hint is
 * empty by exact name, loading each project's sorted variable set at most once.
 */
package de.dorrevia.mtext.workbench.datadictionary.classic;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceToken;
import de.dorrevia.mtext.workbench.common.editor.SourceLineToken;
import de.dorrevia.mtext.workbench.common.editor.VariableProposal;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Proposals provided by the data dictionary.
 * 
 *
 */
public class VariableProposalExtension implements ISyntaxProposalExtension
	{
	//-------------------------------------------------------------------------------------------------
	private void listReferencedProjects(IProject start, List<IProject> projects)
		{
		// A null project leaves the list empty. The start project is added before its references
		// are visited, so the contains check below stops the recursion when projects reference
		// each other in a cycle.
		if (start != null)
			{
			projects.add(start);
			try
				{
				IProject[] references = start.getReferencedProjects();
				for (int i = 0; i < references.length; i++)
					{
					// The parameter is reused as the loop variable; the original start is already
					// in the list.
					start = references[i];
					if (!projects.contains(start))
						listReferencedProjects(start, projects);
					}
				}
			catch (CoreException ex)
				{
				// On failure the projects collected so far stay in the list, so callers still
				// search them.
				DataDictionaryClassic.logError(getClass(), "Error listing project references", ex);
				}
			}
		}
	//-------------------------------------------------------------------------------------------------
	private static final HashMap<MTextSourceToken, MTextSourceToken> PROCESSED_TOKENS = new HashMap<MTextSourceToken, MTextSourceToken>();
	//-------------------------------------------------------------------------------------------------
	static
		{
		// The map serves as a set of token kinds; only containsKey is ever read.
		PROCESSED_TOKENS.put(MTextSourceToken.EXPRESSION, MTextSourceToken.EXPRESSION);
		PROCESSED_TOKENS.put(MTextSourceToken.TARGET_VARIABLE, MTextSourceToken.TARGET_VARIABLE);
		PROCESSED_TOKENS.put(MTextSourceToken.VARIABLE, MTextSourceToken.VARIABLE);
		}
	//-------------------------------------------------------------------------------------------------
	@Override
	public void getProposals(ProposalType proposalType, IProject project, String[] tokens, String current,
			MTextSourceToken sourceToken, SourceLineToken sourceLineToken, List<Proposal> proposals)
		{
		// Upper-casing the prefix, together with upper-casing each name below, makes the prefix
		// test case-insensitive.
		current = current.toUpperCase();
		// The empty branch keeps the typed prefix as a filter when the caret is in an expression,
		// target variable or variable token and the text starts with "*". Otherwise a DICTIONARY
		// request gets an empty prefix, which matches every variable, and any other request adds
		// nothing. For example, "*ab" typed in a VARIABLE token becomes "*AB" and keeps only names
		// whose upper-cased text starts with "*AB".
		if (PROCESSED_TOKENS.containsKey(sourceToken) && current.startsWith("*"))
			;
		else if (proposalType == ProposalType.DICTIONARY)
			current = "";
		else
			return;

		SourceIndexer indexer = DataDictionary.getDefault().getIndexer();
		ArrayList<IProject> referenced = new ArrayList<IProject>();
		// The list holds the project first and then its references depth first. When a name occurs
		// in several projects, the description from the first one in that order is used.
		listReferencedProjects(project, referenced);
		Set<String> allVars = new HashSet<String>();
		for (IProject prj : referenced)
			{
			Set<DictionaryVariableBase> variables = indexer.getProjectVariables(prj);
			for (DictionaryVariableBase var : variables)
				{
				VariableName name = var.getName();
				String value = name.toMTextString();
				// allVars compares the names as written, so two names that differ only in case are
				// both proposed.
				if (value.toUpperCase().startsWith(current) && !allVars.contains(value))
					{
					proposals.add(new Proposal(value, var.getDescription()));
					allVars.add(value);
					}
				}
			}
		}
	//-------------------------------------------------------------------------------------------------
	@Override
	public void updateVariableProposals(IProject project, Set<VariableProposal> proposals, String prefix)
		{
		SourceIndexer indexer = DataDictionary.getDefault().getIndexer();
		ArrayList<IProject> referenced = new ArrayList<IProject>();
		listReferencedProjects(project, referenced);

		int projectCnt = referenced.size();
		// There is one slot per project, and each stays null until a proposal needs it. Projects
		// are therefore read from the indexer only when some hint is actually missing.
		SortedSet<DictionaryVariableBase>[] projectVariables = new SortedSet[projectCnt];

		Iterator<VariableProposal> it = proposals.iterator();
		int emptyProjects = 0;

		while (it.hasNext())
			{
			VariableProposal next = it.next();
			String hint = next.getHint();
			// Only hints that are the empty string are looked up; proposals with a null hint are
			// skipped.
			if (hint != null && hint.length() == 0)
				{
				VariableName name = next.getVariableName();

				// The probe carries only the name. tailSet returns the elements from the probe's
				// position onward, and the match is accepted only when the first of them equals
				// the probe.
				DictionaryVariableBase search = new DictionaryVariableBase(name, null, "");
				for (int i = 0; i < projectCnt; i++)
					{
					if (projectVariables[i] == null)
						{
						projectVariables[i] = indexer.getProjectVariables(referenced.get(i));
						// A slot is filled only once, so each empty project is counted once. An
						// empty set that is searched again later simply yields an empty tailSet.
						if (projectVariables[i].isEmpty())
							{
							++emptyProjects;
							continue;
							}
						}
					SortedSet<DictionaryVariableBase> variables = projectVariables[i];
					SortedSet<DictionaryVariableBase> find = variables.tailSet(search);
					if (!find.isEmpty())
						{
						DictionaryVariableBase found = find.first();
						if (found.equals(search))
							{
							next.setHint(found.getDescription());
							// The first project in list order that holds the name supplies the
							// hint.
							break;
							}
						}
					}
				// The count can reach projectCnt only after every slot has been loaded and found
				// empty. At that point no later proposal can get a hint. With no projects at all
				// (a null project), 0 equals 0, so the method returns after the first empty-hint
				// proposal.
				if (emptyProjects == projectCnt)
					return;
				}
			}
		}
	//-------------------------------------------------------------------------------------------------
	@Override
	public void dispose()
		{
		}
	//-------------------------------------------------------------------------------------------------	
	}
