/*
 * Opens one spellcheck dialog and keeps it pointed at whichever text viewer is active in the
 * workbench. The execute method finds the active part through the window's part service. It adapts
 * that part, or a multi-page editor's selected page, to an ITextViewer, binds the dialog's caret
 * and document adapters to it, and runs the check. A part listener, registered once per part
 * service, repeats that binding on each activation and recomputes enablement. The dialog field is
 * shared by both paths and is cleared when the dialog reports it closed.
 */
package de.dorrevia.mtext.workbench.spell.handler;

import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialogListener;
import de.dorrevia.mtext.workbench.spell.SpellCaretAdapter;
import de.dorrevia.mtext.workbench.spell.SpellDocumentAdapter;
import de.dorrevia.mtext.workbench.spell.SpellcheckDialog;

import java.util.HashMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.EditorSite;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Handles the "Spell Check Dialog" event.
 */
public class ShowSpellDialogHandler extends AbstractHandler implements IHandler {
	/**
	 * Null until a target with a viewer is first set, and null again after the dialog closes.
	 */
	private ISpellcheckDialog mDialog;
	
	/**
	 * Keyed by part service so a window gets one listener however often getActivePart runs.
	 */
	private final HashMap<IPartService, IPartListener> mPartListeners = new HashMap<IPartService, IPartListener>();
	
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// get data
		IWorkbenchPart part = getActivePart();
		// Null when there is no window or part, or the part does not adapt to ITextViewer.
		ITextViewer editor = getActiveTextEditor(part);

		// set dialog target
		setActiveSpellDialogTarget(part, editor);
		
		// execute spellcheck
		if (mDialog != null)
			mDialog.execute();
		
		return null;
	}
	
	private IPartListener createPartListener() {
		IPartListener listener = new IPartListener() {
			@Override
			public void partOpened(IWorkbenchPart part) {}
			@Override
			public void partDeactivated(IWorkbenchPart part) {}
			@Override
			public void partClosed(IWorkbenchPart part) {}
			@Override
			public void partBroughtToTop(IWorkbenchPart part) {}
			
			// Activation only retargets a dialog that already exists; it never creates one.
			@Override
			public void partActivated(IWorkbenchPart part) {
				// update spellcheck dialog target
				if (mDialog != null)
					setActiveSpellDialogTarget(part, getActiveTextEditor(part));
				
				// enable/disable the command
				checkEnabled();
			}
		};
		
		return listener;
	}
	
	private IWorkbenchPart getActivePart() {
		Workbench workbench = Workbench.getInstance();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window != null) {
			IPartService partService = window.getPartService();

			// add part listener to current window, if not done yet
			if (!mPartListeners.containsKey(partService)) {
				// Registering lazily here means a window is picked up the first time execute or an
				// enablement check reaches it.
				IPartListener listener = createPartListener();
				partService.addPartListener(listener);
				mPartListeners.put(partService, listener);
			}

			IWorkbenchPart part = partService.getActivePart();
			return part;
		}
		else
			return null;
	}
	
	private ITextViewer getActiveTextEditor(IWorkbenchPart part) {
		IAdaptable adaptable = null;

		// For a multi-page editor the selected page is adapted instead of the editor, and a page
		// that is not IAdaptable yields null.
		if (part instanceof MultiPageEditorPart) {
			Object active = ((MultiPageEditorPart)part).getSelectedPage();
			if (active instanceof IAdaptable)
				adaptable = (IAdaptable)active;
		}
		else if (part != null)
			adaptable = (IAdaptable)part;

		if (adaptable != null) {
			ITextViewer viewer = (ITextViewer)adaptable.getAdapter(ITextViewer.class);
			return viewer;
		}
		else
			return null;
	}
	
	private void setActiveSpellDialogTarget(IWorkbenchPart part, ITextViewer viewer) {
		if (viewer != null) {
			SpellCaretAdapter caret = new SpellCaretAdapter(viewer);
			
			// Stays null when the viewer is not adaptable or offers no reconciler; the document
			// adapter receives it either way.
			IReconciler reconciler = null;
			if (viewer instanceof IAdaptable)
				reconciler = (IReconciler)((IAdaptable)viewer).getAdapter(IReconciler.class);
			
			ITextEditor textEditor = (ITextEditor)part.getAdapter(ITextEditor.class);
			
			SpellDocumentAdapter document = new SpellDocumentAdapter(reconciler, viewer.getDocument(), textEditor);

			// The dialog is created once and reused, so later calls only swap its caret and
			// document.
			if (mDialog == null) {
				mDialog = new SpellcheckDialog(part.getSite().getShell());
				ISpellcheckDialogListener dialogListener = new ISpellcheckDialogListener() {
					
					@Override
					public void windowOpened(ISpellcheckDialog window) {
					}
					
					@Override
					public void windowClosed(ISpellcheckDialog window) {
						// Clearing the field lets the next execute build a fresh dialog, and
						// removing this listener detaches it from the closed one.
						mDialog = null;
						window.removeSpellcheckDialogListener(this);
					}
				};
				mDialog.addSpellcheckDialogListener(dialogListener);
			}

			mDialog.setCaret(caret);
			mDialog.setDocument(document);
			
			mDialog.setVisible(true);
		}
		else if (part.getSite() instanceof EditorSite
				&& mDialog != null) {
			// Only editor sites hide the dialog, so activating a non-editor part without a viewer
			// leaves it showing.
			mDialog.setVisible(false);
		}
	}
	
	private void checkEnabled() {
		// Calling getActivePart here may also register a part listener for the current window.
		boolean enabled = getActiveTextEditor(getActivePart()) != null;
		if (enabled != isEnabled())
			super.setBaseEnabled(enabled);
	}
	
	/*
	 * Override to always update the enabled state
	 * 
	 * @see AbstractHandler#setEnabled(Object)
	 */
	@Override
	public void setEnabled(Object evaluationContext) {
		super.setEnabled(evaluationContext);
		// Runs after the superclass so the viewer check has the final say over the evaluated
		// state.
		checkEnabled();
	}
}
