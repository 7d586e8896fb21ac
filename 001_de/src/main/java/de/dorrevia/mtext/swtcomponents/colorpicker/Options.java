/*
 * Builds the color picker's option panel as a one-column stack of bordered groups, created in this
 * order: RGB (always), CMYK (always), then transparency, default color and no color when the
 * constructor flags ask for them. The RGB, CMYK, default and no-color groups each start with a
 * radio button beside a bold label. Clicking the label forwards a selection event to that radio. A
 * paint listener on each of those groups draws a frame around the group whose radio is selected.
 * The set...Focus methods switch the radio selection and redraw the affected groups so the frame
 * moves. The transparency value lives in its spinner when one was created and otherwise in the
 * plain mTransparency field.
 */
package de.dorrevia.mtext.swtcomponents.colorpicker;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;

/**
 * A part of the SwtColorPicker, it contains the options components
 */
public class Options extends Composite {
	/**
	 * The red value
	 */
	public Spinner mRedSpinner;
	/**
	 * The green value
	 */
	public Spinner mGreenSpinner;
	/**
	 * The blue value
	 */
	public Spinner mBlueSpinner;
	/**
	 * The cyan value
	 */
	public Spinner mCyanSpinner;
	/**
	 * The magenta value
	 */
	public Spinner mMagentaSpinner;
	/**
	 * The yellow value
	 */
	public Spinner mYellowSpinner;
	/**
	 * The black value
	 */
	public Spinner mBlackSpinner;
	/**
	 * The transparency value
	 */
	public Spinner mTransparencySpinner;

	/**
	 * The transparency value if there is no spinner
	 */
	public int mTransparency;

	/**
	 * The group with the default color
	 */
	public Composite mDefaultGroup;
	/**
	 * The group with the no color
	 */
	public Composite mNoColorGroup;
	/**
	 * The group with the RGB color
	 */
	public Composite mRgbGroup;
	/**
	 * The group with the CMYK color
	 */
	public Composite mCmykGroup;
	/**
	 * The group with the transparency
	 */
	public Composite mTransparencyGroup;

	/**
	 * The default colors radio button
	 */
	public Button mDefaultRadio;
	/**
	 * The no color radio button
	 */
	public Button mNoColorRadio;
	/**
	 * The RGB colors radio button
	 */
	public Button mRgbRadio;
	/**
	 * The CMYK colors radio button
	 */
	public Button mCmykRadio;
	/**
	 * The label for the default color option
	 */
	private Label mDefaultOptionLabel;
	/**
	 * The label for the no color option
	 */
	private Label mNoColorOptionLabel;
	/**
	 * The bold font of the option labels
	 */
	private Font mBoldFont;

