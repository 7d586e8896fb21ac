package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.device.IBevel;
import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.ICheckBox;
import de.dorrevia.mtext.editor.device.IComboBox;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IDateField;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IEditField;
import de.dorrevia.mtext.editor.device.IFocusListener;
import de.dorrevia.mtext.editor.device.IImage;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.IListBox;
import de.dorrevia.mtext.editor.device.IMemoField;
import de.dorrevia.mtext.editor.device.IPanel;
import de.dorrevia.mtext.editor.device.IRadioGroup;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Shortcut;
import de.dorrevia.mtext.editor.device.VerticalAlignment;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogBevel;
import de.dorrevia.mtext.editor.model.IDialogCheckbox;
import de.dorrevia.mtext.editor.model.IDialogCombobox;
import de.dorrevia.mtext.editor.model.IDialogDateField;
import de.dorrevia.mtext.editor.model.IDialogEditField;
import de.dorrevia.mtext.editor.model.IDialogImage;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.editor.model.IDialogItemSize;
import de.dorrevia.mtext.editor.model.IDialogLabel;
import de.dorrevia.mtext.editor.model.IDialogListbox;
import de.dorrevia.mtext.editor.model.IDialogMemo;
import de.dorrevia.mtext.editor.model.IDialogPushButton;
import de.dorrevia.mtext.editor.model.IDialogRadioGroup;
import de.dorrevia.mtext.editor.model.IDialogVariableItem;
import de.dorrevia.mtext.editor.model.IModelDialogSetup;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Class to create a dialog from an ModelDialogSetup instance.
 */
public class ModelDialogFactory
{
    private static final Point ZERO_POINT = new Point(0,0);
    
	private static final int MIN_DIALOG_ROWS = 5;
	private static final int MIN_DIALOG_COLUMNS = 60;
	private static final int CHECK_BOX_SQUARE_WIDTH = 20;
	
	private final SwingLocalizator mLocalizator;
	
	private final EditorConfiguration mConfiguration;

	private final BitmapImageResolver mBitmapImageResolver;

	/**
	 * The top image base folder
	 */
	private final FolderName mImageBase;
	
	private ResourceBundle mResourceBundle;

	/**
	 * Space position to the left of the dialog in pixels 
	 */
	private final int mLeftSpace;
	
	/**
	 * Space position to the top of the dialog in pixels 
	 */
	private final int mTopSpace;
	
	/**
	 * Column width in pixels
	 */
	private final int mColumnWidth;
	
	/**
	 * Row height in pixels
	 */
	private final int mRowHeight;
	
	/**
	 * Spacing between rows in pixels
	 */
	private final int mRowSpacing;
	
	/**
	 * Default dialog font
	 */
	private final DialogFont mDialogFont;
	
    private final BookmarkSearchCallback mBookmarkSearchCallback;

    /**
	 * Focus color
	 */
	private final Color mFocusColor;

	private final DialogLocation mDialogLocation;
	
	/**
	 * Extra height in pixels for the top and bottom panels and the scroll bar
	 */
	private int mAdditionalHeight;
	
	/**
	 * Extra width in pixels for the scroll bar
	 */
	private int mAdditionalWidth;
	
	private IModelDialogSetup mSetup;
	private IDialog mDialog;
	private int mDialogWidth;
	private int mDialogHeight;
	private int mMaxHeight;
	private int mMaxWidth;

	/**
	 * Locale
	 */
	private final Locale mLocale;

    /**
     * Called with an item's bookmark whenever that item's control gains focus.
     */
    interface BookmarkSearchCallback {
    	
    	void locateBookmark(String bookmark);
    }

    /**
     * A DialogMessageLabel implementation based on a ILabel instance.
     */
	public static class DialogMessageLabel implements ModelDialogSetup.IDialogMessageLabel
	{
	    /**
	     * The window's height follows the label's wrapped height, so the label should belong to
	     * this window.
	     */
	    final ILabel mLabel;
	    final IDialog mWindow;
		int mLabelHeight;
		
