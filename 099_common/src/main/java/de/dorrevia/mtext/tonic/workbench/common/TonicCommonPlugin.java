/*
 * Eclipse UI plug-in activator that publishes itself as the shared instance from start to stop. On
 * start it compares two stored build numbers with fixed values and, if they differ, schedules a
 * background clean build of the workspace project "Configuration". It also serves images, image
 * descriptors and the active editor. It lazily builds a guideline loader context from the
 * "layoutguidelineloader" extension point and caches it in the instance.
 */
package de.dorrevia.mtext.tonic.workbench.common;

import de.dorrevia.mtext.tonic.format.GuidelineLoaderContext;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class TonicCommonPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.common";
	// The shared instance
	private static TonicCommonPlugin plugin;
	private GuidelineLoaderContext mGuidelineLoaderContext;

	/**
	 * The constructor
	 */
	public TonicCommonPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is assigned only after super.start, so getDefault returns null until
		// startup has got this far.
		plugin = this;

		// An int key missing from the preference store reads as 0, so on a fresh store the check
		// below is always true.
		int configBuild = getPreferenceStore().getInt("ConfigurationBuild");
		int portalConfigBuild = getPreferenceStore().getInt("PortalConfigurationBuild");

		// The build runs unless both values match exactly. For example, 25 and 0 still schedules
		// the job.
		if(configBuild != 25 || portalConfigBuild != 2) {
			Job cleanJob = new Job("Build Configuration") {

				@Override
				public IStatus run(IProgressMonitor monitor) {

					IProject configProject =
						ResourcesPlugin.getWorkspace().getRoot().getProject("Configuration");

					IStatus result = Status.OK_STATUS;
					// If the project is missing, the job builds nothing and still reports OK.
					if(configProject != null && configProject.exists()) {
						try {
							configProject.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
						}
						catch(CoreException e) {
							CommonPlugin.logError(TonicCommonPlugin.class, e.getLocalizedMessage(), e);
							// The failure is logged and also returned as an ERROR status, so the
							// job ends as failed rather than throwing.
							result = new Status(IStatus.ERROR, PLUGIN_ID, e.getLocalizedMessage());
						}
					}
					return result;
				}

			};

			// The job is delayed by 500 ms and runs asynchronously, so start returns without
			// waiting for the build.
			cleanJob.schedule(500);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before super.stop, so callers see null while shutdown
		// proceeds.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static TonicCommonPlugin getDefault() {
		return plugin;
	}

	public static Image getImage(String path) {
		// Images are cached and owned by the helper registered under PLUGIN_ID, not by the caller.
		EditorPluginImageHelper editorPluginImageHelper = getResourceHelper();
		Image result = editorPluginImageHelper.getImage(path);
		return result;
	}

	public static EditorPluginImageHelper getResourceHelper() {
		return EditorPluginImageHelper.getInstance(PLUGIN_ID);
	}

	public IEditorPart getActiveEditor() {
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// The workbench gives no active window when called outside the UI thread, so this method
		// then returns null.
		if(activeWorkbenchWindow == null) {
			return null;
		}

		IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
		if(activePage == null) {
			return null;
		}

		return activePage.getActiveEditor();
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public GuidelineLoaderContext createGuidelineLoaderContext() {

		// The context is cached only once a creation succeeds. If every element fails or no
		// extension exists, the method returns null and the next call scans the registry again.
		if(mGuidelineLoaderContext == null) {

			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("de.dorrevia.mtext.tonic.layoutguidelineloader");
			IExtension[] extensions = point.getExtensions();
			for(int i = 0; i < extensions.length; i++) {

				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for(int j = 0; j < elements.length; j++) {
					try {
						// Each element that succeeds overwrites the previous one, so with several
						// contributions the last one created wins.
						mGuidelineLoaderContext = (GuidelineLoaderContext) elements[j]
								.createExecutableExtension("class");
					}
					catch(CoreException e) {
						// A failing contribution is logged with its contributor name, and the scan
						// goes on with the remaining elements.
						String contributorName = elements[j].getContributor().getName();
						CommonPlugin.logError(
								NewMTextProjectWizard.class,
								"Failed to create guideline loader in " + contributorName, e);
					}
				}
			}
		}
		return mGuidelineLoaderContext;
	}
}
