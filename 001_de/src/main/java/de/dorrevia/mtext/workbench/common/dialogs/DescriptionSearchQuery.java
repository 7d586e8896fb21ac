/*
 * Searches the descriptions of workbench resources (model and document files, document containers,
 * data bindings and projects) for a search string and reports each hit as a file match in the
 * Eclipse search view. When a metadata filter is given, run first asks the workbench resource
 * provider for the resources under the scope roots that pass it, and narrows the scope to those
 * files. With an empty search string, those files are the whole result. A plain search with no
 * word starting with a wildcard goes to the description index. A regex or such a wildcard search
 * walks the resources with DirectSearch and tests each description against the pattern from
 * getSearchPattern.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.ModelDescriptionLookup;
import de.dorrevia.mtext.workbench.common.property.descriptionindex.DescriptionIndex;
import de.dorrevia.mtext.workbench.common.property.descriptionindex.DescriptionSearchType;
import de.dorrevia.mtext.workbench.common.property.descriptionindex.LuceneStorage;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DataBindingFactory;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.core.text.TextSearchScope;
import org.eclipse.search.internal.core.text.PatternConstructor;
import org.eclipse.search.internal.ui.text.FileMatch;
import org.eclipse.search.internal.ui.text.FileSearchQuery;
import org.eclipse.search.internal.ui.text.LineElement;
import org.eclipse.search.internal.ui.text.SearchResultUpdater;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.text.FileTextSearchScope;

/**
 * Used to search resource properties.
 */
public class DescriptionSearchQuery extends FileSearchQuery implements ISearchQuery
{
    /**
     * Created lazily by getSearchResult and kept for the life of the query; run empties it at the
     * start of each execution, so matches never pile up across runs.
     */
    private DescriptionSearchResult mResult;

    private final boolean mWholeWord;

    private final DescriptionSearchType mSearchType;

    private final ListFilter mMetadataQuery;

    /**
     * Set to true by run when it takes the metadata-only listing or the direct resource walk,
     * where matches carry no text position; nothing in this class sets it back to false.
     */
    private boolean mFileNameSearch;

    /**
     * metadataQuery may be null, in which case run skips the metadata step and searches the given
     * scope unchanged.
     */
    public DescriptionSearchQuery(String searchText, boolean isRegEx, boolean isCaseSensitive,
                                  boolean isWholeWord, DescriptionSearchType searchType,
                                  FileTextSearchScope scope, ListFilter metadataQuery)
    {
        super(searchText, isRegEx, isCaseSensitive, scope);
        mWholeWord = isWholeWord;
        mSearchType = searchType;
        mMetadataQuery = metadataQuery;
    }

    public boolean isFileNameSearch()
    {
        return mFileNameSearch;
    }

    /**
     * {@inheritDoc} Override
     */
    public String getLabel()
    {
        return Messages.format("DescriptionSearchQuery.SEARCH_TITLE", getSearchString());
    }

    /**
     * {@inheritDoc} Override
     */
    public ISearchResult getSearchResult()
    {
        // The updater is built once for the new result and not stored; only the effect of its
        // construction is used.
        if (mResult == null)
        {
            mResult = new DescriptionSearchResult(this);
            new SearchResultUpdater(mResult);
        }
        return mResult;
    }

    /**
     * {@inheritDoc} Override
     */
    protected Pattern getSearchPattern()
    {
        String searchString = getSearchString();
        boolean regexSearch = isRegexSearch();
        // For a non-regex search the string is passed as a wildcard matcher (the third argument is
        // the inverse of the regex flag), so '*' and '?' act as wildcards.
        Pattern result = PatternConstructor.createPattern(searchString, regexSearch,
            !regexSearch, isCaseSensitive(), isWholeWord());
        // DirectSearch tests with Matcher.matches, which must cover the whole description, so the
        // literal or wildcard pattern is wrapped in ".*" on both sides; for example, "foo" then
        // matches the description "a foo b".
        if (!regexSearch) // the description has to match as a whole
        {
            // DOTALL lets the added ".*" run across any line breaks left in the text, and CANON_EQ
            // compares characters by Unicode canonical equivalence.
            result = Pattern.compile(".*" + result.pattern() + ".*", result.flags()
                + Pattern.CANON_EQ + Pattern.DOTALL);
        }
        else
        {
            // A regex is not wrapped, so it has to match the entire description: the regex "foo"
            // matches only a description that is exactly "foo".
            result = Pattern.compile(result.pattern(), result.flags() + Pattern.CANON_EQ
                + Pattern.DOTALL);
        }
        return result;
    }

