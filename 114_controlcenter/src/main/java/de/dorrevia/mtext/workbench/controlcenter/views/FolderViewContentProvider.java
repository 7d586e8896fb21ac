/*
 * Feeds a folder tree from the active activation server. When the input is the server, the top
 * level comes from readFolders. Below that, each folder's children come from its subfolder
 * iterator. Each lookup first checks that the provider and its server exist. Communication and
 * closed-instance failures are reported to the provider and treated as no result. The Content Hub
 * root found during the last top-level read is kept for getContentHubRootFolder.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.internalapi.activation.IProjectRootFolder;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the folder view.
 */
public class FolderViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
	/**
	 * Used to access the active MTextActivationServer.
	 */
	IActivationServerProvider mActivationServerProvider;

	/**
	 * Flag whether to show projects.
	 */
	private final boolean mShowProjects;

	/**
	 * Flag whether to show the Content Hub.
	 */
	private final boolean mShowContentHub;
	
	/**
	 * This field is null until a top-level read runs with the Content Hub enabled against an
	 * MTextActivationServerImpl server. Each such read overwrites it, with null if the server has
	 * no Content Hub root.
	 */
	private RootFolder mContentHubRoot;

	public FolderViewContentProvider(IActivationServerProvider activationServerProvider,
			boolean showProjects, boolean showContentHub) {
		mActivationServerProvider = activationServerProvider;
		mShowProjects = showProjects;
		mShowContentHub = showContentHub;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}

	public Object[] getElements(Object parent) {
		// Top-level elements use the same lookup as children, so a server input goes through
		// readFolders.
		return getChildren(parent);
	}

	public Object getParent(Object child) {
		if (isConnected()) {
			try {
				// Elements that are not folders, such as the server input, have no parent.
				if (!(child instanceof AbstractFolder)) {
					return null;
				}
				return ((AbstractFolder) child).getParentFolder();
			} catch (FolderDeletedException e) {
				// A folder deleted in the meantime simply has no parent; no error is reported.
				return null;
			} catch (MTextCommunicationException e) {
				mActivationServerProvider.handleCommunicationError(e);
			} catch (MTextInstanceClosedException e) {
				mActivationServerProvider.handleCommunicationError(e);
			}
		}
		return null;
	}

	private boolean isConnected() {
		if (mActivationServerProvider != null && mActivationServerProvider.getMTextActivationServer() != null) {
			return true;
		}
		return false;
	}

	public Object[] getChildren(Object parent) {
		if (isConnected()) {
			if (parent instanceof MTextActivationServer) {
				MTextActivationServer activationServer = (MTextActivationServer) parent;
				try {
					// On failure the error is reported and an empty array follows, so the tree
					// shows no top level.
					return readFolders(activationServer);
				} catch (MTextCommunicationException e) {
					mActivationServerProvider.handleCommunicationError(e);
				} catch (MTextInstanceClosedException e) {
					mActivationServerProvider.handleCommunicationError(e);
				}
				return new Object[0];
			} else if (parent instanceof AbstractFolder) {
				try {
					Iterator it = ((AbstractFolder) parent).getSubFolders();
					ArrayList<AbstractFolder> children = new ArrayList<AbstractFolder>();
					while (it.hasNext()) {
						// The iterator is untyped; each element is cast to AbstractFolder, so
						// anything else would throw ClassCastException.
						children.add((AbstractFolder) it.next());
					}
					return children.toArray();
				} catch (MTextCommunicationException e) {
					mActivationServerProvider.handleCommunicationError(e);
				} catch (MTextInstanceClosedException e) {
					mActivationServerProvider.handleCommunicationError(e);
				}
			}
		}
		return new Object[0];
	}

	public RootFolder getContentHubRootFolder() {
		return mContentHubRoot;
	}

	private Object[] readFolders(MTextActivationServer activationServer) {
		// The order is fixed: root, Content Hub, projects, favourites, and each null entry is
		// skipped. With all four present, favourites is at index 3; each skipped entry moves it up
		// one place.
		ArrayList folders = new ArrayList();

		RootFolder rootFolder = activationServer.getRootFolder();
		if (rootFolder != null) {
			folders.add(rootFolder);
		}
		// The Content Hub root is read only when the server is the MTextActivationServerImpl
		// implementation; otherwise the stored root is left unchanged.
		if (mShowContentHub && activationServer instanceof MTextActivationServerImpl) {
			MTextActivationServerImpl as = (MTextActivationServerImpl) activationServer;
			mContentHubRoot = as.getContentHubRootFolder();
			if (mContentHubRoot != null) {
				folders.add(mContentHubRoot);
			}
		}

		if (mShowProjects) {
			IProjectRootFolder projectRootFolder = activationServer.getProjectRootFolder();
			if (projectRootFolder != null) {
				folders.add(projectRootFolder);
			}
		}

		try {
			Folder favoRoot = activationServer.getFavouritesRootFolder();
			if (favoRoot != null) {
				folders.add(favoRoot);
			}
		} catch (FolderCreationException e) {
			// A failure to get the favourites root is only logged, and the other top-level folders
			// are still returned.
			CommonPlugin.logError(this.getClass(), e.getMessage(), e);
		}

		return folders.toArray();
	}

	public boolean hasChildren(Object parent) {
		if (isConnected() && parent instanceof AbstractFolder) {
			try {
				Iterator it = ((AbstractFolder) parent).getSubFolders();
				// Only the first subfolder is requested, so the check stops without collecting all
				// children.
				return it.hasNext();
			} catch (MTextCommunicationException e) {
				mActivationServerProvider.handleCommunicationError(e);
			} catch (MTextInstanceClosedException e) {
				mActivationServerProvider.handleCommunicationError(e);
			}
		}
		return false;
	}
}
