/*
 * Acts as the plug-in activator for the data dictionary. start keeps the running instance in a
 * static field, creates the SourceIndexer and hands it to CommonPlugin, then queues the indexer
 * start and the activation of the main context on the display thread; stop queues the matching
 * deactivation. Between those calls other code reaches the instance through getDefault and the
 * indexer through getIndexer. The other methods classify workspace files by WorkbenchResourceType,
 * turn variable file names into VariableName objects, write errors to the JFace log and load icons
 * whose paths come from the PluginResource bundle, caching each Image per key.
 */
package de.dorrevia.mtext.workbench.datadictionary;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexer;

import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class DataDictionary extends AbstractUIPlugin {

	/**
	 * Taken from the Localizator cache keyed by the PluginResource class name, so lookups here
	 * read the PluginResource entries.
	 */
	private final Localizator mLocalizator = Localizator.getInstance(PluginResource.class.getName());
	
	/**
	 * Returns a localizator for this plugin
	 * 
	 * @return Localizator
	 */
	public Localizator getLocalizator() {
		return mLocalizator;
	}
	
	private static final String MAINCONTEXT = "de.dorrevia.mtext.workbench.datadictionary.maincontext"; //$NON-NLS-1$

	/**
	 * The workbench-ID of this plugin
	 */
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.datadictionary"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop; getDefault returns null outside that window.
	 */
	private static DataDictionary plugin;

	private SourceIndexer mIndexer;
	
	private final ImageRegistry mImageRegistry = new ImageRegistry(
			Display.getDefault());

	/**
	 * Constructs the DataDictionaryPlugin
	 */
	public DataDictionary() {
		super();
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		mIndexer = new SourceIndexer();
		// Registered synchronously, so CommonPlugin can hand out the indexer before the queued
		// runnable has started it.
		CommonPlugin.getInstance().setModelSourceIndexer(mIndexer);
		Runnable r = new Runnable() {
			public void run() {
				mIndexer.start();
				IContextService service = (IContextService)Workbench.getInstance().getService(IContextService.class);
				mActiveContext = service.activateContext(MAINCONTEXT);
			}
		};
		// The runnable runs later on the display thread and start returns without waiting, so
		// right after start the indexer is not yet started and mActiveContext is still null.
		Display.getDefault().asyncExec(r);
	}
	
	private IContextActivation mActiveContext;
	
	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
        final Runnable r = new Runnable() {
            public void run() {
                // Covers a stop that comes before the start runnable has assigned the activation.
                if (mActiveContext != null) {
                    mActiveContext.getContextService().deactivateContext(mActiveContext);
                }
            }
        };
        Display.getDefault().asyncExec(r);
	
		// Cleared at once while the deactivation is still queued, so getDefault already returns
		// null when that runnable runs.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static DataDictionary getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public boolean isVariableDefinition(IFile file) {
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
		return isVariableDefinition(resourceType);
	}
	
	private boolean isVariableDefinition(WorkbenchResourceType resourceType) {
		return WorkbenchResourceType.VARIABLE.equals(resourceType);
	}
	
	public boolean isMTextSource(IFile file) {
		WorkbenchResourceType type= WorkbenchResourceType.getResourceType(file);
		return isMTextSource(type);
	}
	
	private boolean isMTextSource(WorkbenchResourceType type) {
		// True only for a type that is in INDEXED_RESOURCE_TYPES and is also one of the four types
		// tested below.
		if (INDEXED_RESOURCE_TYPES.contains(type)) {
			if (WorkbenchResourceType.DOCUMENT.equals(type) 
					|| WorkbenchResourceType.MODEL.equals(type)
					|| WorkbenchResourceType.TEMPLATE.equals(type)
					|| WorkbenchResourceType.DOCUMENT_CONTAINER.equals(type))
				return true;
		}
		return false;
	}

	public VariableName getVariableName(IFile file) {
		if (isVariableDefinition(file)) 
			return getVariableName(file.getName());

		return null;
	}
	
	/**
	 * The last four characters are removed without checking for ".var", and a shorter name makes
	 * substring throw. Text between the first '(' and the last ')' becomes the index:
	 * "Customer(3).var" gives name "Customer", index "3"; without ')' the index runs to the end;
	 * without '(' it stays "".
	 */
	public VariableName getVariableName(String fileName) {
		String name = fileName.substring(0, fileName.length() - ".var".length()); //$NON-NLS-1$
		String index = ""; //$NON-NLS-1$
		VariableName result;
		
		int idxStart = name.indexOf('(');
		if (idxStart > -1) {
			int idxEnd = name.lastIndexOf(')');
			if (idxEnd > -1) {
				index = name.substring(idxStart + 1, idxEnd);
			} else {
				index = name.substring(idxStart + 1);
			}
			name = name.substring(0, idxStart);
		}
		result = VariableName.newVariableName(name, index);
		return result;
	}
	
	public String getDataDictionaryVariableName(VariableName variableName) {
		String newName = variableName.toString();
		// Only one leading '*' is removed: "*total" becomes "total", "**total" becomes "*total".
		if (newName.startsWith("*")) newName = newName.substring(1); //$NON-NLS-1$
		return newName;
	}
	
	public SourceIndexer getIndexer() {
		return mIndexer;
	}


	/**
	 * Logs an ERROR status for PLUGIN_ID with text "className: message"; ex may be null, as
	 * getImage passes.
	 */
	public static void logError(String className, String message, Throwable ex) {
		Policy.getLog().log(
				new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + message, //$NON-NLS-1$
						ex));
	}
	
	public static void logError(Class clazz, String message, Throwable ex) {
		logError(clazz.getName(), message, ex);
	}

	public Image getSmallIcon(String id) {
		return getImage(id, Localizator.ICON_SUFFIX);
	}

	public Image getLargeIcon(String id) {
		return getImage(id, Localizator.LARGE_ICON_SUFFIX);
	}
	
	/**
	 * The suffix is added only when missing, so getSmallIcon("VARIABLE_ICON") and
	 * getSmallIcon("VARIABLE_ICON_icon") both read key "VARIABLE_ICON_icon", which PluginResource
	 * maps to "icons/dataDictionary.gif".
	 */
	private Image getImage(String id, String suffix) {
		if (!id.endsWith(suffix))
			id = id + suffix;
		return getImage(id);
	}

	/**
	 * On a cache miss the key is looked up in the localizator for a file path that createFromFile
	 * resolves relative to getClass(); a failed lookup or load is logged and replaced by the
	 * missing-image picture. The result, placeholder included, is stored under the key, so later
	 * calls neither reload nor log again.
	 */
	public Image getImage(String resourceKey) {
		Image image = mImageRegistry.get(resourceKey);

		if (image == null) {
			Localizator loc = getLocalizator();
			ImageDescriptor desc;

			String fileName = loc.getString(resourceKey);
			if (fileName != null) {
				desc = ImageDescriptor.createFromFile(getClass(), fileName);
			} else {
				logError(getClass(), 
						"No resource found for key " + resourceKey, //$NON-NLS-1$
						null);
				desc = ImageDescriptor.getMissingImageDescriptor();
			}

			if (desc != null) {
				// With false, createImage returns null instead of a default image when loading
				// fails, which the next branch handles.
				image = desc.createImage(false);
				if (image == null) {
					// Umwelt ist nicht vorbereitet oder Bild kann nicht geladen
					// werden
					logError(getClass(),
							"Missing resource: " + desc.toString(), //$NON-NLS-1$
							null);
					image = ImageDescriptor.getMissingImageDescriptor()
							.createImage();
				}
				// Images put into the registry belong to it, so callers must not dispose what
				// getImage returns.
				mImageRegistry.put(resourceKey, image);
			}
		}

		return image;
	}

	/**
	 * Public and mutable; filled once by the static initializer below and read by isMTextSource
	 * and isIndexedResourceType.
	 */
	public static final HashSet<WorkbenchResourceType> INDEXED_RESOURCE_TYPES = new HashSet<WorkbenchResourceType>();
	static {
        INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.DATA_MODEL);
        INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.SIMPLE_MAPPING);
        INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.PROJECT_CONFIGURATION);
        INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.CONFIGURATION);
        INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.JAVASCRIPT_FILE);
	}

    /**
     * Returns true if the resource identified by resourceFile is indexed.
     * 
     * @param resourceFile The resource to check
     * 
     * @return True if resource is indexed.
     *  
     * @see WorkbenchResourceType
     */
    public boolean isIndexedResourceType(IFile resourceFile) {
        final WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(resourceFile);
        return INDEXED_RESOURCE_TYPES.contains(resourceType);
    }

    
    public static final String HIERARCHY_HISTORY_POPUP_ID = "menu:de.dorrevia.mtext.workbench.datadictionary.toolbars.hierarchyHistoryPopup";
    
    /**
     * Id of the data dictionary search command
     */
    public static final String COMMAND_REFERENCE_SEARCH 
    	= "de.dorrevia.mtext.workbench.datadictionary.ReferenceSearchCommand"; //$NON-NLS-1$

    public static final String COMMAND_SHOW_HIERARCHY_HISTORY
            = "de.dorrevia.mtext.workbench.datadictionary.commands.showHierarchyHistory";    //$NON-NLS-1$
    
    public static final String COMMAND_TOGGLE_INVERTED_REFERENCE_VIEW = "de.dorrevia.mtext.workbench.datadictionary.commands.ToggleInvertedReferenceView"; //$NON-NLS-1$
    public static final String STATE_TOGGLE_INVERTED_REFERENCE_VIEW = "de.dorrevia.mtext.workbench.datadictionary.toggleInvertedReferenceView"; //$NON-NLS-1$

    public static final String COMMAND_TOGGLE_FLATTENED_REFERENCE_VIEW = "de.dorrevia.mtext.workbench.datadictionary.commands.ToggleFlattenedReferenceView"; //$NON-NLS-1$
    public static final String STATE_TOGGLE_FLATTENED_REFERENCE_VIEW = "de.dorrevia.mtext.workbench.datadictionary.toggleFlattenedReferenceView"; //$NON-NLS-1$

	/**
	 * Id of the resource hierarchy view
	 */
	static public final String RESOURCE_HIERARCHY_VIEW = 
		"de.dorrevia.mtext.workbench.datadictionary.ResourceHierarchyView"; //$NON-NLS-1$
}
