package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.TestDocument;
import de.dorrevia.mtext.workbench.common.editor.VirtualGroupItems;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * <i>ModelProperties</i> is the integration of model (scenario) properties into the set of
 * <i>project properties</i> stored in a project.
 */
public class ModelProperties
    extends ResourceProperties
    implements TestDocumentSyntaxProvider
{
    /**
     * Property keys. List items are stored under base name plus 1-based index (guideline1 …
     * guidelineN), with N under the matching count key.
     */
    static final String TEST_DOCUMENT_PROPERTY = "testDocument";
    static final String TEST_SCENARIO_PROPERTY = "testScenario";
    static final String GUIDELINE_COUNT_PROPERTY = "guidelineCount";
    static final String GUIDELINE_BASE = "guideline";
    static final String VIRTUALGROUP_COUNT_PROPERTY = "virtualGroupCount";
    static final String VIRTUALGROUP_BASE = "virtualGroup";
    static final String GRID_SETTINGS_COUNT_PROPERTY = "gridSettingsCount";
    static final String GRID_SETTINGS_BASE = "gridSettings";

    /**
     * Cached after the first non-null lookup; getTestDocument keeps returning it until the test
     * document is set again.
     */
    private TestDocument                      mTestDocument;
    /**
     * Model name if available (<code>null</code> if no resource is associated with the properties).
     * Needed to determine project for default test document lookup.
     */
    private DocumentName                      mModelName;
    
    /**
     * A null resource is accepted; the model name then stays null and getTestDocumentSyntax can
     * return null.
     */
    private ModelProperties(IFile resource)
    {
        super(resource);
        if (resource != null)
        {
            mModelName = PathUtil.toDocumentName(resource.getFullPath());
        }
    }

    /**
     * Get model properties for the specified model.
     * 
     * @param  modelFile Model to get properties
     * 
     * @return Properties for the specified model (never <code>null</code>).
     */
    public static ModelProperties getModelProperties(IFile modelFile)
    {
        ModelProperties                             result;
        ResourceProperties                          properties;
        
        // Reuses the cached instance only if it is a ModelProperties; otherwise a new instance is
        // created.
        properties = ResourceProperties.getCached(modelFile);
        result = (properties instanceof ModelProperties)
            ? (ModelProperties)properties
            : null;
        
        return (result == null)
            ? new ModelProperties(modelFile)
            : result;
    }
    
    /**
     * Returns name of the MTEXT model used to test this model (name including folder name, e.g.
     * {@code /projectA/folderB/modelC}).
     * Note that this name may not point to a valid MTEXT model (model must exist and must be a
     * resource of type {@code DOCUMENT} or {@code MODEL}).
     * 
     * @return Test document reference (may be an invalid reference, see <i>UseCase</i>:
     *         <ul>
     *         <li>Test document was assigned
     *         <li>Test document was removed
     *         <li>New query does NOT contain a test document => test document reference remains
     *             although no longer valid
     *         </ul>
     */
    public DocumentName getTestDocumentName()
    {
        // The stored string is converted into a DocumentName.
        DocumentName result = (DocumentName) getProperty(
            TEST_DOCUMENT_PROPERTY, new PropertyValueFactory()
            {
                @Override
                public Object createPropertyValue(String propertyString)
                {
                    return DocumentName.fromPath(propertyString);
                }
            });
        return result;
    }

    /**
     * Return file for test document (see {@link #getTestDocumentName()} for some more info). 
     */
    public IFile    getTestDocumentFile()
    {
        DocumentName                            document;
        IPath                                   path;
        IWorkspaceRoot                          workspaceRoot;
        IFile                                   result;
        
        document = getTestDocumentName();
        if (document == null) return null;
        // An empty document name counts as no test document.
        if (document.getName().length() == 0) return null;
        path = PathUtil.fromDocumentName(document, null);
        if (path != null)
        {
            try
            {
                workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
                // Looked up from the workspace root first, then relative to the project of the
                // property file. An IllegalArgumentException from the path is logged and gives
                // null.
                result = (IFile)workspaceRoot.findMember(path);
                if (result == null)
                {
                    result = (IFile)getPropertyFile().getProject().findMember(path);
                }
                return result;
            }
            catch (IllegalArgumentException e)
            {
                CommonPlugin.logError(getClass(), "Invalid test document path: " + path);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Return model reference for model used querying this model.
     */
    public TestDocument   getTestDocument()
    {
        IFile                                   file;
        
        // Lazy: a null result is not cached, so the lookup is repeated on every call until a file
        // is found.
        if (mTestDocument == null)
        {
            file = getTestDocumentFile();
            if (file != null)
            {
                mTestDocument = new TestDocument(file);
            }
        }
        return mTestDocument;
    }
    
    /**
     * Set test document (model, name including folder name, e.g. {@code /projectA/folderB/modelC}).
     */
    public void     setTestDocument(DocumentName testDocument)
    {
        // The DocumentName is stored together with its string form; null is passed as both. The
        // cache is dropped first, so listeners told of the change already see the new document.
        mTestDocument = null;
        setProperty(TEST_DOCUMENT_PROPERTY,
                    testDocument,
                    (testDocument == null) ? null : testDocument.toString());
    }
    
    public void     setTestDocument(String testDocument)
        throws InvalidFolderNameException, ProviderException
    {
        DocumentName            document;
        
        document = DocumentName.fromPath(testDocument);
        setTestDocument(document);
    }

    /**
     * Get syntax tree of the test document, or some representative document tree if not test
     * document exists (to support autocompletion and similar features).
     * This method returns the test document syntax as returned by
     * {@link #getTestDocument()}.<code>getDocument(searchOpened)</code> or
     * {@link #getDefaultTestDocument()}.<code>getDocument(searchOpened)</code> or some default
     * (model reference only) (in this order) or <code>null</code> if no model name is available.
     * Use {@link ModelProperties#getTestDocument()} if you explicitly need the name (file) of
     * the test document.
     * 
     * @param  syntaxHelper  Syntax helper used to read the default document
     * @param  searchOpened  Search open editors for syntax instead of parsing
     *                       the document
     * 
     * @return syntax tree for current test document or a default syntax tree
     *         or <code>null</code>
     * 
     * @throws IOException 
     */
    @Override
    public MTextDocumentSyntax   getTestDocumentSyntax(SyntaxAnalysisHelper  syntaxHelper, boolean searchOpened) throws IOException
    {
        TestDocument                            testDocument;
        MTextDocumentSyntax                     document;
        CharArrayReaderWriter                   text;
        FolderName                              projectFolder;

        // Order: explicit test document, then default test document, then a synthetic document
        // built from the model name.
        testDocument = getTestDocument();
        if (testDocument != null)
        {
            return testDocument.getDocument(searchOpened);
        }
        testDocument = getDefaultTestDocument();
        if (testDocument != null)
        {
            return testDocument.getDocument(searchOpened);
        }
        if (mModelName != null)
        {
            // Synthetic source: ".BASE <project>", "#DOCUMENT_DEFAULTS" and the model reference,
            // each ended with the system separator. It is parsed as "DUMMY" in the project folder.
            text = new CharArrayReaderWriter();
            text.append(".BASE");
            text.append(' ');
            text.append(mModelName.getFolderName().getProjectName());
            text.append(Constants.getSystemLineSeparator());
            text.append("#DOCUMENT_DEFAULTS");
            text.append(Constants.getSystemLineSeparator());
            text.append(mModelName.toReference());
            text.append(Constants.getSystemLineSeparator());
            projectFolder = mModelName.getFolderName().getProjectFolder();
            document = syntaxHelper.readDocumentSyntax(new DocumentName(projectFolder, "DUMMY"),
                                                 text.toReader(),
                                                 searchOpened);
        }
        else
        {
            document = null;
        }
        return document;
    }

    /**
     * Return default test document (see {@link #getDefaultTestDocumentFile()}).
     */
    public TestDocument getDefaultTestDocument()
    {
        IFile                                   file;
        
        file = getDefaultTestDocumentFile();
        if (file != null)
        {
            return new TestDocument(file);
        }
        return null;
    }

    /**
     * File of default test document returned by {@link RuntimeProjectInformationBase}, or
     * <code>null</code> if test document not available or not valid.
     */
    public IFile    getDefaultTestDocumentFile()
    {
        String                                  name;
        IPath                                   path;
        IWorkspaceRoot                          workspaceRoot;
        IFile                                   result;
        
        name = getDefaultTestDocumentName();
        // A null or empty default name gives null.
        if ((name != null) && (name.length() > 0))
        {
            path = PathUtil.fromDocumentName(name, null);
            if (path != null)
            {
                try
                {
                    workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
                    result = (IFile)workspaceRoot.findMember(path);
                    if (result == null)
                    {
                        result = (IFile)getPropertyFile().getProject().findMember(path);
                    }
                    return result;
                }
                catch (IllegalArgumentException e)
                {
                    CommonPlugin.logError(getClass(), "Invalid test document path: " + path);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Default test document name (document to query results of a document in editor).
     * Default test document comes from project information document.
     * 
     * @return Name of test document or <code>null</code> if no project information is available
     */
    private String  getDefaultTestDocumentName()
    {
        RuntimeProjectInformationBase           info;
        
        info = CommonPlugin.getInstance().getProjectInformation(getProject());
        
        // Null when no project information exists for the project.
        return (info == null) ? null : info.getTestDocument();
    }

    private int     getGuidelineCount()
    {
        Integer                                 result;
        
        result = (Integer) getProperty(
            GUIDELINE_COUNT_PROPERTY, new PropertyValueFactory()
            {
                @Override
                public Object createPropertyValue(String propertyString)
                {
                    try
                    {
                        // A non-numeric stored count is read as 0, so no guidelines are returned.
                        return Integer.valueOf(propertyString);
                    }
                    catch (NumberFormatException e)
                    {
                        return 0;
                    }
                }
            });
        return (result == null) ? 0 : result;
    }

    /**
     * Get guidelines for the model (each item is one guideline item string).
     * 
     * @return List of guidelines (may be empty). The returned list is a copy of the list used
     *         internally and may be modified.
     */
    public List<String>    getGuidelines()
    {
        List<String>                            result;
        String                                  guideline;
        int                                     size;
        
        result = new ArrayList<String>();
        size = getGuidelineCount();
        // Indexes are 1-based. Empty entries are skipped, so the result can be shorter than the
        // count.
        for (int i = 1; i <= size; i++)
        {
            guideline = (String) getProperty(GUIDELINE_BASE + i);
            if (!StringUtilities.isEmpty(guideline))
            {
                result.add(guideline);
            }
        }
        return result;
    }
    
    /**
     * Set guidelines. 
     */
    public void setGuidelines(List<String>  guidelines)
    {
        Integer                                 count;
        String                                  guideline;
        
        // Nothing is written when the list is unchanged. Entries above a smaller new count are not
        // removed; readers ignore them because they stop at the count.
        if(isGuidelinesChanged(guidelines))
        {
            count = (guidelines == null) ? 0 : guidelines.size();
            setProperty(GUIDELINE_COUNT_PROPERTY, count, count.toString());
            if (guidelines != null)
            {
                for (int i = 1; i <= count; i++)
                {
                    guideline = guidelines.get(i - 1);
                    setProperty(GUIDELINE_BASE + i, guideline, guideline);
                }
            }
        }
    }
    
    private int     getVirtualGroupCount()
    {
        Integer                                 result;
        
        result = (Integer) getProperty(
            VIRTUALGROUP_COUNT_PROPERTY, new PropertyValueFactory()
            {
                @Override
                public Object createPropertyValue(String propertyString)
                {
                    try
                    {
                        return Integer.valueOf(propertyString);
                    }
                    catch (NumberFormatException e)
                    {
                        return 0;
                    }
                }
            });
        return (result == null) ? 0 : result;
    }

    /**
     * Get virtual groups for the model (each item is one virtual group item string).
     * 
     * @return List of virtual groups (may be empty). The returned list is a copy of the list used
     *         internally and may be modified.
     */
    public List<String>    getVirtualGroups()
    {
        List<String>                            result;
        Object                                  obj;
        String                                  group;
        int                                     size;
        
        result = new ArrayList<String>();
        size = getVirtualGroupCount();
        for (int i = 1; i <= size; i++)
        {
            obj = getProperty(VIRTUALGROUP_BASE + i);
            if (obj != null)
            {
                group = obj.toString();
                if (!StringUtilities.isEmpty(group))
                {
                    result.add(group);
                }
            }
        }
        return result;
    }
    
    /**
     * Set virtual groups. 
     * 
     * @param virtualGroups
     */
    public void setVirtualGroups(List<VirtualGroupItems>  virtualGroups)
    {
        Integer                                 count;
        String                                  writableFormat;
        
        if(isVirtualGroupsChange(virtualGroups))
        {
            count = (virtualGroups == null) ? 0 : virtualGroups.size();
            setProperty(VIRTUALGROUP_COUNT_PROPERTY, count, count.toString());
            if (virtualGroups != null)
            {
                for (int i = 1; i <= count; i++)
                {
                    VirtualGroupItems group = virtualGroups.get(i - 1);
                            
                    writableFormat = group.getIdsInWritableFormat();
                    setProperty(VIRTUALGROUP_BASE + i, writableFormat, writableFormat);
                }
            }
        }
    }
    
    private int     getGridSettingsCount()
    {
        Integer                                 result;
        
        result = (Integer) getProperty(
            GRID_SETTINGS_COUNT_PROPERTY, new PropertyValueFactory()
            {
                @Override
                public Object createPropertyValue(String propertyString)
                {
                    try
                    {
                        return Integer.valueOf(propertyString);
                    }
                    catch (NumberFormatException e)
                    {
                        return 0;
                    }
                }
            });
        return (result == null) ? 0 : result;
    }

    /**
     * Get grid settings for the model (each item is one grid setting item string).
     * 
     * @return List of grid settings (may be empty). The returned list is a copy of the list used
     *         internally and may be modified.
     */
    public List<String>    getGridSettings()
    {
        String                                  string;
        List<String>                            result;
        
        result = new ArrayList<String>();
        // The count is read again on every iteration.
        for (int i = 1; i <= getGridSettingsCount(); i++)
        {
            string = (String) getProperty(GRID_SETTINGS_BASE + i);
            if (!StringUtilities.isEmpty(string))
            {
                result.add(string);
            }
        }
        return result;
    }
    
    /**
     * Set grid settings. 
     * 
     * @param gridSettings
     */
    public void setGridSettings(List<String>  gridSettings)
    {
        Integer                                 count;
        String                                  gridSetting;
        
        if (isGridSettingsChanged(gridSettings))
        {
            count = (gridSettings == null) ? 0 : gridSettings.size();
            setProperty(GRID_SETTINGS_COUNT_PROPERTY, count, count.toString());
            if (gridSettings != null)
            {
                for (int i = 1; i <= count; i++)
                {
                    gridSetting = gridSettings.get(i - 1);
                    setProperty(GRID_SETTINGS_BASE + i, gridSetting, gridSetting);
                }
            }
        }
    }
    
    private boolean isGridSettingsChanged(List<String> gridSettings)
    {
        List<String>                                oldGridSettings;
        int                                         count;
        
        count = (gridSettings == null) ? 0 : gridSettings.size();
        if (getGridSettingsCount() != count) return true;
        if (gridSettings != null)
        {
            oldGridSettings = getGridSettings();
            // Both lists are sorted in place, including the caller's list, so setGridSettings then
            // writes the settings in sorted order.
            Collections.sort(oldGridSettings);
            Collections.sort(gridSettings);
            for (int i = 0; i < oldGridSettings.size(); i++)
            {
                // The comparison is case-insensitive and ignores order. The old list can be
                // shorter than the count because empty entries are dropped.
                if (!oldGridSettings.get(i).toLowerCase().equals(gridSettings.get(i).toLowerCase()))
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    private boolean isGuidelinesChanged(List<String>  guidelines)
    {
        List<String>                                oldGuidelines;
        int                                         count;
        
        count = (guidelines == null) ? 0 : guidelines.size();
        if (getGuidelineCount() != count) return true;
        if (guidelines != null)
        {
            oldGuidelines = getGuidelines();
            Collections.sort(oldGuidelines);
            // Sorts the caller's list in place, so setGuidelines then writes the guidelines in
            // sorted order. The comparison is case-insensitive.
            Collections.sort(guidelines);
            for (int i = 0; i < oldGuidelines.size(); i++)
            {
                if (!oldGuidelines.get(i).toLowerCase().equals(guidelines.get(i).toLowerCase()))
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    //-----------------------------------------------------------------------
    // Virtual Group
    //-----------------------------------------------------------------------
    private boolean isVirtualGroupsChange(List<VirtualGroupItems> virtualGroups)
    {
        List<String>                                oldVGroups;
        int                                         count;
        
        count = (virtualGroups == null) ? 0 : virtualGroups.size();
        if (getVirtualGroupCount() != count) return true;
        if (virtualGroups != null)
        {
            oldVGroups = getVirtualGroups();
            Collections.sort(oldVGroups);
            Collections.sort(virtualGroups);
            for (int i = 0; i < oldVGroups.size(); i++)
            {
                String oldInWritableFormat = oldVGroups.get(i);
                String newInWritableFormat = virtualGroups.get(i).getIdsInWritableFormat();
                // Unlike guidelines and grid settings, virtual groups are compared
                // case-sensitively by their writable format.
                if (!oldInWritableFormat.equals(newInWritableFormat))
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Get model scenario applied.
     */
    public String   getTestScenarioName()
    {
        Object                                      result;
        
        result = getProperty(TEST_SCENARIO_PROPERTY);
        
        // The stored value is returned via toString; null when it is not set.
        return (result == null) 
            ? null 
            : result.toString();
    }
    
    /**
     * Set model scenario applied.
     */
    public void     setTestScenarioName(String value)
    {
        setProperty(TEST_SCENARIO_PROPERTY, value, value);
    }
}
