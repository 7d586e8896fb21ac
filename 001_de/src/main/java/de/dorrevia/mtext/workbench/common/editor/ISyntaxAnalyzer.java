package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;

/**
 * Queries on the source of the current file: variables, defined names, data providers and
 * fragments.
 */
public interface ISyntaxAnalyzer
{
    /** Checks for variables at the point of invocation. */
    Set<VariableProposal> getLocalVariables();

    /** Checks for variables in all available scopes. */
    Set<VariableProposal> getGlobalVariables(final Predicate<String> filterPredicate);

    /** builds up the syntax tree */
    ISyntaxElement getSyntaxTree();

    /**
     * Returned as sets, so repeated definitions of a name collapse into one entry.
     */
    Set<String> getDefinedStyles();

    Set<String> getDefinedNotes();

    Set<String> getDefinedLayouts();

    Set<String> getGotoLabels();

    Set<DataProviderProposal> getDataProviders(int type);

    Set<ScriptDataProviderProposal> getScriptDataProviders(int type);

    IFile getCurrentFile();

    String[] getFragments();
}