	/**
	 * Creates the options panel
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style of this composite
	 * @param showDefault
	 *            whether the default color option is shown
	 * @param showNoColor
	 *            whether the no color option is shown
	 * @param allowTransparency
	 *            whether the transparency spinner is shown
	 * @param resourceManager
	 *            the resource manager for the bold font
	 */
	public Options(Composite parent, int style, boolean showDefault,
			boolean showNoColor, boolean allowTransparency,
			ResourceManager resourceManager) {
		// The parent must already exist. The optional groups may stay null afterwards, so every
		// method that touches the default or no-color widgets checks for null first.
		super(parent, style);

		// The bold font is derived from this composite's current font. It must be created before
		// the initialize methods run, because they assign mBoldFont to their labels.
		FontDescriptor descriptor = FontDescriptor.createFrom(getFont());
		descriptor = descriptor.setStyle(SWT.BOLD);
		// The font is allocated through the resource manager, and this class never disposes it.
		mBoldFont = resourceManager.createFont(descriptor);

		// No outer margins, and 10 pixels of vertical space between stacked groups. The grid fills
		// in creation order, so the call order below fixes the on-screen order of the groups.
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(0, 10)
				.applyTo(this);

		// RGB and CMYK are built unconditionally. The paint listeners and focus methods below
		// dereference mRgbGroup, mCmykGroup, mRgbRadio and mCmykRadio without null checks.
		initializeRGB();

		initializeCMYK();

		// Without this group mTransparencySpinner stays null. That null is what switches
		// setTransparency, getTransparency and isTransparencyAllowed over to the mTransparency
		// field.
		if (allowTransparency) {
			initializeTransparency();
		}

		// The listener is added only after initializeDefault has assigned mDefaultGroup.
		// Reordering these calls would dereference null.
		if (showDefault) {
			initializeDefault();

			// Draws the selection frame only while the radio is selected. Code that changes the
			// radio must call redraw on the group, as the focus methods do, or the frame stays
			// stale.
			mDefaultGroup.addListener(SWT.Paint, new Listener() {
				public void handleEvent(Event e) {
					if (mDefaultRadio.getSelection()) {
						e.gc.setForeground(mDefaultGroup.getDisplay()
								.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
						Rectangle rect = mDefaultGroup.getClientArea();
						// SWT's drawRectangle covers width+1 by height+1 pixels, so the size is
						// reduced by one to keep the outline inside the client area. For example,
						// a 200x80 area gives rect 0,0,199,79, whose right and bottom lines land
						// on the last visible pixel column and row.
						rect = new Rectangle(0, 0, rect.width - 1,
								rect.height - 1);
						e.gc.setLineStyle(SWT.LINE_SOLID);
						e.gc.drawRectangle(rect);
					}
				}
			});
		}

		// Same frame-painting pattern as the default group, tied to mNoColorRadio. It is only
		// added once initializeNoColor has created mNoColorGroup.
		if (showNoColor) {
			initializeNoColor();

			mNoColorGroup.addListener(SWT.Paint, new Listener() {
				public void handleEvent(Event e) {
					if (mNoColorRadio.getSelection()) {
						e.gc.setForeground(mNoColorGroup.getDisplay()
								.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
						Rectangle rect = mNoColorGroup.getClientArea();
						rect = new Rectangle(0, 0, rect.width - 1,
								rect.height - 1);
						e.gc.setLineStyle(SWT.LINE_SOLID);
						e.gc.drawRectangle(rect);
					}
				}
			});
		}

		// The RGB and CMYK frames are always registered, because both groups always exist.
		mRgbGroup.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event e) {
				if (mRgbRadio.getSelection()) {
					e.gc.setForeground(mRgbGroup.getDisplay().getSystemColor(
							SWT.COLOR_WIDGET_NORMAL_SHADOW));
					Rectangle rect = mRgbGroup.getClientArea();
					rect = new Rectangle(0, 0, rect.width - 1, rect.height - 1);
					e.gc.setLineStyle(SWT.LINE_SOLID);
					e.gc.drawRectangle(rect);
				}
			}
		});

