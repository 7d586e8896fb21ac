/*
 * Builds PDF form components (text fields, combo boxes, checkboxes, radio buttons, push buttons
 * and signature fields) from inline field views and collects them into one FormFieldGroup per
 * region rotation. createField is the entry point: it dispatches on the field type to a create
 * method, then applies the settings every field shares (id, pointer, colours, flags, event
 * scripts, rotation) and, if asked, JavaScript formatting and validation. The group map, an
 * auto-name counter and the set of registered radio groups are kept between calls. finishForm
 * hands over the collected map and starts a new one on the next createField. The static helpers
 * map event types to style properties and build the document-level FormObj from global event
 * scripts.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.format.FormFieldProperty.PrintRepresentation;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.format.extensions.js.FormObj;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation.ValidationType;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFPushButtonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.ExternalObjectView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.fop.render.intermediate.IFException;

/**
 * Helper class which creates specific {@link FormComponent}s for the given inline field
 * definition.
 * 
 */
public class InlineFieldFactory
{
	/**
	 * Shared origin used when fields are placed without a parent offset and when no region
	 * ancestor is found.
	 */
	private static final Point POINT_ZERO = Point.valueOf(0, 0);

	/**
	 * Incremented once at the start of every createField call, even when no field results, so
	 * default names run "fxAuto1", "fxAuto2" and so on and can skip numbers; it is not reset by
	 * finishForm.
	 */
	private int mCounter;

	/**
	 * Radio group ids already turned into a RadioGroup, so each configured group is added once
	 * however many buttons refer to it.
	 */
	private HashSet<String> mUsedRadioGroups = new HashSet<>();

	/**
	 * Created lazily by createField and set back to null by finishForm; holds one field group per
	 * region rotation for the current form.
	 */
	private HashMap<Rotation, FormFieldGroup> mFormFieldGroupMap;

	/**
	 * When true, createField replaces the parent position with (0, 0), so each field is placed by
	 * its own view position alone.
	 */
	private final boolean mFormPerElement;

	public InlineFieldFactory()
	{
		this(false);
	}

	/**
	 * @param formPerElement
	 *            if true the parent position is ignored when positioning the fields
	 */
	public InlineFieldFactory(boolean formPerElement)
	{
		// The no-argument constructor passes false here, so fields are offset by their parent
		// position by default.
		mFormPerElement = formPerElement;
	}

	/**
	 * To be called if a form is finished.
	 * 
	 * @return map of <code>FormFieldGroup</code> instances, one per region rotation, or
	 *         null if no field has been generated.
	 */
	public HashMap<Rotation, FormFieldGroup> finishForm()
	{
		// Only the map is handed over and cleared; the next createField starts a fresh map, while
		// the name counter keeps counting.
		HashMap<Rotation, FormFieldGroup> formMap = mFormFieldGroupMap;
		mFormFieldGroupMap = null;
		return formMap;
	}

	/**
	 * Returns the currently active form field group map.
	 * 
	 * @return the map, or null if no form is active
	 */
	public HashMap<Rotation, FormFieldGroup> getFormFieldGroupMap()
	{
		return mFormFieldGroupMap;
	}