    /**
     * Returns if the whole word option is set.
     * 
     * @return returns <code>true</code> if the whole word option is set.
     */
    public boolean isWholeWord()
    {
        return mWholeWord;
    }

    /**
     * Returns true when some occurrence of the wildcard starts a word, that is, sits at index 0 or
     * follows a character that is not a letter, digit, '*' or '?'. Traces: "*foo" gives true at
     * index 0; "a b*c" skips the '*' after 'b' and gives false; "x *y" gives true because a space
     * precedes the '*'.
     */
    private boolean containsWordStartingWithWildcard(char wildcard, String string)
    {
        int i = string.indexOf(wildcard);
        while (i >= 0)
        {
            if (i > 0)
            {
                char prev = string.charAt(i - 1);
                if (prev == '*' || prev == '?' || Character.isLetterOrDigit(prev))
                {
                    i = string.indexOf(wildcard, i + 1);
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A true result makes run use the direct resource walk instead of the description index.
     */
    private boolean containsWordStartingWithWildcard(String string)
    {
        if (containsWordStartingWithWildcard('*', string)
            || containsWordStartingWithWildcard('?', string))
        {
            return true;
        }
        return false;
    }

    /**
     * Resource visitor that reads the description of each in-scope file or project and adds a
     * FileMatch when the pattern matches it. IOException and CoreException from one resource are
     * recorded and the walk goes on with the next resource.
     */
    private static class DirectSearch implements IResourceVisitor
    {
        private final TextSearchScope mScope;

        private final DescriptionSearchResult mResult;

        private final Pattern mPattern;

        /**
         * One lookup instance serves every file of the walk.
         */
        private final ModelDescriptionLookup mLookup = new ModelDescriptionLookup();

        /**
         * Messages in visit order; run joins them into the error status after the walk.
         */
        private final ArrayList<String> mErrors = new ArrayList<String>();

        public DirectSearch(TextSearchScope scope, DescriptionSearchResult result, Pattern pattern)
        {
            mScope = scope;
            mResult = result;
            mPattern = pattern;
        }

        /**
         * {@inheritDoc} Override
         */
        public boolean visit(IResource resource) throws CoreException
        {
            // Returning false skips this resource and everything beneath it.
            if (!mScope.contains(resource.createProxy()))
            {
                return false;
            }
            String d = null;
            if (resource.getType() == IResource.FILE)
            {
                IFile file = (IFile) resource;
                WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
                try
                {
                    // Other resource types hit no case, leave d null and therefore never match.
                    switch (resourceType)
                    {
                        case DOCUMENT:
                        case MODEL: // fall through
                            {
                                ModelDescriptionLookup.LookupResult r = mLookup
                                    .findDescription(file);
                                if (r != null && r.getDescription() != null)
                                {
                                    d = r.getDescription().getText();
                                }
                                break;
                            }
                        case DOCUMENT_CONTAINER:
                            {
                                // The finally block closes the file stream whether or not building
                                // the ZIP content succeeds.
                                InputStream fileContent = file.getContents();
                                Content content;
                                try
                                {
                                    content = new Content(fileContent,
                                        Compression.ZIP);
                                }
                                finally
                                {
                                    fileContent.close();
                                }
                                // The description is looked up in the container's main content,
                                // decoded as UTF-8.
                                ModelDescriptionLookup.LookupResult r = mLookup
                                    .findDescription(CharsetHelper
                                        .newInputStreamReader(content
                                            .getMainContentStream(), "UTF-8"));
                                if (r != null && r.getDescription() != null)
                                {
                                    d = r.getDescription().getText();
                                }
                                break;
                            }
                        case DOCUMENT_DATA_BINDING:
                            {
                                DataBindingDefinition dbind = DataBindingFactory
                                    .loadDataBinding(file);
                                d = dbind.getDescription();
                            }
                            break;
                    }
                }
                catch (IOException e)
                {
                    // The failed resource simply yields no description; the message is kept for
                    // the final status.
                    mErrors.add(e.getLocalizedMessage());
                }
                catch (CoreException e)
                {
                    mErrors.add(e.getLocalizedMessage());
                }
            }
            else if (resource.getType() == IResource.PROJECT)
            {
                try
                {
                    // A project with no runtime information gets an empty description, which is
                    // then skipped below.
                    d = getProjectDescription((IProject) resource);
                }
                catch (IOException e)
                {
                    mErrors.add(e.getLocalizedMessage());
                }
                catch (CoreException e)
                {
                    mErrors.add(e.getLocalizedMessage());
                }
            }
            // Null or empty descriptions never reach the pattern, so even ".*" cannot match them.
            if (d != null && d.length() > 0)
            {
                // Deletes every '\n' (but not '\r'), restarting the search at the same index
                // because deletion shifts the rest left: "ab\ncd\n" becomes "abcd\n", then "abcd".
                // Lines are joined without a space, so "foo\nbar" is tested as "foobar".
                int idx = d.indexOf('\n');
                if (idx > -1)
                {
                    StringBuilder dsc = new StringBuilder(d);
                    while (idx > -1)
                    {
                        dsc.deleteCharAt(idx);
                        idx = dsc.indexOf("\n", idx);
                    }
                    d = dsc.toString();
                }
                Matcher matcher = mPattern.matcher(d);
                if (matcher.matches())
                {
                    if (resource.getType() == IResource.FILE)
                    {
                        mResult.addMatch(new FileMatch((IFile)resource));
                    }
                    else if (resource.getType() == IResource.PROJECT)
                    {
                        IProject project = (IProject) resource;
                        // FileMatch needs a file, so a project hit is reported on the project's
                        // ".project.configuration" file.
                        mResult.addMatch(new FileMatch(project.getFile(".project.configuration")));
                    }
                }
            }
            // True lets the walk descend into the children of containers.
            return true;
        }

        private String getProjectDescription(IProject project) throws IOException, CoreException
        {
            RuntimeProjectInformationBase info = CommonPlugin.getInstance().getProjectInformation(
                project);
            return info == null ? "" : info.getDescription();
        }

        public boolean hasErrors()
        {
            if (mErrors.size() > 0)
            {
                return true;
            }
            return false;
        }

        public int getErrorCount()
        {
            return mErrors.size();
        }

        public String getError(int index)
        {
            return mErrors.get(index);
        }
    }

    /**
     * Asks the description index for hits and keeps those lying under a root of the scope, adding
     * each as a positioned match with its line text.
     */
    private static class DescriptionIndexSearch
    {
        /**
         * The index is fetched from the plugin when this object is created.
         */
        private final DescriptionIndex mIndex = CommonPlugin.getInstance().getDescriptionIndex();

        private final TextSearchScope mScope;

        private final DescriptionSearchResult mResult;

        private final String mSearchString;

        private final boolean mIsCaseSensitive;

        private final boolean mIsWholeWords;

        private final DescriptionSearchType mSearchType;

        public DescriptionIndexSearch(TextSearchScope scope, DescriptionSearchResult result,
                                      String searchString, boolean isCaseSensitive,
                                      boolean isWholeWords, DescriptionSearchType searchType)
        {
            mScope = scope;
            mResult = result;
            mSearchString = searchString;
            mIsCaseSensitive = isCaseSensitive;
            mIsWholeWords = isWholeWords;
            mSearchType = searchType;
        }

        DescriptionSearchResult getResult()
        {
            try
            {
                // The single search type is passed as a one-element set.
                List<LuceneStorage.DescriptionSearchResult> result = mIndex.findDescription(mSearchString,
                    mIsCaseSensitive, mIsWholeWords, Collections
                        .singleton((mSearchType)));
                IResource[] roots = mScope.getRoots();
                // The break after the first matching root adds each hit at most once, even when
                // roots overlap; with root "/P", the file "/P/a/b.mtxm" passes the prefix test.
                for (LuceneStorage.DescriptionSearchResult next : result)
                {
                    for (IResource root : roots)
                    {
                        IFile file = next.getFile();
                        if (root.getFullPath().isPrefixOf(file.getFullPath()))
                        {
                            ModelDescriptionLookup.LookupResultLine line = next.getLineInfo();
                            // The match gets offset and length from the stored line information,
                            // and the line element gets the line number and text for display.
                            mResult.addMatch(new FileMatch(file, line.getPosition(), line
                                .getLineLength(), new LineElement(file, line.getLineNumber(), line
                                .getPosition(), line.getText())));
                            break;
                        }
                    }
                }
                return mResult;
            }
            catch (IOException e)
            {
                CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            }
            // This is reached only after an IOException has been logged. run then reports an
            // error status.
            return null;
        }
    }

    /**
     * Visitor that records the folders and files under the scope roots, then runs the metadata
     * filter on those folders through the resource provider and drops results whose file was not
     * visited.
     */
    private static class MetadataSearch implements IResourceVisitor
    {
        private final HashSet<FolderName> mFolders = new HashSet<FolderName>();

        private final HashSet<IFile> mFiles = new HashSet<IFile>();

        public MetadataSearch()
        {
            // nothing more to do
        }

        /**
         * {@inheritDoc} Override
         */
        public boolean visit(IResource resource) throws CoreException
        {
            // Returning false at the workspace root also stops the walk there, so none of its
            // projects are collected.
            if (resource.getType() == IResource.ROOT)
            {
                return false;
            }
            if (resource instanceof IContainer)
            {
                // A container adds its own folder, a file adds its parent folder, so the query
                // covers every folder holding a visited file; the set drops duplicates.
                mFolders.add(FolderName.fromPath(PathUtil.toMTextPath(resource.getFullPath())));
            }
            else if (resource instanceof IFile)
            {
                mFiles.add((IFile) resource);
                mFolders.add(FolderName.fromPath(PathUtil.toMTextPath(resource.getParent()
                    .getFullPath())));
            }
            return true;
        }

        /**
         * When no file was visited, the provider's result is returned unfiltered. Otherwise the
         * loop runs backwards so that removing an entry does not shift the entries not yet
         * checked.
         */
        public List<ResourceInfo> execute(ListFilter filter) throws ProviderException
        {
            List<ResourceInfo> result = CommonPlugin.getWorkbenchResourceProvider().executeQuery(
                mFolders.toArray(new FolderName[mFolders.size()]), false,
                CommonPlugin.getInstance().getTestUserLocale(), ResourceType.GENERIC, filter);
            if (mFiles.size() > 0)
            {
                for (int i = result.size() - 1; i >= 0; i--)
                {
                    if (!mFiles.contains(getResourceFile(result.get(i))))
                    {
                        result.remove(i);
                    }
                }
                return result;
            }
            return result;
        }
    }

    /**
     * Maps a provider result to its workspace file; only model resources get ".mtxm" appended to
     * the full name.
     */
    private static IFile getResourceFile(ResourceInfo resourceInfo)
    {
        String fullName = resourceInfo.getFullName().getFullName();
        if (ResourceType.MODEL.equals(resourceInfo.getResourceType()))
        {
            fullName += ".mtxm";
        }
        IFile file = WorkspaceResourceUtils.getFile(fullName);
        return file;
    }

    public IStatus run(IProgressMonitor monitor) throws OperationCanceledException
    {
        DescriptionSearchResult searchResult = (DescriptionSearchResult) getSearchResult();
        // Old matches are cleared before the new ones are added.
        searchResult.removeAll();
        IStatus result = Status.OK_STATUS;
        FileTextSearchScope searchScope = getSearchScope();
        String searchString = getSearchString();
        if (mMetadataQuery != null)
        {
            try
            {
                MetadataSearch search = new MetadataSearch();
                IResource[] roots = searchScope.getRoots();
                for (int i = 0; i < roots.length; i++)
                {
                    roots[i].accept(search);
                }
                List<ResourceInfo> queryResult = search.execute(mMetadataQuery);
                // An empty search string means a pure metadata search: the query results are
                // listed as plain file matches and run returns at once, skipping any description
                // search.
                if (searchString.length() == 0)
                {
                    mFileNameSearch = true;
                    for (ResourceInfo resourceInfo : queryResult)
                    {
                        IFile file = getResourceFile(resourceInfo);
                        searchResult.addMatch(new FileMatch(file));
                    }
                    return Status.OK_STATUS;
                }
                List<IFile> files = new ArrayList<IFile>();
                for (ResourceInfo resourceInfo : queryResult)
                {
                    String fullName = resourceInfo.getFullName().getFullName();
                    // The file extension is derived from the resource type before looking up the
                    // workspace file.
                    IFile file = WorkspaceResourceUtils.getFile(WorkspaceResourceUtils
                        .fixFileExtension(fullName, resourceInfo.getResourceType()));
                    files.add(file);
                }
                // The new scope holds exactly the query result files, with no file name patterns,
                // and excludes derived resources.
                searchScope = FileTextSearchScope.newSearchScope(
                    files.toArray(new IResource[files.size()]), (String[]) null, false);
            }
            catch (CoreException e)
            {
                // The scope keeps its earlier value, so the description search below still runs
                // over the original scope; this error is returned unless a later step replaces it.
                result = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common", e
                    .getMessage());
            }
            catch (ProviderException e)
            {
                result = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common", e
                    .getMessage());
            }
        }
        // Non-regex searches go to the index unless a word starts with a wildcard: "foo*" uses the
        // index, "*foo" uses the walk.
        if (!isRegexSearch() && !containsWordStartingWithWildcard(searchString))
        {
            DescriptionIndexSearch luceneSearchEngine = new DescriptionIndexSearch(searchScope,
                searchResult, getSearchString(), isCaseSensitive(), isWholeWord(), mSearchType);
            // A null result means the index search hit an IOException, which has already been
            // logged.
            if (luceneSearchEngine.getResult() == null)
            {
                result = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common", Messages
                    .getString("DescriptionSearchQuery.SEARCH_ERRORS"));
            }
        }
        else // lucene search is not maching regex and wilcards
        {
            DirectSearch searchEngine = null;
            try
            {
                searchEngine = new DirectSearch(searchScope, searchResult,
                    getSearchPattern());
                // The walk adds matches without text positions, hence the flag.
                mFileNameSearch = true;
                IResource[] roots = searchScope.getRoots();
                for (int i = 0; i < roots.length; i++)
                {
                    roots[i].accept(searchEngine);
                }
                if (searchEngine.hasErrors())
                {
                    // The collected messages follow the heading line, appended one after another
                    // with no separator between them.
                    StringBuffer message = new StringBuffer(Messages
                        .getString("DescriptionSearchQuery.SEARCH_ERRORS"));
                    message.append("\n");
                    for (int i = 0; i < searchEngine.getErrorCount(); i++)
                    {
                        message.append(searchEngine.getError(i));
                    }
                    result = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common", message
                        .toString());
                }
            }
            catch (CoreException e)
            {
                result = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common", e
                    .getMessage());
            }
        }
        return result;
    }
}