		// As with the other groups, the frame appears only when mCmykRadio is selected and the
		// group is repainted.
		mCmykGroup.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event e) {
				if (mCmykRadio.getSelection()) {
					e.gc.setForeground(mCmykGroup.getDisplay().getSystemColor(
							SWT.COLOR_WIDGET_NORMAL_SHADOW));
					Rectangle rect = mCmykGroup.getClientArea();
					rect = new Rectangle(0, 0, rect.width - 1, rect.height - 1);
					e.gc.setLineStyle(SWT.LINE_SOLID);
					e.gc.drawRectangle(rect);
				}
			}
		});
	}

	/**
	 * Initialize the transparency options group
	 */
	private void initializeTransparency() {
		// The outer composite uses swtDefaults margins so that its inner row is inset like the
		// other groups. Unlike those groups, it has no radio and no paint listener.
		Composite borderComp = new Composite(this, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 3)
				.applyTo(borderComp);

		// A two-column row with the caption in one column and the spinner in the other.
		Composite transparencyGroup = new Composite(borderComp, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(transparencyGroup);

		Label transparencyText = new Label(transparencyGroup, SWT.NONE);
		transparencyText.setText(Messages
				.getString("color_transparency") + ": "); //$NON-NLS-1$ //$NON-NLS-2$

		// The spinner's range is 0 to 255, the same as the RGB spinners.
		mTransparencySpinner = new Spinner(transparencyGroup, SWT.BORDER);
		mTransparencySpinner.setMaximum(255);
		mTransparencySpinner.setMinimum(0);

		// The outer and inner composites grab horizontal space. Together with the END alignment
		// below, this pushes the spinner to the right edge so that it lines up with the RGB and
		// CMYK spinners.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(borderComp);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(transparencyGroup);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mTransparencySpinner);
	}

	/**
	 * Sets the transparency value
	 * 
	 * @param transparency
	 *            the transparency value
	 */
	public void setTransparency(int transparency) {
		// The spinner is updated only when it does not hold keyboard focus, so a value the user is
		// typing is not overwritten. In the focused case the value goes to mTransparency instead,
		// and getTransparency keeps reading the spinner.
		if ((mTransparencySpinner != null) && !mTransparencySpinner.isFocusControl()) {
			mTransparencySpinner.setSelection(transparency);
		}
		else {
			// This branch also handles the case where no transparency group was built, making
			// mTransparency the only store.
			mTransparency = transparency;
		}
	}

	/**
	 * Gets the transparency value
	 * 
	 * @return the transparency value
	 */
	public int getTransparency() {
		// The spinner takes precedence whenever it exists, even if setTransparency last wrote to
		// mTransparency.
		if (mTransparencySpinner != null) {
			return mTransparencySpinner.getSelection();
		}
		else {
			return mTransparency;
		}
	}

	/**
	 * Returns if the transparency is allowed
	 * 
	 * @return if the transparency is allowed
	 */
	public boolean isTransparencyAllowed() {
		// Transparency counts as allowed exactly when the constructor created the spinner, that
		// is, when allowTransparency was true.
		if (mTransparencySpinner != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Sets the focus to the RGB group
	 */
	public void setRgbFocus() {
		// The default and no-color radios may not exist, so they are cleared only when present.
		// Each one's group is redrawn so that its frame disappears.
		if (mDefaultRadio != null) {
			mDefaultRadio.setSelection(false);
			mDefaultGroup.redraw();
		}
		if (mNoColorRadio != null) {
			// Leaving the no-color option resets transparency to 255, the spinner's maximum. This
			// is checked before the radio is cleared, because afterwards its selection no longer
			// tells which option was active.
			if (mNoColorRadio.getSelection()) {
				setTransparency(255);
			}
			mNoColorRadio.setSelection(false);
			mNoColorGroup.redraw();
		}
		// Both RGB and CMYK groups are redrawn because one frame disappears and the other appears.
		mCmykRadio.setSelection(false);
		mRgbRadio.setSelection(true);
		mRgbGroup.redraw();
		mCmykGroup.redraw();
	}

	/**
	 * Sets the focus to the CMYK group
	 */
	public void setCmykFocus() {
		if (mDefaultRadio != null) {
			mDefaultRadio.setSelection(false);
			mDefaultGroup.redraw();
		}
		if (mNoColorRadio != null) {
			if (mNoColorRadio.getSelection()) {
				setTransparency(255);
			}
			mNoColorRadio.setSelection(false);
			mNoColorGroup.redraw();
		}
		mCmykRadio.setSelection(true);
		mRgbRadio.setSelection(false);
		mRgbGroup.redraw();
		mCmykGroup.redraw();
	}

	/**
	 * Sets the focus to the default group
	 */
	public void setDefaultFocus() {
		// The method does nothing when the default option was not shown, so calling it in that
		// case leaves the current selection unchanged.
		if (mDefaultRadio != null) {
			mDefaultRadio.setSelection(true);
			mCmykRadio.setSelection(false);
			mRgbRadio.setSelection(false);
			mDefaultGroup.redraw();
			mRgbGroup.redraw();
			mCmykGroup.redraw();

			// Unlike setRgbFocus and setCmykFocus, this path does not touch the transparency value
			// when leaving the no-color option.
			if (mNoColorRadio != null) {
				mNoColorRadio.setSelection(false);
				mNoColorGroup.redraw();
			}
		}
	}

	/**
	 * Sets the focus to the no color group
	 */
	public void setNoColorFocus() {
		// The method does nothing unless the no-color option exists. It clears every other radio
		// and redraws each group so that only the no-color frame remains.
		if (mNoColorRadio != null) {
			mNoColorRadio.setSelection(true);
			mNoColorGroup.redraw();

			if (mDefaultRadio != null) {
				mDefaultRadio.setSelection(false);
				mDefaultGroup.redraw();
			}

			// RGB and CMYK always exist, so no null check is needed here.
			mCmykRadio.setSelection(false);
			mCmykGroup.redraw();

			mRgbRadio.setSelection(false);
			mRgbGroup.redraw();
		}
	}

	/**
	 * Returns true if a RGB spinner field is focused
	 * 
	 * @return true if a RGB spinner field is focused
	 */
	public boolean isRGBSpinnerFocused() {
		// Returns true as soon as any one of the three RGB spinners holds keyboard focus, using
		// isFocusControl.
		if ((mRedSpinner.isFocusControl())
				|| (mGreenSpinner.isFocusControl())
				|| (mBlueSpinner.isFocusControl())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if a CMYK spinner field is focused
	 * 
	 * @return true if a CMYK spinner field is focused
	 */
	public boolean isCMYKSpinnerFocused() {
		// Same check over the four CMYK spinners. Both methods assume the spinners exist, which
		// holds once the constructor has returned.
		if ((mCyanSpinner.isFocusControl())
				|| (mMagentaSpinner.isFocusControl())
				|| (mYellowSpinner.isFocusControl())
				|| (mBlackSpinner.isFocusControl())) {
			return true;
		}
		return false;
	}


	/**
	 * Initialize the default options group
	 */
	private void initializeDefault() {
		// Each option group gets swtDefaults margins, which leaves room for the frame drawn by its
		// paint listener.
		mDefaultGroup = new Composite(this, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 3)
				.applyTo(mDefaultGroup);

		// The radio and the label sit side by side in a two-column row.
		Composite nameGroup = new Composite(mDefaultGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(nameGroup);

		// The radio is created without text. The adjacent label carries the caption in the bold
		// font.
		mDefaultRadio = new Button(nameGroup, SWT.RADIO);

		mDefaultOptionLabel = new Label(nameGroup, SWT.NONE);
		mDefaultOptionLabel.setText(Messages.getString("SwtColorPicker.DEFAULT_COLOR_LABEL"));
		mDefaultOptionLabel.setFont(mBoldFont);

		GridDataFactory.fillDefaults().grab(true, false).applyTo(mDefaultGroup);
		GridDataFactory.fillDefaults().applyTo(mDefaultOptionLabel);

		// Makes the label clickable as if it were part of the radio.
		mDefaultOptionLabel.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				// notifyListeners only dispatches a Selection event to the radio's listeners and
				// does not change the radio's selection itself. Any selection change has to come
				// from those listeners.
				mDefaultRadio.notifyListeners(SWT.Selection, event);
			}
		});
	}

	/**
	 * Initialize the no color option group
	 */
	private void initializeNoColor() {
		// Built with the same structure as the default group, so the frame painting and label
		// forwarding behave identically.
		mNoColorGroup = new Composite(this, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 3)
				.applyTo(mNoColorGroup);

		Composite nameGroup = new Composite(mNoColorGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(nameGroup);

		mNoColorRadio = new Button(nameGroup, SWT.RADIO);

		mNoColorOptionLabel = new Label(nameGroup, SWT.NONE);
		mNoColorOptionLabel.setText(Messages.getString("SwtColorPicker.NO_COLOR_LABEL"));
		mNoColorOptionLabel.setFont(mBoldFont);

		GridDataFactory.fillDefaults().grab(true, false).applyTo(mNoColorGroup);
		GridDataFactory.fillDefaults().applyTo(mNoColorOptionLabel);

		// Clicking the no-color label fires the radio's selection listeners without setting the
		// radio.
		mNoColorOptionLabel.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				mNoColorRadio.notifyListeners(SWT.Selection, event);
			}
		});
	}

	/**
	 * Initialize the RGB options group
	 */
	private void initializeRGB() {
		// The group holds a header row with radio and label, followed by one row per channel, each
		// row a caption and a spinner.
		mRgbGroup = new Composite(this, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 3)
				.applyTo(mRgbGroup);

		// The radio's label text is fixed to RGB, not taken from Messages, while the channel
		// captions are localized.
		Composite nameGroup = new Composite(mRgbGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(nameGroup);

		mRgbRadio = new Button(nameGroup, SWT.RADIO);

		Label rgbText = new Label(nameGroup, SWT.NONE);
		rgbText.setText("RGB"); //$NON-NLS-1$
		rgbText.setFont(mBoldFont);

		Composite redGroup = new Composite(mRgbGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(redGroup);

		Label redText = new Label(redGroup, SWT.NONE);
		redText.setText(Messages.getString("color_red") + ": "); //$NON-NLS-1$ //$NON-NLS-2$

		// Spinner's default range is 0 to 100, so the maximum is raised to 255 to cover an 8-bit
		// channel. Because it is set before the minimum, the range stays valid throughout.
		mRedSpinner = new Spinner(redGroup, SWT.BORDER);
		mRedSpinner.setMaximum(255);
		mRedSpinner.setMinimum(0);

		// Aligning to END with horizontal grab places every spinner flush right, so the spinners
		// form one column across all groups.
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mRedSpinner);

		Composite greenGroup = new Composite(mRgbGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(greenGroup);

		Label greenText = new Label(greenGroup, SWT.NONE);
		greenText.setText(Messages.getString("color_green") + ": "); //$NON-NLS-1$ //$NON-NLS-2$

		mGreenSpinner = new Spinner(greenGroup, SWT.BORDER);
		mGreenSpinner.setMaximum(255);
		mGreenSpinner.setMinimum(0);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mGreenSpinner);

		Composite blueGroup = new Composite(mRgbGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(blueGroup);

		Label blueText = new Label(blueGroup, SWT.NONE);
		blueText.setText(Messages.getString("color_blue") + ": "); //$NON-NLS-1$ //$NON-NLS-2$

		mBlueSpinner = new Spinner(blueGroup, SWT.BORDER);
		mBlueSpinner.setMaximum(255);
		mBlueSpinner.setMinimum(0);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mBlueSpinner);

		// The layout data is applied after all children exist. The group and each channel row grab
		// horizontal space so the rows span the panel's width.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(mRgbGroup);
		GridDataFactory.fillDefaults().applyTo(rgbText);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(redGroup);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(greenGroup);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(blueGroup);


		// The RGB label forwards clicks to mRgbRadio's selection listeners, in the same way as the
		// other option labels.
		rgbText.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				mRgbRadio.notifyListeners(SWT.Selection, event);
			}
		});
	}

	/**
	 * Initialize the CMYK options group
	 */
	private void initializeCMYK() {
		// Mirrors the RGB group, with four channel rows instead of three.
		mCmykGroup = new Composite(this, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 3)
				.applyTo(mCmykGroup);

		Composite nameGroup = new Composite(mCmykGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(nameGroup);

		mCmykRadio = new Button(nameGroup, SWT.RADIO);

		Label cmykText = new Label(nameGroup, SWT.NONE);
		cmykText.setText("CMYK"); //$NON-NLS-1$
		cmykText.setFont(mBoldFont);

		Composite cyanGroup = new Composite(mCmykGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(cyanGroup);

		Label cyanText = new Label(cyanGroup, SWT.NONE);
		cyanText.setText(Messages.getString("color_cyan") + ": "); //$NON-NLS-1$ //$NON-NLS-2$

		// The CMYK spinners use a range of 0 to 100, unlike the 0 to 255 range of the RGB
		// spinners. Setting the maximum to 100 matches Spinner's default.
		mCyanSpinner = new Spinner(cyanGroup, SWT.BORDER);
		mCyanSpinner.setMaximum(100);
		mCyanSpinner.setMinimum(0);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mCyanSpinner);

		Composite magentaGroup = new Composite(mCmykGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(magentaGroup);

		Label magentaText = new Label(magentaGroup, SWT.NONE);
		magentaText.setText(Messages.getString("color_magenta") + ": "); //$NON-NLS-1$ //$NON-NLS-2$

		mMagentaSpinner = new Spinner(magentaGroup, SWT.BORDER);
		mMagentaSpinner.setMaximum(100);
		mMagentaSpinner.setMinimum(0);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mMagentaSpinner);

		Composite yellowGroup = new Composite(mCmykGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(yellowGroup);

		Label yellowText = new Label(yellowGroup, SWT.NONE);
		yellowText.setText(Messages.getString("color_yellow") + ": "); //$NON-NLS-1$ //$NON-NLS-2$

		mYellowSpinner = new Spinner(yellowGroup, SWT.BORDER);
		mYellowSpinner.setMaximum(100);
		mYellowSpinner.setMinimum(0);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mYellowSpinner);

		Composite blackGroup = new Composite(mCmykGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(blackGroup);

		Label blackText = new Label(blackGroup, SWT.NONE);
		blackText.setText(Messages.getString("color_black") + ": "); //$NON-NLS-1$ //$NON-NLS-2$

		mBlackSpinner = new Spinner(blackGroup, SWT.BORDER);
		mBlackSpinner.setMaximum(100);
		mBlackSpinner.setMinimum(0);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(mBlackSpinner);

		// As in the RGB group, the group and each channel row grab horizontal space so the
		// right-aligned spinners line up.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(mCmykGroup);
		GridDataFactory.fillDefaults().applyTo(cmykText);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(cyanGroup);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(magentaGroup);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(yellowGroup);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(blackGroup);

		// Clicking the CMYK caption dispatches a Selection event to mCmykRadio's listeners.
		cmykText.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				mCmykRadio.notifyListeners(SWT.Selection, event);
			}
		});
	}
}
