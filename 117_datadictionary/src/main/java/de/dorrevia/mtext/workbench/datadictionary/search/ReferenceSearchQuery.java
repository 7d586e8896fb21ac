/*
 * Finds the files that reference any of a set of selected workspace files and reports each
 * reference as a line match for the search view. The first constructed query loads the reference
 * search handler factories contributed through an extension point, and every query then shares
 * them. Each run builds a SourceParser from the inner SearchHandler, the built-in handlers and one
 * handler per factory, all with that SearchHandler as their parent. For each searched file, the
 * indexer lists the files that depend on it and each of them is parsed. The handlers report
 * references back to SearchHandler, which resolves them and adds a match when one resolves to the
 * searched file's full path.
 */
package de.dorrevia.mtext.workbench.datadictionary.search;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.Messages;
import de.dorrevia.mtext.workbench.datadictionary.indexer.AbstractModelDependenciesHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.ConfigurationDependenciesHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.DataMappingHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.DataModelHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.JavaScriptHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.ProjectConfigurationHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexer;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.internal.ui.text.FileMatch;
import org.eclipse.search.internal.ui.text.LineElement;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.text.Match;

/**
 * Query to search for using compiler resources.
 */
public class ReferenceSearchQuery implements ISearchQuery
{
    /**
     * Files whose references are searched; each one counts as one unit of monitor work in run, and
     * the label names at most three of them.
     */
    private final IFile[] mSearchFor;
    private final ReferenceSearchResult mResult;
    /**
     * Static list shared by every query. It is built once and kept for the life of the class, so
     * the extension registry is not read again.
     */
    private static ArrayList<ReferenceSearchHandlerFactory> FACTORIES;

    public ReferenceSearchQuery(IFile[] searchFor)
    {
        mResult = new ReferenceSearchResult(this);
        mSearchFor = searchFor;

        // The list is assigned only after it is fully built. A factory that cannot be created is
        // logged and skipped, while the others still load.
        if (FACTORIES == null)
        {
            ArrayList<ReferenceSearchHandlerFactory> factories = new ArrayList<ReferenceSearchHandlerFactory>();
            IExtensionRegistry registry = Platform.getExtensionRegistry();
            IExtensionPoint point = registry
                    .getExtensionPoint("de.dorrevia.mtext.workbench.datadictionary.referencesearchhandlerfactory");
            IExtension[] extensions = point.getExtensions();
            for (int i = 0; i < extensions.length; i++)
            {
                IConfigurationElement[] elements = extensions[i].getConfigurationElements();
                for (int j = 0; j < elements.length; j++)
                {
                    try
                    {
                        // The class named by the "class" attribute must implement
                        // ReferenceSearchHandlerFactory, or the cast fails.
                        ReferenceSearchHandlerFactory contributor = (ReferenceSearchHandlerFactory) elements[j]
                                .createExecutableExtension("class");
                        factories.add(contributor);
                    }
                    catch (CoreException e)
                    {
                        String contributorName = elements[j].getContributor().getName();
                        CommonPlugin.logError(NewMTextProjectWizard.class,
                                "Failed to create compiler reference search handler factory for " + contributorName, e);
                    }
                }
            }
            FACTORIES = factories;
        }
    }

    /**
     * The shared list exists only after the first query has been constructed. A factory added here
     * is used by every later run of any query.
     */
    public static void addReferenceSearchHandlerFactory(ReferenceSearchHandlerFactory factory)
    {
        FACTORIES.add(factory);
    }

    public IStatus run(IProgressMonitor monitor) throws OperationCanceledException
    {
        // Clearing first keeps a rerun from repeating the matches of an earlier run.
        mResult.removeAll();

        // Every handler gets this same SearchHandler as its parent, so references found in any
        // kind of source reach its addModelReference and addUses.
        SearchHandler handler = new SearchHandler();
        SourceParser parser = new SourceParser();
        parser.addSourceParserHandler(handler);
        parser.addSourceParserHandler(new ProjectConfigurationHandler(handler));
        parser.addSourceParserHandler(new DataMappingHandler(handler));
        parser.addSourceParserHandler(new DataModelHandler(handler));
        parser.addSourceParserHandler(new ConfigurationDependenciesHandler(handler));
        parser.addSourceParserHandler(new JavaScriptHandler(handler));
        for (ReferenceSearchHandlerFactory factory : FACTORIES)
        {
            parser.addSourceParserHandler(factory.createHandler(handler));
        }

        SourceIndexHandle handle;
        SourceIndexer indexer = DataDictionary.getDefault().getIndexer();
        try
        {
            // If the index cannot be opened, the run ends with an error status and no matches.
            handle = indexer.openSearch();
        }
        catch (IOException e)
        {
            return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", e.getMessage());
        }
        try
        {
            for (int i = 0; i < mSearchFor.length; i++)
            {
                // The model name must be set before the dependents are parsed. checkReference
                // compares resolved names against it, and setModelName also switches data model
                // mode on or off.
                handler.setModelName(mSearchFor[i].getFullPath().toString());
                List<IFile> refs = indexer.getModelDependents(handle, mSearchFor[i]);
                for (IFile file : refs)
                {
                    parser.parse(file, MTextCompiler.ChangeType.ADDED);
                }
                // One work unit is reported per searched file, only after all of its dependents
                // have been parsed.
                monitor.worked(1);
            }
        }
        finally
        {
            // The finally block closes the handle even when parsing throws or the run is
            // cancelled.
            indexer.closeSearch(handle);
        }

        return Status.OK_STATUS;
    }

