/*
 * Finds or creates explain launch configurations for a selected file, based on the test document
 * that findTestDocumentFile resolves for it. Unlike the preview and create-document shortcuts,
 * matching is driven by a stored useTemplateDocument flag rather than by whether the location is
 * empty. createConfiguration must therefore set that flag together with the location and scenario,
 * or its configurations are not found again. New configurations also get fixed values for
 * updateTemplate and closeAfterExplain.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.MessageDialog;

public class ExplainLaunchShortcut extends AbstractLaunchShortcut
{

    public static String EXPLAIN_LAUNCH_SHORTCUT_ID =
            "de.dorrevia.mtext.workbench.debug.explainCurrentShortcut"; //$NON-NLS-1$

    public ExplainLaunchShortcut()
    {
    }

    @SuppressWarnings("unchecked")
    protected List<ILaunchConfiguration> findAllLaunchConfigurations(IFile selectedFile,
                                                                     ILaunchConfigurationType configType)
    {
        // Returned as the immutable empty list when there is no test document or when an exception
        // is thrown first.
        List<ILaunchConfiguration> candidateConfigs = Collections.EMPTY_LIST;
				try {
            ILaunchConfiguration[] configs = null;
            IFile testFile;
            String scenario;

            TestDocumentFile testDocument = findTestDocumentFile(selectedFile);
            if (testDocument == null) { return candidateConfigs; }
            testFile = testDocument.getTestFile();
            scenario = testDocument.getScenario();

            configs =
                    DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(
                                                                                        configType);
            candidateConfigs = new ArrayList<ILaunchConfiguration>(configs.length);
            for (int i = 0; i < configs.length; i++) {
                ILaunchConfiguration config = configs[i];
                if (config.getType().equals(configType)) {
                    boolean add = false;
                    // With the flag set, only the stored location and scenario decide the match;
                    // without it the stored location is ignored, and the configuration matches any
                    // selection whose test document has no test file.
                    if (config.getAttribute("useTemplateDocument", false)) { //$NON-NLS-1$
                        // A null selection never matches a configuration that uses a template
                        // document.
                        if (selectedFile != null) {
                            String location = config.getAttribute("templateDocumentLocation", //$NON-NLS-1$
                                                                  ""); //$NON-NLS-1$
                            IFile file =
                                    ResourcesPlugin.getWorkspace().getRoot().getFile(
                                                                                     new Path(
                                                                                         location));
                            String selScenario =
                                    config.getAttribute("scenario", (String)null); //$NON-NLS-1$
                            // For example, a stored path to an existing a.xml matches only when
                            // the test file is that same a.xml and compare accepts the two
                            // scenarios.
                            add = file.exists() && file.equals(testFile) &&
                                    compare(scenario, selScenario);
                        }
                    } else {
                        add = selectedFile != null && testFile == null;
                    }
                    if (add) {
                        candidateConfigs.add(config);
                    }
                }
            }
        } catch (CoreException e) {
            // Errors are only logged; configurations collected before the failure are still
            // returned.
            MTextDebugPlugin.logError(this.getClass(), e.getMessage(), e);
        } catch (IOException e) {
            MTextDebugPlugin.logError(this.getClass(), e.getMessage(), e);
        }
        return candidateConfigs;
    }

    @Override
    protected ILaunchConfigurationType getConfigurationType()
    {
        return getLaunchManager().getLaunchConfigurationType("de.dorrevia.mtext.workbench.debug.explainConfiguration"); //$NON-NLS-1$
    }

    /**
     * Without a test document for launchableFile, or on a CoreException or IOException, an error
     * dialog is shown and null is returned.
     */
    protected ILaunchConfiguration createConfiguration(IFile launchableFile)
    {
		ILaunchConfiguration config = null;
		ILaunchConfigurationWorkingCopy wc = null;

		try {
			TestDocumentFile testDocument = findTestDocumentFile(launchableFile);
			if (testDocument == null) {
				MessageDialog.openError(getShell(), "Error launching explain", "No test document found."); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			IFile testFile = testDocument.getTestFile();
			String scenario = testDocument.getScenario();
			
			ILaunchConfigurationType configType = getConfigurationType();
			// findAllLaunchConfigurations reads this flag, so a configuration saved without a test
			// file is later matched by the flag-off branch.
			boolean useTemplateDoc = testFile != null;
			// With no test file a fixed name is used; otherwise the test file name and the
			// scenario fill the message, a null scenario being passed as an empty string.
			String launchName = testFile == null ? Messages.getString("ExplainLaunchShortcut.EXPLAIN_AUTOCONFIG_NAME") //$NON-NLS-1$
					: Messages.format("ExplainLaunchShortcut.EXPLAIN_USING_TEST_DOCUMENT", testFile.getName(),
							scenario == null ? "" : scenario); //$NON-NLS-1$

			// A null container stores the configuration locally, and the name is made unique among
			// existing configurations.
			wc = configType.newInstance(null, getLaunchManager().generateUniqueLaunchConfigurationNameFrom(launchName));
			wc.setAttribute("useTemplateDocument", useTemplateDoc); //$NON-NLS-1$
			wc.setAttribute("templateDocumentLocation", testFile != null ? testFile.getFullPath().toString() : ""); //$NON-NLS-1$ //$NON-NLS-2$
			wc.setAttribute("scenario", scenario); //$NON-NLS-1$
			// These two flags are fixed for configurations made by the shortcut and do not depend
			// on the selected file.
			wc.setAttribute("updateTemplate", false); //$NON-NLS-1$
			wc.setAttribute("closeAfterExplain", true); //$NON-NLS-1$

			// config is assigned only here, so any exception above leaves null as the result.
			config = wc.doSave();

		} catch (CoreException exception) {
			MessageDialog.openError(getShell(), "Error launching explain", exception.getStatus().getMessage()); //$NON-NLS-1$
		} catch (IOException exception) {
			MessageDialog.openError(getShell(), "Error launching explain", exception.getMessage()); //$NON-NLS-1$
		}

		return config;
	}

}
