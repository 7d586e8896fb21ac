/*
 * Maintains an in-memory registry of server descriptors parsed from workspace files whose resource
 * type is SERVER_DESCRIPTOR, held in a list and a file-keyed map that change together under the
 * map's lock. A workspace resource listener sends each added, changed or removed descriptor file
 * to updateDescriptorFile or removeDescriptorFile, and fullUpdate runs the same visitor over every
 * file. Across sessions, a save participant writes the list of descriptor file paths on full
 * saves, and at start-up a background job either reparses the listed files or scans everything,
 * then replays the changes made since that save. The registry also tracks one active descriptor,
 * lets active-descriptor listeners veto a change, and posts descriptor events to listeners on the
 * display thread.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IDescriptorChangeListener;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptorRegistry;
import de.dorrevia.util.context.ContextException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.internal.events.ResourceDelta;
import org.eclipse.core.internal.events.ResourceDeltaFactory;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.internal.watson.ElementTree;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class ServerDescriptorRegistry implements IServerDescriptorRegistry {
	/**
	 * Descriptors in insertion order, holding the same objects as the map values; both collections
	 * are changed only together inside synchronized(mDescriptorMap).
	 */
	private final ArrayList<ServerDescriptor> mDescriptors;
	/**
	 * Maps each descriptor file to its parsed descriptor and is also the lock object for both
	 * collections.
	 */
	private final HashMap<IFile,ServerDescriptor> mDescriptorMap;
	private final ServerDescriptorFactory mFactory;
	private final ResourceChangeListener mResourceChangeListener;
	/**
	 * Set to true whenever a descriptor is read, replaced or dropped; the save participant writes
	 * a new list only while it is true, and load resets it when every listed file was read.
	 */
	private boolean mModified;
	
	public ServerDescriptorRegistry() {
		mDescriptors = new ArrayList<ServerDescriptor>();
		mDescriptorMap = new HashMap<IFile,ServerDescriptor>();
		mFactory = new ServerDescriptorFactory();
		mResourceChangeListener = new ResourceChangeListener();
		// The listener is registered at construction, so file changes are tracked even before
		// registerSaveParticipant schedules the initial load.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceChangeListener);
	}
	
	/*
	 * Read all files to create the server descriptors.
	 * 
	 * Call only, if not already done by the persistence mechanism (see below);
	 */
	private void fullUpdate() {
		// The cast to the internal Workspace class is needed to reach the element tree.
		Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
		
		// Computes the delta to a new empty workspace to get all files
		
		ElementTree fullTree = workspace.getElementTree();
		ElementTree emptyTree = new ElementTree();
		
		// Comparing an empty tree against the current tree reports every existing resource as
		// ADDED, so the visitor treats each descriptor file as new and parses it.
		ResourceDelta delta = ResourceDeltaFactory.computeDelta(workspace, emptyTree, fullTree, Path.ROOT, 0);
		try {
			delta.accept(mResourceChangeListener.getDeltaVisitor());
		} catch (CoreException e) {
			ControlCenterPlugin.logError(getClass(),"Full update failed",e);
		}
	}
	
	/*
	 * Keep up to date when files change (add, delete, update)
	 */
	
	private class ResourceChangeListener implements IResourceChangeListener {
		/**
		 * One visitor serves both live resource events and fullUpdate.
		 */
		private final IResourceDeltaVisitor mDeltaVisitor = createDeltaVisitor();

		public void resourceChanged(IResourceChangeEvent event) {
			IResourceDelta delta = event.getDelta();
			// An event can carry no delta; nothing is done then.
			if(delta!=null)
				try {
					delta.accept(mDeltaVisitor);
				} catch (CoreException e) {
					ControlCenterPlugin.logError(getClass(),"Resource change listener failed.",e);
				}
		}
		
		public IResourceDeltaVisitor getDeltaVisitor() {
			return mDeltaVisitor;
		}
		
		private IResourceDeltaVisitor createDeltaVisitor() {
			return new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta delta) throws CoreException {
					IResource resource = delta.getResource();
					int kind = delta.getKind();
					int flags = delta.getFlags();
					// A file with a content change is handled here and its subtree is not visited
					// (return false), even if it is not a descriptor; any other resource returns
					// true so the walk descends into projects and folders.
					if(WorkspaceResourceUtils.isResourceContentChange(kind,flags) && 
					   resource instanceof IFile) {
						if(WorkbenchResourceType.getResourceType((IFile) resource)==WorkbenchResourceType.SERVER_DESCRIPTOR) {
							// ADDED and CHANGED share one path because updateDescriptorFile itself
							// decides by map lookup whether to update or create; any other delta
							// kind is ignored.
							switch(kind) {
								case IResourceDelta.CHANGED:
								case IResourceDelta.ADDED: updateDescriptorFile((IFile) resource); break;
								case IResourceDelta.REMOVED: removeDescriptorFile((IFile) resource); break;
							}
						}
						return false;
					}
					return true;
				}};
		}
	}
	
	/**
	 * A file that is not registered is a no-op; listeners are notified outside the lock.
	 */
	private void removeDescriptorFile(IFile file) {
		ServerDescriptor dsc;
		synchronized(mDescriptorMap) {
			dsc = mDescriptorMap.remove(file);
			if(dsc!=null)
				mDescriptors.remove(dsc);
		}
		if(dsc!=null)
			notifyChange(dsc);
	}

	/**
	 * Parsing happens outside the lock. A known descriptor is updated in place, so references held
	 * by listeners or as the active descriptor stay valid; a new one is added only if no other
	 * call registered the file meanwhile, in which case that earlier entry is kept. load treats a
	 * null result as a file that could not be read.
	 */
	public ServerDescriptor updateDescriptorFile(IFile file) {
		ServerDescriptor dsc;
		synchronized(mDescriptorMap) {
			dsc = mDescriptorMap.get(file);
		}
		try(InputStreamReader reader = CharsetHelper.newInputStreamReader(
				file.getContents(),file.getCharset())) {
			if(dsc!=null)
				mFactory.updateConfiguration(dsc,reader);
			else {
				dsc = mFactory.getConfiguration(reader);
				dsc.setResourceName(file.getFullPath().toPortableString());
				synchronized(mDescriptorMap) {
					if(!mDescriptorMap.containsKey(file)) {
						mDescriptors.add(dsc);
						mDescriptorMap.put(file,dsc);
					}
				}
			}
			setModified(true);
		} catch (IOException | CoreException | ServerDescriptorFactory.ConfigurationParserException | ContextException e) {
			// A file that can no longer be read or parsed drops its existing descriptor from both
			// collections; when parsing a new file fails, dsc is still null and nothing is
			// registered.
			ControlCenterPlugin.logError(getClass(),e.getMessage(),e);
			if(dsc!=null) {
				synchronized(mDescriptorMap) {
					mDescriptorMap.remove(file);
					mDescriptors.remove(dsc);
				}
				setModified(true);
			}
		}
		// Placed after the try so listeners learn about both a successful update and a removal
		// after failure.
		if(dsc!=null)
			// TODO This should not be done always, only if server time zone, name or similar has been changed
			notifyChange(dsc);
		return dsc;
	}
	
	/*
	 * State save and restore mechanism uses Eclipse workbench save/restore functionalitity.
	 */
	private IPath getStateLocation() {
		return ControlCenterPlugin.getDefault().getStateLocation();
	}

	/**
	 * Writes one portable workspace path per line in UTF-8, e.g. file /P/f becomes the line
	 * "/P/f"; order follows the HashMap and is unspecified. Holding the lock gives a consistent
	 * snapshot.
	 */
	public void store(File descriptorList) throws IOException {
		/*
		 * Create list of descriptor file names
		 */
		try (FileOutputStream out = new FileOutputStream(descriptorList);
		     BufferedWriter wr = new BufferedWriter(CharsetHelper.newOutputStreamWriter(out,"UTF-8"))) {
			synchronized(mDescriptorMap) {
				for(IFile file : mDescriptorMap.keySet()) {
					wr.write(file.getFullPath().toPortableString());
					wr.write("\n");
				}
			}
		}
	}

	/**
	 * On a read error the list is abandoned and a full scan is done instead. Otherwise each path
	 * becomes a file handle via newResource, which does not check existence; a listed file that is
	 * gone or unreadable yields null from updateDescriptorFile and clears allOk.
	 */
	public void load(File descriptorList) {
		/*
		 * Read the list of descriptor file names
		 */
		ArrayList<IPath> files = new ArrayList<IPath>();
		try (FileInputStream in = new FileInputStream(descriptorList);
			 BufferedReader rdr = new BufferedReader(CharsetHelper.newInputStreamReader(in,"UTF-8"))) {
			String line;
			while((line=rdr.readLine())!=null) {
				IPath path = Path.fromPortableString(line);
				files.add(path);
			}
		} catch (IOException e) {
			ControlCenterPlugin.logError(getClass(),e.getLocalizedMessage(),e);
			// We need a full update in this case
			fullUpdate();
			return;
		}
		/*
		 * Create or update server descriptors. 
		 */
		Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
		// Collect errors to decide, if loaded descriptor files are up to date
		boolean allOk = true;
		for(int i = 0; i < files.size(); i++) {
			IPath path = files.get(i);
			IFile file = (IFile) workspace.newResource(path,IResource.FILE);
			// A null here leaves mModified true, since earlier successful updates set it, so the
			// next full save rewrites the list.
			if(updateDescriptorFile(file)==null)
				allOk = false;
		}
		/*
		 * When everything is ok the modified state is reset. This will lead to not saving
		 * the list of descriptor files again.
		 */
		if(allOk)
			setModified(false);
	}
	
	/**
	 * addSaveParticipant returns the state saved by the previous session, or null when there is
	 * none; the matching job then does a restore or a full scan in the background.
	 */
	public void registerSaveParticipant(ControlCenterPlugin plugin) {
		// shutdown removes the change listener; a plug-in that starts again adds it back here (a
		// second add of the same listener has no effect).
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceChangeListener);
		SaveParticipant saveParticipant = new SaveParticipant();
		try {
			ISavedState state = plugin.addSaveParticipant(saveParticipant);
			Job job;
			if(state!=null)
				job = new RestoreStateJob(saveParticipant, state);
			else
				job = new FullUpdateJob();
			job.schedule();
		} catch (CoreException e) {
			ControlCenterPlugin.logError(getClass(),e.getLocalizedMessage(),e);
		}
		
	}
	
	/**
	 * Scans the whole workspace when no saved state exists.
	 */
	private class FullUpdateJob extends Job {
		public FullUpdateJob() {
			super(Messages.getString("ServerDescriptorRegistry.SERVER_REGISTRY_UPDATE_JOB_TITLE")); //$NON-NLS-1$
		}

		/**
		 * @see org.eclipse.core.runtime.jobs.Job#run(IProgressMonitor)
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			fullUpdate();
			return Status.OK_STATUS;
		}
	}

	/**
	 * Static because it needs only the participant and the saved state.
	 */
	private static class RestoreStateJob extends Job {
		private final SaveParticipant mSaveParticipant;
		private final ISavedState mState;
		
		public RestoreStateJob(SaveParticipant saveParticipant, ISavedState state) {
			super(Messages.getString("ServerDescriptorRegistry.SERVER_REGISTRY_LOAD_JOB_TITLE")); //$NON-NLS-1$
			mSaveParticipant = saveParticipant;
			mState = state;
		}

		/**
		 * @see org.eclipse.core.runtime.jobs.Job#run(IProgressMonitor)
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			mSaveParticipant.restoreState(mState);
			return Status.OK_STATUS;
		}
	}
	
	private class SaveParticipant implements ISaveParticipant {
		private static final String DESCRIPTORLIST_TXT = "descriptorlist.txt"; //$NON-NLS-1$
		/**
		 * The list file from the last full save or restore; kept so it can be deleted once a newer
		 * list replaces it.
		 */
		private File mPreviousFile;

		public void doneSaving(ISaveContext context) {
			// Only a save that wrote a new list replaces the previously written or restored list, so
			// that file is deleted only then.
			if(isModified() && context.getKind() == ISaveContext.FULL_SAVE) {
				setModified(false);
				if(mPreviousFile!=null)
					mPreviousFile.delete();
				// Uses this save's number, matching the file written in saving, e.g. save number 5
				// gives "5descriptorlist.txt".
				mPreviousFile = getStateLocation().append(getSaveFileName(context.getSaveNumber())).toFile();
			}
		}

		public void prepareToSave(ISaveContext context) throws CoreException {
			// Nothing
		}

		/**
		 * Deletes the file only when modified, matching saving, which wrote one only in that case;
		 * the flag is still true because doneSaving was not reached.
		 */
		public void rollback(ISaveContext context) {
			if(isModified()) {
				/*
				 * We delete the file, which has been created during saving.
				 */
				int saveNumber = context.getSaveNumber();
				String saveFileName = getSaveFileName(saveNumber);
				File f = getStateLocation().append(saveFileName).toFile();
				f.delete();
			}
		}
		
		private String getSaveFileName(int saveNumber) {
			// Prefixing the save number keeps the lists of successive saves apart until doneSaving
			// deletes the older one.
			return Integer.toString(saveNumber) + DESCRIPTORLIST_TXT;
		}

		public void saving(ISaveContext context) throws CoreException {
			// Snapshots and project saves write nothing; the list is written only on full saves
			// and only if something changed since the last written or loaded list.
			if(isModified() && context.getKind() == ISaveContext.FULL_SAVE) {
				/*
				 * Store the list of descriptor files in the save file for this save number.
				 */
				try {
					int saveNumber = context.getSaveNumber();
					String saveFileName = getSaveFileName(saveNumber);
					File descriptorList = getStateLocation().append(saveFileName).toFile();

					store(descriptorList);
					
					// Corresponding file name in save area.
					context.map(new Path(DESCRIPTORLIST_TXT), new Path(saveFileName));
					// We need the next save number while next save.
					context.needSaveNumber();
				} catch (IOException e) {
					// The IOException is rethrown as a CoreException so the workspace save sees
					// the failure.
					ControlCenterPlugin.logError(getClass(),"Error saving state",e);
					Status status = new Status(Status.ERROR, "de.dorrevia.mtext.workbench.controlcenter", "Error saving state", e); //$NON-NLS-1$
					throw new CoreException(status);	
				}
			}
		}

		/*
		 * Restore saved information from the saved descriptor list, or do a full update
		 * if there is none.
		 */
		public void restoreState(ISavedState state) {
			// Returns the save-number file name that saving mapped to this key, relative to the
			// state location.
			IPath path = state.lookup(new Path(DESCRIPTORLIST_TXT));
			if(path!=null) {
				File file = getStateLocation().append(path).toFile();
				if(file.exists()) {
					mPreviousFile = file;
					load(mPreviousFile);
				} else
					fullUpdate();
			} else
				fullUpdate();
			
			/*
			 * Querying the delta suitable for 'us'.
			 */
			state.processResourceChangeEvents(mResourceChangeListener);
		}
	}
	
	boolean isModified() {
		return mModified;
	}
	
	void setModified(boolean b) {
		mModified = b;
	}

	// TODO clients should not use this, because the internal list is returned.
	public ArrayList<ServerDescriptor> getDescriptors() {
		return mDescriptors;
	}

	public ServerDescriptor ensureDescriptorExists(ServerDescriptor descriptor) {
		int index;
		// Relies on ServerDescriptor.equals and returns the registered instance equal to the
		// argument, or null if none is registered.
		if((index=mDescriptors.indexOf(descriptor))!=-1)
			return (mDescriptors.get(index));
		return null;
	}

	public void addDescriptorChangeListener(IDescriptorChangeListener newListener) {
		descriptorChangeListeners.add(newListener);
	}

	public void removeDescriptorChangeListener(
			IDescriptorChangeListener remListener) {
		descriptorChangeListeners.remove(remListener);
	}

	public void addActiveDescriptorChangeListener(IActiveServerDescriptorListener newListener) {
		activeServerDescriptorListeners.add(newListener);
		// A new listener immediately gets the current active descriptor, which is null until one
		// is set.
		newListener.activeDescriptorChanged(mActiveServerDescriptor);
	}

	public void removeActiveDescriptorChangeListener(IActiveServerDescriptorListener remListener) {
		activeServerDescriptorListeners.remove(remListener);
		// The removed listener gets a final null so it can clear its view.
		remListener.activeDescriptorChanged(null);
	}

	public void fireActiveServerDescriptorUpdated(IServerDescriptor descriptor) {
		Iterator<IActiveServerDescriptorListener> i = activeServerDescriptorListeners.iterator();
		while(i.hasNext()) {
			IActiveServerDescriptorListener listener = i.next();
			listener.activeDescriptorUpdated(descriptor);
		}
	}
	
	public void fireActiveServerDescriptorChanged(IServerDescriptor descriptor) {
		Iterator<IActiveServerDescriptorListener> i = activeServerDescriptorListeners.iterator();
		while(i.hasNext()) {
			IActiveServerDescriptorListener listener = i.next();
			listener.activeDescriptorChanged(descriptor);
		}
	}

	public boolean allowActiveServerDescriptorChange(
			ServerDescriptor descriptor, boolean stateChange) {
		// The argument is replaced by the registered instance, which may be null. The first
		// listener that returns false vetoes the change, and later listeners are not asked.
		descriptor = ensureDescriptorExists(descriptor);
		Iterator<IActiveServerDescriptorListener> iterator = activeServerDescriptorListeners.iterator();
		while(iterator.hasNext()) {
			IActiveServerDescriptorListener nextListener = iterator.next();
			boolean nextAllowing = nextListener.allowDescriptorChange(descriptor, stateChange);
			if(!nextAllowing)
				return false; //This means that at least one listener returned false. This has the veto
		}
		return true;
	}


	public void setActiveServerDescriptor(ServerDescriptor descriptor) {
		// Unknown or null descriptors are ignored, and setting the instance that is already active
		// fires no event.
		descriptor = ensureDescriptorExists(descriptor);
		if(descriptor!=null && mActiveServerDescriptor!=descriptor) {
			mActiveServerDescriptor = descriptor;
			fireActiveServerDescriptorChanged(mActiveServerDescriptor);
		}
	}

	public ServerDescriptor getActiveServerDescriptor() {
		return mActiveServerDescriptor;
	}
	
	/**
	 * Eventually callback comes from non UI thread but the listener are UI listeners.
	 * @param descriptor
	 */
	private void notifyChange(final ServerDescriptor descriptor) {
		// asyncExec returns at once; the listeners run later on the display thread and see the
		// listener list as it is at that time.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				for(IDescriptorChangeListener listener : descriptorChangeListeners)
					listener.descriptorChanged(descriptor);
			}
		});
	}
	
	public void notifyConnection(final ServerDescriptor descriptor) {
		// Same display-thread dispatch as notifyChange, but reports a connection event.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				for(IDescriptorChangeListener listener : descriptorChangeListeners)
					listener.descriptorConnection(descriptor);
			}
		});
	}
	
	public ServerDescriptor getDescriptor(IFile file) {
		// Files of other types return null; a descriptor file not yet known is parsed and
		// registered on demand.
		if(!WorkbenchResourceType.SERVER_DESCRIPTOR.equals(WorkbenchResourceType.getResourceType(file)))
			return null;
		ServerDescriptor result;
		synchronized(mDescriptorMap) {
			result = mDescriptorMap.get(file);
		}
		if(result==null)
			result = updateDescriptorFile(file);
		return result;
	}

	
	public void shutdown() {
		// The listener is removed first so no file event changes the list while connected
		// descriptors are disconnected.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceChangeListener);
		int cnt = mDescriptors.size();
		for(int i = 0; i < cnt; i++) {
			ServerDescriptor dsc = mDescriptors.get(i);
			if(dsc.isConnected()) {
				//TODO Should I disconnect here?
				dsc.disconnect();
			}
		}
	}

	@Override
	public IServerDescriptor[] getServerDescriptors() {
		// Returns a new array, so later registry changes do not alter it.
		return mDescriptors.toArray(new IServerDescriptor[mDescriptors.size()]);
	}

	private ArrayList<IDescriptorChangeListener> descriptorChangeListeners = new ArrayList<>(); 
	private ArrayList<IActiveServerDescriptorListener> activeServerDescriptorListeners = new ArrayList<>();
	/**
	 * Changed only through setActiveServerDescriptor, which accepts only registered instances.
	 */
	private ServerDescriptor mActiveServerDescriptor;
	
	
}
