/*
 * Finds or creates preview launch configurations for a selected file, based on the test document
 * that findTestDocumentFile resolves for it. Unlike the create-document shortcut, a file without a
 * test document can still be launched: both methods then treat the test file as null and use
 * configurations with an empty location. findAllLaunchConfigurations matches on the stored
 * templateDocumentLocation and scenario, which createConfiguration and PreviewDocumentConfigTab
 * write.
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

public class PreviewLaunchShortcut extends AbstractLaunchShortcut
{

    public static String PREVIEW_LAUNCH_SHORTCUT_ID =
            "de.dorrevia.mtext.workbench.debug.previewCurrentShortcut"; //$NON-NLS-1$

	public PreviewLaunchShortcut()
	{
	}
	@Override
	protected ILaunchConfigurationType getConfigurationType()
	{
		return getLaunchManager().getLaunchConfigurationType("de.dorrevia.mtext.workbench.debug.previewConfiguration"); //$NON-NLS-1$
	}
	
	/**
	 * A launchable file without a test document gets a configuration without a location. On failure
	 * an error dialog is shown and null is returned.
	 */
	protected ILaunchConfiguration createConfiguration(IFile launchableFile)
	{
		ILaunchConfiguration config = null;
		ILaunchConfigurationWorkingCopy wc = null;
		
		try {
		
			TestDocumentFile testDocument = findTestDocumentFile(launchableFile);
			// Without a test document the configuration has no location, as in findAllLaunchConfigurations.
			String scenario = testDocument == null ? null : testDocument.getScenario();
			IFile testFile = testDocument == null ? null : testDocument.getTestFile();
			
            ILaunchConfigurationType configType = getConfigurationType();
            // With no test file a fixed name is used; otherwise the test file name and the
            // scenario fill the message, a null scenario being passed as an empty string.
            String launchName =
                    testFile == null ? Messages.getString("PreviewLaunchShortcut.PREVIEW_AUTOCONFIG_NAME") //$NON-NLS-1$
                            : Messages.format("PreviewLaunchShortcut.PREVIEW_USING_TEST_DOCUMENT", testFile.getName(), //$NON-NLS-1$
                                                                                                                       scenario == null ? "" : scenario); //$NON-NLS-1$
            
			// A null container stores the configuration locally, and the name is made unique among
			// existing configurations.
			wc = configType.newInstance(null, getLaunchManager().generateUniqueLaunchConfigurationNameFrom(launchName));
			// Empty when there is no test file, which is what findAllLaunchConfigurations accepts
			// in its empty-location branch.
			wc.setAttribute("templateDocumentLocation", testFile != null ? testFile.getFullPath().toString() : ""); //$NON-NLS-1$ //$NON-NLS-2$
			// Setting a null scenario removes the attribute, so the matching reads it back as its
			// null default.
			wc.setAttribute("scenario", scenario); //$NON-NLS-1$
							
			config = wc.doSave();

			
		} catch (CoreException exception) {
			MessageDialog.openError(getShell(), "Error launching preview", exception.getStatus().getMessage());  //$NON-NLS-1$
		} catch (IOException exception) {
			MessageDialog.openError(getShell(), "Error launching preview", exception.getMessage());  //$NON-NLS-1$
		}
		
		return config;
	}

    @SuppressWarnings("unchecked")
	protected List<ILaunchConfiguration> findAllLaunchConfigurations(IFile selectedFile,
                                                                      ILaunchConfigurationType configType)
	{
		// Stays the immutable empty list if an exception is thrown before the real list is
		// created.
		List<ILaunchConfiguration> candidateConfigs = Collections.EMPTY_LIST;
		try {
			ILaunchConfiguration[] configs = null;
			IFile testFile = null;
			String scenario = null;
			
			TestDocumentFile testDocument = findTestDocumentFile(selectedFile);
			// Without a test document testFile and scenario stay null, so only configurations with
			// an empty location can match.
			if (testDocument != null) {
				testFile = testDocument.getTestFile();
				scenario = testDocument.getScenario();
			}
			
			configs = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(configType);
			candidateConfigs = new ArrayList<ILaunchConfiguration>(configs.length);
			for (int i = 0; i < configs.length; i++) {
				ILaunchConfiguration config = configs[i];
				
				if (config.getType().equals(configType)) { 
					boolean add = false;
					
					String attributeDocLocation = config.getAttribute("templateDocumentLocation", ""); //$NON-NLS-1$ //$NON-NLS-2$
					// For example, with no test file an empty-location configuration matches any
					// non-null selection; with test file a.xml it never matches.
					if (attributeDocLocation == null || attributeDocLocation.equals("")) {  //$NON-NLS-1$
						add = selectedFile != null && testFile == null;
					} else if (selectedFile != null) {
						String location = config.getAttribute("templateDocumentLocation", ""); //$NON-NLS-1$ //$NON-NLS-2$
						IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(location));
						String selScenario = config.getAttribute("scenario", (String)null); //$NON-NLS-1$

						// file.equals(testFile) is false when testFile is null, so a stored
						// location never matches a selection without a test file.
						add = file.exists() && file.equals(testFile) &&
								compare(scenario, selScenario);
					}
					
					if (add) candidateConfigs.add(config);
					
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

	
}
