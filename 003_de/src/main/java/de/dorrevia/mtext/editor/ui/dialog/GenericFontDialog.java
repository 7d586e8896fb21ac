/*
 * Abstract font dialog that builds the widgets for font name, style, size and effects, loads them
 * from an ExtendedFontInformation in initialize, and reads them back into a new one in getResult.
 * User edits go through updateValue, which brackets the write with beginUpdate/endUpdate so
 * programmatic changes do not re-enter the listeners. It then calls the abstract updateFont with a
 * freshly built result so a subclass can redraw its preview. Text and background colors are held
 * by subclasses through the abstract color accessors. initialize writes into widgets that
 * createDialog assigns, so it only works after createDialog has run.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.CheckBoxState;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FocusTraversalPolicy;
import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IEditField;
import de.dorrevia.mtext.editor.device.IGroupBox;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.IListBox;
import de.dorrevia.mtext.editor.device.INumericField;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.ITextWidget;
import de.dorrevia.mtext.editor.device.IThreeStateCheckBox;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.format.config.GlobalSettings;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Generic implementation of the font dialog. */
abstract class GenericFontDialog extends GenericDialog implements IFontDialog, DialogResources.FontDialogStrings {

	/**
	 * Maps upper-cased display names to the font name stored in the result; set by initialize and
	 * looked up by getResult, which falls back to the typed name when there is no entry.
	 */
	private Map mFontNameAliases;
	private IEditField mFontName;
	private IListBox mFontList;
	private IListBox mFontStyles;
	private IEditField mFontStyle;
	private INumericField mFontSize;
	private IListBox mFontSizes;
	IThreeStateCheckBox mUnderlined;
	private IThreeStateCheckBox mStrikedOut;
	private IThreeStateCheckBox mReversed;
	private IThreeStateCheckBox mSubscript;
	private IThreeStateCheckBox mSuperscript;
	private IThreeStateCheckBox mHidden;
	private IThreeStateCheckBox mDisableLinebreaks;
	ILabel mColorLabel;
	ILabel mBgColorLabel;
	/**
	 * Taken from UI once and used both to parse the typed size and to format the listed sizes, so
	 * list entries and field text use the same decimal notation.
	 */
	private final NumberFormat mNumberFormat;
	/**
	 * Line spacing copied from the incoming font; getResult returns it unchanged as long as
	 * mFontSizeUndefined is still true.
	 */
	private int mLineSpacing;
	/**
	 * Cleared only by the size field's valueChanged listener; initialize sets it back to true
	 * after writing the initial size, so that write does not count as a user edit.
	 */
	private boolean mFontSizeUndefined = true;
	/**
	 * Remembers which variant setWholeFontSizes last chose; only a change of this flag refills the
	 * size list.
	 */
	private boolean mWholeFontSizes;
	/**
	 * Passed from the incoming font to the result unchanged; no widget edits it.
	 */
	private boolean mBookmark;
	IGroupBox mPreviewGroup;
	private IGroupBox mEffectGroup;

	GenericFontDialog(WidgetFactory factory, IComposite parent, Localizator localizator) {
		super(factory, parent, localizator, "schriftartberdialogauswhlen.htm");
		// The same format instance is reused for every parse and format call in this dialog.
		mNumberFormat = UI.getInstance().getNumberFormat();
	}

	/**
	 * Packs first so the layout is final, then refreshes the preview from the current widget
	 * values before the modal run in the superclass.
	 */
	public int execute() {
		getDialog().pack();
		updateFont();
		return super.execute();
	}

	/**
	 * Builds a result from the widgets and hands it to the abstract overload; runs after every
	 * accepted edit, from execute and at the end of initialize.
	 */
	protected void updateFont() {
		updateFont(getResult());
	}

	protected abstract void updateFont(FontInformation aResult);

