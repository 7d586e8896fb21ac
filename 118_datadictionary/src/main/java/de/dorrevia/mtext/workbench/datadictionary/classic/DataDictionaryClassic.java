package de.dorrevia.mtext.workbench.datadictionary.classic;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator. It holds the running instance and owns the plug-in's localizator and image
 * registry.
 */
public class DataDictionaryClassic extends AbstractUIPlugin {
	/**
	 * The plug-in id.
	 */
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.datadictionary.classic";

	/**
	 * The localizator of the plugin.
	 */
	private final Localizator mLocalizator = Localizator.getInstance(PluginResource.class.getName());
	
	/**
	 * The image registry of the plugin.
	 */
	private final ImageRegistry mImageRegistry = new ImageRegistry(Display.getDefault());
	
	public Localizator getLocalizator() {
		return mLocalizator;
	}

	/**
	 * The singleton.
	 */
    private static DataDictionaryClassic plugin;
    
	/**
	 * Constructor.
	 */
	public DataDictionaryClassic() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
        // Set only after super.start returns, so getDefault never hands out an instance whose
        // start failed.
        plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
	    // Cleared before super.stop, so getDefault already returns null while shutdown runs.
	    plugin = null;
		super.stop(context);
	}

    /**
     * Returns the singleton.
     * @return the singleton.
     */
    public static DataDictionaryClassic getDefault() {
        // Returns null before start and after stop.
        return plugin;
    }

    
	/**
	 * Creates an image descriptor for the given relative path for the plugin.
	 * @param imageName The image path relative to the plugin root.
	 * @return an image descriptor or <code>null</code> if no image can be found.
	 */
	public static ImageDescriptor getImageDescriptor(String imageName) {
		return imageDescriptorFromPlugin(PLUGIN_ID, imageName);
	}
	
	/**
	 * Returns true,if the specified file contains a variable definition, otherwise false.
	 * @param file
	 * @return true,if the specified file contains a variable definition, otherwise false.
	 */
	public boolean isVariableDefinition(IFile file) {
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
		return isVariableDefinition(resourceType);
	}
	
	private boolean isVariableDefinition(WorkbenchResourceType resourceType) {
		return WorkbenchResourceType.VARIABLE.equals(resourceType);
	}

	/**
	 * Returns true,if the specified file contains a model that can be received by mtext, otherwise false.
	 * @return true,if the file contains a model that can be received by mtext, otherwise false.
	 */
	public boolean isMTextSource(IFile file) {
		WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
		return isMTextSource(type);
	}
	
	private boolean isMTextSource(WorkbenchResourceType type) {
		// Only these four types count as mtext sources; any other type, including variables, gives
		// false.
		if (!WorkbenchResourceType.DOCUMENT.equals(type) && !WorkbenchResourceType.MODEL.equals(type) &&
			!WorkbenchResourceType.TEMPLATE.equals(type) && !WorkbenchResourceType.DOCUMENT_CONTAINER.equals(type)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the internal name of the specified resource, or <code>null</code> if the resource type is not a variable type.
	 * @param resource The resource which needs to be a variable definition.
	 * @return the internal name of the specified resource, or <code>null</code> if the resource type is not a variable type.
	 */
	public VariableName getVariableName(IFile resource) {
		if (isVariableDefinition(resource)) {
			return getVariableName(resource.getName());
		}
		return null;
	}
	
	public VariableName getVariableName(String fileName) {
		// The name is assumed to end in ".var" (4 characters), which is cut off blindly. For
		// example, "amount(2).var" gives name "amount" and index "2".
		String name = fileName.substring(0, fileName.length() - ".var".length());
		int idxStart= name.indexOf('(');
		// The index stays empty when the name has no '('.
		String index = "";
		if (idxStart > -1) {
			// The last ')' is used, so "a(b(c)).var" gives name "a" and index "b(c)".
			int idxEnd = name.lastIndexOf(')');
			if (idxEnd > -1) {
				index = name.substring(idxStart + 1, idxEnd);
			}
			else {
				// Without a closing ')', the index runs to the end of the name, so "list(3.var"
				// gives index "3".
				index = name.substring(idxStart + 1);
			}
			name = name.substring(0, idxStart);
		}
		return VariableName.newVariableName(name, index);
	}

	/**
	 * Returns the name of the data dictionary file for the variable with the specified internal name.
	 * @param variableName The internal name of the variable.
	 * @return the name of the data dictionary file for the variable with the specified internal name.
	 */
	public String getDataDictionaryVariableName(VariableName variableName) {
		String newName = variableName.toString();
		// Only one leading '*' is removed: "*foo" becomes "foo", and "**foo" becomes "*foo".
		if (newName.startsWith("*")) {
			newName = newName.substring(1);
		}
		return newName;
	}

	public static void logError(String className, String message, Throwable ex) {
		// The class name is prepended to the message. The exception may be null, as the image
		// lookups below pass.
		Policy.getLog().log(new Status(Status.ERROR, PLUGIN_ID, className + ": " + message, ex));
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

	private Image getImage(String id, String suffix) {
		// The suffix is added only when missing, so "X" and "X_icon" resolve to the same key.
		if (!id.endsWith(suffix)) {
			id += suffix;
		}
		return getImage(id);
	}
	
	/**
	 * Returns the image with the specified resource bundle key.
	 * @param resourceKey The resource bundle key of the image.
	 * @return the image with the specified resource bundle key, or the missing image if this resource is not available.
	 */
	public Image getImage(String resourceKey) {
		// Images are cached per resource key, so each image is created once and later calls reuse
		// it.
		Image image = mImageRegistry.get(resourceKey);
		if (image == null) {
			Localizator loc = getLocalizator();
			// Localizator.getString returns the key itself when the key is missing, so an unknown
			// key is tried as a file path.
			String fileName = loc.getString(resourceKey);
			ImageDescriptor desc;
			if (fileName != null) {
				desc = ImageDescriptor.createFromFile(this.getClass(), fileName);
			}
			else {
				DataDictionaryClassic.logError(this.getClass(), "No resource found for key " + resourceKey, null);
				desc = ImageDescriptor.getMissingImageDescriptor();
			}
			if (desc != null) {
				// With false, createImage returns null on failure instead of a substitute, so the
				// failure can be logged before falling back.
				image = desc.createImage(false);
				if (image == null) {
					DataDictionaryClassic.logError(this.getClass(), "Missing resource: " + desc.toString(), null);
					image = ImageDescriptor.getMissingImageDescriptor().createImage();
				}
				// The missing-image substitute is cached too, so a bad key is logged only once.
				mImageRegistry.put(resourceKey, image);
			}
		}
		return image;
	}

	/**
	 * Resource types treated as indexed by isIndexedResourceType. This set is wider than
	 * SourceIndexHandlerFactoryImpl.indexedResourceTypes, and the two are kept separately.
	 */
	private static final HashSet<WorkbenchResourceType> INDEXED_RESOURCE_TYPES;
	
	static {
		INDEXED_RESOURCE_TYPES = new HashSet<WorkbenchResourceType>();
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.DATA_MODEL);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.DOCUMENT_DATA_BINDING);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.SIMPLE_MAPPING);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.PROJECT_CONFIGURATION);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.CONFIGURATION);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.VARIABLE);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.DOCUMENT);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.MODEL);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.TEMPLATE);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.DOCUMENT_CONTAINER);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.JAVASCRIPT_FILE);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.TONIC_MODEL);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.TONIC_TEMPLATE);
		INDEXED_RESOURCE_TYPES.add(WorkbenchResourceType.STYLE_COLLECTION);
	}

	/**
	 * Returns true,if the specified resource is a resource that needs to be indexed, otherwise false.
	 * @param resourceFile 
	 * @return true,if the specified resource is a resource that needs to be indexed, otherwise false.
	 */
	public boolean isIndexedResourceType(IFile resourceFile) {
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(resourceFile);
		// Any type not listed here gives false.
		return INDEXED_RESOURCE_TYPES.contains(resourceType);
	}
	
	// Commands for ShowAllProjects command
	public static final String COMMAND_SHOW_ALL_PROJECTS = "de.dorrevia.mtext.workbench.datadictionary.classic.commands.showAllProjects";
	public static final String STATE_SHOW_ALL_PROJECTS = "de.dorrevia.mtext.workbench.datadictionary.classic.showAllProjectsState";
}
