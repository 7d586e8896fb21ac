package de.dorrevia.mtext.workbench.controlcenter;

import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.common.util.MTextValidationUtils;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationsManager;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The central class for the ControlCenter plugin.
 */
public class ControlCenterPlugin extends AbstractUIPlugin {
    /**
     * Initialized when the instance is constructed, so the workbench service must already be
     * registered then, and it must be a ServerDescriptorRegistry or the cast fails.
     */
    private final ServerDescriptorRegistry mServerDescriptors = (ServerDescriptorRegistry)
            Workbench.getInstance().getService(IServerDescriptorRegistry.class);

	private MultipleSaveParticipant mSaveParticipant;

	private IResourceChangeListener mProjectConfigurationListener;

	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.controlcenter";

	//The shared instance.
	private static ControlCenterPlugin plugin;

    private MUserOperationsManager mUserOperations = new MUserOperationsManager();

	/**
	 * The constructor.
	 */
	public ControlCenterPlugin() {
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault() returns null before activation and
		// again after stop.
		plugin = this;

		// Must exist before the registry receives this plugin, because addSaveParticipant
		// dereferences it.
		mSaveParticipant = new MultipleSaveParticipant(this);
	    mServerDescriptors.registerSaveParticipant(this);
        mServerDescriptors.addActiveDescriptorChangeListener(mUserOperations);
		// Drops cached validation data whenever a project's .project.configuration changes or is
		// removed.
		mProjectConfigurationListener = new ProjectConfigurationChangeListener();
		ResourcesPlugin.getWorkspace().addResourceChangeListener
			(mProjectConfigurationListener);
    }

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
	    // The finally block clears the shared instance and stops the superclass even if the
	    // registry shutdown throws.
	    try {
            mServerDescriptors.shutdown();
        }
        finally {
		    ResourcesPlugin.getWorkspace().removeResourceChangeListener(mProjectConfigurationListener);
		    plugin = null;
    		super.stop(context);
		}
	}

	/**
	 * Returns the shared instance.
	 */
	public static ControlCenterPlugin getDefault() {
		return plugin;
	}

	/**
	 * Writes the message to the plug-in's log
	 *
	 * @param className Name of the class where the message is generated.
	 * @param message the error message
	 * @param ex the exception to write to the log
	 */
	public static void logError(String className, String message, Throwable ex) {
        // Writes the error to both the common plugin log and the JFace log, where the message is
        // prefixed like "SomeClass: message".
        CommonPlugin.logError( className, message, ex );
		Policy.getLog().log(new Status(Status.ERROR, PLUGIN_ID, className + ": " + message, ex));
	}

	/**
	 * Writes the message to the plug-in's log
	 *
	 * @param clazz the class where the message originated.
	 * @param message the error message
	 * @param ex the exception to write to the log
	 */
	public static void logError(Class clazz, String message, Throwable ex) {
        CommonPlugin.logError( clazz, message, ex );
        // Uses the fully qualified class name as the message prefix.
        Policy.getLog().log(new Status(Status.ERROR, PLUGIN_ID, clazz.getName() + ": " + message, ex));
	}

    /**
     * Checks whether the passed file is a (valid) server description file.
     * At the moment it is checked by it's name (ending with ".serverconfig")
     * @param file  the file to check
     * @return true if it's a server description file
     */
    public static boolean isServerDescriptorFile(IFile file)
    {
        // The check is a case-sensitive suffix match on the name only, so "a.SERVERCONFIG" is
        // rejected and the content is never read.
        return file.getName().endsWith(".serverconfig");
    }

    /**
     * @return  the internal server descriptor registry
     */
    public ServerDescriptorRegistry getServerDescriptorRegistry()
    {
        return mServerDescriptors;
    }

    /**
     * Create a error status for the MText workbench
     * @param message Short status message
     * @param e   exception to add to the status or null
     * @return an status element
     */
    public static Status createErrorStatus(String message, Throwable e)
    {
        return new Status( Status.ERROR, PLUGIN_ID, message, e );
    }

    /**
     * Adds a save participant to the save participants.
     * @param saveParticipant  the save participant to add
     * @return the basic save state of the plugin
     * @throws CoreException
     */
    public ISavedState addSaveParticipant(ISaveParticipant saveParticipant) throws CoreException {
        // All participants get the same state. It is null if workspace registration failed in the
        // MultipleSaveParticipant constructor.
        return mSaveParticipant.addParticipant(saveParticipant);
    }

    public MUserOperationsManager getMUserOperations() {
        return mUserOperations;
    }

    public MUserOperationHandler getOperationHandler() {
        // Requires a current handler; the dictionary lookups below fail without one.
        return getMUserOperations().getCurrentMUserOperationHandler();
    }

    public String getRoleDictionaryName(MUserRole element) {
        return getFullDictionaryName(getOperationHandler().getMUserHelper()
                        .getRoleDictionaryByKey(element.getDictionaryKey()));
    }

    /**
     * Follows parent keys recursively until it reaches a null dictionary or one whose parent key
     * is -1. That top dictionary adds no name, so no leading dot appears. For example, top > "a" >
     * "b" gives "a.b".
     */
    public String getFullDictionaryName(MUserDictionary dict) {
        if (dict == null || dict.getParentKey() == -1) {
            return "";
        }

        final String parent = getFullDictionaryName(getOperationHandler().getMUserHelper()
                .getRoleDictionaryByKey(dict.getParentKey()));

        return parent.length() == 0 ? dict.getName() : parent + "." + dict.getName();
    }

    /**
     * Creates the missing folders from the top down. Recursion stops at the first existing folder
     * or at a container that is not an IFolder, such as a project.
     */
    public void ensurePathExists(IContainer folder, IProgressMonitor progressMonitor) throws CoreException {
        if (folder instanceof IFolder && !folder.exists()) {
            ensurePathExists(folder.getParent(), progressMonitor);
            ((IFolder) folder).create(true, true, progressMonitor);
        }
    }

    /**
     * The new count is stored first, and stale slots above it are reset afterwards. For example,
     * going from 5 to 3 proposals resets slots 3 and 4. The entries use putValue, which fires no
     * change events; only the count uses setValue.
     */
    public void storeUserRoleProposals(final List<ISyntaxProposalExtension.Proposal> proposals) {
        final IPreferenceStore prefs = getPreferenceStore();
        final int originalCount = prefs.getInt("user.role.count");

        prefs.setValue("user.role.count", proposals.size());

        for (int i = 0; i < proposals.size(); i++) {
            final ISyntaxProposalExtension.Proposal proposal = proposals.get(i);

            prefs.putValue("user.role.name" + i, proposal.getValue());
            prefs.putValue("user.role.hint" + i, proposal.getHint());
        }

        for (int i = proposals.size(); i < originalCount; i++) {
            prefs.setToDefault("user.role.name" + i);
            prefs.setToDefault("user.role.hint" + i);
        }
    }

    /**
     * Appends to the caller's list without clearing it. If no count was ever stored, getInt
     * returns 0 and nothing is added.
     */
    public void readUserRoleProposals(final List<ISyntaxProposalExtension.Proposal> proposals) {
        final IPreferenceStore prefs = getPreferenceStore();
        final int count = prefs.getInt("user.role.count");

        for (int i = 0; i < count; i++) {
            final String name = prefs.getString("user.role.name" + i);
            final String hint = prefs.getString("user.role.hint" + i);

            proposals.add(new ISyntaxProposalExtension.Proposal(name, hint));
        }
    }

    private class ProjectConfigurationChangeListener implements IResourceChangeListener {

        public void resourceChanged(final IResourceChangeEvent event) {
            IResourceDelta delta = event.getDelta();

            // Some resource change events carry no delta.
            if (delta != null) {
                try {
                    delta.accept(new IResourceDeltaVisitor() {

                        // Children are visited only below the root and projects, so only files
                        // directly inside a project are inspected.
                        public boolean visit(IResourceDelta delta) throws CoreException {
                            final IResource resource = delta.getResource();

                            if (resource != null) {
                                // workspace root and projects are not checked themselves, only their children
                                if (resource instanceof IWorkspaceRoot || resource instanceof IProject) {
                                    return true;
                                }

                                final int kind = delta.getKind();
                                final int flags = delta.getFlags();

                                // Only a delta whose flags are exactly OPEN is skipped. OPEN
                                // combined with other flags still counts.
                                if ((kind == IResourceDelta.CHANGED || kind == IResourceDelta.REMOVED)
                                        && flags != IResourceDelta.OPEN) {
                                    if (".project.configuration".equals(resource.getName())) {
                                        final IProject project = resource.getProject();

                                        MTextValidationUtils.removeProjectCache(project);
                                    }
                                }
                            }

                            // do not visit children
                            return false;
                        }
                    });
                } catch (CoreException e) {
                    // exception ignored
                }
            }
        }
    }

	/**
	 * Looks up the image by key through the image helper registered for this plugin's id.
	 */
	public static Image getImage( String imageKey ) {
		EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance( PLUGIN_ID );
		org.eclipse.swt.graphics.Image result = editorPluginImageHelper.getImage( imageKey );
		return result;
	}

}