	/**
	 * Creates the component for one view, adds it to the group for the view's region rotation and
	 * returns it, or returns null for a field type with no create method; radioGroups supplies
	 * optional group settings and language selects localized texts.
	 */
	public FormComponent createField(Point parentPosition, InlineFieldView view,
			Map<String, RadioGroupOptions> radioGroups, Language language, String ptr, boolean resolveEvents)
			throws IFException
	{
		mCounter++;
		FormComponent result = null;

		// Compared with Boolean.TRUE so an unset property counts as false.
		boolean produceValidationJs = Boolean.TRUE
				.equals(view.getProperty(PDFTextFieldProperties.PRODUCE_VALIDATION_IN_PDF));
		// First field after construction or after finishForm opens a new form.
		if (mFormFieldGroupMap == null)
		{
			mFormFieldGroupMap = new HashMap<>();
		}
		Rotation rotation = getRegionRotation(view);
		if (mFormPerElement)
		{
			parentPosition = POINT_ZERO;
		}
		// Groups are keyed by rotation, so fields in regions of the same rotation share one group;
		// the first field of a rotation fixes the group's region position and pointer.
		FormFieldGroup form = mFormFieldGroupMap.get(rotation);
		if (form == null)
		{
			// field group mode: relative to region
			form = new FormFieldGroup(0, 0, true, Anchor.Vertical.RELATIVE, true);

			// Position of the nearest RegionView ancestor, or (0, 0) when there is none.
			Point regionPos = getRegionPosition(view);
			form.setRegionPosition(regionPos.getX(), regionPos.getY());
			if (ptr != null)
			{
				form.setPtr(ptr);
			}
			mFormFieldGroupMap.put(rotation, form);
		}

		// Taken before the field is built; the field is appended only at the end, after all
		// settings are applied.
		List<FormComponent> components = form.getFormFieldComponents();

		InlineFieldType fieldType = view.getProperty(InlineFieldProperties.FIELD_TYPE);
		FormComponent field = null;
		// All four text-like types share one Textfield builder; they differ only in the formatting
		// and validation scripts assigned further down.
		switch (fieldType)
		{
			case EDITFIELD:
			case DATEFIELD:
			case TIMEFIELD:
			case DATETIMEFIELD:
				field = createTextField(parentPosition, view);
				break;
			case COMBOBOX:
				field = createCombobox(parentPosition, view, false, language);
				break;
			case EDITABLE_COMBOBOX:
				field = createCombobox(parentPosition, view, true, language);
				break;
			case CHECKBOX:
				field = createCheckbox(parentPosition, view);
				break;
			case SIGNATURE:
				field = createSignature(parentPosition, view);
				break;
			case RADIOBUTTON:
				field = createRadioButton(parentPosition, view, radioGroups, language);
				break;
			case PUSHBUTTON:
				field = createPushButton(parentPosition, view);
				break;
			default:
				break;
		}

		if (field != null)
		{
			// An explicit id replaces the "fxAuto" name given at construction.
			String fieldId = view.getProperty(InlineFieldProperties.FIELD_ID);
			if (fieldId != null)
			{
				field.setId(fieldId);
			}
			if (ptr != null)
			{
				field.setPtr(ptr);
			}

			// Scripts are built only when the view asks for validation in the PDF and the data
			// node's definition carries a validation.
			if (produceValidationJs)
			{
				// use the document language while building the validation scripts
				Locale originalLocale = Localizator.getLocale();
				// Localizator holds a global locale, so it is switched to the document language
				// here and put back in the finally block even when a helper throws.
				Localizator.setLocale(new Locale(language.getLanguage(), language.getCountry(), language
						.getVariant()));
				try
				{
					DataNode node = view.getProperty(InlineFieldProperties.DATA_NODE);
					if (node != null)
					{
						AbstractDataNodeDef def = node.getDefinition();
						DataNodeValidation validation = def.getValidation();
						if (validation != null)
						{
							ValidationType validationType = validation.getValidationType();
							// Localized error text; a missing or blank text, e.g. "   ", ends up
							// as null so the helpers get no message.
							String msg = validation.getErrorMessage() == null ? null : validation.getErrorMessage()
									.getValue(language);
							if (msg != null && msg.isBlank())
							{
								msg = null;
							}
							AbstractValueFormat outputFormat = def.getOutputFormat(language);
							// Null unless the output format is a date format, in which case the
							// date and time branches get its pattern.
							String dateFormatPattern = outputFormat instanceof DateValueFormat
									? ((DateValueFormat) outputFormat).getDateFormat(language) : null;
							switch (fieldType)
							{
								case EDITFIELD:
								case EDITABLE_COMBOBOX:
									// numeric format for number data nodes
									if (def.getDataType() == DataType.NUMBER
											&& outputFormat instanceof NumberValueFormat nf)
									{
										// Numeric display format is set only for NUMBER nodes with
										// a number output format, with the whole-number flag taken
										// from the validation type.
										AcrobatJsHelper.assignNumericFieldFormat(field, nf,
												validationType == ValidationType.WHOLE_NUMBER);
									}
									// Numeric, pattern and text-length checks are exclusive; other
									// validation types add no check for these field types.
									if (validationType == ValidationType.WHOLE_NUMBER
											|| validationType == ValidationType.DECIMAL_NUMBER)
									{
										AcrobatJsHelper.assignNumericValidation(field, validation
												.getValidationOperator(),
												validation._getValues(), validationType == ValidationType.DECIMAL_NUMBER,
												msg);
									}
									else if (validationType == ValidationType.PATTERN)
									{
										AcrobatJsHelper.assignPatternValidation(field, validation._getValues(),
												language, msg);
									}
									else if (validationType == ValidationType.TEXT_LENGTH)
									{
										AcrobatJsHelper
												.assignTextLengthValidation(field, validation.getValidationOperator(),
														validation._getValues(), msg);
									}
									break;

								// Date, time and date-time fields always get a display format; the
								// date fields use flag false and the time field true.
								case DATEFIELD:
									AcrobatJsHelper.assignDateFieldFormat(field, dateFormatPattern, false);
									if (validationType == ValidationType.DATE)
									{
										// Date-time fields pass the same flags as plain date
										// fields, so both are checked against a date.
										AcrobatJsHelper.assignDateValidation(field, validation.getValidationOperator(),
												validation._getValues(), msg, dateFormatPattern, true, false);
									}
									else if (validationType == ValidationType.PATTERN)
									{
										AcrobatJsHelper.assignPatternValidation(field, validation._getValues(),
												language, msg);
									}
									break;

								case TIMEFIELD:
									AcrobatJsHelper.assignDateFieldFormat(field, dateFormatPattern, true);
									if (validationType == ValidationType.TIME)
									{
										AcrobatJsHelper.assignDateValidation(field, validation.getValidationOperator(),
												validation._getValues(), msg, dateFormatPattern, false, true);
									}
									else if (validationType == ValidationType.PATTERN)
									{
										AcrobatJsHelper.assignPatternValidation(field, validation._getValues(),
												language, msg);
									}
									break;

								case DATETIMEFIELD:
									AcrobatJsHelper.assignDateFieldFormat(field, dateFormatPattern, false);
									if (validationType == ValidationType.DATE)
									{
										AcrobatJsHelper.assignDateValidation(field, validation.getValidationOperator(),
												validation._getValues(), msg, dateFormatPattern, true, false);
									}
									else if (validationType == ValidationType.PATTERN)
									{
										AcrobatJsHelper.assignPatternValidation(field, validation._getValues(),
												language, msg);
									}
									break;
								default:
									break;
							}
							// Applies to every field type, including those without a type-specific
							// check, such as checkboxes and plain combo boxes.
							if (!validation.isEmptyValueAllowed())
							{
								AcrobatJsHelper.assignMandatoryValidation(field);
							}
						}
					}
				}
				finally
				{
					// Restores the locale saved before the block.
					Localizator.setLocale(originalLocale);
				}
			}

			Color color = view.getProperty(TextFontProperties.TEXT_COLOR);
			// Unset colours fall back to the component defaults; Color.NONE is passed through as
			// the device NONE colour.
			field.setColor(convertColor(color, FormComponent.DEFAULT_FOREGROUND_COLOR));
			field.setBackgroundColor(convertColor(view.getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR),
					FormComponent.DEFAULT_BACKGROUND_COLOR));
			field.setBorderColor(convertColor(view.getProperty(PDFFieldProperties.FIELD_BORDER_COLOR),
					FormComponent.DEFAULT_FOREGROUND_COLOR));

			String altName = view.getProperty(InlineFieldProperties.TITLE);
			// Set even when null, which clears any alternate name.
			field.setAlternateName(altName);

			// if no field id was set for a radio button and an alternate name is given:
			// take the alternate name as field id as well
			if (fieldId == null && altName != null && fieldType == InlineFieldType.RADIOBUTTON)
			{
				field.setId(altName);
			}

			// Each flag is applied only when the property is present, so unset flags keep the
			// component's own defaults.
			Boolean hidden = view.getProperty(PDFFieldProperties.HIDDEN);
			if (hidden != null)
			{
				field.setHidden(hidden);
			}

			Boolean readOnly = view.getProperty(PDFFieldProperties.READ_ONLY);
			if (readOnly != null)
			{
				field.setReadOnly(readOnly);
			}

			Boolean printable = view.getProperty(PDFFieldProperties.PRINTABLE);
			if (printable != null)
			{
				field.setPrintable(printable);
			}

			Boolean required = view.getProperty(PDFFieldProperties.REQUIRED);
			if (required != null)
			{
				field.setRequired(required);
			}

			if (resolveEvents)
			{
				// Each of the eight field event types is looked up; only those with a script
				// become events.
				for (EEventType evt : getFieldEventTypes())
				{
					Property<String, PDFEventsPropertyGroup> prop = fieldEventToProperty(evt);
					String script = view.getProperty(prop);
					if (script != null)
					{
						// The registered loader context is used as a provider factory, and a new
						// provider is created for each script found.
						ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(
								ResourceLoaderContext.class);
						IResourceProvider resourceProvider = ((IResourceProviderFactory) resourceLoader)
								.newResourceProvider();
						FolderName base = BaseContext.checkBase(null);
						try
						{
							// The configured value is resolved against the base folder into the
							// script text stored on the field.
							script = JsEvent.resolveEventSource(script, base, resourceProvider);
						}
						catch (ProviderException e)
						{
							// A failed lookup stops field creation; the message carries the
							// configured value and the provider's message.
							throw new IFException("Unable to find a configured PDF form event script: '" + script
									+ "' (" + e.getMessage() + ")", e);
						}
						field.getEvents().put(evt, new JsEvent(null, script));
					}
				}
			}

			// Rotation is set only for rotated regions, leaving unrotated fields at the component
			// default.
			if (!Rotation.NONE.equals(rotation))
			{
				field.setRotation(rotation.getAngle());
			}

			components.add(field);
			result = field;
		}
		return result;
	}

	/**
	 * Walks up to the nearest RegionView and returns its content rotation; NONE when there is no
	 * region or it has no rotation.
	 */
	private Rotation getRegionRotation(InlineFieldView view)
	{
		ParentedView<?> parent = view.getParent();
		while (parent != null && !(parent instanceof RegionView))
		{
			parent = parent.getParent();
		}
		if (parent != null)
		{
			Rotation rotation = ViewPropertiesHandler.getContentRotation(parent);
			if (rotation != null)
			{
				return rotation;
			}
		}
		return Rotation.NONE;
	}

	/**
	 * Returns a new array on every call, so callers may change it freely; every entry has a case
	 * in fieldEventToProperty.
	 */
	static EEventType[] getFieldEventTypes()
	{
		return new EEventType[] { EEventType.ON_BLUR, EEventType.ON_CLICK, EEventType.ON_FOCUS,
				EEventType.ON_MODIFY, EEventType.ON_MOUSE_PRESSED, EEventType.ON_MOUSE_RELEASED,
				EEventType.ON_VALIDATE, EEventType.ON_FORMAT };
	}

	/**
	 * Maps a field event to its style property; global events such as ON_LOAD are rejected with
	 * IllegalArgumentException.
	 */
	static Property<String, PDFEventsPropertyGroup> fieldEventToProperty(EEventType evt)
	{
		switch (evt)
		{
			case ON_BLUR:
				return PDFEventsProperties.PDF_ON_BLUR;
			case ON_FOCUS:
				return PDFEventsProperties.PDF_ON_FOCUS;
			case ON_VALIDATE:
				return PDFEventsProperties.PDF_ON_VALIDATE;
			case ON_MOUSE_PRESSED:
				return PDFEventsProperties.PDF_ON_MOUSE_PRESSED;
			case ON_MOUSE_RELEASED:
				return PDFEventsProperties.PDF_ON_MOUSE_RELEASED;
			case ON_MODIFY:
				return PDFEventsProperties.PDF_ON_MODIFY;
			case ON_CLICK:
				return PDFEventsProperties.PDF_ON_CLICK;
			case ON_FORMAT:
				return PDFEventsProperties.PDF_ON_FORMAT;
			default:
				throw new IllegalArgumentException("Unexpected PDF event type " + evt);
		}
	}

	/**
	 * The six document-level events; each has a case in globalEventToProperty.
	 */
	static EEventType[] getGlobalEventTypes()
	{
		return new EEventType[] { EEventType.ON_AFTER_PRINT, EEventType.ON_AFTER_SAVE, EEventType.ON_BEFORE_CLOSE,
				EEventType.ON_BEFORE_PRINT, EEventType.ON_BEFORE_SAVE, EEventType.ON_LOAD };
	}

	/**
	 * Maps a global event to its style property; field events such as ON_CLICK are rejected.
	 */
	static Property<String, PDFGlobalEventsPropertyGroup> globalEventToProperty(EEventType evt)
	{
		switch (evt)
		{
			case ON_LOAD:
				return PDFGlobalEventsProperties.PDF_ON_LOAD;
			case ON_BEFORE_SAVE:
				return PDFGlobalEventsProperties.PDF_ON_BEFORE_SAVE;
			case ON_AFTER_SAVE:
				return PDFGlobalEventsProperties.PDF_ON_AFTER_SAVE;
			case ON_BEFORE_CLOSE:
				return PDFGlobalEventsProperties.PDF_ON_BEFORE_CLOSE;
			case ON_BEFORE_PRINT:
				return PDFGlobalEventsProperties.PDF_ON_BEFORE_PRINT;
			case ON_AFTER_PRINT:
				return PDFGlobalEventsProperties.PDF_ON_AFTER_PRINT;
			default:
				throw new IllegalArgumentException("Unexpected global PDF event type " + evt);
		}
	}

	/**
	 * Resolves the global event scripts set on the view the same way createField resolves field
	 * scripts; returns null when no global script is configured, otherwise a FormObj with one
	 * JsEvent per script.
	 */
	static FormObj processGlobalFormEvents(ExternalObjectView view) throws IFException
	{
		// Created only when the first script is found, which is how the null result for "no
		// scripts" arises.
		HashMap<EEventType, JsEvent> events = null;
		for (EEventType evt : getGlobalEventTypes())
		{
			Property<String, PDFGlobalEventsPropertyGroup> prop = globalEventToProperty(evt);
			String script = view.getProperty(prop);
			if (script != null)
			{
				if (events == null)
				{
					events = new HashMap<>();
				}
				ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(
						ResourceLoaderContext.class);
				IResourceProvider resourceProvider = ((IResourceProviderFactory) resourceLoader).newResourceProvider();
				FolderName base = BaseContext.checkBase(null);
				try
				{
					script = JsEvent.resolveEventSource(script, base, resourceProvider);
				}
				catch (ProviderException e)
				{
					throw new IFException("Unable to find a configured PDF global form event script: '" + script
							+ "' (" + e.getMessage() + ")", e);
				}
				events.put(evt, new JsEvent(null, script));
			}
		}
		return events != null ? new FormObj(events) : null;
	}

	/**
	 * Absolute position is parent plus view position, e.g. parent (100, 200) and view (10, 5) give
	 * (110, 205); the name uses the counter value of the current createField call.
	 */
	private FormSignature createSignature(Point parentPosition, InlineFieldView view)
	{
		Point position = view.getPosition();
		FormSignature result = new FormSignature(parentPosition.getX() + position.getX(), parentPosition.getY()
				+ position.getY(), "fxAuto" + mCounter);

		Point size = view.getSize();
		result.setWidth(size.getX());
		result.setHeight(size.getY());

		Boolean transparent = view.getProperty(PDFFieldProperties.TRANSPARENT);
		if (transparent != null)
		{
			result.setTransparent(transparent);
		}

		// Reasons, optional flag and transparency are set only when present, keeping the
		// signature's defaults otherwise.
		String[] reasons = view.getProperty(InlineFieldProperties.SIGNATURE_REASONS);
		if (reasons != null)
		{
			result.setReasons(reasons);
		}

		Boolean reasonOptional = view.getProperty(InlineFieldProperties.SIGNATURE_REASON_OPTIONAL);
		if (reasonOptional != null)
		{
			result.setReasonOptional(reasonOptional);
		}

		result.setFont(extractFontInformation(view));

		return result;
	}

	/**
	 * Registers the button's group on first use with its localized description and shapes, then
	 * creates the button in that group.
	 */
	private RadioButton createRadioButton(Point parentPosition, InlineFieldView view,
			Map<String, RadioGroupOptions> radioGroups, Language language)
	{
		Point position = view.getPosition();

		// Handling der optionalen RadioGroup
		String group = view.getProperty(InlineFieldProperties.RADIO_GROUP_ID);
		// A group id without options, or a group already registered, skips registration; the
		// button is still created with that group id.
		RadioGroupOptions groupCfg = radioGroups.get(group);
		if (groupCfg != null && !mUsedRadioGroups.contains(group))
		{
			mUsedRadioGroups.add(group);
			String description = null;
			if (groupCfg.getDescription() != null)
			{
				description = groupCfg.getDescription().getValue(language);
			}

			PrintRepresentation printRepresentation = shapeToPrintRepresentation(groupCfg.getPrintShape());
			PrintRepresentation interactiveRepresentation = shapeToPrintRepresentation(groupCfg.getInteractiveShape());

			RadioGroup rg = new RadioGroup(group, description, printRepresentation, interactiveRepresentation);
			// createField has already put a group under the same rotation before calling here, so
			// this lookup finds it.
			FormFieldGroup form = mFormFieldGroupMap.get(getRegionRotation(view));
			form.addRadioGroup(rg);
		}

		RadioButton result = new RadioButton(parentPosition.getX() + position.getX(), parentPosition.getY()
				+ position.getY(), "fxAuto" + mCounter, group);

		Point size = view.getSize();
		// Buttons are square with the shorter side, e.g. a 20 by 14 view gives size 14.
		result.setSize(Math.min(size.getX(), size.getY()));

		String value = view.getProperty(InlineFieldProperties.VALUE);
		// Only the exact text "true" checks the button; any other value, or none, leaves it
		// unchecked.
		if (Boolean.TRUE.toString().equals(value))
		{
			result.setChecked(true);
		}

		return result;
	}

	/**
	 * Returns null for a null shape or a shape with no case, leaving the representation unset on
	 * the group.
	 */
	private PrintRepresentation shapeToPrintRepresentation(RadioButtonShape shape)
	{
		PrintRepresentation printRepresentation = null;
		if (shape != null)
		{
			switch (shape)
			{
				case RECTANGLE:
					printRepresentation = PrintRepresentation.RECTANGLE;
					break;
				case CIRCLE:
					printRepresentation = PrintRepresentation.CIRCLE;
					break;
				default:
					break;
			}
		}
		return printRepresentation;
	}

	/**
	 * The view value becomes the button value; the three active colours fall back to Button
	 * defaults when unset.
	 */
	private Button createPushButton(Point parentPosition, InlineFieldView view)
	{
		Point position = view.getPosition();
		Button result = new Button(parentPosition.getX() + position.getX(), parentPosition.getY() + position.getY(),
				"fxAuto" + mCounter);

		Point size = view.getSize();
		result.setWidth(size.getX());
		result.setHeight(size.getY());

		String value = view.getProperty(InlineFieldProperties.VALUE);
		result.setValue(value);
		result.setActiveColor(convertColor(view.getProperty(PDFPushButtonProperties.ACTIVE_COLOR),
				Button.DEFAULT_ACTIVE_COLOR));
		result.setActiveBorderColor(convertColor(view.getProperty(PDFPushButtonProperties.ACTIVE_BORDER_COLOR),
				Button.DEFAULT_ACTIVE_BORDER_COLOR));
		result.setActiveBackgroundColor(convertColor(view.getProperty(PDFPushButtonProperties.ACTIVE_BACKGROUND_COLOR),
				Button.DEFAULT_ACTIVE_BACKGROUND_COLOR));

		result.setFont(extractFontInformation(view));

		Boolean transparent = view.getProperty(PDFFieldProperties.TRANSPARENT);
		if (transparent != null)
		{
			result.setTransparent(transparent);
		}

		return result;
	}

	/**
	 * editable distinguishes COMBOBOX from EDITABLE_COMBOBOX; the view value is the default
	 * selection.
	 */
	private Combobox createCombobox(Point parentPosition, InlineFieldView view, boolean editable, Language language)
	{
		Point position = view.getPosition();
		Combobox cb = new Combobox(parentPosition.getX() + position.getX(), parentPosition.getY() + position.getY(),
				"fxAuto" + mCounter);

		Point size = view.getSize();
		cb.setWidth(size.getX());
		cb.setHeight(size.getY());

		String value = view.getProperty(InlineFieldProperties.VALUE);
		cb.setDefaultValue(value);
		cb.setFont(extractFontInformation(view));
		cb.setEditable(editable);

		ValidationValue[] values = view.getProperty(InlineFieldProperties.SUGGESTIONS);

		if (values != null)
		{
			ArrayList<String> stringValues = new ArrayList<>();
			ArrayList<String> stringDesc = new ArrayList<>();
			boolean valueDescriptionUsed = false;
			for (ValidationValue v : values)
			{
				// Null entries or null values become "", so the values and descriptions arrays
				// keep one slot per suggestion in the same order.
				stringValues.add(v != null && v.getValue(language) != null ? v.getValue(language).toString() : "");
				String desc = v != null && v.getDescription() != null ? v.getDescription().getValue(language) : "";
				stringDesc.add(desc);
				// Becomes true once any suggestion has a non-empty description.
				valueDescriptionUsed = valueDescriptionUsed || desc.length() > 0;
			}
			cb.setValues(stringValues.toArray(new String[stringValues.size()]));

			// set value description only if used!
			if (valueDescriptionUsed)
			{
				cb.setDescriptions(stringDesc.toArray(new String[stringDesc.size()]));
			}
		}
		return cb;
	}

	private Checkbox createCheckbox(Point parentPosition, InlineFieldView view)
	{
		Point position = view.getPosition();
		Checkbox cb = new Checkbox(parentPosition.getX() + position.getX(), parentPosition.getY() + position.getY(),
				"fxAuto" + mCounter);

		Point size = view.getSize();
		// Square with the shorter side, as for radio buttons.
		cb.setSize(Math.min(size.getX(), size.getY()));

		String value = view.getProperty(InlineFieldProperties.VALUE);
		cb.setChecked("true".equals(value));

		return cb;
	}

	private Textfield createTextField(Point parentPosition, InlineFieldView view)
	{
		Point position = view.getPosition();
		Textfield tf = new Textfield(parentPosition.getX() + position.getX(), parentPosition.getY() + position.getY(),
				"fxAuto" + mCounter);

		Point size = view.getSize();
		tf.setWidth(size.getX());
		tf.setHeight(size.getY());

		Boolean password = view.getProperty(PDFTextFieldProperties.PASSWORD);
		// A password field never receives the view value as its initial text.
		if (!Boolean.TRUE.equals(password))
		{
			tf.setText(view.getProperty(InlineFieldProperties.VALUE));
		}
		tf.setFont(extractFontInformation(view));

		Align align = view.getProperty(PDFTextFieldProperties.ALIGN);
		if (align != null)
		{
			tf.setAlignment(convertTextFieldAlign(align));
		}

		CombType comb = view.getProperty(PDFTextFieldProperties.COMB);
		if (comb != null)
		{
			// Any value other than COMB switches comb mode off explicitly.
			tf.setComb(comb == CombType.COMB);
		}

		Boolean multiline = view.getProperty(PDFTextFieldProperties.MULTILINE);
		if (multiline != null)
		{
			tf.setMultiline(multiline);
		}

		// The flag is applied only when present; a false value still lets the text be set above.
		if (password != null)
		{
			tf.setPassword(password);
		}

		Boolean transparent = view.getProperty(PDFFieldProperties.TRANSPARENT);
		if (transparent != null)
		{
			tf.setTransparent(transparent);
		}

		Boolean doNotScroll = view.getProperty(PDFTextFieldProperties.SUPPRESS_SCROLLBAR);
		if (doNotScroll != null)
		{
			tf.setDoNotScroll(doNotScroll);
		}

		Integer len = view.getProperty(PDFTextFieldProperties.MAX_LENGTH);
		if (len != null)
		{
			tf.setMaxLength(len);
		}

		return tf;
	}

	/**
	 * Takes family and style from the view's font; the same family is passed for all three names.
	 */
	protected FontInformation extractFontInformation(InlineFieldView view)
	{
		Font font = view.getProperty(de.dorrevia.mtext.tonic.view.propgroup.TextFontProperties.FONT);
		// The stored size is divided by 1000, e.g. 12000 becomes 12.0.
		double fontSize = font.getSize() / 1000.0;

		// attribute bits: 1 = bold, 2 = italic
		int attributes = 0;
		if (font.hasStyle(FontStyle.BOLD))
		{
			// Bits combine, so bold italic gives 3.
			attributes |= 1;
		}
		if (font.hasStyle(FontStyle.ITALICS))
		{
			attributes |= 2;
		}
		FontInformation fi = new FontInformation(font.getFamily(), font.getFamily(), font.getFamily(), fontSize, null,
				null, attributes);
		return fi;
	}

	/**
	 * Converts a style colour to a device colour: null gives defaultValue, NONE gives the device
	 * NONE, RGB stays RGB and any other colour is built from its CMYK parts.
	 */
	private de.dorrevia.mtext.editor.device.Color convertColor(Color color,
			de.dorrevia.mtext.editor.device.Color defaultValue)
	{
		if (color != null)
		{
			if (Color.NONE.equals(color))
			{
				return de.dorrevia.mtext.editor.device.Color.NONE;
			}
			else if (color.isRGB())
			{
				return new de.dorrevia.mtext.editor.device.Color(color.getR(), color.getG(), color.getB());
			}
			else
			{
				return new CMYKColor(color.getC(), color.getM(), color.getY(), color.getK());
			}
		}
		return defaultValue;
	}

	// text field alignment: 0 = left, 1 = center, 2 = right
	private int convertTextFieldAlign(Align align)
	{
		switch (align)
		{
			case LEFT:
				return 0;
			case RIGHT:
				return 2;
			case CENTER:
				return 1;
			// Any other alignment is treated as left.
			default:
				return 0;
		}
	}

	/**
	 * Returns the position of the nearest RegionView ancestor, or (0, 0) when the view has none.
	 */
	private Point getRegionPosition(InlineFieldView view)
	{
		ParentedView<?> parent = view.getParent();
		while (parent != null)
		{
			if (parent instanceof RegionView)
			{
				return parent.getPosition();
			}
			parent = parent.getParent();
		}
		return POINT_ZERO;
	}

	/**
	 * @return the <code>formPerElement</code> flag given at construction
	 */
	public boolean isFormPerElement()
	{
		return mFormPerElement;
	}

	/**
	 * Stellt die (optionalen) herausgehobenen Optionen der Radiogruppen dar:
	 */
	public static final class RadioGroupOptions
	{
		/** Name der Group */
		private final String mName;
		/** optionale Beschreibung der Gruppe */
		private final Localizable mDescription;
		/** optionale Darstellung der einzelnen Radiobuttons beim Druck */
		private final RadioButtonShape mPrintShape;
		/** optionale Darstellung der einzelnen Radiobuttons in der Interaktion */
		private final RadioButtonShape mInteractiveShape;

		/**
		 * All four values are stored as given; the radio-button code reads the description and
		 * both shapes, each of which may be null.
		 */
		public RadioGroupOptions(String name, Localizable description, RadioButtonShape printShape,
				RadioButtonShape interactiveShape)
		{
			super();
			this.mName = name;
			this.mDescription = description;
			this.mPrintShape = printShape;
			this.mInteractiveShape = interactiveShape;
		}

		public String getName()
		{
			return this.mName;
		}

		public Localizable getDescription()
		{
			return this.mDescription;
		}

		public RadioButtonShape getPrintShape()
		{
			return this.mPrintShape;
		}

		public RadioButtonShape getInteractiveShape()
		{
			return this.mInteractiveShape;
		}
	}

}