	/**
	 * Selects the list entry matching the typed name. It runs under the update guard, so the
	 * list's own valueChanged reaches updateValue while updating and returns early instead of
	 * overwriting the text being typed.
	 */
	private void fontNameEdited(String newValue) {
		if (!isUpdating()) {
			beginUpdate();
			try {
				int idx = mFontList.getItems().indexOf(newValue, false, true);
				mFontList.setSelectedIndex(idx);
			} finally {
				endUpdate();
			}
		}
	}

	/**
	 * Shared path for copying a list choice into its field. It skips null values (no selection)
	 * and re-entrant calls. The finally block clears the guard even if updateFont throws;
	 * otherwise every later edit would be ignored.
	 */
	private void updateValue(ITextWidget target, String value) {
		if (!isUpdating() && value != null) {
			beginUpdate();
			try {
				target.setText(value);
				updateFont();
			} finally {
				endUpdate();
			}
		}
	}

	/**
	 * Copies the chosen name into the name field, then re-checks whether the size list should show
	 * whole or half sizes.
	 */
	private void fontListClicked(String newValue) {
		updateValue(mFontName, newValue);
		checkFontSize(newValue);
	}

	/**
	 * Truncates size times ten to a long, so only the first decimal digit counts. For example,
	 * 10.5 gives 105 and 105 % 10 = 5, so half sizes are chosen. 12 gives 120, which means whole
	 * sizes. 10.04 gives 100, which also means whole sizes. An empty or unparsable size returns
	 * -1, giving -10, which fails l > 0 and so keeps whole sizes.
	 */
	private void checkFontSize(String aFontname) {
		double fontSize = getFontSize();
		long l = (long) (fontSize * 10.0);
		boolean wholeFontSizes = true;
		if (l > 0 && (l % 10) > 0) {
			wholeFontSizes = false;
		}
		setWholeFontSizes(wholeFontSizes);
	}

	/**
	 * Mirrors the style choice into the disabled style field and refreshes the preview. The
	 * checkbox listeners also call this with the current selection just to force a refresh.
	 */
	private void fontStylesClicked(String newValue) {
		updateValue(mFontStyle, newValue);
	}

	/**
	 * Copies the clicked size into the numeric field; null means no entry is selected and changes
	 * nothing.
	 */
	private void fontSizesClicked(String newValue) {
		if (newValue != null) {
			updateValue(mFontSize, newValue);
		}
	}

