/*
 * Creates SWT controls over rendered inline form fields, placing each at its page position mapped
 * through the current transform. Each create method builds an adapter on the shared parent,
 * applies a cached SWT font and color, then sets bounds. updateField either refreshes an adapter
 * in place or, when the adapter asks to be recreated, builds a replacement, repoints the base
 * class's field tables at it and disposes the old one. Fonts and colors are cached per model value
 * and freed by dispose; a changed transform discards only fonts, whose size depends on its scale.
 * The transform must be set before fields are created or fonts mapped.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.editor.controller.AbstractInlineFieldManager;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.util.StringUtilities;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.fop.image.FOPImageContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class InlineFieldManager extends AbstractInlineFieldManager {

	/**
	 * Parent composite of every control created here.
	 */
	private final Composite mParent;
	/**
	 * Maps page coordinates to parent pixels; its Y scale also sizes fonts.
	 */
	private AffineTransform mTransform;

	/**
	 * SWT resources owned by this manager, keyed by model value and disposed here, not by the
	 * fields that use them.
	 */
	private final HashMap<Font, org.eclipse.swt.graphics.Font> mFonts = new HashMap<Font, org.eclipse.swt.graphics.Font>();
	private final HashMap<Color, org.eclipse.swt.graphics.Color> mColors = new HashMap<Color, org.eclipse.swt.graphics.Color>();
	
	private final FontMetricsManager mFontManager;

	/**
	 * Stays null until setFieldSelectionHandler is called; setupField adds whatever this holds at
	 * that moment.
	 */
	private SWTFieldAdapter.FieldSelectionHandler mInlineFieldSelectionHandler = null;
	/**
	 * Supplies the flag that tells combo boxes whether to show descriptions.
	 */
	private FOPImageContext mImageContext;

	public InlineFieldManager(AbstractFieldAdapter.ValueChangeHandler valueChangeHandler, Composite parent,
			FontMetricsManager fontManager, FOPImageContext imageContext) {
		super(valueChangeHandler);
		mParent = parent;
		mFontManager = fontManager;
		mImageContext = imageContext;
	}

	@Override
	protected AbstractFieldAdapter createTextField(InlineFieldView view, DataNode dataNode, Point position,
												   Point size, Font font, Color backgroundColor,
												   boolean multiline, boolean password, Align align, Integer maxLen, boolean readOnly) {
		TextFieldAdapter result = new TextFieldAdapter(dataNode, mParent, multiline, password, align, maxLen, readOnly);
		result.applyFont(mapFont(font));
		result.applyBackgroundColor(mapColor(backgroundColor));
		// Every create method ends the same way: font, background or border color, then bounds
		// through the transform.
		updateBounds(result, position, size);
		return result;
	}

	@Override
	protected AbstractFieldAdapter createDateField(InlineFieldView view, DataNode dataNode, String formatPattern,
												   Point position, Point size, Font font,
												   Color backgroundColor, Language language, boolean readOnly) {
		DateFieldAdapter result = new DateFieldAdapter(dataNode, mParent, formatPattern);
		result.applyFont(mapFont(font));
        result.applyBackgroundColor(mapColor(backgroundColor));
		updateBounds(result, position, size);
		return result;
	}

    @Override
    protected AbstractFieldAdapter createTimeField(InlineFieldView view, DataNode dataNode, String formatPattern,
                                                   Point position, Point size, Font font, Color backgroundColor,
                                                   Language language, boolean readOnly) {
        // Time fields reuse the date adapter with the time pattern.
        DateFieldAdapter result = new DateFieldAdapter(dataNode, mParent, formatPattern);
        result.applyFont(mapFont(font));
        result.applyBackgroundColor(mapColor(backgroundColor));
        updateBounds(result, position, size);
        return result;
    }

    public org.eclipse.swt.graphics.Font mapFont(Font font) {
		org.eclipse.swt.graphics.Font result = null;
		if (font != null) {
			result = mFonts.get(font);
			if (result == null) {
				// Scales the model size by the transform's Y factor to pixels, then converts
				// pixels to points with 72 per inch over the vertical DPI; e.g. size 12, scale 2,
				// 96 DPI gives 12 × 2 × 72 / 96 = 18 points.
				double fontSize = font.getSize() * mTransform.getScaleY() * 72.0 / Display.getDefault().getDPI().y;
				int style = SWT.NORMAL;
				if (font.isBold()) {
					style |= SWT.BOLD;
				}
				if (font.isItalic()) {
					style |= SWT.ITALIC;
				}
				
				// The family is mapped to a font name by the metrics manager and the size is
				// rounded to whole points.
				result = new org.eclipse.swt.graphics.Font(Display.getDefault(), 
						mFontManager.getFontName(font.getFamily()), (int)Math.round(fontSize), style);
				// Kept until the transform changes or dispose runs, because the size above depends
				// on the transform.
				mFonts.put(font, result);
			}
		}
		return result;			
	}

	public org.eclipse.swt.graphics.Color mapColor(Color color) {
		org.eclipse.swt.graphics.Color result = null;
		if (color != null) {
			result = mColors.get(color);
			if (result == null) {
				// Alpha is carried over; colors stay cached until dispose since they do not depend
				// on the transform.
				result = new org.eclipse.swt.graphics.Color(Display.getDefault(), color.getR(), color.getG(), color.getB(), color.getAlpha());
				mColors.put(color, result);
			}
		}
		return result;
	}

	@Override
	protected AbstractFieldAdapter createCombobox(InlineFieldView view,
			DataNode dataNode, ValidationValue[] values, boolean editable, Point position,
			Point size, Font font, Color backgroundColor, Language language, boolean readOnly) {
		  // Whether entries show descriptions is taken from the image context.
		  CComboboxAdapter result = new CComboboxAdapter(dataNode, mParent, values, editable, language, mImageContext.isUseComboboxDescription());
		  result.applyFont(mapFont(font));
		  result.applyBackgroundColor(mapColor(backgroundColor));
		  updateBounds(result, position, size);
		  return result;
	}

	@Override
	protected AbstractFieldAdapter createRadioButton(InlineFieldView view, DataNode dataNode,
			Color backgroundColor, Language language, String groupName, Object buttonValue, Point position,
			Point size, Font font, boolean readOnly) {
		RadioButtonAdapter result = new RadioButtonAdapter(dataNode, mParent, buttonValue, groupName);
		result.applyFont(mapFont(font));
		result.applyBackgroundColor(mapColor(backgroundColor));
		updateBounds(result, position, size);
		return result;
	}

	@Override
	protected AbstractFieldAdapter createCheckbox(InlineFieldView view, DataNode dataNode,
			Color backgroundColor, Language language, Point position, Point size, Font font, boolean readOnly) {
		CheckboxAdapter result = new CheckboxAdapter(dataNode, mParent);
		result.applyFont(mapFont(font));
		result.applyBackgroundColor(mapColor(backgroundColor));
		updateBounds(result, position, size);
		return result;
	}

	@Override
	protected AbstractFieldAdapter createPushButton(InlineFieldView view,
			String title, Point position, Point size, Font font, Color borderColor, boolean readOnly) {
		// Push buttons get a border color instead of a background and are also given the size
		// directly.
		PushButtonAdapter result = new PushButtonAdapter(mParent, title, size);
		result.applyFont(mapFont(font));
		result.applyBorderColor(mapColor(borderColor));
		updateBounds(result, position, size);
		return result;
	}

	@Override
	protected AbstractFieldAdapter createSignature(InlineFieldView view, Point position, Point size, Font font) {
		SignatureAdapter result = new SignatureAdapter(mParent);
		result.applyFont(mapFont(font));
		updateBounds(result, position, size);
		return result;
	}

	private void updateBounds(SWTFieldAdapter control, Point position, Point size) {
		// Position goes through the full transform while size uses deltaTransform, which ignores
		// translation; with scale 2 and offset (10, 5), position (3, 4) becomes (16, 13) but size
		// (3, 4) becomes (6, 8).
		Point2D p = new Point2D.Double(position.getX(), position.getY());
		mTransform.transform(p, p);
		Point2D s = new Point2D.Double(size.getX(), size.getY());
		mTransform.deltaTransform(s, s);
		// Each value is rounded to the nearest pixel, e.g. 16.5 becomes 17.
		int x = (int) Math.round(p.getX());
		int y = (int) Math.round(p.getY());
		int w = (int) Math.round(s.getX());
		int h = (int) Math.round(s.getY());
		control.updateBounds(new Rectangle(x, y, w, h));
	}

	@Override
	protected AbstractFieldAdapter updateField(AbstractFieldAdapter field, InlineFieldView view,
											   DataNode dataNode, Point position, Point size, Font font, Color backgroundColor, boolean readOnly) {
		SWTFieldAdapter swtField = (SWTFieldAdapter) field;
		// When the adapter reports it no longer fits the view, a replacement is built; otherwise
		// the else branch updates the field in place.
		if (swtField.needRecreate(view)) {
			// need to create new field
			InlineFieldType type = view.getProperty(InlineFieldProperties.FIELD_TYPE);
			AbstractFieldAdapter createdField = createField(type, view, dataNode, position, size, font, readOnly);

			// If no replacement can be built, the old field is kept and returned unchanged.
			if (createdField != null) {
				// The replacement receives the shared value-change handler and the selection
				// listener before it is registered in the tables.
				createdField.setValueChangeHandler(mValueChangeHandler);
				setupField(createdField);

				String id = view.getElementId();

				PageView pageView = ViewFinder.getParentView(view, PageView.class);
				// The page index is the page view's position among the document's children and
				// tells apart copies of one element id on different pages.
				int pageViewIndex = ((DocumentView) pageView.getParent()).getChildIndex(pageView);

				List<FieldAdapterInfo> fieldInfoList = mFields.get(id);
				if (fieldInfoList != null) {
					for (FieldAdapterInfo fieldAdapterInfo : fieldInfoList) {
						// Only entries on this page point at the new field; the same id on other
						// pages keeps its own adapter.
						if (fieldAdapterInfo.getPageIndex() == pageViewIndex) {
							fieldAdapterInfo.updateField(createdField);
						}
					}
				}

				// The used-field table also records the replacement; any entry for the old field
				// on this page is removed first by an equal FieldAdapterInfo.
				List<FieldAdapterInfo> usedFieldInfoList = mUsedFields.get(id);
				if (usedFieldInfoList == null) {
					usedFieldInfoList = new ArrayList<FieldAdapterInfo>();
					mUsedFields.put(id, usedFieldInfoList);
				} else {
					// remove in case of swapped fields
					usedFieldInfoList.remove(new FieldAdapterInfo(field, pageViewIndex));
				}
				usedFieldInfoList.add(new FieldAdapterInfo(createdField, pageViewIndex));

				// field need to be swapped
				removeField(field);

				// The old control has already been disposed here, after both tables point at the
				// replacement.
				return createdField;
			}
		} else {
			// Bounds, font and background are applied again on every update, so a new transform or
			// style takes effect without recreating the control.
			updateBounds(swtField, position, size);
			swtField.applyFont(mapFont(font));
			swtField.applyBackgroundColor(mapColor(backgroundColor));

			// Radio buttons re-read their button value from the view, and combo boxes their
			// entries and language, so both follow the view.
			if (field instanceof RadioButtonAdapter) {
				RadioButtonAdapter radioButtonAdapter = (RadioButtonAdapter) field;
				Object property = getRadioButtonPropertyValue(view);
				radioButtonAdapter.setButtonValue(property);
			}
			else if (field instanceof CComboboxAdapter) {
				CComboboxAdapter comboboxAdapter = (CComboboxAdapter) field;
				ValidationValue[] validationValues = getComboboxPropertyValue(dataNode);
				Language language = getLanguage(view);
				comboboxAdapter.setValues(validationValues, language);
			}

			// A bound data node supplies the value; without one only text fields take the view's
			// VALUE, and only when it is non-empty, so an empty value leaves the current text
			// unchanged.
			if (dataNode != null) {
				field.applyValue(dataNode.getValue());
			}
			else if (field instanceof TextFieldAdapter) {
				String value = view.getProperty(InlineFieldProperties.VALUE);
				if (!StringUtilities.isEmpty(value)) {
					field.applyValue(value);
				}
			}

			// Push buttons refresh their title from the view on every update.
			if (field instanceof PushButtonAdapter) {
				PushButtonAdapter adapter = (PushButtonAdapter)field;
				adapter.updateTitle(view.getProperty(InlineFieldProperties.TITLE));
			}
		}

		return field;
	}

	/**
	 * Removing means disposing the SWT control; a field that is not an SWTFieldAdapter fails the
	 * cast.
	 */
	@Override
	protected void removeField(AbstractFieldAdapter field) {
		((SWTFieldAdapter) field).dispose();
	}

	public AffineTransform getTransform() {
		return mTransform;
	}

	public void setTransform(AffineTransform transform) {
		// Objects.equals also handles null, so only a real change discards fonts; colors stay
		// because they do not depend on scale.
		if (!Objects.equals(mTransform, transform)) {
			mTransform = transform;
			disposeFonts();
		}
	}

	/**
	 * SWT fonts hold system resources, so each is disposed before the map is cleared.
	 */
	private void disposeFonts() {
		for (org.eclipse.swt.graphics.Font font : mFonts.values()) {
			font.dispose();
		}
		mFonts.clear();
	}

	private void disposeColors() {
		for (org.eclipse.swt.graphics.Color color : mColors.values()) {
			color.dispose();
		}
		mColors.clear();
	}

	/**
	 * Frees the cached fonts and colors only; field controls are disposed through removeField.
	 */
	public void dispose() {
		disposeFonts();
		disposeColors();
	}

	/**
	 * Wraps the outer handler so selections are reported as the field id from getFieldId rather
	 * than the raw object.
	 */
	private class FieldSelectionHandlerDelegate implements SWTFieldAdapter.FieldSelectionHandler {

		SWTFieldAdapter.FieldSelectionHandler mDelegate;

		FieldSelectionHandlerDelegate(SWTFieldAdapter.FieldSelectionHandler delegate) {
			mDelegate = delegate;
		}

		@Override
		public void onSelect(Object object) {
			String id = InlineFieldManager.this.getFieldId(object);
			mDelegate.onSelect(id);
		}

		@Override
		public void onFocus() {
			// Focus is passed through unchanged.
			mDelegate.onFocus();
		}
	}

	@Override
	protected void setupField(AbstractFieldAdapter field) {
		// Adapters that are not SWT fields receive no selection listener.
		if (field instanceof SWTFieldAdapter) {
			SWTFieldAdapter swtField = (SWTFieldAdapter)field;
			swtField.addSelectionListener(mInlineFieldSelectionHandler);
		}
	}

	public void setFieldSelectionHandler(SWTFieldAdapter.FieldSelectionHandler fieldSelectionHandler) {
		// setupField adds the wrapper only when a field is set up, so fields set up earlier are
		// not given this new handler.
		mInlineFieldSelectionHandler = new FieldSelectionHandlerDelegate(fieldSelectionHandler);
	}

	public void focusInlineField(String id) {
		// Only the first adapter for the id is tried, and it is focused only if isFocusable
		// accepts it.
		List<AbstractFieldAdapter> fields = getFieldById(id);
		if (fields != null && !fields.isEmpty()) {
			AbstractFieldAdapter abstractFieldAdapter = fields.get(0);
			if (isFocusable(abstractFieldAdapter)) {
				abstractFieldAdapter.focus();
			}
		}
	}

	private boolean isFocusable(AbstractFieldAdapter field) {
		// The date adapter check also covers time and date-time fields, since their create methods
		// build DateFieldAdapter.
		if (field instanceof TextFieldAdapter
				|| field instanceof DateFieldAdapter
				|| field instanceof CComboboxAdapter) {
			return true;
		}
		return false;
	}

	public boolean hasFocus() {
		// Scans every registered field on every page and stops at the first control that has
		// focus; with no fields it returns false.
		for (List<FieldAdapterInfo> fieldAdapterInfoList : mFields.values()) {
			for (FieldAdapterInfo fieldAdapterInfo : fieldAdapterInfoList) {
				Control control = ((SWTFieldAdapter) fieldAdapterInfo.getField()).getControl();
				if (control.isFocusControl()) {
					return true;
				}
			}
		}
		return false;
	}

    @Override
    protected AbstractFieldAdapter createDateTimeField(InlineFieldView view, DataNode dataNode, String dateFormat, String timeFormat, Point position, Point size, Font font, Color backgroundColor, Language language, boolean readOnly) {
		// Date-time fields reuse the date adapter with the date format.
		DateFieldAdapter result = new DateFieldAdapter(dataNode, mParent, dateFormat);
		result.applyFont(mapFont(font));
		result.applyBackgroundColor(mapColor(backgroundColor));
		updateBounds(result, position, size);
		return result;
    }
}