    /**
     * Collects the references that all parser handlers report while one file is parsed, and turns
     * those that resolve to the searched model into matches. finish is empty because matches are
     * added as soon as they are found.
     */
    private class SearchHandler extends AbstractModelDependenciesHandler
    {
        private IFile mCurrentFile;
        private String mModelName;
        private boolean mDataModelSearch;

        @Override
        public void prepare(IFile source) throws CoreException
        {
            super.prepare(source);
            mCurrentFile = source;
            WorkbenchResourceType type = WorkbenchResourceType.getResourceType(source);
            if (referencesDefaultModels(type))
            {
                addModelReference(0, 0, 0, ResourceType.MODEL, "#DOCUMENT_DEFAULTS.mtxm", "#DOCUMENT_DEFAULTS");
                addModelReference(0, 0, 0, ResourceType.MODEL, "#SGNEND.mtxm", "#SGNEND");
            }
        }

        void setModelName(String modelName)
        {
            // The check ignores case. For example, "/p/Customer.DATAMODEL" turns on data model
            // mode, in which only data model references and uses declarations are checked.
            mDataModelSearch = modelName.toLowerCase().endsWith(".datamodel");
            mModelName = modelName;
        }

        @Override
        public void finish() throws CoreException, IOException
        {
        }

        @Override
        public void addModelReference(int lineNumber, int lineOffset, int lineLength, ResourceType resourceType,
                String modelName, String originalLine, ArrayList<String> fragments)
        {
            // In data model mode every other resource type is ignored; otherwise references of all
            // types are checked.
            if (!mDataModelSearch || ResourceType.DATA_MODEL.equals(resourceType))
            {
                checkReference(lineNumber, lineOffset, resourceType, modelName, originalLine, fragments);
            }
        }

        private void checkReference(int lineNumber, int lineOffset, ResourceType resourceType, String modelName,
                String originalLine, ArrayList<String> fragments)
        {
            // An empty model name cannot resolve, so it is skipped. A name in backslash form
            // (\\project\file) is resolved as //project/file; the match keeps the name as written.
            if (modelName.length() > 0)
            {
                // The fragments are passed on as an array; addUses passes null for them.
                String[] fs = fragmentListToArray(fragments);
                // The name is resolved relative to the project of the file being parsed. A null
                // result means it did not resolve, and no match is made.
                String modelSource = WorkspaceResourceUtils.resolveResourceReference(mCurrentFile.getProject(), fs,
                        modelName.replace('\\', '/'), resourceType, true, true);
                if (modelSource != null)
                {
                    // This is an exact, case-sensitive comparison with the full path string given
                    // to setModelName.
                    if (modelSource.equals(mModelName))
                    {
                        // The match starts at the first occurrence of the name in the line. For
                        // example, lineOffset 120, pos 8 and a 10-character name give a match
                        // covering 128 to 138.
                        // An implicit reference whose line lacks the name is matched with no
                        // length at the start of the line.
                        int pos = originalLine.indexOf(modelName);
                        int length = modelName.length();
                        if (pos < 0)
                        {
                            pos = 0;
                            length = 0;
                        }
                        LineElement e = new LineElement(mCurrentFile, lineNumber, lineOffset, originalLine);
                        Match ref = new FileMatch(mCurrentFile, lineOffset + pos, length, e);
                        mResult.addMatch(ref);
                    }
                }
            }
        }

        /**
         * Uses declarations count only in data model mode. They are always checked as DATA_MODEL
         * references with no fragments.
         */
        @Override
        protected void addUses(int lineNumber, int lineOffset, int lineLength, String modelResourceName,
                String modelPath, VariableName provider, UsesInstance kind, String originalLine)
        {
            if (mDataModelSearch)
            {
                checkReference(lineNumber, lineOffset, ResourceType.DATA_MODEL, modelResourceName, originalLine, null);
            }
        }
    }

    public String getLabel()
    {
        // The title message is filled with the names built by getSearchForNames.
        return Messages.format("ReferenceSearchQuery.TITLE", getSearchForNames());
    }

    /**
     * Joins at most three file names with ", " and adds "..." when there are more. For example,
     * files a, b, c, d give "a, b, c...", and an empty array gives "".
     */
    String getSearchForNames()
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < Math.min(mSearchFor.length, 3); i++)
        {
            if (i > 0)
            {
                result.append(", ");
            }
            result.append(mSearchFor[i].getName());
        }
        if (mSearchFor.length > 3)
        {
            result.append("...");
        }
        return result.toString();
    }

    public boolean canRerun()
    {
        // Rerunning is allowed because run clears the previous result before it searches again.
        return true;
    }

    public boolean canRunInBackground()
    {
        return true;
    }

    public ISearchResult getSearchResult()
    {
        return mResult;
    }
}
