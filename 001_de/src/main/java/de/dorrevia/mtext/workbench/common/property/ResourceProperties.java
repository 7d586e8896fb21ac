package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.provider.BaseResourceChangeListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class that manages a set of properties that are related to a specific model
 * resource. The properties are persisted as XML in a hidden property file next
 * to the model file.
 */
public class ResourceProperties implements IProperties {

    /** The file name extension used for property files. */
    public static final String EXTENSION = ".properties";

    /** The model file this property set belongs to. */
    private IFile mModelFile;

    /** The file in which this property set is persisted. */
    private IFile mPropertyFile;

    /** The properties contained in this object. */
    protected java.util.Properties mProperties = new java.util.Properties();

    /** The resolved properties. */
    private HashMap mResolved = new HashMap();

    /** Flag whether the properties have been modified. */
    private boolean mModified;

    /** The model property change listeners. */
    private ArrayList<ModelPropertyChangeListener> mPropertyChangeListeners;

    /** The resource change listener for this plug-in. */
    static private ResourceChangeListener mResourceChangeListener = new ResourceChangeListener();

    static {
        // Add resource listeners to workspace
        ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceChangeListener);
    }

    /** This class usage count. It allows reusing an unchanged cached instance. */
    private int mUsageCount = 1;

    /** Whether this property set has already been loaded. */
    boolean mLoaded;

    /**
     * Instances in use live in CACHED; released instances that are unmodified are parked in
     * WEAK_CACHE so getCached can revive them. All access in this class synchronizes on CACHED.
     */
    private static final HashMap<IFile, ResourceProperties> CACHED = new HashMap<IFile, ResourceProperties>();
    private static final WeakCache<IFile, ResourceProperties> WEAK_CACHE = new WeakCache<IFile, ResourceProperties>();

    /**
     * Creates object values from property string values.
     */
    protected interface PropertyValueFactory {
        /**
         * Returns the object value that corresponds to the given property
         * value.
         *
         * @param propertyValue
         *            The property value
         */
        public Object createPropertyValue(String propertyValue);
    }

    /**
     * Looks in CACHED first, then moves a parked instance from WEAK_CACHE back into CACHED. Every
     * non-null result counts as one more use and must be balanced by release(). Returns null when
     * neither cache holds the model file.
     */
    protected static ResourceProperties getCached(IFile modelFile) {
        synchronized (CACHED) {
            ResourceProperties result = CACHED.get(modelFile);
            if (result == null) {
                result = WEAK_CACHE.remove(modelFile);
                if (result != null) {
                    CACHED.put(modelFile, result);
                }
            }
            if (result != null) {
                result.incrementUsage();
            }
            return result;
        }
    }

    /**
     * Returns the corresponding property file associated to a given model file.
     *
     * @return null to specify no property file.
     */
    public static IFile getPropertyFile(IFile modelFile) {

        if (modelFile == null) {
            return null;
        }

        String propertyFileName = getPropertyFileName(modelFile);

        IProject project = modelFile.getProject();
        IContainer parent = modelFile.getParent();
        IPath path = parent.getProjectRelativePath().append(propertyFileName);

        return project.getFile(path);

    }

    public static String getPropertyFileName(IFile file) {
        String fileName = file.getName();
        return getPropertyFileName(fileName);
    }

    public static String getPropertyFileName(String fileName) {

        // A leading "#" is dropped together with the last extension: "#report.xml" gives
        // ".report.properties", while "report.xml" gives ".report.xml.properties". Without a dot
        // only the "#" goes: "#a" gives ".a.properties".
        if (fileName.startsWith("#")) {// remove "#"
            int suffix = fileName.lastIndexOf(".");
            fileName = suffix > 0 ? fileName.substring(1, suffix) : fileName.substring(1);
        }

        String propertyFileName = "." + fileName + EXTENSION;

        return propertyFileName;
    }

    public static boolean isPropertyFile(IFile file) {
        String fileName = file.getName();
        return isPropertyFile(fileName);
    }

    public static boolean isPropertyFile(String fileName) {
        // Any dot-prefixed name ending in EXTENSION matches, whatever the model file's name was.
        if (fileName.startsWith(".") && fileName.endsWith(EXTENSION)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the base file for a property file.
     *
     * @return null to specify invalid property file
     */
    public static IFile getBaseFile(IFile propertyFile) {

        if (propertyFile == null) {
            return null;
        }

        String baseFileName = getBaseFileName(propertyFile);

        IProject project = propertyFile.getProject();
        IContainer parent = propertyFile.getParent();
        IPath path = parent.getProjectRelativePath().append(baseFileName);

        return project.getFile(path);

    }

    private static String getBaseFileName(IFile file) {
        String fileName = file.getName();
        return getBaseFileName(fileName);
    }

    public static String getBaseFileName(String fileName) {
        if (isPropertyFile(fileName)) {
            // Strips the leading dot and EXTENSION: ".report.xml.properties" gives "report.xml".
            // It reverses getPropertyFileName only for model names that did not start with "#".
            String baseFileName = fileName.substring(1, fileName.length() - EXTENSION.length());
            return baseFileName;
        } else {
            return null;
        }
    }

    /**
     * Registers itself in CACHED under the model file, replacing any entry there, with a usage
     * count of 1. Nothing is read until load() is called.
     */
    public ResourceProperties(IFile modelFile) {
        mModelFile = modelFile;
        mPropertyFile = getPropertyFile(modelFile);
        synchronized (CACHED) {
            CACHED.put(modelFile, this);
        }
    }

    /**
     * Returns the property file. null to specify no property file.
     */
    public IFile getPropertyFile() {
        return mPropertyFile;
    }

    private void setPropertyFile(IFile propertyFile) {
        mPropertyFile = propertyFile;
    }

    /**
     * Adds a model property change listener.
     *
     * @param listener
     *            The model property change listener
     */
    public void addModelPropertyChangeListener(ModelPropertyChangeListener listener) {
        // Null listeners are logged and rejected, and duplicates are ignored, so each listener is
        // notified at most once per change.
        if (listener == null) {
            CommonPlugin.logError(getClass(), "Attempt to add a null listener", //$NON-NLS-1$
                    new NullPointerException());
            return;
        }
        if (mPropertyChangeListeners == null) {
            mPropertyChangeListeners = new ArrayList<ModelPropertyChangeListener>();
        }
        if (!mPropertyChangeListeners.contains(listener)) {
            mPropertyChangeListeners.add(listener);
        }
    }

    /**
     * Removes a model property change listener.
     *
     * @param listener
     *            The model property change listener
     */
    public void removeModelPropertyChangeListener(ModelPropertyChangeListener listener) {
        if (mPropertyChangeListeners != null) {
            mPropertyChangeListeners.remove(listener);
        }
    }

    /**
     * Sets the property.
     *
     * @param property
     *            The property key
     * @param original
     *            The resolved object value
     * @param stringValue
     *            The new string value, null to remove the property
     */
    @Override
    public void setProperty(String property, Object original, String stringValue) {
        // The flag is set even if nothing changes (same value or removing an absent key), so
        // store() still writes. The caller's resolved object is cached, so getProperty returns it
        // without running a factory.
        mModified = true;
        if (stringValue == null) {
            if (mProperties.containsKey(property)) {
                String oldValue = mProperties.getProperty(property);
                mProperties.remove(property);
                mResolved.put(property, original);
                firePropertyChange(property, stringValue, oldValue);
            }
        } else {
            String oldValue = mProperties.getProperty(property);
            if (!stringValue.equals(oldValue)) {
                mProperties.setProperty(property, stringValue);
                mResolved.put(property, original);
                firePropertyChange(property, stringValue, oldValue);
            }
        }
    }

    /**
     * Fires a property change.
     *
     * @param property
     *            The property key
     * @param value
     *            The new value
     * @param oldValue
     *            The old value
     */
    protected void firePropertyChange(String property, String value, String oldValue) {

        if (mPropertyChangeListeners != null) {
            // The size is taken once, so listeners added during notification are not called for
            // this change.
            int cnt = mPropertyChangeListeners.size();
            for (int i = 0; i < cnt; i++) {
                mPropertyChangeListeners.get(i).propertyChange(property, value, oldValue);
            }
        }
    }

    protected void fireReloaded() {

        if (mPropertyChangeListeners != null) {
            int cnt = mPropertyChangeListeners.size();
            for (int i = 0; i < cnt; i++) {
                mPropertyChangeListeners.get(i).reloaded();
            }
        }
    }

    /**
     * Returns the property value, or null if no property is found for the
     * specified property key.
     *
     * @param property
     *            The property key
     */
    @Override
    public Object getProperty(String property) {
        return getProperty(property, null);
    }

    /**
     * Returns the property value, or null if no property is found for the
     * specified property key. The resolved value is cached.
     *
     * @param property
     *            The property key
     * @param valueFactory
     *            A factory that generates an object value from the specified
     *            property value. The string value is used as is if this
     *            parameter is null.
     */
    protected Object getProperty(String property, PropertyValueFactory valueFactory) {
        // A cached null is treated as a miss and resolved again. Non-null values stay until
        // setProperty replaces them or reload() clears the cache.
        Object result = mResolved.get(property);
        if (result == null) {
            result = mProperties.get(property);

            if (result != null && valueFactory != null) {
                result = valueFactory.createPropertyValue((String) result);
            }

            mResolved.put(property, result);
        }
        return result;
    }

    /**
     * @return the associated project.
     */
    public IProject getProject() {
        if (mPropertyFile != null) {
            return mPropertyFile.getProject();
        } else {
            return null;
        }
    }

    /**
     * Stores the properties.
     *
     * @param progressMonitor
     *            The progress monitor
     * @throws CoreException
     */
    public void store(IProgressMonitor progressMonitor) throws CoreException {
        // Writes only when modified. If validateEdit refuses, nothing is written, the modified
        // flag stays set and the monitor is canceled, so the monitor must be non-null in that
        // case.
        if (mModified) {

            ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
            SimpleDateFormat dateFmt = new SimpleDateFormat();
            String date = dateFmt.format(new Date());
            // The current date, in the default locale's format, fills {0} of the comment written
            // into the XML.
            MessageFormat fmt = new MessageFormat(Messages.getString("ModelProperties.MODEL_PROPERTIES_COMMENT")); //$NON-NLS-1$
            try {
                mProperties.storeToXML(data, fmt.format(new String[] { date }));
            } catch (IOException e) {
                throw new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.common",
                        "Saving model properties failed", e));
            }

            IStatus validation = CommonPlugin.validateEdit(mPropertyFile);
            if (validation.isOK()) {
                if (mPropertyFile.exists()) {
                    mPropertyFile.setContents(data.toInputStream(), true, true, progressMonitor);
                } else {
                    mPropertyFile.create(data.toInputStream(), true, progressMonitor);
                }
                mModified = false;
            } else {
                progressMonitor.setCanceled(true);
            }

        }
    }

    /**
     * Loads the properties if not already done.
     *
     * @param progressMonitor
     *            The progress monitor or null
     * @throws CoreException
     * @throws IOException
     */
    public void load(IProgressMonitor progressMonitor) throws CoreException, IOException {
        // Runs only once until mLoaded is reset. A missing property file leaves the properties as
        // they are. File entries are added to mProperties, which is not cleared first.
        if (!mLoaded) {

            if (mPropertyFile != null && mPropertyFile.exists()) {
                InputStream data = mPropertyFile.getContents();
                try {
                    mProperties.loadFromXML(data);
                } finally {
                    data.close();
                }
            }

            mModified = false;
            mLoaded = true;
        }
    }

    /**
     * Returns flag whether the properties have been modified.
     */
    public boolean isModified() {
        return mModified;
    }

    /**
     * Releases this loaded instance.
     */
    public void release() {

        // At zero uses the instance leaves CACHED. Only unmodified instances are parked for reuse,
        // so unsaved changes are never revived by getCached.
        synchronized (CACHED) {
            mUsageCount--;

            if (mUsageCount == 0 && CACHED.get(mModelFile) == this) {
                CACHED.remove(mModelFile);
                if (!mModified) {
                    WEAK_CACHE.put(mModelFile, this);
                }
            }
        }
    }

    /**
     * Discards the changes of modified properties: removes this instance from
     * the caches and marks it as neither modified nor loaded.
     *
     * @param monitor
     *            IProgressMonitor
     * @throws CoreException
     * @throws IOException
     */
    public void cancelChanges(IProgressMonitor monitor) throws CoreException, IOException {
        // Does nothing unless modified. It drops the instance from both caches and marks it
        // unloaded so the next load() reads the file again.
        if (mModified) {
            synchronized (CACHED) {
                CACHED.remove(mModelFile);
                WEAK_CACHE.remove(mModelFile);
            }
            mProperties.clear();
            mResolved.clear();
            mModified = false;
            mLoaded = false;
        }
    }

    /**
     * Reloads the properties from the property file and notifies the
     * listeners.
     */
    final void reload(IProgressMonitor monitor) throws CoreException, IOException {
        // The resets must come before load(): mLoaded so the file is read again, mProperties so
        // removed keys go, and mResolved so factories run on the new strings. Listeners are told
        // only after loading finishes.
        mLoaded = false;
        mProperties.clear();
        mResolved.clear();
        load(monitor);
        fireReloaded();
    }

    /**
     * Increments usage count.
     */
    private void incrementUsage() {
        mUsageCount++;
    }

    /**
     * Returns the file corresponding to the specified path. Tries with
     * workspace root on absolute path and then in the property's project.
     *
     * @return null to specify not found
     */
    public IFile getFile(String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        // Resolution order: first the workspace root, then the property file's project. An
        // IllegalArgumentException from the lookup is logged and yields null.
        IPath path = PathUtil.fromDocumentName(fileName, null);

        if (path != null) {
            try {
                IResource result = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
                if (result == null) {
                    result = getPropertyFile().getProject().findMember(path);
                }
                return result instanceof IFile ? (IFile) result : null;
            } catch (IllegalArgumentException e) {
                CommonPlugin.logError(getClass(), "Invalid path: " + path); //$NON-NLS-1$
                return null;
            }
        }
        return null;
    }

    /**
     * @return the associated model file
     */
    public IFile getModelFile() {
        return mModelFile;
    }

    private void setModelFile(IFile file) {
        mModelFile = file;
    }

    /**
     * Copy resource properties.
     * 
     * @param source
     *            original resource properties to copy
     */
    public void copyFrom(ResourceProperties source) {
        if (source != null) {
            // Clones, so later edits to either instance do not affect the other. Files, listeners
            // and usage count of this instance are kept.
            mProperties = (Properties) source.mProperties.clone();
            mResolved = (HashMap) source.mResolved.clone();
            mLoaded = source.mLoaded;
            mModified = source.mModified;
        }

    }

    /**
     * One instance, registered with the workspace in the static initializer, serves all
     * ResourceProperties.
     */
    private static class ResourceChangeListener extends BaseResourceChangeListener {

        @Override
        protected void resourceMovedFrom(IResource resource, IPath movedFrom) {
            if (!(resource instanceof IFile)) {
                return;
            }
            IFile newPropertyFile = (IFile) resource;
            // Only a rename from one property file name to another is handled. The in-use instance
            // is re-keyed to the new base file, and any parked instance for the old base file is
            // discarded.
            if (isPropertiesFile(movedFrom) && isPropertiesFile(newPropertyFile)) {
                IFile oldPropertyFile = WorkspaceResourceUtils.getFile(movedFrom);

                IFile oldBaseFile = getBaseFile(oldPropertyFile);
                IFile newBaseFile = getBaseFile(newPropertyFile);

                // move a cached instance from the old base file to the new one
                synchronized (CACHED) {
                    ResourceProperties resourceProperties = CACHED.remove(oldBaseFile);
                    if (resourceProperties != null) {
                        resourceProperties.setPropertyFile(newPropertyFile);
                        resourceProperties.setModelFile(newBaseFile);
                        CACHED.put(newBaseFile, resourceProperties);
                    }
                    WEAK_CACHE.remove(oldBaseFile);
                }

            }

        }

        @Override
        protected void resourceContentChanged(IResource resource) {
            if (!(resource instanceof IFile)) {
                return;
            }
            IFile propertyFile = (IFile) resource;
            if (!isPropertiesFile(propertyFile)) {
                return;
            }
            // The parked instance is discarded so getCached cannot revive old content. An in-use
            // instance is reloaded, and reload errors are ignored.
            IFile baseFile = getBaseFile(propertyFile);
            ResourceProperties resourceProperties;
            synchronized (CACHED) {
                WEAK_CACHE.remove(baseFile);
                resourceProperties = CACHED.get(baseFile);
            }
            if (resourceProperties != null) {
                // we need to reload
                final ResourceProperties properties = resourceProperties;
                CommonPlugin.syncExec(new Runnable() {
                    public void run() {
                        try {
                            properties.reload(null);
                        } catch (CoreException e) {
                            // ignored
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                });

            }
        }

    }

    private static boolean isPropertiesFile(IFile file) {
        return isPropertiesFile(file.getFullPath());
    }

    /**
     * The same name test as isPropertyFile(String), applied to the last path segment.
     */
    private static boolean isPropertiesFile(IPath filePath) {
        String lastSegment = filePath.lastSegment();
        if (lastSegment.startsWith(".") && lastSegment.endsWith(".properties")) {
            return true;
        } else {
            return false;
        }
    }
}
