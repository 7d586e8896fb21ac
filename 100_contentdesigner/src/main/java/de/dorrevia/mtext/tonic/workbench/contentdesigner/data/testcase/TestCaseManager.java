/*
 * Manages the editor's test cases for the template being edited. It loads them from a test case
 * file found from the current template file and tracks which one is active. It moves the document
 * root's part instance between the root and the active test case. On a switch or a content update,
 * the root's instance goes back to a test case, the data binding runs for the active one, and that
 * test case's instance is placed on the root. Save writes all test cases as pretty-printed UTF-8
 * XML, and most operations do nothing unless the editor allows test cases and they were loaded.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplateContext;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceDefinitionStore;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.IDataSourceDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class TestCaseManager
{
    private ContentDesigner mEditor;
    /**
     * Stays null until loadTestCases runs while the editor allows test cases; allowTestCases
     * checks for null, so it is the gate for most methods.
     */
    private TestCases mTestCases;

    public TestCaseManager( ContentDesigner editor )
    {
        mEditor = editor;
        // Loading happens at construction, so the editor must already be able to report its
        // current template file.
        loadTestCases();
    }

    /**
     * If the editor does not allow test cases, any previously loaded test cases are kept, not
     * cleared.
     */
    public void loadTestCases()
    {
        if ( mEditor.allowTestCases() )
        {
            mTestCases = TonicWorkbenchCommonUtils.loadTestCases( getTestCasesFile() );
	    }
	}

    /**
     * The tested file is the editor's current file, while the test case file comes from the
     * current template file; the two need not be the same.
     */
    public IFile getTestedFile()
    {
        return mEditor.getCurrentFile();
    }
    
    protected IFile getTestCasesFile()
    {
        IFile currentFile = mEditor.getCurrentTemplateFile();
        return TonicWorkbenchCommonUtils.getTestCaseFile( currentFile );
    }

    public TestCases getTestCases()
    {
        return mTestCases;
    }
    
    /**
     * Has a side effect: if nothing is active but test cases exist, the first one is activated and
     * returned. Many query methods call this, so a query alone can change the active test case.
     * Returns null when test cases are not allowed or the list is empty.
     */
    public TestCase getActiveTestCase()
    {
        TestCase activeTestCase = null;
        if ( allowTestCases() )
        {
            activeTestCase = mTestCases.getActiveTestCase();
            if ( ( activeTestCase == null ) && ( mTestCases.size() > 0 ) )
            {
                activeTestCase = mTestCases.activateTestCase( mTestCases.get( 0 ) );
            }
        }
        return activeTestCase;
    }

    /**
     * Returns true only if the data binding actually ran for the newly active test case. The root
     * still gets that test case's instance when the binding did not run. With returnInstance
     * false, the root's current instance is not handed back to the test case that was active
     * before.
     */
    public boolean changeTestCase( Root root, TestCase testCase, boolean returnInstance )
    {
        boolean result = false;
        if ( allowTestCases() && ( root != null ) )
        {
            // This call may itself activate the first test case, which then receives the root's
            // instance below.
            TestCase currentTestCase = getActiveTestCase();
            if ( returnInstance && ( currentTestCase != null ) )
            {
                RootPartInstance rootInstance = root.getRootPartInstance();
                currentTestCase.returnRootPartInstance( rootInstance );
            }
            // If activation yields null, the root is left unchanged and false is returned.
            currentTestCase = mTestCases.activateTestCase( testCase );
            if ( currentTestCase != null )
            {
                // ensure the data binding is up to date
                mEditor.updateDataBinding();
                // Not forced, so the binding runs only when the test case is marked as needing it.
                result = executeDataBinding( false, false );
                // and copy the result content to the root part:
                changeRootPartInstance( root, currentTestCase );
            }
        }
        return result;
    }
    
    /**
     * Puts the test case's own instance on the root, the last step of changeTestCase and
     * contentUpdated.
     */
    private void changeRootPartInstance( Root root, TestCase currentTestCase )
    {
        RootPartInstance testCaseInstance = currentTestCase.getRootPartInstance();
        root.changeRootPartInstance( testCaseInstance );
    }

    // Called when the content has been updated.
    public void contentUpdated( Root root )
    {
        // The order matters: the root's instance goes to the test case first, the binding then
        // runs on it, and only then is the result placed back on the root.
        if ( allowTestCases() && ( root != null ) )
        {
            // Copy the current content to the test case instance
            TestCase currentTestCase = getActiveTestCase();
            if ( currentTestCase != null )
            {
                if ( root.getRootPartInstance() != null )
                {
                    currentTestCase.returnRootPartInstance( root.getRootPartInstance() );
                }

                // Execute the data binding even if the test case is not marked for it
                executeDataBinding( true, false );
                
                changeRootPartInstance( root, currentTestCase );
            }
        }
    }

    /**
     * Reports clean when nothing is loaded or test cases are not allowed, even if the test case
     * collection is flagged dirty.
     */
    public boolean isDirty()
    {
        if ( ( mTestCases != null ) && mTestCases.isDirty() && allowTestCases() )
        {
            return true;
        }
        return false;
    }
    
    /**
     * The change event is fired so the editor asks isDirty again; nothing happens at all when test
     * cases are not allowed.
     */
    public void setDirty( boolean dirty )
    {
        if ( allowTestCases() )
        {
            if ( mTestCases != null )
            {
                mTestCases.setDirty( dirty );
            }
            mEditor.fireDirtyPropertyChange();
        }
    }

    /**
     * Hands the root's instance to the active test case, serializes all test cases and writes the
     * file. The finally block puts that same instance back on the root whether or not the write
     * succeeded.
     */
    public void save( IProgressMonitor monitor, Root currentRoot )
    {
        if ( allowTestCases() )
        {
            TestCase activeTestCase = getActiveTestCase();
            if ( activeTestCase != null )
            {
                if ( currentRoot != null )
                {
                    RootPartInstance currentRootPartInstance = currentRoot.getRootPartInstance();
                    try
                    {
                        // Update the active test case RootPartInstance
                        if ( currentRootPartInstance != null )
                        {
                            // The two false arguments select the save variant of
                            // returnRootPartInstance, unlike the one- and two-argument calls used
                            // when switching or binding.
                            activeTestCase.returnRootPartInstance( currentRootPartInstance, false, false );
                        }
                        IFile testCasesFile = getTestCasesFile();
                        if ( testCasesFile != null )
                        {
                            try
                            {
                                // Serialization goes into a memory buffer first, so a
                                // serialization error is caught before the workspace file is
                                // touched.
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter( out, "UTF-8" );
                                try
                                {
                                    PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter( streamWriter );
                                    new Writer().write( mTestCases, new XMLStreamWriterOutput( prettyPrintWrapper ) );
                                }
                                finally
                                {
                                    // The writer is closed in finally even if serialization
                                    // throws, before the buffer is read.
                                    streamWriter.close();
                                }
                                ByteArrayInputStream in = new ByteArrayInputStream( out.toByteArray() );
                                try
                                {
                                    if ( testCasesFile.exists() )
                                    {
                                        // IFile.FORCE writes the contents even when the workspace
                                        // copy is not in sync with the file system; a missing file
                                        // is created with force set.
                                        testCasesFile.setContents( in, IFile.FORCE, monitor );
                                    } else
                                    {
                                        testCasesFile.create( in, true, monitor );
                                    }
                                }
                                finally
                                {
                                    in.close();
                                    out.close();
                                }
                            }
                            catch (XMLStreamException | SerializationException | IOException | CoreException e)
                            {
                                CommonPlugin.logError( getClass(), "Error saving test cases file." , e );
                                // Returning here skips setDirty(false) below; the restore in the
                                // outer finally still runs.
                                return;
                            }
                        }
                    }
                    finally
                    {
                        if ( currentRootPartInstance != null )
                        {
                            currentRoot.changeRootPartInstance( currentRootPartInstance );
                        }
                    }
                }
            }
            // Runs whenever test cases are allowed, including when there is no active test case or
            // root, but not after a write error, which leaves the test cases dirty.
            setDirty( false );
        }
    }

    /**
     * Both the editor's permission and loaded test cases are required.
     */
    public boolean allowTestCases()
    {
        if ( mEditor.allowTestCases() && ( mTestCases != null ) )
        {
            return true;
        }
        return false;
    }

    /**
     * At least two test cases must exist, so the last remaining test case can never be deleted.
     */
    public boolean canDeleteTestCase()
    {
        TestCase activeTestCase = getActiveTestCase();
        if ( allowTestCases() && ( activeTestCase != null ) && ( mTestCases.size() > 1 ) )
        {
            return true;
        }
        return false;
    }

    public boolean canEditTestCase()
    {
        TestCase activeTestCase = getActiveTestCase();
        if ( allowTestCases() && ( activeTestCase != null ) )
        {
            return true;
        }
        return false;
    }

    /**
     * The dialog edits the active test case. On OK with a result, the active name is set from the
     * name current has once the dialog closes, and the collection is flagged dirty. Returns null
     * on cancel.
     */
    public TestCase editActiveTestCase()
    {
        TestCase current = getActiveTestCase();
        TestCaseDialog dialog = new TestCaseDialog( getShell(), mEditor );
        dialog.setTestCase( current );
        if ( dialog.open() == Dialog.OK )
        {
            TestCase result = dialog.getTestCase();
            if ( result != null )
            {
                mTestCases.setActiveTestCaseName( current.getName() );
                setDirty( true );
            }
            return result;
        }
        return null;
    }

    protected Shell getShell()
    {
        return mEditor.getEditorSite().getShell();
    }

    /**
     * Returns true if a test case has been deleted and false otherwise.
     */
    public boolean deleteActiveTestCase()
    {
        // The same rule as canDeleteTestCase applies here; it returns false without a dialog when
        // one or no test case exists.
        TestCase current = getActiveTestCase();
        if ( ( current != null ) && ( mTestCases.size() > 1 ) )
        {
            if ( MessageDialog.openConfirm( getShell(), Messages.getString( "TestCasesManager.DeleteTestCaseTitle" ), MessageFormat.format( Messages.getString( "TestCasesManager.DeleteTestCase" ), current.getName() ) ) )
            {
                // Removing does not pick a new active test case here; the next getActiveTestCase
                // call falls back to the first one if none is active.
                mTestCases.remove( current );
                setDirty( true );
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the dialog TestCaseDialog, returns non null if a new test case
     * has been created.
     */
    public TestCase addTestCase()
    {
        // No test case is passed to the dialog. Only the dirty flag is set here; this method does
        // not add or activate the result itself.
        TestCaseDialog dialog = new TestCaseDialog( getShell(), mEditor );
        if ( dialog.open() == Dialog.OK )
        {
            TestCase result = dialog.getTestCase();
            if ( result != null )
            {
                setDirty( true );
            }
            return result;
        }
        return null;
    }

    /**
     * Return test case with the given name, ignoring case; this returns the first test case 
     * that has the name given if more than one test case exists with that name.
     */
    public TestCase getByName( String name )
    {
        // Unlike most methods, there is no allowTestCases check, so test cases must be loaded. A
        // null name matches nothing, because equalsIgnoreCase returns false for null.
        for ( TestCase tc : mTestCases.getTestCases() )
        {
            String n = tc.getName();
            if ( ( n != null ) && n.equalsIgnoreCase( name ) )
            {
                return tc;
            }
        }
        return null;
    }

    /**
     * Returns a list of data source names.
     */
    public List<String> getDataSourceNames()
    {
        return mEditor.getDataSourceNames();
    }

    /**
     * Returns a list of all data binding mapping parameter names.
     */
    public List<String> getMappingParameterNames()
    {
        return mEditor.getMappingParameterNames();
    }

    /**
     * Return true if test case to execute data binding is available and
     * false otherwise.
     */
    public boolean canExecuteDataBinding()
    {
        // Because getActiveTestCase may activate the first test case, this can return true even
        // when nothing was active before the call.
        TestCase activeTestCase = getActiveTestCase();
        if ( activeTestCase != null )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the root part instance resulting from executing the data binding
     * with the active test case, or null if there is no active test case.
     */
    public RootPartInstance getDefaultActiveRootPartInstance()
    {
        TestCase activeTestCase = getActiveTestCase();
        if ( activeTestCase != null )
        {
            // The binding runs unconditionally here. The result is returned without being stored
            // on the test case, and the need-execute flag is left unchanged.
            DocumentDataBinding dataBinding = getDataBinding();
            return mEditor.executeDataBinding( dataBinding, activeTestCase );
        }
        return null;
    }

    /**
     * Executes the data binding for the currently active test case.
     * If forceExecute is false then the data binding is executed only if the test case
     * is marked as needExecuteDataBinding. If resetChangedValues is true and the
     * data binding returns an instance then dirty is flagged, too.
     * @param forceExecute whether to force data binding execution or not
     * @param resetChangedValues whether to reset the changed values or not
     * @return true if the data binding has been executed
     */
    public boolean executeDataBinding( boolean forceExecute, boolean resetChangedValues )
    {
        // Example: with forceExecute false and the test case not marked as needing execution,
        // nothing runs and false is returned. With forceExecute true, it runs and returns true
        // even if the result instance is null.
        TestCase activeTestCase = getActiveTestCase();
        if ( activeTestCase != null )
        {
            DocumentDataBinding dataBinding = getDataBinding();
            if ( forceExecute || activeTestCase.isNeedExecuteDataBinding() )
            {
                // Errors are ignored only when the test case already has an instance. The finally
                // block below always resets this global designer setting to false.
                ContentDesignerPlugin.getDefault().getDesignerSupport().setIgnoreErrors( activeTestCase.getRootPartInstance() != null );
                try
                {
                    RootPartInstance instance = mEditor.executeDataBinding( dataBinding, activeTestCase );
                    if ( instance != null )
                    {
                        // The flag is cleared only when an instance came back, so a null result
                        // leaves the test case marked for another run.
                        activeTestCase.returnRootPartInstance( instance, resetChangedValues );
                        activeTestCase.setNeedExecuteDataBinding( false );
                        if ( resetChangedValues )
                        {
                            // Flag the test cases as dirty:
                            setDirty( true );
                        }
                    }
                }
                finally
                {
                    ContentDesignerPlugin.getDefault().getDesignerSupport().setIgnoreErrors( false );
                }
                return true;
            }
        }
        return false;
    }

    private DocumentDataBinding getDataBinding()
    {
        return mEditor.getDataBinding();
    }

    public void initForceVisibility( AbstractPart part )
    {
        if ( allowTestCases() )
        {
            // Applies the part to each loaded test case, not just the active one.
            for ( TestCase testCase : mTestCases.getTestCases() )
            {
                testCase.initForceVisibility( part );
            }
        }
    }

    public void updateForceVisibilityPositions()
    {
        if ( allowTestCases() )
        {
            for ( TestCase testCase : mTestCases.getTestCases() )
            {
                // Every test case is updated, each with the argument true.
                testCase.updateForceVisibilityPositions( true );
            }
        }
    }

    /**
     * Sets all data sources the document needs on the data binding and fills
     * them and the mapping parameters with the given test case values.
     */
    public static boolean fillDataBindingProperties( TestCase testCase, DocumentDataBinding dataBinding )
    {
        // Returns false, leaving the binding untouched, when the test case has no data source
        // properties. It returns false after showing an error when creating a data source throws;
        // data sources set on earlier iterations stay set.
        DataSourceProperties dataSourceProperties = testCase.getDataSourceProperties();
        if ( dataSourceProperties != null )
        {
            // Fill the data mapping properties
            Iterator<String> iterator = dataBinding.getDataSourceNames();
            while ( iterator.hasNext() )
            {
                String dataSourceName = iterator.next();
                // These are the data source definition kinds the store considers: file, XSD, JSON
                // and JSON schema definitions.
                String[] ids = new String[] { "de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition",
                                            "de.dorrevia.mtext.workbench.datamapping.XSDDataSourceDefinition",
                                            "de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition",
                                            "de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition" };
                DataSourceDefinitionStore dataSourceDefStore = new DataSourceDefinitionStore( dataSourceName, dataSourceProperties, ids );
                // The definition at the store's last active index is used after its default config
                // values are loaded into it.
                int index = dataSourceDefStore.getLastActiveIndex();
                dataSourceDefStore.loadDefaultConfigValues( index );
                IDataSourceDefinition dataSourceDefinition = dataSourceDefStore.get( index );

                DataSource dataSource = null;
                // The key is the data source name plus ".FILE_NAME"; for a data source named
                // "customer" it reads "customer.FILE_NAME".
                String dataSourceFileName = dataSourceProperties.getProperty( dataSourceName + ".FILE_NAME" );
                try
                {
                    dataSource = dataSourceDefinition.createDataSource( null );
                }
                catch ( Exception e )
                {
                    String msg = Messages.format( "ContentDesigner.CreateDatasourceFailed", dataSourceFileName, dataSourceName ); //$NON-NLS-1$
                    msg = msg + " (" + e.getLocalizedMessage() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                    CommonPlugin.logError( TestCaseManager.class, msg, e );
                    CommonPlugin.errorMessage( TestCaseManager.class, Messages.getString( "ContentDesigner.ErrorMsgTitle" ), msg );
                    return false;
                }
                // A null data source is an error only when a file name is configured; with no file
                // name, null is set as the data source.
                if ( ( dataSource == null ) && !Utils.isEmpty( dataSourceFileName ) )
                {
                    throw new IllegalStateException( Messages.format( "ContentDesigner.CreateDatasourceFailed", dataSourceFileName, dataSourceName ) ); //$NON-NLS-1$
                }
                dataBinding.setDataSource( dataSourceName, dataSource );
            }
            // Fill the mapping parameters
            Iterator<String> iterator1 = dataBinding.getParameterNames();
            while ( iterator1.hasNext() )
            {
                String paramName = iterator1.next();
                String value = DataBindingProperties.getTestParameter( paramName, dataSourceProperties );
                // Null or empty test values are skipped, so the binding keeps whatever value that
                // parameter already had.
                if ( ( value != null ) && ( value.length() > 0 ) )
                {
                    dataBinding.setParameter( paramName, value );
                }
            }
            return true;
        }
        return false;
    }

    public boolean hasEnabledTestCasesActions()
    {
        // Test case actions are enabled when no model-editing template context is registered or
        // the registered one is inactive.
        ModelEditingTemplateContext modelEditingTemplateContext = (ModelEditingTemplateContext)ContextRegistry.getInstance().get( ModelEditingTemplateContext.class );
        return ( ( modelEditingTemplateContext == null ) || !modelEditingTemplateContext.isActive() );
    }
}
