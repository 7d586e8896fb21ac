package de.dorrevia.mtext.workbench.datamapping;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchOpenedListener;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.datamapping.util.DataModelCache;
import de.dorrevia.mtext.workbench.datamapping.util.TestUserScriptGenerator;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.model.DataModelScriptFileInfo;
import de.dorrevia.mtext.workbench.debug.model.ScriptMarkerUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.IAnnotationImageProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.wst.jsdt.debug.internal.ui.JavaScriptImageRegistry;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.JavaMarkerAnnotation;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class DataMappingPlugin extends AbstractUIPlugin {
	/**
	 * Id of our plugin.
	 */
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.datamapping";

	/**
	 * Id of the error marker used for syntax errors.
	 */
	public static final String ERROR_MARKER_ID = PLUGIN_ID + ".DatamodelSyntaxError";

	/**
	 * The id of the data model content type.
	 */
	public static final String DATA_MODEL_CONTENT_TYPE = PLUGIN_ID + ".dataModelContentType";

	/**
	 * The id of the mapping config wizard.
	 */
	public static final String NEW_DATA_BINDING_WIZARD_ID = PLUGIN_ID + ".newMappingConfigWizard";

	/**
	 * The singleton of this class.
	 */
	private static DataMappingPlugin plugin;

	/**
	 * Cache holding all known data models.
	 */
	private DataModelCache mDataModelCache;

	/**
	 * Generator for test user scripts.
	 */
	private TestUserScriptGenerator mTestUserScriptGenerator;

	/**
	 * Null until start has run, because the generator is only created there.
	 */
	public TestUserScriptGenerator getTestUserScriptGenerator() {
		return mTestUserScriptGenerator;
	}

	/**
	 * The constructor.
	 */
	public DataMappingPlugin() {
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The singleton is set right after super.start, so getDefault returns this instance during
		// the rest of start and afterwards.
		plugin = this;

		mDataModelCache = new DataModelCache();
		mTestUserScriptGenerator = new TestUserScriptGenerator();


		// The cache is created first so that the resolver handed to the common plugin is never
		// null.
		CommonPlugin.getInstance().setDataModelResolver(mDataModelCache);

		/* register the breakpoint icon when the wb is opened */
		WorkbenchOpenedListener.install((window) -> {
			// The window argument is ignored. The shared breakpoint image is loaded into the registry for
			// every window.
			JavaScriptImageRegistry.getSharedImage("IMG_BRKP");
		});

		// This replaces the image provider of the breakpoint annotation for every editor, not just
		// this plugin's. The previous provider is kept so stop can put it back.
		setBreakpointAnnotationImageProvider();

		/* now start the debug plugin explicitly */
		MTextDebugPlugin.getDefault();
	}

	/**
	 * Return the breakpoint annotation preference.
	 *
	 * @return the breakpoint annotation preference
	 */
	protected AnnotationPreference getAnnotationPreferenceLookup() {
		// May return null when no preference is registered for the debug core breakpoint
		// annotation type. removeBreakpointAnnotationImageProvider checks for that.
		return EditorsPlugin.getDefault().getAnnotationPreferenceLookup().getAnnotationPreference("org.eclipse.debug.core.breakpoint");
	}

	/** original annotation image provider. */
	private IAnnotationImageProvider mOrigAnnotationImageProvider;

	/**
	 * Exchange the annotation image provider so that breakpoint will also be shown in
	 * the data mapping or data model editor.
	 */
	private void setBreakpointAnnotationImageProvider() {

		AnnotationPreference breakpointAnnotationPreference = getAnnotationPreferenceLookup();
		// Must be read before the provider is replaced, otherwise stop would restore the
		// replacement instead of the original.
		mOrigAnnotationImageProvider = breakpointAnnotationPreference.getAnnotationImageProvider();
		breakpointAnnotationPreference.setAnnotationImageProvider(new IAnnotationImageProvider() {
			public Image getManagedImage(Annotation annotation) {
				if (annotation instanceof MarkerAnnotation) {
					IMarker marker = ((MarkerAnnotation) annotation).getMarker();
					if (marker != null) {
						if (annotation instanceof JavaMarkerAnnotation) {
							/* annotation is placed in a java file. try to find a corresponding script marker
							 * in the data model file so that we can visualise the breakpoint because if the marker
							 * is not linked to a java project it cannot be linked to a java breakpoint and thus cannot
							 * be visualised in java file. */
							try {
								// The marker of a java annotation is swapped for the matching
								// script marker of the data model file. If no data model file or
								// no script marker is found, the original marker is kept.
								DataModelScriptFileInfo dataModelScriptFileInfo = new DataModelScriptFileInfo(marker);
								IFile dataModelFile = dataModelScriptFileInfo.getDataModelFile();
								if (dataModelFile != null) {
									IMarker amarker = ScriptMarkerUtilities.findScriptMarker(dataModelFile, marker);
									if (amarker != null) {
										marker = amarker;
									}
								}
							} catch (CoreException e) {
								// On failure the original marker is used and the breakpoint lookup
								// still runs. this.getClass() here is the anonymous provider
								// class.
								logError(this.getClass(), e.getMessage(), e.getCause());
							}
						}

						// The manager returns null when no registered breakpoint owns the marker,
						// and then no image is supplied.
						IBreakpoint breakpoint = DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(marker);

						if (breakpoint != null) {
							/* get icon representing the breakpoint */
							return DebugUIPlugin.getModelPresentation().getImage(breakpoint);
						}
					}
				}
				// Reached for non-marker annotations, annotations without a marker, and markers
				// without a breakpoint.
				return null;
			}

			public String getImageDescriptorId(Annotation annotation) {
				// Only getManagedImage supplies images. Both descriptor methods always return
				// null.
				return null;
			}

			public ImageDescriptor getImageDescriptor(String imageDescritporId) {
				return null;
			}
		});
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault already returns null while the bundle shuts
		// down.
		plugin = null;
		super.stop(context);

		// The original provider is restored even after super.stop. The null check covers a missing
		// breakpoint preference.
		removeBreakpointAnnotationImageProvider();
	}

	/**
	 * Remove the changed breakpoint annotation image provider and set the original one.
	 */
	private void removeBreakpointAnnotationImageProvider() {
		AnnotationPreference annotationPreferenceLookup = getAnnotationPreferenceLookup();
		if (annotationPreferenceLookup != null) {
			annotationPreferenceLookup.setAnnotationImageProvider(mOrigAnnotationImageProvider);
		}
	}

	/**
	 * Returns the shared instance.
	 */
	public static DataMappingPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The path is relative to this plugin's bundle. A missing file yields null.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Return the data model cache.
	 *
	 * @return the data model cache
	 */
	public DataModelCache getDataModelCache() {
		return mDataModelCache;
	}

	/**
	 * Return an image with the given filename.
	 *
	 * @param filename of the image
	 * @return the image
	 */
	public static Image getImage(String filename) {
		EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance(PLUGIN_ID);
		Image result = editorPluginImageHelper.getImage(filename);
		return result;
	}

	/**
	 * Write an error message to the log.
	 */
	public static void logError(String className, String msg, Throwable ex) {
		// The message is prefixed with the name, e.g. "Editor" and "failed" are logged as "Editor:
		// failed".
		Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + msg, ex));
	}

	/**
	 * Write an error message to the log.
	 */
	public static void logError(Class className, String msg, Throwable ex) {
		// Class.toString adds a "class " prefix, so for example "class de.dorrevia.X: failed" is
		// logged.
		Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + msg, ex));
	}

	/** id of command that activates or deactivates the display of all project contents. */
	public static final String COMMAND_SHOW_ALL_PROJECTS = "de.dorrevia.mtext.workbench.datamapping.commands.showAllProjects";

	/** id of command state related to 'show all projects' command. */
	public static final String COMMANDSTATE_SHOW_ALL_PROJECTS = PLUGIN_ID + ".showAllProjectsState"; //$NON-NLS-1$

	/** id of command state related to 'link editors with current selection' command. */
	public static final String COMMANDSTATE_LINK_WITH_SELECTION = PLUGIN_ID + ".linkWithSelectionState"; //$NON-NLS-1$

	/** id of command that activates or deactivates linking the editor to the item selection */
	public static final String COMMAND_LINK_WITH_SELECTION = PLUGIN_ID + ".commands.linkWithSelection";

}
