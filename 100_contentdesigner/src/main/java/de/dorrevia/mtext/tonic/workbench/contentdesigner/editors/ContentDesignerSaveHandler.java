/*
 * Saves the active content designer editor in a deferred task handed to DelayedExecuteScheduler,
 * so execute returns null before any saving happens. When the active part is an editor that also
 * supplies saveables, dirty saveables other than the one backed by the editor's own input file are
 * saved first, with confirmation. Only if that pass completes is the editor's own saveable saved,
 * without a prompt. In any other case, including when only the editor's own saveable is dirty, the
 * handler falls back to saving the part that SaveHandler resolves.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveableFilter;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.handlers.SaveHandler;

public class ContentDesignerSaveHandler extends SaveHandler {
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.internal.handlers.SaveHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(final ExecutionEvent event) {
		handleExecute(event);
		return null;
	}
	
	private void handleExecute(final ExecutionEvent event) {
		DelayedExecuteScheduler.getInstance().add(this, new Runnable() {
			public void run() {
				IWorkbenchPart part = HandlerUtil.getActivePart(event);
				if (part instanceof IEditorPart && part instanceof ISaveablesSource) {
					ISaveablesSource ss = (ISaveablesSource) part;
					final IEditorPart editorPart = (IEditorPart) part;
					// This may be null, and then no saveable matches, so every dirty saveable
					// joins the first pass.
					IFile inputFile = (IFile) editorPart.getAdapter(IFile.class);
					Saveable[] activeSaveables = ss.getActiveSaveables();
					Saveable activeSaveable = null;
					if (activeSaveables != null && activeSaveables.length > 0) {						
						final List<Saveable> dirtySaveables = new ArrayList<Saveable>(activeSaveables.length);
						for (Saveable s : activeSaveables) {
							if (s.isDirty()) {
								IFile saveableFile = (IFile) s.getAdapter(IFile.class);
								// The saveable backed by the editor's input file is held back so
								// that it is saved only after the others.
								if (inputFile != null && inputFile.equals(saveableFile)) {
									activeSaveable = s;
								} else {
									dirtySaveables.add(s);
								}
							}
						}
						if (!dirtySaveables.isEmpty()) {
							final IWorkbenchWindow ww = EclipseUtils.getActiveWorkbenchWindow();
							boolean done = EclipseUtils.getWorkbench().saveAll(ww, ww,
								new ISaveableFilter() {
									public boolean select(Saveable s, IWorkbenchPart[] dirtyParts) {
										return dirtySaveables.contains(s);
									}
								}, true);
							// saveAll returns false when the user cancels the first pass, which
							// leaves the editor's own saveable unsaved.
							if (done && activeSaveable != null) {
								final Saveable fActiveSaveable = activeSaveable;
								EclipseUtils.getWorkbench().saveAll(ww, ww,
									new ISaveableFilter() {
										public boolean select(Saveable s, IWorkbenchPart[] dirtyParts) {
											return s.equals(fActiveSaveable);
										}
									}, false);
							}
							// Returning here skips the single-part fallback below, even if the
							// first pass was cancelled.
							return;
						}
					}
				}
				
				ISaveablePart saveable = getSaveablePart(event);
				if (saveable == null) {
					return;
				}
				
				if (saveable instanceof IEditorPart) {
					IEditorPart editor = (IEditorPart) saveable;
					IWorkbenchPage page = editor.getSite().getPage();
					page.saveEditor(editor, false);
				} else {
					// this is not an editor, so we won't track the save lifecycle
					WorkbenchPage page = (WorkbenchPage) part.getSite().getPage();
					page.saveSaveable(saveable, part, false, false);            
				}             
			}
		});
	}
}
