/*
 * Launches a file from either a structured selection or an editor. Both are reduced to a single
 * workspace IFile, an existing matching launch configuration is reused or a new one is created,
 * and the result is handed to DebugUITools. Subclasses decide the configuration type, how
 * configurations match a file and how a new one is built. This base fixes the order: find, then
 * choose or create, then launch. The same matching also answers the ILaunchShortcut2 queries, and
 * a helper resolves which test document and test scenario belong to a launched file based on its
 * workbench resource type.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.debug.ui.ILaunchShortcut2;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Base class for launch shortcuts. This class handles basic launch tasks
 * common to the concrete launch shortcuts.
 *
 */
public abstract class AbstractLaunchShortcut implements ILaunchShortcut, ILaunchShortcut2 {

    /**
     * Prompts the user to choose one of the given launch configurations.
     *
     * @return The launch configuration chosen by the user
     * @throws OperationCanceledException if the user cancels the dialog
     */
    protected ILaunchConfiguration chooseConfiguration(List configList) throws OperationCanceledException {
        // The presentation supplies labels for the listed configurations and is disposed right
        // after the modal dialog closes, whether the user confirmed or cancelled.
        IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
        dialog.setElements(configList.toArray());
        dialog.setTitle(Messages.getString("LaunchShortcut.SELECT_CONFIGURATION_TITLE"));
        dialog.setMessage(Messages.getString("LaunchShortcut.SELECT_CONFIGURATION_MESSAGE"));
        dialog.setMultipleSelection(false);
        int result = dialog.open();
        labelProvider.dispose();
        // With multiple selection off, the first result is the one configuration picked. Any other
        // dialog outcome becomes OperationCanceledException, which neither launch method catches,
        // so a cancel leaves the launch by exception before any configuration is created or
        // launched.
        if (result == Window.OK) {
            return (ILaunchConfiguration) dialog.getFirstResult();
        }
        throw new OperationCanceledException();
    }

    protected Shell getShell() {
        return MTextDebugPlugin.getActiveWorkbenchShell();
    }

    protected ILaunchManager getLaunchManager() {
        return DebugPlugin.getDefault().getLaunchManager();
    }

    protected abstract ILaunchConfigurationType getConfigurationType();

    /**
     * selectedFile may be null when the selection or editor did not resolve to a file; it is
     * passed unchanged to findAllLaunchConfigurations.
     */
    protected ILaunchConfiguration findLaunchConfiguration(final IFile selectedFile,
                                                           final ILaunchConfigurationType configType) throws OperationCanceledException {
        List<ILaunchConfiguration> candidateConfigs = findAllLaunchConfigurations(selectedFile, configType);

        // If there is exactly one config for the file, return it.
        // If there is more than one, prompt the user to choose one.
        // Otherwise return null.
        int candidateCount = candidateConfigs.size();

        if (candidateCount == 1) {
            return candidateConfigs.get(0);
        }

        if (candidateCount > 1) {
            return chooseConfiguration(candidateConfigs);
        }

        return null;
    }

    protected abstract List<ILaunchConfiguration> findAllLaunchConfigurations(final IFile selectedFile,
                                                                              final ILaunchConfigurationType configType);

    /**
     * @see ILaunchShortcut#launch(ISelection, String)
     */
    @Override
    public void launch(ISelection selection, String mode) {
        // Both launch entry points share one sequence: resolve the file, look for an existing
        // configuration, create one only when none matched, and launch only if a configuration
        // exists, so a null from createConfiguration silently skips the launch.
        IFile launchableFile = getLaunchableFile(selection);
        ILaunchConfiguration config = findLaunchConfiguration(launchableFile, getConfigurationType());
        if (config == null) {
            config = createConfiguration(launchableFile);
        }
        if (config != null) {
            DebugUITools.launch(config, mode);
        }
    }

    protected abstract ILaunchConfiguration createConfiguration(IFile file);

    /**
     * Same flow as the selection variant, but the file comes from the editor's input.
     */
    public void launch(IEditorPart editor, String mode) {
        IFile launchableFile = getLaunchableFile(editor);
        ILaunchConfiguration config = findLaunchConfiguration(launchableFile, getConfigurationType());
        if (config == null) {
            config = createConfiguration(launchableFile);
        }
        if (config != null) {
            DebugUITools.launch(config, mode);
        }
    }

    // ------------------- ILaunchShortcut2 ---------------------------------

    public ILaunchConfiguration[] getLaunchConfigurations(ISelection selection) {
        // Returns every matching configuration without prompting; the target array is sized to the
        // list so toArray fills it exactly.
        List<ILaunchConfiguration> result = findAllLaunchConfigurations(getLaunchableFile(selection),
                getConfigurationType());
        return result.toArray(new ILaunchConfiguration[result.size()]);
    }

    public ILaunchConfiguration[] getLaunchConfigurations(IEditorPart editorpart) {
        List<ILaunchConfiguration> result = findAllLaunchConfigurations(getLaunchableFile(editorpart),
                getConfigurationType());
        return result.toArray(new ILaunchConfiguration[result.size()]);
    }

