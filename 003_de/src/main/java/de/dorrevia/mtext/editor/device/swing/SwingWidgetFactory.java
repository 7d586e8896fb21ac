/*
 * Supplies the Swing-backed implementation of the widget factory: each new* method wraps one
 * concrete Swing widget class around the given parent composite and returns it through the
 * device-independent interface, so callers never handle Swing types directly. Dialog creation runs
 * through overloads that default the placement to DialogLocation.ParentCenter. Work on the UI
 * thread is delegated to SwingUIUpdate, and the screen size is read from the default AWT toolkit
 * on every call rather than cached.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.device.IBevel;
import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.ICheckBox;
import de.dorrevia.mtext.editor.device.IComboBox;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDateField;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IEditField;
import de.dorrevia.mtext.editor.device.IFramework;
import de.dorrevia.mtext.editor.device.IGroupBox;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.IImage;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.IListBox;
import de.dorrevia.mtext.editor.device.IMemoField;
import de.dorrevia.mtext.editor.device.INumericField;
import de.dorrevia.mtext.editor.device.INumericSpinner;
import de.dorrevia.mtext.editor.device.IPanel;
import de.dorrevia.mtext.editor.device.IPasswordField;
import de.dorrevia.mtext.editor.device.IPasswordNumericField;
import de.dorrevia.mtext.editor.device.IRadioButton;
import de.dorrevia.mtext.editor.device.IRadioGroup;
import de.dorrevia.mtext.editor.device.ISpinner;
import de.dorrevia.mtext.editor.device.IThreeStateCheckBox;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Locale;

public class SwingWidgetFactory extends WidgetFactory {

	/**
	 * One static framework object is shared by every factory instance, so getFramework returns the
	 * same object whatever locale, configuration or help provider a factory was built with.
	 */
	private static final IFramework mFramework = new SwingFramework();

	public SwingWidgetFactory(Locale uiLocale,
			DialogConfiguration uiConfiguration,
			IHelpSystemProvider helpSystemProvider) {
		// Locale, dialog configuration and help provider are held by the base class;
		// newDialog(parent, location) reads the configuration back through getUIConfiguration.
		super(uiLocale, uiConfiguration, helpSystemProvider);
	}

	public IFramework getFramework() {
		return mFramework;
	}

	public IButton newButton(IComposite parent) {
		return new SwingButton(parent);
	}

	public IPanel newPanel(IComposite parent) {
		return new SwingPanel(parent);
	}

	public IPanel newScrollablePanel(IComposite parent) {
		return new SwingScrollablePanel(parent);
	}

	public IWindow newWindow(IComposite parent) {
		return new SwingWindow(parent);
	}

	public IWindow newWindow(Object createForComponent, IComposite parent) {
		return new SwingWindow(createForComponent, parent);
	}

	public IDialog newDialog(IComposite parent) {
		// Delegates to the two-argument overload with parent-centred placement, so it also picks
		// up the UI configuration.
		return newDialog(parent, DialogLocation.ParentCenter);
	}

	public IDialog newDialog(IComposite parent, DialogLocation dialogLocation) {
		// Of the dialog factories, only this overload and the one delegating to it pass the base
		// class's UI configuration into the dialog.
		return new SwingDialog(parent, getUIConfiguration(), dialogLocation);
	}

	public IDialog newDialog(Object createForComponent, IComposite parent) {
		// Wraps a caller-supplied native component instead of building a fresh one; placement is
		// fixed to ParentCenter and no UI configuration is passed.
		return new SwingDialog(createForComponent, parent,
				DialogLocation.ParentCenter);
	}

	public IEditField newEditField(IComposite parent) {
		return new SwingEditField(parent);
	}

	public IDateField newDateField(IComposite parent) {
		return new SwingDateField(parent);
	}

	public INumericField newNumericField(IComposite parent) {
		// The numeric field interface is backed by the numeric edit-field class, not by a spinner.
		return new SwingNumericEditField(parent);
	}

	public ILabel newLabel(IComposite parent) {
		return new SwingLabel(parent);
	}

	public ICheckBox newCheckBox(IComposite parent) {
		return new SwingCheckBox(parent);
	}

	public IThreeStateCheckBox newThreeStateCheckBox(IComposite parent) {
		return new SwingThreeStateCheckBox(parent);
	}

	public IRadioButton newRadioButton(IComposite parent) {
		return new SwingRadioButton(parent);
	}

	public IListBox newListBox(IComposite parent) {
		return new SwingListBox(parent);
	}

	public IComboBox newComboBox(IComposite parent) {
		return new SwingComboBox(parent);
	}

	public IRadioGroup newRadioGroup(IComposite parent) {
		return new SwingRadioGroup(parent);
	}

	public IImage newImage(IComposite parent) {
		return new SwingImage(parent);
	}

	public IPasswordField newPasswordField(IComposite parent) {
		return new SwingPasswordField(parent);
	}

	public IPasswordNumericField newPasswordNumericField(IComposite parent) {
		return new SwingPasswordNumericField(parent);
	}

	public IGroupBox newGroupBox(IComposite parent) {
		return new SwingGroupBox(parent);
	}

	public IMemoField newMemoField(IComposite parent) {
		return new SwingMemoField(parent);
	}

	public IBevel newBevel(IComposite parent) {
		return new SwingBevel(parent);
	}

	public ISpinner newSpinner(IComposite parent) {
		return new SwingSpinner(parent);
	}

	public INumericSpinner newNumericSpinner(IComposite parent) {
		return new SwingNumericSpinner(parent);
	}

	public void modifyUI(Runnable r, boolean blocking) {
		// The caller's blocking flag is passed through unchanged, while the third argument is
		// fixed to true for every call made from this factory.
		SwingUIUpdate.modifyUI(r, blocking, true);
	}

	public boolean isUIModificationThread() {
		return SwingUIUpdate.isUIModificationThread();
	}

	@Override
	public int getScreenWidth() {
		// Queried fresh on each call, so a change in screen size shows up on the next call; width
		// and height come from separate queries.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		return dim.width;
	}

	@Override
	public int getScreenHeight() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		return dim.height;
	}
}