	/**
	 * Creates every control and anchors each one to a control created before it. The creation
	 * order matters, because a layout call can only reference an already assigned field.
	 */
	IDialog createDialog(WidgetFactory factory, IComposite parent) {
		IDialog result = factory.newDialog(parent);
		result.setFocusTraversalPolicy(FocusTraversalPolicy.CONTAINER_ORDER);
		result.setCaption(getResourceString("FontDialogCAPTION"));

		ILabel label = factory.newLabel(result);
		label.setText(getResourceString("FontDialogFONT_LABEL"));
		label.layout(1, 1, null, 5);
		label.layout(0, 1, null, 5);
		mFontName = factory.newEditField(result);
		label.setFocusControl(mFontName);
		mFontName.layout(1, 1, null, 5);
		mFontName.layout(0, 2, label, 5);
		mFontName.setWidth(adjustWidthToFontSize(160));
		// Typing in the name field only syncs the list selection; beforeChange returning true
		// accepts every keystroke.
		mFontName.addValueChangeListener(new IValueChangedListener() {
			public void valueChanged(IWidget sender, String newValue) {
				fontNameEdited(newValue);
			}

			public boolean beforeChange(IWidget sender, String current, int replaceFrom, int replaceCount, String newValue) {
				return true;
			}
		});

		mFontList = factory.newListBox(result);
		mFontList.setSelectionMode(0);
		mFontList.layout(1, 1, null, 10);
		mFontList.layout(0, 2, mFontName, 5);
		mFontList.layout(3, 3, mFontName, 0);
		mFontName.setWidth(adjustWidthToFontSize(155));
		// Both selection changes and clicks go to fontListClicked, so clicking the already
		// selected entry copies it into the name field again.
		mFontList.addValueChangeListener(new IValueChangedListener() {
			public void valueChanged(IWidget sender, String newValue) {
				fontListClicked(newValue);
			}

			public boolean beforeChange(IWidget sender, String current, int replaceFrom, int replaceCount, String newValue) {
				return true;
			}
		});
		mFontList.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				fontListClicked(mFontList.getSelectedText());
			}
		});

		label = factory.newLabel(result);
		label.setText(getResourceString("FontDialogFONT_STYLE"));
		label.layout(1, 2, mFontName, 15);
		label.layout(0, 1, null, 5);
		mFontStyle = factory.newEditField(result);
		mFontStyle.layout(1, 2, mFontName, 15);
		mFontStyle.layout(0, 2, label, 5);
		mFontStyle.setWidth(adjustWidthToFontSize(90));
		// Disabled so the style can only be picked from the list below; the field just shows the
		// current selection.
		mFontStyle.setEnabled(false);

		mFontStyles = factory.newListBox(result);
		label.setFocusControl(mFontStyles);
		mFontStyles.setSelectionMode(0);
		mFontStyles.layout(1, 2, mFontName, 20);
		mFontStyles.layout(0, 2, mFontStyle, 5);
		mFontStyles.layout(3, 3, mFontStyle, 0);
		mFontStyles.layout(2, 3, mFontList, 0);
		mFontStyles.addValueChangeListener(new IValueChangedListener() {
			public void valueChanged(IWidget sender, String newValue) {
				fontStylesClicked(newValue);
			}

			public boolean beforeChange(IWidget sender, String current, int replaceFrom, int replaceCount, String insertion) {
				return true;
			}
		});
		mFontStyles.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				fontStylesClicked(mFontStyles.getSelectedText());
			}
		});
		// The order of these four entries is the index scheme used by initialize (bold adds 1,
		// italic adds 2) and by getResult's switch; reordering them breaks that mapping.
		IStrings items = mFontStyles.getItems();
		items.add(getResourceString("FontDialogREGULAR"));
		items.add(getResourceString("FontDialogBOLD"));
		items.add(getResourceString("FontDialogITALIC"));
		items.add(getResourceString("FontDialogBOLD_ITALIC"));

		label = factory.newLabel(result);
		label.setText(getResourceString("FontDialogSIZE_LABEL"));
		label.layout(1, 2, mFontStyle, 15);
		label.layout(0, 1, null, 5);
		mFontSize = factory.newNumericField(result);
		label.setFocusControl(mFontSize);
		mFontSize.layout(1, 2, mFontStyle, 15);
		mFontSize.layout(0, 2, label, 5);
		mFontSize.setWidth(adjustWidthToFontSize(60));
		// Only marks the size as user-edited so getResult derives line spacing from it; typing a
		// size does not itself call updateFont.
		mFontSize.addValueChangeListener(new IValueChangedListener() {
			public void valueChanged(IWidget sender, String newValue) {
				mFontSizeUndefined = false;
			}

			public boolean beforeChange(IWidget sender, String current, int replaceFrom, int replaceCount, String insertion) {
				return true;
			}
		});

		mFontSizes = factory.newListBox(result);
		mFontSizes.setSelectionMode(0);
		mFontSizes.layout(1, 2, mFontStyle, 20);
		mFontSizes.layout(0, 2, mFontSize, 5);
		mFontSizes.layout(3, 3, mFontSize, 0);
		mFontSizes.layout(2, 3, mFontList, 0);
		mFontSizes.addValueChangeListener(new IValueChangedListener() {
			public void valueChanged(IWidget sender, String newValue) {
				fontSizesClicked(newValue);
			}

			public boolean beforeChange(IWidget sender, String current, int replaceFrom, int replaceCount, String insertion) {
				return true;
			}
		});
		mFontSizes.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				fontSizesClicked(mFontSizes.getSelectedText());
			}
		});
		// Starts with whole sizes; checkFontSize may refill the list once a size is known.
		fillFontSizes(true);

		mEffectGroup = factory.newGroupBox(result);
		mEffectGroup.layout(1, 1, null, 10);
		mEffectGroup.layout(0, 2, mFontList, 10);
		mEffectGroup.layout(2, 1, null, 5);
		mEffectGroup.layout(3, 3, mFontList, 0);
		mEffectGroup.setCaption(getResourceString("FontDialogEFFECTS_LABEL"));

		// Three-state boxes, where UNDEFINED stands for an effect that the incoming font leaves
		// undefined.
		mUnderlined = factory.newThreeStateCheckBox(mEffectGroup);
		mUnderlined.setText(getResourceString("FontDialogUNDERLINED_LABEL"));
		mUnderlined.layout(1, 1, null, 5);
		mUnderlined.layout(0, 1, null, -3);
		mUnderlined.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				// Underline excludes both vertical offsets. The style re-click afterwards
				// refreshes the preview, but only when a style is selected, since updateValue
				// ignores null.
				if (CheckBoxState.CHECKED.equals(mUnderlined.getState())) {
					mSuperscript.setState(CheckBoxState.NOT_CHECKED);
					mSubscript.setState(CheckBoxState.NOT_CHECKED);
				}
				fontStylesClicked(mFontStyles.getSelectedText());
			}
		});

		mReversed = factory.newThreeStateCheckBox(mEffectGroup);
		mReversed.setText(getResourceString("FontDialogREVERSED_LABEL"));
		mReversed.layout(1, 1, null, 5);
		mReversed.layout(0, 2, mUnderlined, -2);
		mReversed.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				fontStylesClicked(mFontStyles.getSelectedText());
			}
		});

		mStrikedOut = factory.newThreeStateCheckBox(mEffectGroup);
		mStrikedOut.setText(getResourceString("FontDialogSTRIKEOUT_LABEL"));
		mStrikedOut.layout(1, 1, null, 5);
		mStrikedOut.layout(0, 2, mReversed, -2);
		mStrikedOut.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				// Strikeout clears subscript and superscript the same way underline does.
				if (CheckBoxState.CHECKED.equals(mStrikedOut.getState())) {
					mSuperscript.setState(CheckBoxState.NOT_CHECKED);
					mSubscript.setState(CheckBoxState.NOT_CHECKED);
				}
				fontStylesClicked(mFontStyles.getSelectedText());
			}
		});

		mSubscript = factory.newThreeStateCheckBox(mEffectGroup);
		mSubscript.setText(getResourceString("FontDialogSUBSCRIPT_LABEL"));
		mSubscript.layout(1, 1, null, 5);
		mSubscript.layout(0, 2, mStrikedOut, -2);
		mSubscript.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				// Subscript clears superscript, underline and strikeout, so at most one of the
				// vertical offsets can be checked together with neither line effect.
				if (CheckBoxState.CHECKED.equals(mSubscript.getState())) {
					mSuperscript.setState(CheckBoxState.NOT_CHECKED);
					mUnderlined.setState(CheckBoxState.NOT_CHECKED);
					mStrikedOut.setState(CheckBoxState.NOT_CHECKED);
				}
				fontStylesClicked(mFontStyles.getSelectedText());
			}
		});

		mSuperscript = factory.newThreeStateCheckBox(mEffectGroup);
		mSuperscript.setText(getResourceString("FontDialogSUPERSCRIPT_LABEL"));
		mSuperscript.layout(1, 1, null, 5);
		mSuperscript.layout(0, 2, mSubscript, -2);
		mSuperscript.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				// Superscript mirrors the subscript rule: it clears subscript, underline and
				// strikeout.
				if (CheckBoxState.CHECKED.equals(mSuperscript.getState())) {
					mSubscript.setState(CheckBoxState.NOT_CHECKED);
					mUnderlined.setState(CheckBoxState.NOT_CHECKED);
					mStrikedOut.setState(CheckBoxState.NOT_CHECKED);
				}
				fontStylesClicked(mFontStyles.getSelectedText());
			}
		});

		mHidden = factory.newThreeStateCheckBox(mEffectGroup);
		mHidden.setText(getResourceString("FontDialogHIDDEN_LABEL"));
		mHidden.layout(1, 1, null, 5);
		mHidden.layout(0, 2, mSuperscript, -2);
		mHidden.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				fontStylesClicked(mFontStyles.getSelectedText());
			}
		});

		mDisableLinebreaks = factory.newThreeStateCheckBox(mEffectGroup);
		mDisableLinebreaks.setText(getResourceString("FontDialogDISABLE_LINEBREAKS_LABEL"));
		mDisableLinebreaks.layout(1, 1, null, 5);
		mDisableLinebreaks.layout(0, 2, mHidden, -2);
		mDisableLinebreaks.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				fontStylesClicked(mFontStyles.getSelectedText());
			}
		});

		// Both color labels sit below the last checkbox and share one anchor, stacked by their
		// different offsets.
		mColorLabel = factory.newLabel(mEffectGroup);
		mColorLabel.setText(getResourceString("FontDialogCOLOR_LABEL"));
		mColorLabel.layout(1, 1, null, 8);
		mColorLabel.layout(0, 2, mDisableLinebreaks, 2);

		mBgColorLabel = factory.newLabel(mEffectGroup);
		mBgColorLabel.setText(getResourceString("FontDialogHIGHLIGHT_COLOR_LABEL"));
		mBgColorLabel.layout(1, 1, null, 8);
		mBgColorLabel.layout(0, 2, mDisableLinebreaks, 45);

		mPreviewGroup = factory.newGroupBox(result);
		mPreviewGroup.setCaption(getResourceString("FontDialogPREVIEW_LABEL"));
		mPreviewGroup.layout(1, 3, mFontStyles, 0);
		mPreviewGroup.layout(0, 3, mEffectGroup, 0);
		mPreviewGroup.layout(2, 1, null, 5);
		mPreviewGroup.layout(3, 1, null, 5);

		IButton okButton = factory.newButton(result);
		okButton.setText(getResourceString("FontDialogOK_BUTTON"));
		okButton.layout(3, 1, null, 5);
		okButton.layout(1, 2, mFontSize, 5);
		okButton.layout(0, 2, label, 5);
		okButton.setSize(adjustWidthToFontSize(STANDARD_BUTTON_WIDTH), STANDARD_BUTTON_HEIGHT);
		okButton.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				// OK closes with 1 and Cancel with 128. setDefaultResult below uses the same 128
				// as Cancel.
				closeDialog(1);
			}
		});

		IButton cancelButton = factory.newButton(result);
		cancelButton.setText(getResourceString("FontDialogCANCEL_BUTTON"));
		cancelButton.layout(3, 1, null, 5);
		cancelButton.layout(1, 2, mFontSize, 5);
		cancelButton.layout(0, 2, okButton, 5);
		cancelButton.setSize(adjustWidthToFontSize(STANDARD_BUTTON_WIDTH), STANDARD_BUTTON_HEIGHT);
		cancelButton.addClickListener(new IClickListener() {
			public void clickPerformed(IWidget sender) {
				closeDialog(128);
			}
		});

		result.setDefaultClickable(okButton);
		result.setCancelClickable(cancelButton);
		setDefaultResult(128);
		result.applyDialogConfiguration();

		// Fixed starting size; the loop after pack then enlarges it when localized checkbox texts
		// do not fit.
		result.setWidth(adjustWidthToFontSize(450));
		result.setHeight(355);
		result.setResizable(false);

		factory.enableHelpKey(result, "schriftartberdialogauswhlen.htm");

		result.pack();

		// Grow the dialog if the effect controls don't fit into the effect group
		int maxRight = 0;
		int maxBottom = 0;
		for (int i = 0; i < mEffectGroup.getControlCount(); i++) {
			IControl control = mEffectGroup.getControl(i);
			Rectangle bounds = control.getBounds();
			maxRight = Math.max(maxRight, bounds.getRight());
			maxBottom = Math.max(maxBottom, bounds.getBottom());
		}
		maxRight += 6;
		if (maxRight > mEffectGroup.getWidth()) {
			result.setWidth(result.getWidth() + maxRight - mEffectGroup.getWidth());
			mFontName.setWidth(maxRight);
			result.pack();
		}
		if (maxBottom > mEffectGroup.getHeight()) {
			result.setHeight(result.getHeight() + maxBottom - mEffectGroup.getHeight());
		}
		return result;
	}

	/**
	 * In whole mode 12 is listed as "12"; otherwise 12.5 is formatted through the shared
	 * NumberFormat, so the separator follows its locale.
	 */
	private void addFontSize(IStrings item, int value, boolean wholeSize) {
		if (wholeSize) {
			item.add(Integer.toString(value));
		} else {
			item.add(mNumberFormat.format(value + 0.5));
		}
	}

	/**
	 * Clears and rebuilds 17 entries: 7–12, then even sizes 14–28, then 36, 48 and 72. In half
	 * mode each becomes x.5, from 7.5 to 72.5.
	 */
	private void fillFontSizes(boolean aWholeSizes) {
		IStrings items = mFontSizes.getItems();
		items.clear();
		for (int i = 7; i <= 12; i++) {
			addFontSize(items, i, aWholeSizes);
		}
		for (int i = 14; i <= 28; i += 2) {
			addFontSize(items, i, aWholeSizes);
		}
		addFontSize(items, 36, aWholeSizes);
		addFontSize(items, 48, aWholeSizes);
		addFontSize(items, 72, aWholeSizes);
	}

	/**
	 * Subclasses own the color widgets; getResult reads both colors through these accessors and
	 * initialize writes them.
	 */
	abstract Color getColor();

	abstract void setColor(Color aColor);

	abstract Color getBgColor();

	abstract void setBgColor(Color aColor);

	/**
	 * Loads the available fonts sorted lexically, then copies each attribute of aCurrentFont into
	 * its widget. Any undefined attribute becomes no selection or UNDEFINED.
	 */
	public void initialize(GlobalSettings aGlobalSettings, Map aFontNameAliases, ExtendedFontInformation aCurrentFont) {
		final int NORMAL = 0;
		final int BOLD = 1;
		final int ITALIC = 2;

		mFontNameAliases = aFontNameAliases;
		List fontList = new ArrayList();
		aGlobalSettings.getAvailableEditorFonts(fontList);
		Collections.sort(fontList, UI.getInstance().getLexicalComparator());

		mFontList.getItems().clear();
		mFontList.getItems().addAll(fontList.iterator());

		String name = aCurrentFont.getMTextName();
		// A null name shows as an empty field, which getResult turns back into null.
		mFontName.setText(name == null ? "" : aCurrentFont.getMTextName());
		mLineSpacing = aCurrentFont.getLineSpacing();
		setFontSize(aCurrentFont.getPointSize());
		setColor(aCurrentFont.getColor());
		setBgColor(aCurrentFont.getBackgroundColor());
		// Must follow setFontSize, so the initial value is not treated as an edit and the incoming
		// line spacing is kept.
		mFontSizeUndefined = true;

		if (aCurrentFont.isUndefinedBold() || aCurrentFont.isUndefinedItalic()) {
			// An undefined bold or italic leaves no style selected, which getResult reports as
			// both bold and italic undefined.
			mFontStyles.setSelectedIndex(-1);
		} else {
			// The index is the sum of the flags; for example, bold plus italic gives 1 + 2 = 3,
			// the fourth list entry.
			int styleIdx = NORMAL;
			if (aCurrentFont.isBold()) {
				styleIdx = BOLD;
			}
			if (aCurrentFont.isItalic()) {
				styleIdx += ITALIC;
			}
			mFontStyles.setSelectedIndex(styleIdx);
		}

		if (aCurrentFont.isUndefinedUnderlined()) {
			mUnderlined.setState(CheckBoxState.UNDEFINED);
		} else {
			mUnderlined.setState(aCurrentFont.isUnderlined() ? CheckBoxState.CHECKED : CheckBoxState.NOT_CHECKED);
		}

		if (aCurrentFont.isUndefinedStrikedOut()) {
			mStrikedOut.setState(CheckBoxState.UNDEFINED);
		} else {
			mStrikedOut.setState(aCurrentFont.isStrikeout() ? CheckBoxState.CHECKED : CheckBoxState.NOT_CHECKED);
		}

		if (aCurrentFont.isUndefinedReversed()) {
			mReversed.setState(CheckBoxState.UNDEFINED);
		} else {
			mReversed.setState(aCurrentFont.isReversed() ? CheckBoxState.CHECKED : CheckBoxState.NOT_CHECKED);
		}

		if (aCurrentFont.isUndefinedSubscript()) {
			mSubscript.setState(CheckBoxState.UNDEFINED);
		} else {
			mSubscript.setState(aCurrentFont.isSubscript() ? CheckBoxState.CHECKED : CheckBoxState.NOT_CHECKED);
		}

		if (aCurrentFont.isUndefinedSuperscript()) {
			mSuperscript.setState(CheckBoxState.UNDEFINED);
		} else {
			mSuperscript.setState(aCurrentFont.isSuperscript() ? CheckBoxState.CHECKED : CheckBoxState.NOT_CHECKED);
		}

		if (aCurrentFont.isUndefinedHidden()) {
			mHidden.setState(CheckBoxState.UNDEFINED);
		} else {
			mHidden.setState(aCurrentFont.isHidden() ? CheckBoxState.CHECKED : CheckBoxState.NOT_CHECKED);
		}

		if (aCurrentFont.isUndefinedDisableLinebreaks()) {
			mDisableLinebreaks.setState(CheckBoxState.UNDEFINED);
		} else {
			mDisableLinebreaks.setState(aCurrentFont.isDisableLinebreaks() ? CheckBoxState.CHECKED : CheckBoxState.NOT_CHECKED);
		}

		// Stored only so getResult can copy it back.
		mBookmark = aCurrentFont.isBookmark();
		// Done last so the size list variant matches the size just loaded; then the preview is
		// drawn once.
		checkFontSize(mFontName.getText());
		updateFont();
	}

	/**
	 * Returns -1 for empty or unparsable text. NumberFormat.parse reads a leading number, so
	 * "12pt" yields 12.
	 */
	private double getFontSize() {
		String size = mFontSize.getText();
		double sizeVal = -1.0;
		try {
			sizeVal = mNumberFormat.parse(size).doubleValue();
		} catch (NumberFormatException e) {
		} catch (ParseException e) {
		}
		return sizeVal;
	}

	private void setFontSize(double pts) {
		// Zero or negative sizes show as empty. The list selection is matched on the same
		// formatted text, so 10.5 only finds an entry while the list holds half sizes.
		String val = pts <= 0.0 ? "" : mNumberFormat.format(pts);
		int idx = mFontSizes.getItems().indexOf(val, false, true);
		mFontSizes.setSelectedIndex(idx);
		mFontSize.setText(val);
	}

	public ExtendedFontInformation getResult() {
		ExtendedFontInformation result = new ExtendedFontInformation();
		String name = mFontName.getText();
		String fontName;
		if (name == null || name.length() == 0) {
			name = null;
			fontName = null;
		} else {
			// Aliases are keyed by upper-cased name; the same resolved name fills both of the
			// first two font name slots, and the typed name goes in the third.
			fontName = (String) mFontNameAliases.get(name.toUpperCase());
			if (fontName == null) {
				fontName = name;
			}
		}
		result.setFontNames(fontName, fontName, name);
		double sizeVal = getFontSize();
		result.setPointSize(sizeVal);
		// Keeps the incoming spacing unless the size was edited. Otherwise it converts tenths of a
		// point: a size of 12 passes 120, and an unparsable size passes -10.
		if (mFontSizeUndefined) {
			result.setLineSpacing(mLineSpacing);
		} else {
			result.setLineSpacing(Constants.mtextLineSpacingToTwips((int) (sizeVal * 10.0)));
		}

		// Index -1 is no selection; 0 (regular) leaves both flags at their default.
		switch (mFontStyles.getSelectedIndex()) {
		case -1:
			result.setUndefinedBold(true);
			result.setUndefinedItalic(true);
			break;
		case 0:
			break;
		case 1:
			result.setBold(true);
			break;
		case 2:
			result.setItalic(true);
			break;
		case 3:
			result.setBold(true);
			result.setItalic(true);
			break;
		}

		// Each effect uses the same rule: UNDEFINED sets the matching undefined flag; otherwise
		// the flag is true only for CHECKED.
		CheckBoxState state = mUnderlined.getState();
		if (CheckBoxState.UNDEFINED.equals(state)) {
			result.setUndefinedUnderlined(true);
		} else {
			result.setUnderlined(CheckBoxState.CHECKED.equals(state));
		}

		state = mStrikedOut.getState();
		if (CheckBoxState.UNDEFINED.equals(state)) {
			result.setUndefinedStrikedOut(true);
		} else {
			result.setStrikeout(CheckBoxState.CHECKED.equals(state));
		}

		state = mReversed.getState();
		if (CheckBoxState.UNDEFINED.equals(state)) {
			result.setUndefinedReversed(true);
		} else {
			result.setReversed(CheckBoxState.CHECKED.equals(state));
		}

		state = mSubscript.getState();
		if (CheckBoxState.UNDEFINED.equals(state)) {
			result.setUndefinedSubscript(true);
		} else {
			result.setSubscript(CheckBoxState.CHECKED.equals(state));
		}

		state = mSuperscript.getState();
		if (CheckBoxState.UNDEFINED.equals(state)) {
			result.setUndefinedSuperscript(true);
		} else {
			result.setSuperscript(CheckBoxState.CHECKED.equals(state));
		}

		state = mHidden.getState();
		if (CheckBoxState.UNDEFINED.equals(state)) {
			result.setUndefinedHidden(true);
		} else {
			result.setHidden(CheckBoxState.CHECKED.equals(state));
		}

		state = mDisableLinebreaks.getState();
		if (CheckBoxState.UNDEFINED.equals(state)) {
			result.setUndefinedDisableLinebreaks(true);
		} else {
			result.setDisableLinebreaks(CheckBoxState.CHECKED.equals(state));
		}

		// Colors come from the subclass, and the bookmark flag is passed through from initialize.
		result.setColor(getColor());
		result.setBackgroundColor(getBgColor());
		result.setBookmark(mBookmark);
		return result;
	}

	boolean isWholeFontSizes() {
		return this.mWholeFontSizes;
	}

	/**
	 * Refills the list only when the variant changes, which also keeps the current entries when
	 * the variant is unchanged.
	 */
	void setWholeFontSizes(boolean aWholeFontSizes) {
		if (aWholeFontSizes != this.mWholeFontSizes) {
			mWholeFontSizes = aWholeFontSizes;
			fillFontSizes(aWholeFontSizes);
		}
	}

	IGroupBox getEffectGroup() {
		return this.mEffectGroup;
	}
}
