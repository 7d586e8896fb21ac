/*
 * Decides whether parts of a content designer model are read-only because they come from a library
 * project other than the one that holds the edited file, and lets the user switch that locking off
 * for all models at once. A boolean preference sets the starting state, and a listener added
 * during construction writes every later toggle back to that preference. isPartLocked resolves a
 * part reference or dynamic part to a workspace file, and isFileLocked takes a file directly; both
 * hand it to checkFile for the project test. isLocked and getFirstUnlockedParent walk the designer
 * object tree and leave the final decision to ILockableAbstractPartObject.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.docstore.model.ProjectType;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.InvalidResourceUriException;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ILockableAbstractPartObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;

public class ContentDesignerModelLockingManager {

    /**
     * value() is true only for ALL_UNLOCKED, where locking is switched off; DEFAULT keeps library
     * files locked. The same boolean is what the preference stores.
     */
    public enum ModelsLockedState {
        ALL_UNLOCKED {
            @Override
            public boolean value() {
                return true;
            }
        },
        DEFAULT {
            @Override
            public boolean value() {
                return false;
            }
        };

        public abstract boolean value();
    }

    private ContentDesignerController mContentDesignerController;

    private ModelsLockedState mModelsLockedState;

    private List<ILockStateListener> mLockStateListeners;

    /**
     * Preference key under which the locking state is stored.
     */
    public static final String PREFERENCE_STORE_LOCKING_STATE = "LOCKING_STATE";

    /**
     * The listener list must exist before init runs, because init registers the listener that
     * persists the state.
     */
    public ContentDesignerModelLockingManager(ContentDesignerController contentDesignerController) {
        mModelsLockedState = ModelsLockedState.DEFAULT;
        mLockStateListeners = new ArrayList<ILockStateListener>();
        mContentDesignerController = contentDesignerController;
        init();
    }

    private void init() {
        final IPreferenceStore preferenceStore = ContentDesignerPlugin.getDefault().getPreferenceStore();
        // A stored true restores ALL_UNLOCKED; any other value leaves the DEFAULT set in the
        // constructor.
        boolean unlocked = preferenceStore.getBoolean(PREFERENCE_STORE_LOCKING_STATE);
        if (unlocked) {
            mModelsLockedState = ModelsLockedState.ALL_UNLOCKED;
        }
        // This listener is added first, so it runs ahead of later listeners unless one is inserted
        // at index 0.
        addLockStateListener(new ILockStateListener() {
            @Override
            public void lockStateChanged(ModelsLockedState lockedState) {
                preferenceStore.setValue(PREFERENCE_STORE_LOCKING_STATE, lockedState.value());
            }
        });
    }

    /**
     * Returns false when locking is off, and also for parts that yield no URI: only part
     * references and dynamic parts are resolved. A failure to load the resource is also treated as
     * unlocked.
     */
    protected boolean isPartLocked(AbstractPart abstractPart) {
        if (mModelsLockedState.value()) {
            return false;
        }
        String uri = null;
        if (abstractPart instanceof PartRef) {
            uri = ((PartRef) abstractPart).getUri();
        } else if (abstractPart instanceof Part && ((Part) abstractPart).isDynamicPart()) {
            uri = ((Part) abstractPart).getResolvedUri();
        }

        BaseContext.FragmentsContext fragmentContext = null;
        if (uri != null) {
            ResourceLoaderContext resourceLoaderContext = mContentDesignerController.getContentDesigner()
                    .getResourceLoaderContext();
            IFile file;
            try {
                DocumentName docName = PartRef.getResourceName(uri);
                Root root = abstractPart.getRoot();
                // The part's fragment context is pushed so the resource is loaded within it; the
                // finally block pops only what was pushed, which keeps the registry balanced even
                // when loading throws.
                fragmentContext = root.getFragmentContext();
                if (fragmentContext != null) {
                    ContextRegistry.getInstance().push(BaseContext.FragmentsContext.class, fragmentContext);
                }
                // The resource is loaded to get its resolved name, which is then turned into a
                // reference and mapped to a workspace file.
                Resource resource = resourceLoaderContext.loadResource(null, docName);
                DocumentName name = resource.getName();
                String reference = name.toReference(true, true, true);
                file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(PathUtil.toWorkspacePath(reference)));
                return checkFile(file);
            } catch (ResourceLoaderException e) {
                // Ignore
            } catch (InvalidResourceUriException e) {
                // Ignore
            } finally {
                if (fragmentContext != null) {
                    ContextRegistry.getInstance().pop(BaseContext.FragmentsContext.class);
                }
            }
        }
        return false;
    }

    /**
     * A file in the same project as the edited file is never locked. Otherwise it is locked only
     * when its project is known and typed as a library; for example, a part from library project L
     * used in project A gives true, while one from an ordinary project B gives false.
     */
    private boolean checkFile(IFile file) {
        IProject activeProject = mContentDesignerController.getCurrentFile().getProject();
        IProject project = file.getProject();
        if (activeProject.equals(project)) {
            return false;
        }
        RuntimeProjectInformationBase projectInformation = CommonPlugin.getInstance().getProjectInformation(project);
        if (projectInformation != null && projectInformation.getProjectType() == ProjectType.LIBRARY) {
            return true;
        }
        return false;
    }

    /**
     * Flips between the two states and always notifies the listeners, including the one that
     * persists the new value.
     */
    public void changeModelsLockState() {
        switch (mModelsLockedState) {
            case ALL_UNLOCKED:
                mModelsLockedState = ModelsLockedState.DEFAULT;
                break;
            case DEFAULT:
                mModelsLockedState = ModelsLockedState.ALL_UNLOCKED;
                break;
            default:
                break;
        }
        fireStateChanged();
    }

    private void fireStateChanged() {
        for (ILockStateListener iLockStateListener : mLockStateListeners) {
            iLockStateListener.lockStateChanged(mModelsLockedState);
        }
    }

    /**
     * Walks up through getParent and returns the first object that is not locked or whose locking
     * visibility override is set; returns null when the chain ends without one.
     */
    public AbstractObject getFirstUnlockedParent(AbstractObject element) {
        AbstractObject currentElement = element;
        while (currentElement != null) {
            if (!isLocked(currentElement)) {
                return currentElement;
            }
            boolean overridden = false;
            if (currentElement instanceof ILockableAbstractPartObject) {
                ILockableAbstractPartObject partObject = (ILockableAbstractPartObject) currentElement;
                overridden = partObject.isLockingVisibilityOverride();
            }
            if (overridden) {
                return currentElement;
            }
            currentElement = currentElement.getParent();
        }
        return null;
    }

    /**
     * Without a root object on the designer page, every element is treated as locked.
     */
    protected boolean isElementLocked(Element element) {
        AbstractElementObject rootObject = mContentDesignerController.getContentDesigner().getDesignerPage()
                .getRootObject();
        if (rootObject == null) {
            return true;
        }

        AbstractObject elementObject = rootObject.findByElement(element);
        return isLocked(elementObject);
    }

    /**
     * Follows getReferencedRoot rather than getParent; the first lockable part object found
     * decides, and a chain with none gives false.
     */
    public boolean isLocked(AbstractObject abstractObject) {
        AbstractObject currentObject = abstractObject;
        while (currentObject != null) {
            if (currentObject instanceof ILockableAbstractPartObject) {
                return ((ILockableAbstractPartObject) currentObject).isLocked();
            }
            currentObject = (AbstractObject) currentObject.getReferencedRoot();
        }
        return false;
    }

    protected void addLockStateListener(ILockStateListener lockStateListener) {
        mLockStateListeners.add(lockStateListener);
    }

    /**
     * Inserting at an index lets a listener be notified before ones already registered.
     */
    protected void addLockStateListener(ILockStateListener lockStateListener, int index) {
        mLockStateListeners.add(index, lockStateListener);
    }

    protected void removeLockStateListener(ILockStateListener lockStateListener) {
        mLockStateListeners.remove(lockStateListener);
    }

    public void updateEditActionsState() {
        mContentDesignerController.updateEditActionsState();
    }

    /**
     * Applies the same global bypass as isPartLocked before the project test.
     */
    public boolean isFileLocked(IFile file) {
        if (mModelsLockedState.value()) {
            return false;
        }
        return checkFile(file);
    }

    public interface ILockStateListener {
        void lockStateChanged(ModelsLockedState lockedState);
    }

    /**
     * True means locking is switched off, not that everything is locked.
     */
    public boolean isAllUnlocked() {
        return mModelsLockedState.value();
    }
}
