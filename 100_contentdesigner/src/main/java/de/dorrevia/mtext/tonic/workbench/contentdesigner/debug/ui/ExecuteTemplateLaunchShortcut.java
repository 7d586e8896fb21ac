/*
 * Implements the run/debug shortcut that launches a template from a selection or an open editor.
 * Both launch paths resolve a workspace file and look for saved execute-template configurations
 * whose stored location and test case match that template and its active test case. One match is
 * launched directly, several let the user pick, and with none createConfiguration builds and saves
 * a new one. TestDocumentFile carries the template and its active test-case name out of
 * findTestDocumentFile. The attribute keys match those written by ExecuteTemplateConfigurationTab.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.ui;

import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class ExecuteTemplateLaunchShortcut implements ILaunchShortcut
{
    /**
     * A null file from an unusable selection finds no candidates; createConfiguration then shows
     * an error and returns null, so nothing is launched. An OperationCanceledException from the
     * choice dialog is not caught here.
     */
    public void launch(ISelection selection, String mode)
    {
        IFile launchableFile = getLaunchableFile(selection);
        ILaunchConfiguration config = findLaunchConfiguration(launchableFile, getConfigurationType());
        if (config == null)
        {
            config = createConfiguration(launchableFile);
        }
        if (config != null)
        {
            DebugUITools.launch(config, mode);
        }
    }

    /**
     * Same flow as the selection variant, starting from the file behind the editor input.
     */
    public void launch(IEditorPart editor, String mode)
    {
        IFile launchableFile = getLaunchableFile(editor);
        ILaunchConfiguration config = findLaunchConfiguration(launchableFile, getConfigurationType());
        if (config == null)
        {
            config = createConfiguration(launchableFile);
        }
        if (config != null)
        {
            DebugUITools.launch(config, mode);
        }
    }

    /**
     * Tries to determine a launchable <tt>IFile</tt> from the selection.
     *
     * @param selection
     *
     * @return A launchable <tt>IFile</tt> or <tt>null</tt>.
     */
    IFile getLaunchableFile(ISelection selection)
    {
        IResource result = getLaunchableResource(selection);
        // Folders and projects are resources too, so anything other than a file yields null.
        if (result instanceof IFile)
        {
            return (IFile) result;
        }
        return null;
    }

    /**
     * Tries to determine a launchable <tt>IFile</tt> from the editor part.
     *
     * @param editorpart
     *
     * @return A launchable <tt>IFile</tt> or <tt>null</tt>.
     */
    IFile getLaunchableFile(IEditorPart editorpart)
    {
        IResource result = getLaunchableResource(editorpart);
        if (result instanceof IFile)
        {
            return (IFile) result;
        }
        return null;
    }

    /**
     * Returns the launchable resource based on the given selection, or
     * <code>null</code> if there is no launchable resource.
     *
     * @param selection
     *            a selection
     * @return a launchable resource or <code>null</code>
     */
    private IResource getLaunchableResource(ISelection selection)
    {
        // Only a structured selection of exactly one element is considered. It is used directly if
        // it is a resource; otherwise it is adapted to a resource, and failing that to an editor
        // part whose input file is used.
        if (selection instanceof IStructuredSelection)
        {
            IStructuredSelection ss = (IStructuredSelection) selection;
            if (ss.size() == 1)
            {
                Object element = ss.getFirstElement();
                if (element instanceof IResource)
                {
                    return (IResource) element;
                }
                if (element instanceof IAdaptable)
                {
                    // Adapters are tried in order, resource first, so an element that adapts to
                    // both is treated as a resource.
                    IResource resource = (IResource) ((IAdaptable) element).getAdapter(IResource.class);
                    if (resource != null)
                    {
                        return resource;
                    }
                    IEditorPart editor = (IEditorPart) ((IAdaptable) element).getAdapter(IEditorPart.class);
                    if (editor != null)
                    {
                        return getLaunchableResource(editor);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the resource against which a launched operation
     * should be performed, or <code>null</code> if there is no such
     * resource.
     *
     * @param editorpart
     *            the part
     * @return the resource or <code>null</code>
     */
    public IResource getLaunchableResource(IEditorPart editorpart)
    {
        // The part must not be null, since its input is read at once.
        IEditorInput editorInput = editorpart.getEditorInput();
        if (editorInput instanceof IFileEditorInput)
        {
            return ((IFileEditorInput) editorInput).getFile();
        }
        // no resource associated with the editor
        return null;
    }

    /**
     * Returns a configuration to launch, or <code>null</code>.
     *
     * @param selectedFile
     *            the file to launch
     * @param configType
     *            the launch configuration type
     * @return the configuration to launch or <code>null</code>
     * @throws OperationCanceledException
     *             if the user cancels
     */
    protected ILaunchConfiguration findLaunchConfiguration(IFile selectedFile, ILaunchConfigurationType configType) throws OperationCanceledException
    {
        // No candidates returns null so the caller creates a configuration; several candidates go
        // to the choice dialog, where cancelling raises OperationCanceledException.
        List<ILaunchConfiguration> candidateConfigs = findAllLaunchConfigurations(selectedFile, configType);
        int candidateCount = candidateConfigs.size();
        if (candidateCount == 1)
        {
            return candidateConfigs.get(0);
        }
        if (candidateCount > 1)
        {
            return chooseConfiguration(candidateConfigs);
        }
        return null;
    }

    /**
     * Show a selection dialog that allows the user to choose one of the specified
     * launch configurations and return the chosen config.
     *
     * @param configList
     * @return ILaunchConfiguration
     * @throws OperationCanceledException
     *             if the user cancelled the dialog
     */
    protected ILaunchConfiguration chooseConfiguration(List configList) throws OperationCanceledException
    {
        // The label provider is disposed as soon as the dialog closes, whatever its result. Only
        // OK returns a choice; anything else raises OperationCanceledException.
        IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
        ElementListSelectionDialog dialog= new ElementListSelectionDialog(getShell(), labelProvider);
        dialog.setElements(configList.toArray());
        dialog.setTitle(Messages.getString("LaunchShortcut.SELECT_CONFIGURATION_TITLE")); //$NON-NLS-1$
        dialog.setMessage(Messages.getString("LaunchShortcut.SELECT_CONFIGURATION_MESSAGE")); //$NON-NLS-1$
        dialog.setMultipleSelection(false);
        int result = dialog.open();
        labelProvider.dispose();
        if (result == Window.OK)
        {
            // Multiple selection is turned off above, so the first result is the one chosen
            // configuration.
            return (ILaunchConfiguration) dialog.getFirstResult();
        }
        throw new OperationCanceledException();
    }

    protected Shell getShell()
    {
        return ContentDesignerPlugin.getActiveWorkbenchShell();
    }
    
    private ILaunchManager getLaunchManager()
    {
        return DebugPlugin.getDefault().getLaunchManager();
    }

    private ILaunchConfigurationType getConfigurationType()
    {
        return getLaunchManager().getLaunchConfigurationType("de.dorrevia.mtext.tonic.workbench.debug.executeTemplateConfiguration");
    }

    /**
     * Creates and saves a configuration only for a template file. For a null file, or one that
     * findTestDocumentFile does not recognize, an error dialog is shown and null is returned, so
     * launch does nothing.
     */
    protected ILaunchConfiguration createConfiguration(IFile launchableFile)
    {
        ILaunchConfiguration config = null;
        ILaunchConfigurationWorkingCopy wc = null;
        try
        {
            TestDocumentFile testDocument = findTestDocumentFile(launchableFile);
            if (testDocument == null || testDocument.getTestFile() == null)
            {
                CommonPlugin.errorMessage(getClass(),
                        Messages.getString("ExecuteTemplateLaunchShortcut.CANNOT_LAUNCH_TEMPLATE_TITLE"),
                        Messages.getString("CreateDocumentLaunchShortcut.CANNOT_LAUNCH_TEMPLATE")
                );
                return null;
            }
            String tescase = testDocument.getTescase();
            IFile testFile = testDocument.getTestFile();
            ILaunchConfigurationType configType = getConfigurationType();
            // Example: a template file named report with active test case T1 gives a name built
            // from report and T1. Without an active test case an empty string is passed instead,
            // and generateUniqueLaunchConfigurationNameFrom adds a suffix if the name is already
            // taken.
            String launchName = Messages.format("ExecuteTemplateLaunchShortcut.EXECUTE_FILE",
                            testFile.getName(), (tescase == null ? "" : tescase));
            // A null container stores the configuration in the workspace metadata rather than as a
            // project file; doSave persists the working copy and returns the saved configuration
            // that is launched.
            wc = configType.newInstance(null, getLaunchManager()
                            .generateUniqueLaunchConfigurationNameFrom(launchName));
            // The full workspace path is stored, which the tab's location field and the matching
            // in findAllLaunchConfigurations both resolve back to a file.
            wc.setAttribute("templateDocumentLocation", testFile.getFullPath().toString());
            wc.setAttribute("testcase", tescase);
            config = wc.doSave();
        }
        catch (org.eclipse.core.runtime.CoreException exception)
        {
            // Failures while reading the test cases or saving are shown to the user and leave
            // config null, so nothing is launched.
            MessageDialog.openError(getShell(), "Error launching preview", exception.getStatus().getMessage());
        }
        catch (IOException exception)
        {
            MessageDialog.openError(getShell(), "Error launching preview", exception.getMessage());
        }
        return config;
    }

    /**
     * Collects saved configurations of the given type that point at the same existing template
     * file and store the same test-case name as the template's active one. A file of an
     * unrecognized type gives an empty list. On a CoreException or IOException the error is logged
     * and whatever was collected so far is returned.
     */
    protected List<ILaunchConfiguration> findAllLaunchConfigurations(IFile selectedFile, ILaunchConfigurationType configType)
    {
        List<ILaunchConfiguration> candidateConfigs = Collections.EMPTY_LIST;
        try
        {
            TestDocumentFile testDocument = findTestDocumentFile(selectedFile);
            if (testDocument == null)
            {
                return Collections.emptyList();
            }
            IFile testFile = testDocument.getTestFile();
            String tescase = testDocument.getTescase();
            ILaunchConfiguration[] configs = DebugPlugin
                    .getDefault().getLaunchManager()
                    .getLaunchConfigurations(configType);
            candidateConfigs = new ArrayList<ILaunchConfiguration>(configs.length);
            for (int i = 0; i < configs.length; i++)
            {
                ILaunchConfiguration config = configs[i];
                if (config.getType().equals(configType))
                {
                    boolean add = false;
                    String attributeDocLocation = config.getAttribute("templateDocumentLocation", "");
                    if (attributeDocLocation != null && !attributeDocLocation.equals(""))
                    {
                        if (selectedFile != null)
                        {
                            // The stored location is resolved as a workspace path. A configuration
                            // matches only if that file exists, equals the template and has an
                            // equal test case. Example: active test case T1 matches a
                            // configuration storing T1, while a template with no active test case
                            // matches only configurations that store none.
                            String location = config.getAttribute("templateDocumentLocation", "");
                            IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(location));
                            String selScenario = config.getAttribute("testcase", (String) null);
                            add = file.exists() && file.equals(testFile) && compare(tescase, selScenario);
                        }
                    }
                    else
                    {
                        add = selectedFile != null && testFile == null;
                    }
                    if (add)
                    {
                        candidateConfigs.add(config);
                    }
                }
            }
            return candidateConfigs;
        }
        catch (org.eclipse.core.runtime.CoreException e)
        {
            CommonPlugin.logError(getClass(), e.getMessage(), e);
        }
        catch (IOException e)
        {
            CommonPlugin.logError(getClass(), e.getMessage(), e);
        }
        return candidateConfigs;
    }

    /**
     * Null-safe equality: two nulls match, but a null against any string does not, so
     * compare(null, "T1") and compare("T1", null) are both false.
     */
    protected boolean compare(String s1, String s2)
    {
        if (s1 == null)
        {
            if (s2 == null)
            {
                return true;
            }
            return false;
        }
        return s1.equals(s2);
    }

    /**
     * Immutable pair of a template file and its active test-case name; either value may be null.
     */
    static class TestDocumentFile
    {
        private final IFile mTestFile;
        private final String mTestCase;
        
        public TestDocumentFile(IFile testFile, String scenario)
        {
            mTestFile = testFile;
            mTestCase = scenario;
        }
        
        public IFile getTestFile()
        {
            return mTestFile;
        }
        
        public String getTescase()
        {
            return mTestCase;
        }
    }
    
    /**
     * Returns a pair with both values null for a null file, null for files that are not templates,
     * and otherwise the template with its active test case's name, or null when none is active.
     * Callers treat a null result as an unsupported file and a null test file as nothing to
     * launch.
     */
    TestDocumentFile findTestDocumentFile(IFile launchableFile) throws org.eclipse.core.runtime.CoreException, IOException
    {
        if (launchableFile == null)
        {
            return new TestDocumentFile(null, null);
        }
        WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(launchableFile);
        if (WorkbenchResourceType.TONIC_TEMPLATE.equals(resourceType))
        {
            TestCases testCases = TonicWorkbenchCommonUtils.loadTestCases(TonicWorkbenchCommonUtils.getTestCaseFile(launchableFile));
            String tescaseName = testCases.getActiveTestCase() != null ? testCases.getActiveTestCase().getName() : null;
            return new TestDocumentFile(launchableFile, tescaseName);
        }
        else
        {
            return null;
        }
    }
}
