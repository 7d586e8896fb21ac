package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IFramework;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;

import java.net.URL;

/**
 * Base class for all dialog classes
 */
abstract class GenericDialog {

    /**
     * Never below 26, even when the toolbar button is smaller.
     */
    static final int STANDARD_BUTTON_HEIGHT =
            Math.max(
                    SwingUtil.getDimToolbutton().height,
                    26);
    /**
     * Width scales with the height, e.g. height 26 gives ceil(72 / 19.5 * 26) = 96.
     */
    static final int STANDARD_BUTTON_WIDTH = (int) 
            Math.ceil (72 / 19.5 * STANDARD_BUTTON_HEIGHT); 

	private final IDialog mDialog;
	private final IFramework mFramework;
	private int mModalResult;
	private final Localizator mResources;
	/**
	 * Nesting counter: every beginUpdate must be paired with one endUpdate.
	 */
	private int mUpdating; // >0 if currently somewhere beginUpdate has been called
	
	IDialog getDialog() {
		return mDialog;
	}
	
	/**
	 * Constructor
	 */
	public GenericDialog(WidgetFactory factory, IComposite parent, Localizator localizator, String helpId) {
		// Set before createDialog, because subclasses call getResourceString while building their
		// controls.
		mResources = localizator;
		// createDialog runs before the subclass constructor, so fields it assigns must have no
		// initializer, or they are reset afterwards.
		mDialog = createDialog(factory, parent);
		// Assigned after createDialog, so createDialog must not use mFramework.
		mFramework = factory.getFramework();
		factory.enableHelpKey(mDialog, helpId);
	}

	/**
	 * Begins updating the properties of the dialog's controls 
	 */
	void beginUpdate() {	
		++mUpdating;
	}
	
	/**
	 * Ends updating the properties of the dialog's controls
	 */
	void endUpdate() {
		--mUpdating;
	}
	
	/**
	 * Checks whether the dialog is currently updating
	 */
	boolean isUpdating() {
		// True while at least one beginUpdate is still open, including nested ones.
		if (mUpdating > 0) return true;
		else return false;
	}
	
	/**
	 * Returns the resource string with the given id
	 *
	 * @param id
	 *            the identifer of the resource
	 * @return the resource string with the given id
	 */
	String getResourceString(String id) {
		return mResources.getString(id);
	}

	/**
	 * Returns the URL of the resource with the given relative path.
	 *
	 * @param id
	 *            the identifer of the resource
	 * @return the URL of the resource with the given relative path
	 */
	URL getResourceUrl(String id) {
		// The id is first resolved to a resource string, and that string is the path looked up.
		return mResources.getResourceUrl(getResourceString(id));
	}

	/**
	 * Closes the dialog with the given modal result that indicates how
	 * the dialog result is interpreted.
	 */
	void closeDialog(int result) {
		// Stored before closing, so execute returns this value.
		mModalResult = result;
		mDialog.close();
	}

	/**
	 * Creates the dialog.
	 */
	abstract IDialog createDialog(WidgetFactory factory, IComposite parent);

	/**
	 * Executes the dialog as modal dialog and returns the modal result indicating how 
	 * the user ended it.
	 */
	public int execute() {
		// Reset first, so a dialog closed without closeDialog reports CANCEL, not a previous
		// result.
		mModalResult = IDialog.CANCEL;
		mDialog.setModal(true);
		mDialog.pack();
		mFramework.run(mDialog);
		return mModalResult;
	}
	
	/**
	 * Shows the dialog as non-modal window.
	 */
	public void show() {		
		mDialog.setModal(false);
		mDialog.pack();
		mFramework.run(mDialog);
		mDialog.requestFocus();
	}
	
	/**
	 * Hides the dialog. Does nothing if the dialog is not showing.
	 */
	public void hide() {
		mDialog.close();
	}
	
	/**
	 * Activates the dialog if it is currently shown. Does nothing otherwise.
	 */
	public void activate() {
		mDialog.requestFocus();
	}

	/**
	 * Sets the current modal result of the dialog.
	 */
	public void setDefaultResult(int modalResult) {
		mModalResult = modalResult;
	}
	
	/**
	 * Normalizes the sizes of the buttons. Width and height of all buttons are adjusted to the size of the largest
	 * button. If all buttons are smaller than the standard button size (based on the logical font size), 
	 * buttons are normalized to that standard size.
	 * 
	 * @param buttons array with the buttons to be normalized
	 * @return the sizes of the buttons
	 */
	Point normalizeButtonSize(IButton[] buttons) {
		int w = STANDARD_BUTTON_WIDTH;
		int h = STANDARD_BUTTON_HEIGHT;
		
		for (int i = 0; i < buttons.length; ++i) {
			// Adds 6 pixels of padding to each button's own width, e.g. a 100-pixel button gives
			// 106 for all.
			w = Math.max (w, buttons[i].getWidth() + 6);
			h = Math.max (h, buttons[i].getHeight());
		}
		
		for (int i = 0; i < buttons.length; ++i) {
			buttons[i].setSize(w, h);
		}
		return new Point(w, h);
	}
	
	/**
	 * Adjusts a given width corresponding to the standard logical font size (i.e. 96 dpi) to the 
	 * current logical font size.
	 */
	static int adjustWidthToFontSize(int size) {
		// Scales from 96 to the current button width, e.g. with width 144, 200 becomes 300.
		return (int)Math.ceil (
				(double) size / 96 * STANDARD_BUTTON_WIDTH);		
	}
}