        public DialogMessageLabel(final ILabel label, final IDialog window) {
			mLabel = label;
			mWindow = window;
			
			// adjust mWindow heights when label height changes due to wordWrap
			JLabel comp = (JLabel)mLabel.getNativeControl();
			comp.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					int newHeight = mLabel.getHeight();
					// A zero mLabelHeight means setText has not yet recorded a starting height, so
					// resizes before the first text are ignored.
					if (mLabelHeight > 0 && newHeight != mLabelHeight) {
					    // set the outer window height to correspond to the new content area height
					    int windowHeight = mWindow.getHeight() - mLabelHeight + newHeight;
					    mWindow.setHeight(windowHeight);
					    
					    int contentHeight = mWindow.getContentHeight() - mLabelHeight + newHeight;
					    mWindow.setContentHeight(contentHeight);
					    
					    mLabelHeight = newHeight;
					}
				}
			});
		}

        public void setText(String value) {
            value = escapeHtmlCharacters(value);
            // Only the first call records the base height; later changes are tracked by the resize
            // listener.
            if (mLabelHeight == 0) {
                mLabelHeight = mLabel.getHeight();
            }
            mLabel.setText(value);
        }

        public void setTextColor(final Color color) {
            mLabel.setTextColor(color);
        }
	}
	
	private static boolean isHtmlEscapeSequence(int position, final String value) {
		// position is the index of the '&'. The check starts at the next character and fails when
		// the '&' is last.
		position++;
		if (position < value.length()) {
			String checkFor = null;
			switch(value.charAt(position)) {
			case ('a') :
				 checkFor = "amp;";
				break;
			case ('l') :
				checkFor = "lt;";
				break;
			case ('g') :
				checkFor = "gt;";
				break;
			}
			// The whole candidate must fit in the string. Example: "&lt;" at index 0 checks
			// indexes 1 to 3 of a length 4 string.
			if (checkFor != null && position+checkFor.length()-1 < value.length()) {
				for (int i = 0; i < checkFor.length(); i++) {
					if (value.charAt(i+position) != checkFor.charAt(i)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Escape HTML characters in string.
	 * Convert '&' to "&amp;", '<' to "&lt;', and '>' to the html entity
	 * '&gt;'.
	 * The parameter param must not be null.
	 * 
	 * @param value The string to process.
	 * @return The converted
	 */
	protected static String escapeHtmlCharacters(String value) {
        // Sized for the common case of no escaping; the builder grows when entities are added.
        StringBuilder html = new StringBuilder(value.length());
        // Text wrapped as "<html ... html>" is passed through as markup. Everything else is
        // escaped so it is shown literally.
        if (value.startsWith("<html") && value.endsWith("html>")) {
        	// simple evaluation, only the string starting and ending with the
        	// html tags will be left untouched.
        	return value;
        }
        for(int i = 0; i < value.length(); i++) {
        	char c = value.charAt(i);
        	switch(c) {
        	case '&':
        		// An existing &amp;, &lt; or &gt; is kept, so already escaped text is not escaped
        		// twice. "a & b <c>" becomes "a &amp; b &lt;c&gt;" and "&amp;" stays as it is.
        		// Other entities such as "&quot;" become "&amp;quot;".
        		if (isHtmlEscapeSequence(i, value)) {
        		  html.append(c);
        		} else {
        		  html.append("&amp;");
        		}
        		break;
        	case '<':
        		html.append("&lt;");
        		break;
        	case '>':
        		html.append("&gt;");
        		break;
        	default:
        		html.append(c);
        	}
        }
    	value = html.toString();
    	return value;
	}
	
	/**
	 * Create a new ModelDialogFactory instance.
	 * 
	 * @param imageBase The top level image folder
	 * @param dialogFont The default dialog font
	 * @param focusColor The focus color to be used.
     * @param bookmarkSearchCallback An interface containing a callback method that is used to locate bookmark controls. The caller
     *   can implement the 'locateBookmark' method in this interface to enable searching for bookmarks inside the text.
	 */
	public ModelDialogFactory(final EditorConfiguration configuration, final BitmapImageResolver bitmapImageResolver
			, final FolderName imageBase, final DialogFont dialogFont, Locale locale, final Color focusColor
            , final BookmarkSearchCallback bookmarkSearchCallback, final DialogLocation dialogLocation) 
	{
        mLocalizator = SwingLocalizator.getLocalizator(ModelDialogFactoryResources.class.getName(), locale);
	    mLocale = locale;
		mConfiguration = configuration;
		mBitmapImageResolver = bitmapImageResolver;
		mImageBase = imageBase;
		mFocusColor = focusColor;
		mBookmarkSearchCallback = bookmarkSearchCallback;
		mDialogLocation = dialogLocation;
		mDialogFont = dialogFont;

		// Pixel margins between the central panel edge and column 0 or the top row.
		mLeftSpace = 10;
		mTopSpace = 6;
		
		Dimension dialogCellSize = ModelDialogSetup.getDialogCellSize(dialogFont);
		mColumnWidth = dialogCellSize.width;
		mRowHeight = dialogCellSize.height;
		// About a sixth of a row, e.g. 3 pixels for an 18 pixel row height.
		mRowSpacing = (int)Math.round(mRowHeight / 6.0);
	}
	
	/**
	 * Layout control at the position and size given by the dialog info.
	 * @param control
	 * @param itemInfo
	 */
	private void layout(final IControl control, final IDialogItem itemInfo) 
	{
		// get additional offsets relative to column of left top control corner
		final Point offset = getControlOffset(itemInfo);
		
		// get additional circumstancial size adjustment
		final Point size = getControlSize(itemInfo);

		layout(control, itemInfo, offset.getX(), offset.getY(), size.getX(), size.getY());
	}

	/**
	 * Layout controls
	 *  
	 * @param control
	 * @param itemInfo
	 * @param horizAdjust optional horizontal offset for additional layout adjustments 
	 * @param vertAdjust optional vertical offset for additional layout adjustments
	 */
	private void layout(final IControl control, final IDialogItem itemInfo, final int horizAdjust, final int vertAdjust, final int width, final int height) 
	{
		final int offsetLeft = calcLeftOffset(itemInfo, horizAdjust);
		// Left anchor first, then size, then top anchor. setLocation finally fixes the computed
		// pixel position.
		control.layout(1, 1, null, offsetLeft);

		// The -1 values from getControlSize leave the control at its natural size.
		if (width > 0 && height > 0) {
			control.setSize(width, height);
		}
		
		final int offsetTop = calcTopOffset(itemInfo, vertAdjust);
		control.layout(0, 1, null, offsetTop);

		if (!itemInfo.isVisible()) {
		    control.setVisible(false);
		}
		
		control.setLocation(new Point(offsetLeft, offsetTop));

		control.setFocusColor(mFocusColor);
	}
	
	public void setModelFromBounds(final Rectangle bounds, final IDialogItem itemInfo) 
	{
		// get additional offsets relative to column of left top control corner
		final Point offset = getControlOffset(itemInfo);
		
		// Inverse of calcLeftOffset and calcTopOffset. Margin and type offset are removed and the
		// top row is added back. Example: left 80 with mLeftSpace 10 and no offset stores 70
		// pixels.
		final DialogUnitPoint position = new DialogUnitPoint(
				new DialogUnitValue(bounds.getLeft() - mLeftSpace - offset.getX(), DialogUnitValue.DialogUnit.ScreenPixelsX),
				new DialogUnitValue(bounds.getTop() - mTopSpace - offset.getY() + getTopRow().getScreenPixels(), DialogUnitValue.DialogUnit.ScreenPixelsY));
		itemInfo.setPosition(position);
		
		if (itemInfo instanceof IDialogItemSize) {
			final DialogUnitPoint size = getSizeFromControl(itemInfo, bounds.getWidth(), bounds.getHeight());  
			IDialogItemSize itemSize = (IDialogItemSize)itemInfo;
			itemSize.setSize(size);
		}
	}

	private DialogUnitValue getTopRow() {
		return mSetup == null ? DialogUnitValue.ONE_ROW_OFFSET : mSetup.getTop();
	}

	@SuppressWarnings("incomplete-switch")
	private DialogUnitPoint getSizeFromControl(final IDialogItem itemInfo, int width, int height) {
		// Item types without a case below, such as LABEL and CHECKBOX, leave both values null.
		DialogUnitValue modelWidth = null;
		DialogUnitValue modelHeight = null;
		switch(itemInfo.getId()) {
		case EDITFIELD:
			modelWidth = new DialogUnitValue(width, DialogUnitValue.DialogUnit.ScreenPixelsX);
			modelHeight = new DialogUnitValue(height + mRowSpacing, DialogUnitValue.DialogUnit.ScreenPixelsY);
			break;
		case LISTBOX:
	    case RADIOGROUP:
	    case MEMOFIELD:
			modelWidth = new DialogUnitValue(width, DialogUnitValue.DialogUnit.ScreenPixelsX);
			modelHeight = new DialogUnitValue(height, DialogUnitValue.DialogUnit.ScreenPixelsY);
	        break;
		case COMBOBOX:
			modelWidth = new DialogUnitValue(width, DialogUnitValue.DialogUnit.ScreenPixelsX);
			modelHeight = new DialogUnitValue(height - mRowSpacing, DialogUnitValue.DialogUnit.ScreenPixelsY);
			break;
		case PUSHBUTTON:
			modelWidth = new DialogUnitValue(width, DialogUnitValue.DialogUnit.ScreenPixelsX);
			modelHeight = new DialogUnitValue(height, DialogUnitValue.DialogUnit.ScreenPixelsY);
			break;
		case IMAGE:
			modelWidth = new DialogUnitValue(width, DialogUnitValue.DialogUnit.ScreenPixelsX);
			modelHeight = new DialogUnitValue(height, DialogUnitValue.DialogUnit.ScreenPixelsY);
			if (itemInfo instanceof IDialogImage) {
			  IDialogImage itemImage = (IDialogImage)itemInfo;
			  if (!itemImage.isStretched()) {
				  // no size information in control when not! stretched!
				  modelWidth = null;
				  modelHeight = null;
			  }
			}
			break;
		case DATEFIELD:
			modelWidth = new DialogUnitValue(width, DialogUnitValue.DialogUnit.ScreenPixelsX);
			modelHeight = new DialogUnitValue(height + mRowSpacing, DialogUnitValue.DialogUnit.ScreenPixelsY);
			break;
		case BEVEL:
			modelWidth = new DialogUnitValue(width, DialogUnitValue.DialogUnit.ScreenPixelsX);
			modelHeight = new DialogUnitValue(height, DialogUnitValue.DialogUnit.ScreenPixelsY);
			break;
		}
		return new DialogUnitPoint(modelWidth, modelHeight);
	}
	
	public Point getControlOffset(final IDialogItem item) 
	{
		Point result;
		switch (item.getId()) {
		case LABEL:
		case EDITFIELD:
	    case LISTBOX:
		case COMBOBOX:
		case RADIOGROUP:
		case PUSHBUTTON:
		case IMAGE:
		case DATEFIELD:
	    case MEMOFIELD:
			result = ZERO_POINT;
			break;
		case CHECKBOX:
			// Check boxes sit 2 pixels above their row position.
			result = new Point(0, -2);
			break;
		case BEVEL:
			// Bevels start half a column to the left and 1 pixel up. Example: a column width of 8
			// moves the bevel 4 pixels left.
			result = new Point(-getColumnWidth()/2, -1);
			break;
		default:
			throw new IllegalArgumentException("Unexpected IDialogItem instance.");
		}
		return result;
	}

	public int modelToScreenWidth(int value) {
		int result = value * getColumnWidth();
		return result;
	}

	public int modelToScreenHeight(int value) {
		int result = value * getRowHeight();
		return result;
	}

	/**
	 * Returns the control size in pixels for the given item.
	 * 
	 * @param item the IDialogItem instance
	 * @return the size, or -1 values if no explicit size should be set
	 */
	public Point getControlSize(final IDialogItem item) 
	{
		Point result = null;
		// -1 marks "no explicit size"; layout calls setSize only when both values are positive.
		int width = -1;
		int height = -1;
		if (item instanceof IDialogItemSize) {
			IDialogItemSize itemSize = (IDialogItemSize)item;
			int itemHeight, itemWidth;
			DialogUnitValue modelHeight = itemSize.getHeight();
			DialogUnitValue modelWidth = itemSize.getWidth();
			switch (item.getId()) {
			case LABEL:
			case CHECKBOX:
			   	// no explicit size
				break;
			case PUSHBUTTON:
				itemWidth = modelWidth.getScreenPixels();
				itemHeight = modelHeight.getScreenPixels();
				width = itemWidth;
				height = itemHeight;
				break;
			case RADIOGROUP:
	        case LISTBOX:
	        case MEMOFIELD:
				itemWidth = modelWidth.getScreenPixels();
				itemHeight = modelHeight.getScreenPixels();
				width = itemWidth;
				height = itemHeight;
				if (modelHeight.isLegacyValue()) {
					// Legacy heights lose the row spacing. Example: 36 pixels become 33 with a
					// spacing of 3.
					height -= mRowSpacing;
				}
				break;
			case EDITFIELD:
				itemHeight = modelHeight.getScreenPixels();
			    width = magicWidth(modelWidth);
				height = itemHeight - mRowSpacing;
				break;
			case COMBOBOX:
			    width = magicWidth(modelWidth);
				// Combo box height ignores the model height. It is always one row minus the
				// spacing, e.g. 18 - 3 = 15 pixels.
				height = mRowHeight - mRowSpacing;
				break;
			case BEVEL:
				itemWidth = modelWidth.getScreenPixels();
				width = itemWidth;
				if (modelWidth.isLegacyValue()) {
					// Together with the half column shift, a legacy bevel of width w ends at left
					// + w + column/2 + 2, reaching past its model area on both sides.
					width += getColumnWidth() + 2;
				}

				itemHeight = modelHeight.getScreenPixels();
				height = itemHeight;
				if (modelHeight.isLegacyValue()) {
					height++;
				}
				break;
			case IMAGE:
				// Note: only stretched images need explicit size settings (!) 
				if ((modelWidth == null) || (modelHeight == null)) {
					// really no size definitions
					width = -1;
					height = -1;
					break;
				}
				itemWidth = modelWidth.getScreenPixels();
				itemHeight = modelHeight.getScreenPixels();
				width = itemWidth;
				height = itemHeight;
				if (modelHeight.isLegacyValue()) {
				    height -= mRowSpacing;
				}
				if (item instanceof IDialogImage) {
					IDialogImage itemImage = (IDialogImage)item;
					if (!itemImage.isStretched()) {
					    width = -1;
					    height = -1;
					}
				}
				break;
			case DATEFIELD:
				itemHeight = modelHeight.getScreenPixels();
			    width = magicWidth(modelWidth);
				height = itemHeight - mRowSpacing;
				break;
			default:
				throw new IllegalArgumentException("Unexpected IDialogItem instance.");
			}
		}
		result = new Point(width, height);
		return result;
	}

	private int calcLeftOffset(final IDialogItem itemInfo, final int horizAdjust) {
		return itemInfo.getColumn().getScreenPixels() + mLeftSpace + horizAdjust;
	}

	private int calcTopOffset(final IDialogItem itemInfo, final int vertAdjust) {
		// Rows are measured from the model's top row, so the top row lands at mTopSpace. Without a
		// setup, ONE_ROW_OFFSET is used as the top row.
		return itemInfo.getRow().getScreenPixels() - getTopRow().getScreenPixels() + mTopSpace + vertAdjust;
	}

    private int magicWidth(final DialogUnitValue maxLen) {
		int width = maxLen.getScreenPixels();
		// Legacy values under 15 gain 15 minus the value in pixels. Example: 10 gets 5 extra
		// pixels; 15 or more gets none.
		if (maxLen.isLegacyValue()
			    && maxLen.getValue() < 15) 
		{
				// short legacy fields get a few extra pixels
		    	width += (15 - maxLen.getValue());
		}
		return width;
	}

	private void setEnabledOrVisible(final IControl component, boolean enabled) 
	{
		// check if this is a protected field where the screen developer
		// wants to hide all protected fields in dialog box screens
		boolean imgHideProtFields = mConfiguration.isImgHideProtFields();
		// The configuration decides whether read-only controls are hidden or only disabled.
		if (imgHideProtFields) {
		    component.setVisible(enabled);
		} else {
			component.setEnabled(enabled);
		}
	}

	private void setupEditField(final IEditField field, final IDialogEditField fieldInfo) {
		field.setUseParentFont(true);
		int maxLen = fieldInfo.getMaxLength();
		field.setMaxLength(maxLen);
		field.setFocusNextIfFilled(mConfiguration.isImgCursorJump());
		applyProtectionAttributes(field, fieldInfo);
		field.setText(fieldInfo.getOriginalText(), true);
		fieldInfo.setControl(field);
		layout(field, fieldInfo);
	}

	private void applyProtectionAttributes(final IControl field,
        final IDialogVariableItem fieldInfo) 
	{
		// Invisible takes precedence over read-only. Such a control is always both disabled and
		// hidden, whatever the configuration.
		if (!fieldInfo.isVisible()) {
			field.setEnabled(false);
			field.setVisible(false);
		}
		else if (fieldInfo.isReadOnly()) {
			setEnabledOrVisible(field, false);
		}
	}

	private String extractLabel(String label) 
	{
		if (label == null) {
			return "";
		}
		// Keyed text has the form "%KEY;fallback", and the key keeps its leading '%'. Text without
		// ';' is returned unchanged. A missing bundle or key yields the fallback text.
		if (label.startsWith("%")) {
			int idx = label.indexOf(';');
			if (idx > -1) {
				String key = label.substring(0, idx);
				label = label.substring(idx+1);
				// search for key in resources
				if (mResourceBundle == null) {
				    return label;
				}
				try {
					return mResourceBundle.getString(key);
				} catch (MissingResourceException mre) {
					return label;
				}
			}
		}
		return label;
	}

	private void setupLabel(final ILabel label, final IDialogLabel fieldInfo) {
		label.setUseParentFont(true);
		label.setText(extractLabel(fieldInfo.getOriginalText()));
		fieldInfo.setControl(label);
		// A null font keeps the parent font. The text color is set only together with a defined
		// font.
		DialogFont font = mSetup.getDefinedFont(fieldInfo.getFontIndex(), mDialogFont);
		if (font != null) {
			label.setFont(font);
			label.setTextColor(mSetup.getDefinedFontColor(fieldInfo.getFontIndex()));
		}
		label.setTransparent(true);
        label.setIgnoreMnemonicHint(false);
		label.setRotation(fieldInfo.getRotation());
		
		layout(label, fieldInfo);
	}

	private Point setupImage(final IImage image, final IDialogImage fieldInfo) {

		image.setUseParentFont(true);

		Point result = null;
		
		// set image path first
		image.setImagePath(getBitmapImageResolver(), getImageBase(), fieldInfo.getFileName());

		image.setImagePosition(fieldInfo.isStretched() ? ImagePosition.STRETCHED : ImagePosition.TOPLEFT);
		layout(image, fieldInfo);
		if (!fieldInfo.isStretched()) {
			result = image.getImageSize();
		}
		
		return result;
	}
	
	private FolderName getImageBase() {
		return mImageBase;
	}
	
	private void setupListBox(final IListBox listbox, final IDialogListbox listboxInfo) 
	{
		listbox.setUseParentFont(true);
		listbox.setSelectionMode(IListBox.SINGLE_SELECTION);
		// The designing flag is reset in finally even when filling or layout throws.
		listboxInfo.setIsDesigning(true);
		try {
			fillListboxItems(listbox, listboxInfo);
			listboxInfo.setControl(listbox);
			applyProtectionAttributes(listbox, listboxInfo);
			layout(listbox, listboxInfo);
		} finally {
			listboxInfo.setIsDesigning(false);
		}
	}

	/**
	 * Update list box items
	 */
	private void updateListboxItems(final IListBox listbox, final IDialogListbox listboxInfo) 
	{
		IStrings items = listbox.getItems();
		listboxInfo.prepare();
		int cnt = listboxInfo.getItemCount();
		boolean needUpdate = false;
		// The control is rebuilt only when the count or any displayed label differs, so an
		// unchanged list is left as it is.
		if (cnt == items.getCount()) {
		    for (int i = 0; i < cnt; i++) {
			    String label = extractLabel(listboxInfo.getItem(i).getDisplayedValue());
			    if (!items.get(i).equals(label)) {
			    	needUpdate = true;
			    	break;
			    }
		    }
		}
		else {
			needUpdate = true;
		}
		if (needUpdate) {
		    // beginUpdate and endUpdate stay paired through the finally block even when filling
		    // throws.
		    items.beginUpdate();
		    try
		    {
		    	items.clear();
				fillListboxItems(listbox, listboxInfo);
		    }
		    finally
		    {
		    	items.endUpdate();
		    }
		}
	}

	/**
	 * Add items for a list box.
	 * 
	 * @param listbox
	 * @param listboxInfo
	 */
	private void fillListboxItems(final IListBox listbox, final IDialogListbox listboxInfo) 
	{
		IStrings items = listbox.getItems();
		listboxInfo.prepare();
		int cnt = listboxInfo.getItemCount();
		for (int i = 0; i < cnt; i++) {
			items.add(extractLabel(listboxInfo.getItem(i).getDisplayedValue()));
		}
		if (listboxInfo.getText() != null) {
			// The selection is matched by displayed text against the items just added.
			listbox.setSelectedIndex(listbox.getItems().indexOf(listboxInfo.getText()));
		}
	}

	private void setupMemo(final IMemoField memo, final IDialogMemo memoInfo) 
	{
		memo.setUseParentFont(true);
		memoInfo.setControl(memo);
		
		// now we get the lines
		
		memo.setVariablePerLine(memoInfo.isVariablePerLine());
		if (memoInfo.isVariablePerLine()) {
			memo.setMaxLines(memoInfo.getMaxLines());
			// Variable-per-line memos allow 50 characters per line, e.g. 4 lines give 200.
			memo.setMaxLength(memoInfo.getMaxLines() * 50);
		}
		memo.setFocusNextIfFilled(mConfiguration.isImgCursorJump());

		final IStrings lines = memo.getLines();
		
		// skip trailing empty lines
		int max = memoInfo.getVariableCount();
		// Trailing null or blank lines are dropped. Example: "a", "", " ", null leaves only "a".
		// Further in, null lines are skipped and blank lines are kept.
		for (int i = max; i > 0; i--) {
			String line = memoInfo.getLine(i-1);
			if (line == null || line.trim().length() <= 0) {
				max = i-1;
			}
			else {
				// non empty line found
				break;
			}
		}
		
		for (int i = 0; i < max; i++) {
			String line = memoInfo.getLine(i);
			if (line != null) {
				lines.add(line, true);
			}
		}
		applyProtectionAttributes(memo, memoInfo);
		layout(memo, memoInfo);
	}

	private void setupComboBox(final IComboBox combobox, final IDialogCombobox comboboxInfo) 
	{
		combobox.setUseParentFont(true);
		combobox.setDropCount(comboboxInfo.getDropCount());
		
		// Flag to activate editable dropdownboxes (combo boxes)
		combobox.setEditable(comboboxInfo.isEditable());
		
		// Maximum length and cursor jump apply only to editable combo boxes.
		if (comboboxInfo.isEditable()) {
			int maxLen = comboboxInfo.getMaxLength();
			combobox.setMaxLength(maxLen);
			combobox.setFocusNextIfFilled(mConfiguration.isImgCursorJump());
		}

		comboboxInfo.setIsDesigning(true);
		try {
			fillComboboxItems(combobox, comboboxInfo);
			comboboxInfo.setControl(combobox);
			applyProtectionAttributes(combobox, comboboxInfo);
			layout(combobox, comboboxInfo);
		} finally {
			comboboxInfo.setIsDesigning(false);
		}
	}

	/**
	 * Update combo box items
	 */
	private void updateComboboxItems(final IComboBox combobox, final IDialogCombobox comboboxInfo) 
	{
		IStrings items = combobox.getItems();
		comboboxInfo.prepare();
		int cnt = comboboxInfo.getItemCount();
		boolean needUpdate = false;
		if (cnt == items.getCount()) {
		    for (int i = 0; i < cnt; i++) {
			    String label = extractLabel(comboboxInfo.getItem(i).getDisplayedValue());
			    if (!items.get(i).equals(label)) {
			    	needUpdate = true;
			    	break;
			    }
		    }
		}
		else {
			needUpdate = true;
		}
		if (needUpdate) {
		    items.beginUpdate();
		    try
		    {
		    	items.clear();
				fillComboboxItems(combobox, comboboxInfo);
		    }
		    finally
		    {
		    	items.endUpdate();
		    }
		}
	}

	/**
	 * Add items for a combo box.
	 * 
	 * @param combobox
	 * @param comboboxInfo
	 */
	private void fillComboboxItems(final IComboBox combobox, final IDialogCombobox comboboxInfo) 
	{
		IStrings items = combobox.getItems();
		comboboxInfo.prepare();
		int cnt = comboboxInfo.getItemCount();
		for (int i = 0; i < cnt; i++) {
			items.add(extractLabel(comboboxInfo.getItem(i).getDisplayedValue()));
		}
		if (comboboxInfo.getText() != null) {
			combobox.setText(comboboxInfo.getText(), true);
		}
	}

	private void setupCheckBox(final ICheckBox checkbox, final IDialogCheckbox checkboxInfo) 
	{
		checkbox.setUseParentFont(true);
		checkbox.setText(extractLabel(checkboxInfo.getCaption()));
		
		checkbox.setChecked(checkboxInfo.isChecked());

		checkboxInfo.setControl(checkbox);

		applyProtectionAttributes(checkbox, checkboxInfo);

		DialogFont font = mSetup.getDefinedFont(checkboxInfo.getFontIndex(), mDialogFont);
		
		if (font != null) {
			checkbox.setFont(font);
			checkbox.setTextColor(mSetup.getDefinedFontColor(checkboxInfo.getFontIndex()));
		}
		
		layout(checkbox, checkboxInfo);
	}

	/**
	 * Setup a radiobutton group
	 * 
	 * @param radiogroup
	 * @param radioGroupInfo
	 */
	private void setupRadioGroup(final IRadioGroup radiogroup, final IDialogRadioGroup radioGroupInfo) 
	{
		radiogroup.setUseParentFont(true);
		radiogroup.setCaption(extractLabel(radioGroupInfo.getCaption()));
		
		if (mSetup.getColor() != null) {
			radiogroup.setBackgroundColor(mSetup.getColor());
			radiogroup.setTransparent(false);
		}

		final IStrings items = radiogroup.getItems();
		radioGroupInfo.prepare();
		int cnt = radioGroupInfo.getItemCount();
		items.beginUpdate();
		try {
			for (int i = 0; i < cnt; i++) {
				items.add(extractLabel(radioGroupInfo.getItem(i).getDisplayedValue()));
			}
		} finally {
			items.endUpdate();
		}
		
		radioGroupInfo.setControl(radiogroup);
		
		// update selected radio button
		radioGroupInfo.prepare();
		int index = radioGroupInfo.getButtonIndex(radioGroupInfo.getText());
		radiogroup.setSelectedIndex(index);
		
		// set additional sizes
		int columns = radioGroupInfo.getColumns();
		if (columns > 0) {
			radiogroup.setColumns(columns);
		}
		
		// Read-only groups are disabled here whatever the hide setting is;
		// applyProtectionAttributes below may also hide them.
		if (radioGroupInfo.isReadOnly()) {
			radiogroup.setEnabled(false);
		}
		
		DialogFont font = mSetup.getDefinedFont(radioGroupInfo.getFontIndex(), mDialogFont);
		if (font != null) {
			radiogroup.setFont(font);
			radiogroup.setTextColor(mSetup.getDefinedFontColor(radioGroupInfo.getFontIndex()));
		}
		
		applyProtectionAttributes(radiogroup, radioGroupInfo);
		layout(radiogroup, radioGroupInfo);
	}

	private void setupPushButton(final IButton button, final IDialogPushButton buttonInfo) 
	{
		button.setUseParentFont(true);
		button.setText(extractLabel(buttonInfo.getCaption()));
		
		buttonInfo.setControl(button);

		// Same rule as applyProtectionAttributes, written out for push buttons.
		if (!buttonInfo.isVisible()) {
			button.setVisible(false);
			button.setEnabled(false);
		}
		else if (buttonInfo.isReadOnly()) {
			setEnabledOrVisible(button, false);
		}

		layout(button, buttonInfo);
	}

	/**
	 * Set Bevel properties.
	 * @param bevel
	 * @param bevelInfo
	 */
	private void setupBevel(final IBevel bevel, final IDialogBevel bevelInfo) 
	{
		bevel.setUseParentFont(true);
		// no background by default
		bevel.setTransparent(true);

		bevel.setBorderStyle(bevelInfo.getStyle());
		if (!bevelInfo.isVisible()) {
			bevel.setVisible(false);
		}
		layout(bevel, bevelInfo);
	}

	/**
	 * Update the list and combo box items of the dialog and restore the focus.
	 */
	public synchronized void updateModelDialog(final IDialog dialog, final WidgetFactory widgetFactory, final ModelDialogSetup model) 
	{
		for (int i = 0; i < model.getItemCount(); i++) {
			IDialogItem di = model.getItem(i);
			if (di instanceof ListBox) {
				ListBox lb = (ListBox)di;
				// Every ComboBox also passes the ListBox test, so this inner check decides between
				// the two update paths.
				if (lb instanceof ComboBox) {
					IComboBox control = (IComboBox)lb.getControl();
					updateComboboxItems(control, (ComboBox)lb);
				}
				else {
				    IListBox control = (IListBox)lb.getControl();
				    updateListboxItems(control, lb);
				}
			}
		}
		
		// set focus again
		VariableName focusVariable = model.getFocusVariable();
		DialogItem item = model.getFieldByVariable(focusVariable);
		if (item != null) {
			item.getControl().requestFocus();
		}
	}

	/**
	 * Set internal variables for additional height needed for outer borders
	 * @param topPanel
	 * @param bottomPanel
	 */
	private int setAdditionalHeight(final IComposite topPanel, final IPanel bottomPanel, Dimension thumbSize) 
	{
		mAdditionalHeight = topPanel.getBounds().getHeight() + bottomPanel.getBounds().getHeight() 
				+ thumbSize.height;
		return mAdditionalHeight;
	}

	private int getAdditionalHeight() { 
		return mAdditionalHeight;
	}

	/**
	 * Set internal variables for additional width needed for outer borders
	 */
	private int setAdditionalWidth(Dimension thumbSize) 
	{
		mAdditionalWidth = thumbSize.width;
		return mAdditionalWidth;
	}

	private int getAdditionalWidth() 
	{
		return mAdditionalWidth;
	}

	/**
	 * Create a new model dialog from a ModelDialogSetup instance.
	 * 
	 * @param widgetFactory
	 * @param parent
	 * @param model
	 * @param minimizeHandler
	 * @return the created dialog
	 */
	public IDialog createModelDialog(WidgetFactory widgetFactory, final IComposite parent
    		, final ModelDialogSetup model, final MinimizeHandler minimizeHandler)
	{
	   // getResult stays null unless the runnable has run by the time modifyUI returns.
	   CreateModelDialogRunnable runnable = new CreateModelDialogRunnable(widgetFactory, parent, model, minimizeHandler);
	   widgetFactory.modifyUI(runnable, true);
	   return runnable.getResult();
	}

	/**
	 * Synchronized because the dialog under construction and its setup are kept in instance
	 * fields.
	 */
	private synchronized IDialog _createModelDialog(WidgetFactory widgetFactory, final IComposite parent
			, final ModelDialogSetup model, final MinimizeHandler minimizeHandler)
	{
		mDialog = widgetFactory.newDialog(parent, mDialogLocation);
		mSetup = model;
		
		try {
			
			mDialog.setCaption(model.getCaption());
			
			// we have to set in all cases a dialog font because other wise
			// we receive automatic handling by the layout manager
			// so when child controls don't have explicit font settings,
			// the diaog font is used to calculate the layout...
			mDialog.setFont(mDialogFont);
			
			IComposite topPanel = widgetFactory.newPanel(mDialog);

			boolean imgFontSet = mConfiguration.isImgFontSet();
			if (imgFontSet) {
				topPanel.setUseParentFont(true);
			}
			
			// anchor sides: 0 = top, 1 = left, 2 = bottom, 3 = right
			topPanel.layout(0, 1, null, 0);
			topPanel.layout(1, 1, null, 0);
			topPanel.layout(3, 1, null, 0);
			// At least 26 pixels, or more if the platform needs it for a label.
			topPanel.setHeight(Math.max(26, SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL)));
			
			ILabel dsc = widgetFactory.newLabel(topPanel);

			if (imgFontSet) {
				dsc.setUseParentFont(true);
			}
			
			dsc.setText(model.getDescription());
			dsc.layout(1, 1, null, 5);			
			dsc.layout(2, 1, null, 5);

			// add minimize button if given 
			if (parent != null) {
				final IButton minButton = widgetFactory.newButton(topPanel);
				minButton.layout(3, 1, null, 5);
				minButton.layout(2, 1, null, 5);
			    // Resolved relative to this class's package.
			    minButton.setIcon(getClass().getResource("resource/minimizeEditor.gif"));			    
				minButton.addClickListener(minimizeHandler);
			}
			
			IPanel line = widgetFactory.newPanel(topPanel);
			line.layout(2, 1, null, 0);
			line.layout(1, 1, null, 0);
			line.layout(3, 1, null, 0); 
			line.setHeight(4);
			line.setBorderStyle(BorderStyle.RAISED);

			IPanel bottomPanel = widgetFactory.newPanel(mDialog);
			bottomPanel.setBackgroundColor(Color.CONTROL);
			bottomPanel.layout(1, 1, null, 0);
			bottomPanel.layout(2, 1, null, 0);
			bottomPanel.layout(3, 1, null, 0);

			if (imgFontSet) {
				bottomPanel.setUseParentFont(true);
			}
			
			line = widgetFactory.newPanel(bottomPanel);
			line.layout(0, 1, null, 0);
			line.layout(1, 1, null, 0);
			line.layout(3, 1, null, 0); 
			line.setHeight(4);
			line.setBorderStyle(BorderStyle.RAISED);
			
			final ILabel messageLabel = widgetFactory.newLabel(bottomPanel);

			if (imgFontSet) {
				messageLabel.setUseParentFont(true);
			}
			
			messageLabel.setTextColor(model.getMessageColor());
			messageLabel.setVerticalAlignment(VerticalAlignment.TOP);
            messageLabel.setIgnoreMnemonicHint(true);
			
			messageLabel.layout(0, 1, null, 6);
			messageLabel.layout(1, 1, null, 10);
			messageLabel.layout(2, 1, null, 2);
			
			final IButton okButton = widgetFactory.newButton(bottomPanel);

			if (imgFontSet) {
				okButton.setUseParentFont(true);
			}

			okButton.setText(mLocalizator.getString("ModelDialogStringsOK_LABEL"));
			okButton.layout(0, 1, null, 8);
			okButton.addClickListener(model.getOnOkClick());
			
			final IButton cancelButton = widgetFactory.newButton(bottomPanel);

			if (imgFontSet) {
				cancelButton.setUseParentFont(true);
			}

			cancelButton.setText(mLocalizator.getString("ModelDialogStringsCANCEL_LABEL"));
			cancelButton.layout(0, 1, null, 8);
			cancelButton.layout(3, 1, null, 5);
			cancelButton.addClickListener(model.getOnCancelClick());
			
			// now we calculate the needed button space
			int buttonWidth = 93;
			int buttonHeight = 28;
			Font buttonFont = SwingUtil.dialogFontToAwtFont(okButton.getFont());
			buttonHeight = Math.max(buttonHeight, SwingUtil.getLineHeight(buttonFont));
			buttonWidth = Math.max(buttonWidth, SwingUtil.getStringWidth(okButton.getText(), buttonFont) + 4);
			buttonWidth = Math.max(buttonWidth, SwingUtil.getStringWidth(cancelButton.getText(), buttonFont) + 4);
			okButton.setSize(buttonWidth, buttonHeight);
			cancelButton.setSize(buttonWidth, buttonHeight);
			// Leaves 10 pixels around the buttons but never goes below 40.
			bottomPanel.setHeight(Math.max(40, buttonHeight + 10));
			
			// only here we set the relative order of these controls, otherwise our
			// calculation of the panel width in below can be wrong
			okButton.layout(3, 2, cancelButton, 5);
			
			messageLabel.layout(3, 2, okButton, 4);

	        // Escaped before measuring, so the measured text matches what the label shows.
	        String messageText = escapeHtmlCharacters(model.getMessage());
			messageLabel.setText(messageText);

			messageLabel.setWordWrap(true);

			mDialog.applyDialogConfiguration();
			
			IPanel centralPanel = widgetFactory.newScrollablePanel(mDialog);
            centralPanel.setUseParentFont(true);
			
			centralPanel.layout(0, 2, topPanel, 0);
			centralPanel.layout(2, 2, bottomPanel, 0);
			centralPanel.layout(1, 1, null, 0);
			centralPanel.layout(3, 1, null, 0);
			
			if (model.getColor() != null) {
				centralPanel.setBackgroundColor(model.getColor());
				centralPanel.setTransparent(false);
			}
			
			centralPanel.setImagePath(getBitmapImageResolver(), getImageBase(), model.getImagePath());
			centralPanel.setImagePosition(model.getImagePosition());
			
			// we always base the dialog size on the model information:
			int dialogWidth = Math.max(model.getRight().getScreenPixels() + 2 * mColumnWidth, MIN_DIALOG_COLUMNS * mColumnWidth);
			// calculate approximate message text width without wordWrap
			String measureText = messageText.length() > 28 ? messageText.substring(0, 28) : messageText;
			Font labelFont = SwingUtil.dialogFontToAwtFont(messageLabel.getFont());
			dialogWidth = Math.max(dialogWidth, 
				SwingUtil.getStringWidth(measureText, labelFont) + 2 * buttonWidth + 12);
			
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			java.awt.Rectangle screenSize = ge.getMaximumWindowBounds();
			
			if (parent != null) {
				// let's check if the editor is configured to a special graphics device
				Component parentControl = (Component)parent.getNativeControl();
				GraphicsConfiguration graphicsConfiguration = parentControl.getGraphicsConfiguration();
				// Without a graphics configuration the local environment's maximum window bounds
				// stay in use.
				if (graphicsConfiguration != null) {
					Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
					screenSize = graphicsConfiguration.getBounds();
					// The screen insets remove the space taken by taskbars from the usable area.
					screenSize.x += insets.left;
					screenSize.y += insets.top;
					screenSize.width -= insets.left + insets.right;
					screenSize.height -= insets.top + insets.bottom;
				}
			}

			// Now let's calculate the availalbe height and width
			// for the dialog window
			UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
			Dimension thumbSize = uiDefaults.getDimension("ScrollBar.minimumThumbSize");
			int titleHeight = uiDefaults.getInt("InternalFrame.titleButtonHeight");
			if (titleHeight == 0) {
				// title height is not configured, then
				// we simply assume that the title height is equal to the scroll bar button height
				titleHeight = thumbSize.height;
			}
			int internalFrameBorderWidth = uiDefaults.getInt("InternalFrame.borderWidth");
			if (internalFrameBorderWidth == 0) {
				internalFrameBorderWidth = 4; // our simple assumption
			}
			// mMaxHeight and mMaxWidth must be set before the first setDialogWidth or
			// setDialogHeight call, because both clamp to them and a field still at 0 would clamp
			// every size to 0. Example: 1040 screen, 18 title, 4 border, 16 thumb gives 1040 - 18
			// - 8 - 32 = 982.
			mMaxHeight = screenSize.height
					// space for window title and window borders
					- titleHeight - 2 * internalFrameBorderWidth
					// simple assumption for space for top left and taskbars where visible
					- 2 * thumbSize.height;
			mMaxWidth = screenSize.width - 2 * thumbSize.width;
			
			setDialogWidth(dialogWidth + setAdditionalWidth(thumbSize));
			// we always base the dialog size on the model information:				
			int dialogHeight = Math.max(model.getBottom().getScreenPixels() - model.getTop().getScreenPixels() + mRowHeight, MIN_DIALOG_ROWS * mRowHeight);
			// The additional width and height are stored before any control is created, because
			// the label, check box and image cases add them when they grow the dialog.
			setDialogHeight(dialogHeight + setAdditionalHeight(topPanel, bottomPanel, thumbSize));
	
			mDialog.setResizable(false);
			
			model.setMessageLabel(new DialogMessageLabel(messageLabel, mDialog));
			
			// we create a mapping of the Label labels (!) that have an associated focus control
			Map<Label, ILabel> focusControlLabels = new HashMap<Label, ILabel>();
			
			Map<VariableName, IControl> controls = new HashMap<VariableName, IControl>();
			
			int count = model.getItemCount();
			mDialog.setInitialFocus(centralPanel);
			final VariableName focusVariable = model.getFocusVariable();
			for (int i = 0; i < count; i++) {
				IDialogItem item = model.getItem(i);
				
				IControl control = createControlFromDialogItem(centralPanel, item, widgetFactory);				
				
				if ((item instanceof Label) && (control instanceof ILabel)) 
				{
					Label label = (Label)item;
					VariableName focusControl = label.getFocusControl();
					if (focusControl != null) {
						// we add this label with it's associated later to be resolved
						// focus control to the focusControlLabels map
						focusControlLabels.put(label, (ILabel)control);
					}
				}
				
				if ((control != null ) && (item instanceof IDialogVariableItem)) {
					IDialogVariableItem variableItem = (IDialogVariableItem)item;
					VariableName variable = variableItem.getVariable();

					if (variable != null) {
                        // the item bound to the focus variable receives the initial focus,
                        // otherwise we fallback to the centralPanel
                        if (variable.equals(focusVariable)) {
                            // If several items carry the focus variable, the last one wins. With
                            // no match the central panel set above keeps the initial focus.
                            mDialog.setInitialFocus(control);
                        }
                        
                        // we register all variables here for later referencing
						controls.put(variable, control);
					}
					
					if (mBookmarkSearchCallback != null) {
					    String bookmark = variableItem.getBookmark();
					    if (bookmark != null && bookmark.length() > 0) {
						    // add locate bookmark focus listener
					        control.addFocusListener(new IFocusListener() {
								public void focusLost(IControl focusedControl) {
									// has no focus lost function here, search is performed 
									// here when the control receives focus from anoher control.
								}

								public void focusGained(IControl focusedControl) {
                                    mBookmarkSearchCallback.locateBookmark(bookmark);
								}					    	
						    });
					    }
                    }
				}
			}
			// now we resolve the IControl instances of the Label with focus to variable
			// for the label controls again using the 'controls' map
			for (Map.Entry<Label, ILabel> e : focusControlLabels.entrySet()) {
				// Labels are resolved only after every item has a control, because a label may
				// name a variable whose control comes later in the item list. A variable bound to
				// no control gives the label a null focus control.
				Label label = e.getKey();
				ILabel swingLabel = e.getValue();
				VariableName variable = label.getFocusControl();
				IControl control = controls.get(variable);
				swingLabel.setFocusControl(control);
			}

			// add button click listeners
			mDialog.setDefaultClickable(okButton);
			mDialog.setCancelClickable(cancelButton);

			// F1..F12
			for (int i = 112; i <= 123; i++) {
				Shortcut shortcut = Shortcut.getShortcut(i, 0);
				mDialog.addShortcut(shortcut, model.getShorcutListener(shortcut));
			}
			
			// Shift-F1..Shift-F12
			for (int i = 112; i <= 123; i++) {
				Shortcut shortcut = Shortcut.getShortcut(i, 64);
				mDialog.addShortcut(shortcut, model.getShorcutListener(shortcut));
			}

			// Add Page Up, Page Down, Shift-Page Up, Shift-Page Down handling
			Shortcut shortcut = Shortcut.getShortcut(33, 0);
			mDialog.addShortcut(shortcut, model.getShorcutListener(shortcut));
			shortcut = Shortcut.getShortcut(34, 0);
			mDialog.addShortcut(shortcut, model.getShorcutListener(shortcut));
			shortcut = Shortcut.getShortcut(33, 64);
			mDialog.addShortcut(shortcut, model.getShorcutListener(shortcut));
			shortcut = Shortcut.getShortcut(34, 64);
			mDialog.addShortcut(shortcut, model.getShorcutListener(shortcut));
			
			mDialog.setFocusTraversalPolicy(model.getFocusTraversal());
	
			mDialog.pack();
				
			return mDialog;
		}
		finally {
		    // Both fields are cleared even when creation throws. Afterwards setDialogWidth and
		    // setDialogHeight no longer touch any dialog. Calling createControlFromDialogItem
		    // outside this method needs setModelDialogSetup first, because the label and check box
		    // cases read mSetup.
		    mDialog = null;
		    mSetup = null;
		}
	}

	private BitmapImageResolver getBitmapImageResolver() {
		return mBitmapImageResolver;
	}

	/**
	 * Create a control for a dialog item. The new control is added as visible child
	 * to the given parent.
	 * 
	 * @param parent The parent of the newly created component.
	 * @param item The dialog item to create the control from
	 * @param widgetFactory The widget factory to be used to create the widget
	 * @return The created and laid out widget.
	 */
	public IControl createControlFromDialogItem(IPanel parent, IDialogItem item, WidgetFactory widgetFactory) 
	{
	    return createControlFromDialogItem(parent, item, widgetFactory, DEFAULT_CONTROL_OPTIONS);
	}

    /**
     * Both flags false, so password and numeric flags are honored.
     */
    private static final ControlCreationOptions DEFAULT_CONTROL_OPTIONS = new ControlCreationOptions();
    
    /**
     * Extended flags to be used for createControlFromDialogItem.
     */
    public static class ControlCreationOptions {
    	
        private final boolean mIgnorePasswordFlag;
        private final boolean mIgnoreNumericFlag;
    	
        public ControlCreationOptions() {
        	this(false, false);
        }
        
    	public ControlCreationOptions(boolean ignorePasswordFlag, boolean ignoreNumericFlag) {
    		mIgnorePasswordFlag = ignorePasswordFlag;
    		mIgnoreNumericFlag = ignoreNumericFlag;
    	}
    	
    	public boolean isIgnorePasswordFlag() {
    		return mIgnorePasswordFlag;
    	}
    	
    	public boolean isIgnoreNumericFlag() {
    		return mIgnoreNumericFlag;
    	}
    }

    /**
     * Create a control for a dialog item. The new control is added as visible child
     * to the given parent.
     * 
     * @param parent The parent of the newly created component.
     * @param item The dialog item to create the control from
     * @param widgetFactory The widget factory to be used to create the widget
     * @param options Flags that define specific options for the creation.
     * @return The created and laid out widget.
     */
    public IControl createControlFromDialogItem(IPanel parent, IDialogItem item, WidgetFactory widgetFactory, ControlCreationOptions options) 
    {
        IControl control = null;
        
		switch (item.getId()) {
		case LABEL:
		{
			ILabel label = widgetFactory.newLabel(parent);
			setupLabel(label, (IDialogLabel)item);

            control = label;

            // The dialog grows when the label's measured text reaches beyond the current bounds.
            // setDialogWidth and setDialogHeight cap the growth.
            final Point textSize = mSetup.getLabelSize(label.getFont(), label.getText());
            int labelWidth = textSize.getX();
            int labelHeight = textSize.getY();

            int rotation = ((IDialogLabel)item).getRotation();
            
            if (rotation != 0) {
                // Rotation is given in degrees. The rotated width and height are the components of
                // the size vector after rotation, rounded up.
                final AffineTransform transform = new AffineTransform();
                double theta = rotation/180.0 * Math.PI;
                transform.rotate(theta);
                // 'Column' contains the top/left corner of the label. After rotation 
                // the this top left is always the unrotated control's top coordinate. 
                labelHeight = Math.max(mRowHeight, label.getHeight());
                Point2D size = new Point2D.Float(labelWidth, labelHeight);
                transform.deltaTransform(size, size);
                labelWidth = (int)Math.ceil(size.getX());
                labelHeight = (int)Math.ceil(size.getY());
            }
            
            // See if we have to adjust dialog size
            final int labelBottomBound = calcTopOffset(item, 0) + labelHeight + mAdditionalHeight;
            if (labelBottomBound > mDialogHeight) {
                setDialogHeight(labelBottomBound);
            }
            
            final int labelRightBound = calcLeftOffset(item, 0) + mColumnWidth + labelWidth + mAdditionalWidth;
            if (labelRightBound > mDialogWidth) {
            	setDialogWidth(labelRightBound);
            }
			break;
		}

		case EDITFIELD:
		{
        	IDialogVariableItem varField = (IDialogVariableItem)item;
        	// The options can suppress the password and numeric flags. When both remain set, the
        	// result is a password numeric field.
        	boolean numeric = varField.isNumeric() && !options.isIgnoreNumericFlag();
        	boolean password = varField.isPassword() && !options.isIgnorePasswordFlag();
        	IEditField field; 
			if (password && numeric) {
				field = widgetFactory.newPasswordNumericField(parent);
			}
			else if (password) {
				field = widgetFactory.newPasswordField(parent);
			} else if (numeric) {
				field = widgetFactory.newNumericField(parent);
			}
			else {
				field = widgetFactory.newEditField(parent);	
			}
			
			setupEditField(field, (IDialogEditField)item);
            control = field;
			break;
		}
		
		case LISTBOX:
		{
			IListBox listbox = widgetFactory.newListBox(parent);
			setupListBox(listbox, (IDialogListbox)item);
			control = listbox;
			break;
		}
		
		case COMBOBOX:
		{
			IComboBox combobox = widgetFactory.newComboBox(parent);
			setupComboBox(combobox, (IDialogCombobox)item);
			control = combobox;
			break;
		}
		
		case CHECKBOX:
		{
			ICheckBox checkbox = widgetFactory.newCheckBox(parent);
			setupCheckBox(checkbox, (IDialogCheckbox)item);
			control = checkbox;
			
			Point cbTextSize = mSetup.getLabelSize(checkbox.getFont(), checkbox.getText());
			int cbWidth = cbTextSize.getX();
			int cbHeight = cbTextSize.getY();

			// See if we have to adjust dialog size
			final int cbBottomBound = calcTopOffset(item, 0) + cbHeight + mAdditionalHeight;
			if (cbBottomBound > mDialogHeight) {
			    setDialogHeight(cbBottomBound);
			}
			
			// Check boxes add CHECK_BOX_SQUARE_WIDTH pixels for the box square next to the
			// caption.
			final int cbRightBound = calcLeftOffset(item, 0) + mColumnWidth + cbWidth + mAdditionalWidth + CHECK_BOX_SQUARE_WIDTH;
			if (cbRightBound > mDialogWidth) {
			    setDialogWidth(cbRightBound);
			}

			break;
		}
		
		case RADIOGROUP:
		{
			IRadioGroup radiogroup = widgetFactory.newRadioGroup(parent);
			setupRadioGroup(radiogroup, (IDialogRadioGroup)item);
			control = radiogroup;
			break;
		}
		
		case PUSHBUTTON:
		{
			IButton button = widgetFactory.newButton(parent);
			setupPushButton(button, (IDialogPushButton)item);
			control = button;
			break;
		}
		
		case IMAGE:
		{
		    IImage image = widgetFactory.newImage(parent);
			Point size = setupImage(image, (IDialogImage)item);
			// Only unstretched images report a natural size that can enlarge the dialog.
			if (size != null) {
				int left = calcLeftOffset(item, 0);
				int x = size.getX() + left + getAdditionalWidth();
				if (x > mDialogWidth) {
					setDialogWidth(x);
				}
				// See if we have to adjust dialog size
				int top = calcTopOffset(item, 0);
				int y = size.getY() + top + getAdditionalHeight();
				if (y > mDialogHeight) {
					setDialogHeight(y);
				}
			}
            control = image;
            break;
		}
		case DATEFIELD:
		{
		    IDateField date = widgetFactory.newDateField(parent);
            String dateFormat = ((IDialogDateField)item).getFormat();
            try
            {
            	date.setDateFormat(dateFormat);
            }
            catch (IllegalArgumentException e)
            {
            	// An invalid format is only logged, and the field is still created.
            	Debug.message("ModelDialog: Invalid date format "+dateFormat, 3);
            }
            String errorMessage = "ModelDialogStringsINVALID_DATE_VALUE";
            if (isTimeOnlyFormat(dateFormat)) {
            	// time-only formats get a time specific message
            	errorMessage = "ModelDialogStringsINVALID_TIME_VALUE";
            }
            date.setInvalidValueMessage(mLocalizator.getString(errorMessage, true), mLocale);
		    setupEditField(date, (IDialogEditField)item);
            control = date;
            break;
		}
		
		case BEVEL:
			IBevel bevel = widgetFactory.newBevel(parent);
			setupBevel(bevel, (IDialogBevel)item);
            control = bevel;
			break;

		case MEMOFIELD:
			IMemoField memo = widgetFactory.newMemoField(parent);
			setupMemo(memo, (IDialogMemo)item);
			control = memo;
			break;
		
		default:
			throw new IllegalArgumentException("Unexpected IDialogItem instance.");
		}
        return control;
    }
    
    private boolean isTimeOnlyFormat(String dateFormat) 
	{
    	// A null format does not count as time-only. Any day or year letter rules it out: "HH:mm"
    	// is time-only and "dd.MM.yyyy" is not.
    	if (dateFormat == null) {
    		return false;
    	}
    	
    	if (((dateFormat.indexOf('D') > -1) 
    		|| (dateFormat.indexOf('d') > -1)))
    	{
    			return false;
    	}
    	if (((dateFormat.indexOf('Y') > -1) 
        		|| (dateFormat.indexOf('y') > -1)))
    	{
    			return false;
    	}
    	
    	return true;
	}

	/**
	 * Required before createControlFromDialogItem is used outside createModelDialog, because
	 * labels and check boxes read mSetup.
	 */
	public void setModelDialogSetup(final IModelDialogSetup setup) {
		mSetup = setup;
	}

	/**
	 * Set dialog width to an ensured maximum value
	 * @param width
	 * @return the set dialog width
	 */
	private int setDialogWidth(int width) 
	{
		// Clamped to mMaxWidth. The dialog itself is resized only while one is under construction.
		width = Math.min(width, mMaxWidth);
		mDialogWidth = width;
		if (mDialog != null) {
			mDialog.setWidth(width);
		}
		return width;
	}
	
	private int setDialogHeight(int height) 
	{
		// Clamped to mMaxHeight, with the same rule as setDialogWidth.
		height = Math.min(height, mMaxHeight);
		mDialogHeight = height;
		if (mDialog != null) {
			mDialog.setHeight(height);
		}
		return height;
	}

	/**
	 * Space position to the left of the dialog in pixels 
	 */
	public int getLeftSpace() {
		return mLeftSpace;
	}

	/**
	 * Space position to the top of the dialog in pixels 
	 */
	public int getTopSpace() {
		return mTopSpace;
	}

	/**
	 * Column width in pixels
	 */
	public int getColumnWidth() {
		return mColumnWidth;
	}

	/**
	 * Row height in pixels
	 */
	public int getRowHeight() {
		return mRowHeight;
	}

	/**
	 * Spacing between rows in pixels
	 */
	public int getRowSpacing() {
		return mRowSpacing;
	}

	/**
	 * The resource bundle used for getting I18N strings for some model elements.
	 */
	public ResourceBundle getResourceBundle() 
	{
		return mResourceBundle;
	}

	/**
	 * Set the resource bundle. The resource bundle is used for lookups of keyed
	 * i8n-values (in the format %LABEL_i18n_KEY;text which
	 * eventually are used for some model elements.
	 * 
	 * @param resourceBundle the resource bundle
	 */
	public void setResourceBundle(final ResourceBundle resourceBundle) 
	{
		mResourceBundle = resourceBundle;
	}

	/**
	 * Runnable passed to WidgetFactory.modifyUI that creates the dialog.
	 */
	private class CreateModelDialogRunnable implements Runnable
	{
	    /**
	     * Holds the arguments for _createModelDialog and its result across the modifyUI call.
	     */
	    final WidgetFactory mWidgetFactory;
	    final IComposite parent;
	    final ModelDialogSetup model;
	    IDialog mResult;
    	private final MinimizeHandler mMinimizeHandler;

        public CreateModelDialogRunnable(final WidgetFactory widgetFactory, final IComposite parent, final ModelDialogSetup model
    			,final MinimizeHandler minimizeHandler) 
	    {
    		super();
    		mWidgetFactory = widgetFactory;
    		this.parent = parent;
    		this.model = model;
    		this.mMinimizeHandler = minimizeHandler;
	    }

        public void run()
        {
        	mResult = _createModelDialog(mWidgetFactory, parent, model, mMinimizeHandler);
        }

		public IDialog getResult() {
			return mResult;
		}
	}

}
