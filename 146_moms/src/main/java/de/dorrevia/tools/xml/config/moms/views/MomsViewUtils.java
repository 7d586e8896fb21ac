package de.dorrevia.tools.xml.config.moms.views;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import java.util.function.Consumer;

import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Utilities for MOMS related handler, view.
 * 
 */
public class MomsViewUtils {
	
	/** MOMS configuration editor id. */
	private static final String MOMS_PLUGIN_ID		= "de.dorrevia.tools.xml.config.moms";

	/**
	 * Check whether the specified editor is a MOMS configuration editor.
	 * @param part	workbench part
	 * @return	<code>true</code>, if MOMS configuration editor
	 */
	public static boolean isMomsConfigurationEditor(IWorkbenchPart part) {
		// may be null if no editor is present
		if (part != null && part instanceof XMLMultiPageEditor) {
			// must be in editor part
			if (part.getSite() != null && part.getSite().getPluginId().equals(MOMS_PLUGIN_ID))
				return true;
		}

		// Reached for null parts, parts that are not an XMLMultiPageEditor, parts without a site,
		// and editors contributed by any other plugin.
		return false;
	}
	
	/**
	 * Get some state.
	 * @param commandId				command id
	 * @param commandState			command state id
	 * @return						state
	 */
	public static State getState(String commandId, String commandState) {
		ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
		
		// The state may be null when the command has no state with this id, so callers must allow
		// for null.
		return service.getCommand(commandId).getState(commandState);
	}
	
	/**
	 * Dispose of some widget, if not null.
	 * @param widget			widget, may be <code>null</code>
	 */
	public static void disposeWidget(Widget widget) {
		if (widget != null)
			widget.dispose();
	}
	
	/**
	 * Dispose of some resource, if not null.
	 * @param resource			resource, may be <code>null</code>
	 */
	public static void disposeResource(Resource resource) {
		if (resource != null)
			resource.dispose();
	}
	
	/**
	 * Check if the specified resource delta for the specified editor contains differences that trigger a UI update.
	 * @param event				resource change event
	 * @param part				workbench part, must be an editor for this operation to start
	 * @param action			update action, called only if a result for the editor exists and the file is changed
	 */
	public static void updateUIOnResourceChange(IResourceChangeEvent event, IWorkbenchPart part, 
			Consumer<IEditorPart> action) {
		// Close, delete and refresh notifications carry no delta, and the check ends here for
		// them.
		IResourceDelta delta = event.getDelta();
		
		// no delta available
		if (delta == null)
			return;
		
		// shouldn't happen
		if (part.getSite() == null || part.getSite().getPage() == null)
			return;
					
		// The page's active editor is matched against the delta, not part itself. Its input must
		// be an IFileEditorInput for the visitor to be built.
		IEditorPart editor = part.getSite().getPage().getActiveEditor();

		// no active editor, or one not showing a workspace file: no editor resource to check
		if (editor == null || !(editor.getEditorInput() instanceof IFileEditorInput))
			return;
		
		// check if editor resource has changed
		ResourceDeltaVisitor resourceDeltaVisitor = new ResourceDeltaVisitor(editor, action);
		try {
			// The action runs at most once per event, since only one delta in the tree carries the
			// editor's file path.
			delta.accept(resourceDeltaVisitor);
		} catch (CoreException ex) {
			CommonPlugin.logError(part.getClass(), ex.getMessage(), ex);
		}
	}
		
	/**
	 * Resource delta visitor checking for MOMS editor changes.
	 * 
	 */
	private static class ResourceDeltaVisitor implements IResourceDeltaVisitor {
		
		/** Editor for whose associated resource changes are checked. */
		private IEditorPart mEditor;
		
		/** Resource full path that is shown in the editor. */
		private String mFullPathFromEditor;
		
		/** Call this method to perform the UI update. */
		private Consumer<IEditorPart> mUpdateUIAction;

		/**
		 * Constructor.
		 * @param editor	editor 
		 * @param action	action to be called to update UI
		 */
		ResourceDeltaVisitor(IEditorPart editor, Consumer<IEditorPart> action) {
			// The path is taken once here and reused for every delta visited in this walk.
			mEditor = editor;
			
			// retrieve workspace path of resource (path that is displayed in editor part)
		    mFullPathFromEditor = ((IFileEditorInput) mEditor.getEditorInput()).getFile().getFullPath().toString();
			this.mUpdateUIAction = action;
		}

		@Override
		public boolean visit(IResourceDelta delta) throws CoreException {
			// Folders and projects return true so the walk descends to the file deltas below them.
			IResource resource = delta.getResource();

			// check for file resource
			if (resource == null || resource.getType() != IResource.FILE)
				// continue visiting sub-resources
				return true;

			String fullPathFromResource = resource.getFullPath().toString();
			// Files are matched on their workspace full path. Additions, removals and marker-only
			// changes to the same file do not trigger the action.
			if (fullPathFromResource.equals(mFullPathFromEditor) && isChanged(delta)) {
					
				// update UI
			    mUpdateUIAction.accept(mEditor);
				
				// we are finished
				return false;	
			}
			
			return true;
		}
		
		/**
		 * Check if a file change occurred.
		 * @param delta		delta
		 * @return			<code>true</code> if it did
		 */
		private static boolean isChanged(IResourceDelta delta) {
			if (delta != null) {

				// Only a CHANGED kind with the CONTENT flag counts. A delta flagged only with
				// MARKERS makes the bit test yield 0 and returns false.
				int change 	= delta.getKind();
				int flags 	= delta.getFlags();
				
				// check for content change
				if (IResourceDelta.CHANGED == change && (flags & IResourceDelta.CONTENT) != 0)
					// yes -> update
				    return true;
			}
			
			// no
			return false;
		}
	}
}
