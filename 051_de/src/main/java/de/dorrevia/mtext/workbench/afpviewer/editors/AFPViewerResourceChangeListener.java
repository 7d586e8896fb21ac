package de.dorrevia.mtext.workbench.afpviewer.editors;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

/**
 * Listener class which keeps track of opened AFP files and their editors and is called after
 * some changes.
 * Implementation checks:
 * <ul>
 *  <li>If currently opened AFP document is edited.</li>
 *  <li>If editor for changed resource is still existing.</li>
 * </ul>
 * Each of these checks are based on a {@link HashMap} which contains {@link IResource} or
 * {@link File} object and their belonging {@link AFPViewerEditor}.
 */
public class AFPViewerResourceChangeListener implements IResourceChangeListener {

	/** Map of all opened AFP Viewer editors inside a workspace. */
	private static final Map<IResource, AFPViewerEditor> WORKSPACE_FILE_VIEWERS =
		new HashMap<>();
	/** Map of all opened external AFP Viewer editors. */
	private static final Map<File, AFPViewerEditor> FILE_VIEWERS = new HashMap<>();

	/**
	 * Associates an editor with a workspace file.
	 *
	 * @param resource the resource to register, must not be {@code null}
	 * @param editor   the editor to register
	 * @see #removeWorkspaceFileEditor(IResource)
	 */
	public static void addWorkspaceFileEditor(IResource resource, AFPViewerEditor editor) {
		// Only one editor per resource is kept; registering again replaces the previous editor.
		WORKSPACE_FILE_VIEWERS.put(resource, editor);
	}

	/**
	 * Removes an association established by calling
	 * {@link #addWorkspaceFileEditor(IResource, AFPViewerEditor)}.
	 *
	 * @param resource the resource to remove, must not be {@code null}
	 * @see #addWorkspaceFileEditor(IResource, AFPViewerEditor)
	 */
	public static void removeWorkspaceFileEditor(IResource resource) {
		WORKSPACE_FILE_VIEWERS.remove(resource);
	}

	/**
	 * Associates an editor with a external file in the filesystem.
	 *
	 * @param resource the external file to register
	 * @param editor   the editor to register
	 */
	public static void addFileEditor(File resource, AFPViewerEditor editor) {
		// File keys compare by path, so the same file reached through a different path is a
		// separate entry.
		FILE_VIEWERS.put(resource, editor);
	}

	/**
	 * Removes an association established by calling
	 * {@link #addFileEditor(File, AFPViewerEditor)}.
	 *
	 * @param resource the resource to remove, must not be {@code null}
	 * @see #addFileEditor(File, AFPViewerEditor)
	 */
	public static void removeFileEditor(File resource) {
		FILE_VIEWERS.remove(resource);
	}

	/**
	 * Handle document change event separately. Level of editors stay the same, only the actual
	 * content of DOM representation is changed.
	 *
	 * @param inputFile Changed AFP document.
	 */
	@SuppressWarnings("rawtypes")
	public static void notifyDomChange(AFPViewerInput inputFile) {
		// Dispatch depends on the concrete input class; any other implementation finds no editor
		// and is ignored.
		AFPViewerEditor afpViewer = null;
		if (inputFile instanceof AFPViewerInput.WorkspaceFile) {
			afpViewer = WORKSPACE_FILE_VIEWERS.get(inputFile.getResource());
		} else if (inputFile instanceof AFPViewerInput.ExternalFile) {
			afpViewer = FILE_VIEWERS.get(inputFile.getResource());
		}

		if (afpViewer != null) {
			// The editor is marked dirty before reloading, so the in-memory DOM change is treated
			// as unsaved.
			afpViewer.setDirty(true);
			afpViewer.reloadModifiedDocument(inputFile.getAFPRootNode());
		}
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// All other event types are ignored.
		if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
			try {
				// Returning true visits every child delta, so file changes nested in folders are
				// found. External files never appear in workspace deltas.
				event.getDelta().accept(delta -> {
					AFPViewerEditor editor = WORKSPACE_FILE_VIEWERS.get(delta.getResource());
					if (editor != null) {
						// Resource notifications may arrive off the UI thread; syncExec runs the
						// reload on the display thread and blocks until it is done.
						Display.getDefault()
							.syncExec(() -> editor.loadEditorInput(editor.getEditorInput()));
					}
					return true;
				});
			} catch (CoreException e) {
				// A failing visit is only logged, so the remaining editors are not reloaded for
				// this event.
				AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
			}
		}
	}

}