    /**
     * Only a structured selection of exactly one element is considered; empty, multiple or
     * non-structured selections give null. The element is tried as a resource, then adapted to
     * IResource, then adapted to an editor whose input supplies the file.
     */
    public IResource getLaunchableResource(ISelection selection) {
        if (selection instanceof IStructuredSelection ss) {
            if (ss.size() == 1) {
                Object element = ss.getFirstElement();
                if (element instanceof IResource) {
                    return (IResource) element;
                }
                if (element instanceof IAdaptable) {
                    IAdaptable adaptable = (IAdaptable) element;
                    IResource resource = (IResource) adaptable.getAdapter(IResource.class);
                    if (resource != null) {
                        return resource;
                    }
                    IEditorPart editor = (IEditorPart) adaptable.getAdapter(IEditorPart.class);
                    if (editor != null) {
                        return getLaunchableResource(editor);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only file-based editor inputs yield a resource; any other input type gives null.
     */
    public IResource getLaunchableResource(IEditorPart editorpart) {
        IEditorInput editorInput = (IEditorInput) editorpart.getAdapter(IEditorInput.class);
        if (editorInput instanceof IFileEditorInput) {
            return ((IFileEditorInput) editorInput).getFile();
        }
        return null;
    }

    /**
     * Narrows the resource to a file; folders and projects count as no launchable file and give
     * null.
     */
    IFile getLaunchableFile(ISelection selection) {
        IResource result = getLaunchableResource(selection);
        if (result instanceof IFile) {
            return (IFile) result;
        }
        return null;
    }

    IFile getLaunchableFile(IEditorPart editorpart) {
        IResource result = getLaunchableResource(editorpart);
        if (result instanceof IFile) {
            return (IFile) result;
        }
        return null;
    }

    /**
     * A class holding the resolved test document file and the resolved test
     * scenario name for a given file.
     */
    static class TestDocumentFile {

        /**
         * mScenario is null when no scenario applies, for example for document files.
         */
        private final IFile mTestFile;
        private final String mScenario;

        public TestDocumentFile(IFile testFile, String scenario) {
            mTestFile = testFile;
            mScenario = scenario;
        }

        public IFile getTestFile() {
            return mTestFile;
        }

        public String getScenario() {
            return mScenario;
        }
    }

    /**
     * Resolves the test document file and test scenario for the specified
     * launchable file.
     *
     * @return the resolved test document file, or null if a template has no
     *         test data binding file
     * @throws CoreException
     * @throws IOException
     */
    TestDocumentFile findTestDocumentFile(final IFile launchableFile) throws CoreException, IOException {
        // A null file is not an error here: it yields a pair with both parts null, unlike the null
        // return used for a template without a test data binding file.
        if (launchableFile == null) {
            return new TestDocumentFile(null, null);
        }
        WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(launchableFile);
        // Documents and document containers are themselves the test document and carry no
        // scenario.
        if (WorkbenchResourceType.DOCUMENT.equals(resourceType)
                || WorkbenchResourceType.DOCUMENT_CONTAINER.equals(resourceType)) {
            return new TestDocumentFile(launchableFile, null);
        } else {
            IFile testDocumentFile = null;
            String scenario = null;
            if (WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(resourceType)
                    || WorkbenchResourceType.TEMPLATE.equals(resourceType)) {
                // A template names its test data binding file through its properties, and without
                // one there is nothing to run, signalled by returning null. A data binding file is
                // used directly.
                if (WorkbenchResourceType.TEMPLATE.equals(resourceType)) {
                    testDocumentFile = TemplateProperties.getTestDataBindingFile(launchableFile);
                    if (testDocumentFile == null) {
                        return null;
                    }
                } else {
                    testDocumentFile = launchableFile;
                }
                DataBindingProperties dataBindingProperties = DataBindingProperties.getDataBindingProperties(
                        testDocumentFile);
                // The active test scenario name is read from the data binding properties, which
                // are released in finally even when loading throws.
                try {
                    dataBindingProperties.load(null);
                    scenario = dataBindingProperties.getTestActiveScenarioName();
                } finally {
                    if (dataBindingProperties != null) {
                        dataBindingProperties.release();
                    }
                }
            } else {
                // Any other resource type takes both the test document and the scenario name from
                // its model properties.
                ModelProperties modelProperties = ModelProperties.getModelProperties(launchableFile);
                try {
                    modelProperties.load(null);
                    testDocumentFile = modelProperties.getTestDocumentFile();
                    scenario = modelProperties.getTestScenarioName();
                } finally {
                    if (modelProperties != null) {
                        modelProperties.release();
                    }
                }
            }
            // If the recorded test document does not exist, it is looked up again in the launching
            // file's project with the same full path; the lookup replaces it only when that file
            // exists, otherwise the missing file is returned as is.
            if (testDocumentFile != null && (!testDocumentFile.exists())) {
                IFile lookup = launchableFile.getProject().getFile(testDocumentFile.getFullPath());
                if (lookup.exists()) {
                    testDocumentFile = lookup;
                }
            }
            return new TestDocumentFile(testDocumentFile, scenario);
        }
    }

    /**
     * Null-safe equality: compare(null, null) is true, compare(null, "a") is false, and
     * compare("a", "a") is true through equals.
     */
    protected boolean compare(String s1, String s2) {
        if (s1 == null) {
            if (s2 == null) {
                return true;
            }
            return false;
        }
        return s1.equals(s2);
    }
}
