package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;

import java.awt.Frame;

/**
 * A {@link Progress} class used by the editor.
 * An {@link IProgressParent} can be specified during creation.
 * 
 */
public class EditorProgress extends Progress {

	private final IProgressParent mEditor;
	private CursorShape mOriginalCursor = null;

	/**
	 * Creates an EditorProgress instance with the specified options. 
	 *
	 * @param editor the {@link IProgressParent} to be used as a "parent" during execution
	 * @param options the {@link ProgressOptions} used to control execution
	 */
	public EditorProgress(IProgressParent editor, ProgressOptions options) {
		// The cursor is captured at construction, not at start, so internalStop restores the
		// cursor shown when this progress was created.
		super(options);
		mEditor = editor;
		if (mEditor != null) {
			mOriginalCursor = editor.getCursor();
		}
	}

	/**
	 * @see de.dorrevia.mtext.editor.ui.Progress#internalStart()
	 */
	public void internalStart() {
		if (mEditor != null) {
			// Updates on the parent stay suspended for the whole run. internalStop ends them, so
			// start and stop must come in pairs.
			mEditor.beginUpdate();
			if (mOptions.isWaitCursor()) {
				mEditor.setCursor(CursorShape.WAIT_CURSOR);
			}
		}
		super.internalStart();
	}

	/**
	 * @see de.dorrevia.mtext.editor.ui.Progress#internalStop()
	 */
	public void internalStop() {		
		if (mEditor != null) {
			mEditor.endUpdate();
			if (mOptions.isWaitCursor()) {
				mEditor.setCursor(mOriginalCursor);
			}
		}
		super.internalStop();
	}

	@Override
	SwingUIDialog createDialog() {
		// The dialog is owned by the parent's Swing dialog or frame. Any other window type, or no
		// parent at all, gives an ownerless dialog.
		IWindow parent = mEditor == null ? null : mEditor.getWindow();
		final DialogConfiguration configuration = UI.getInstance().getDialogConfiguration();
		if (parent != null) {
			if (parent instanceof SwingDialog) {
				return new SwingUIDialog(((SwingDialog) parent).getDialog(), configuration);
			} else if (parent instanceof IFrame) {
				return new SwingUIDialog(((IFrame) parent).getFrame(), configuration);
			} else {
				return new SwingUIDialog((Frame) null, configuration);
			}
		} else {
			return new SwingUIDialog((Frame) null, configuration);
		}
	}
	
}
