/*
 * Turns inline field views into PDF form components: text, date and time fields, checkboxes,
 * comboboxes, signatures, radio buttons and push buttons. Fields are collected into one
 * FormFieldGroup per content rotation of their enclosing region. createField is the entry point.
 * It builds the component through a per-type helper and can attach Acrobat JavaScript formatting,
 * validation and event scripts. It then applies colors and flags and appends the component to the
 * group for its rotation. Groups accumulate across calls until finishForm hands the map over and
 * clears it. A counter shared by all helpers supplies each component's generated "fxAuto" name.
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

public class InlineFieldFactory {
    /**
     * Used as the parent position when each element gets its own form, and as the region position
     * when a view has no enclosing region.
     */
    private static final Point POINT_ZERO = Point.valueOf(0, 0);

    /**
     * Incremented at the start of every createField call, so the first field is named "fxAuto1".
     * finishForm does not reset it, so names stay distinct across all forms built by one factory.
     */
    private int mCounter = 0;
    /**
     * Ids of radio groups whose RadioGroup has already been registered. The set is never cleared,
     * so a group's configuration is added only to the first form that uses it during this
     * factory's lifetime.
     */
    private HashSet<String> mUsedRadioGroups = new HashSet<String>();
    /**
     * Created lazily by createField and set back to null by finishForm. A null value means no
     * field has been created since the last finishForm.
     */
    private HashMap<Rotation,FormFieldGroup> mFormFieldGroupMap;
    /**
     * When true, createField discards the caller's parent position and places fields relative to
     * the origin.
     */
    private final boolean mFormPerElement;

    public InlineFieldFactory() {
        // Defaults to shared form groups, so field positions include the parent position.
        this(false);
    }

    public InlineFieldFactory(boolean formPerElement) {
        mFormPerElement = formPerElement;
    }

    /**
     * Complete and return the form if any field has been created.
     * @return the form, might be null
     */
    public HashMap<Rotation,FormFieldGroup> finishForm() {
        // Hands over the accumulated groups and clears the field, so the next createField starts a
        // new map. Returns null if no field was created since the previous call.
        HashMap<Rotation,FormFieldGroup> formMap = mFormFieldGroupMap;
        mFormFieldGroupMap = null;
        return formMap;
    }

    /**
     * Retrieve the current form.
     * @return the form field groups per rotation, might be null
     */
    public HashMap<Rotation,FormFieldGroup> getFormFieldGroupMap() {
        // Returns the live map without clearing it, unlike finishForm; it is null before the first
        // field is created.
        return mFormFieldGroupMap;
    }

    /**
     * Create an field from the view. The view is generated based on an inline field property, the
     * initial search is for the parent region, if any.
     * @param parentPosition the position of the parent, either the absolute position for body level
     * object or the parent region's position
     * @param view the view with the inline field property
     * @param radioGroups a map with radio button group configurations
     * @param language the currently used language
     * @param ptr optional pointer to a located element
     * @param resolveEvents whether the configured field event scripts are resolved and attached
     * @return the field instance, can be null if the field type is not supported
     * @throws IFException if a configured event script cannot be found
     */
    public FormComponent createField(Point parentPosition, InlineFieldView view, Map<String, RadioGroupOptions> radioGroups,
            Language language, String ptr, boolean resolveEvents) throws IFException {
        // The counter is bumped before the field type is checked, so unsupported types still use
        // up a number and leave a gap in the generated names.
        mCounter++;
        // A missing property counts as false, so validation scripts are produced only when the
        // flag is explicitly true.
        boolean produceValidationJs = Boolean.TRUE.equals(view.getProperty(PDFTextFieldProperties.PRODUCE_VALIDATION_IN_PDF));

        if (mFormFieldGroupMap == null)
            mFormFieldGroupMap = new HashMap<Rotation,FormFieldGroup>();

        // The rotation is the key into the group map, so fields in regions with different content
        // rotations go into separate groups.
        Rotation rotation = getRegionRotation(view);
        if (mFormPerElement)
            parentPosition = POINT_ZERO;
        // The first field seen for a rotation creates that group and fixes its region position and
        // ptr. Later fields with the same rotation reuse it unchanged, even when their own ptr
        // differs.
        FormFieldGroup form = mFormFieldGroupMap.get(rotation);
        if (form == null) {
            form = new FormFieldGroup(0, 0, true, Anchor.Vertical.RELATIVE, true);
            Point regionPos = getRegionPosition(view);
            form.setRegionPosition(regionPos.getX(), regionPos.getY());
            if (ptr != null)
                form.setPtr(ptr);

            mFormFieldGroupMap.put(rotation, form);
        }

        List<FormComponent> components = form.getFormFieldComponents();

        // The view must carry a field type; a null value here would make the switch throw a
        // NullPointerException.
        InlineFieldType fieldType = (InlineFieldType) view.getProperty(InlineFieldProperties.FIELD_TYPE);
        FormComponent component = null;
        // All four text-like types become the same Textfield. They differ only in the format and
        // validation scripts attached further down.
        switch (fieldType) {
        case EDITFIELD:
        case DATEFIELD:
        case TIMEFIELD:
        case DATETIMEFIELD:
            component = createTextField(parentPosition, view);
            break;

        case CHECKBOX:
            component = createCheckbox(parentPosition, view);
            break;

        case COMBOBOX:
            component = createCombobox(parentPosition, view, false, language);
            break;

        case EDITABLE_COMBOBOX:
            component = createCombobox(parentPosition, view, true, language);
            break;

        case SIGNATURE:
            component = createSignature(parentPosition, view);
            break;

        case RADIOBUTTON:
            component = createRadioButton(parentPosition, view, radioGroups, language);
            break;

        case PUSHBUTTON:
            component = createPushButton(parentPosition, view);
	            break;
	
	        // Any other type leaves component null, so nothing is added to the form and null is
	        // returned. The group for this rotation has still been created.
	        default:
	            break;
	        }

        if (component != null) {
            // An explicit FIELD_ID is applied here. Radio buttons without one may take their title
            // as id further down.
            String fieldId = (String) view.getProperty(InlineFieldProperties.FIELD_ID);
            if (fieldId != null)
                component.setId(fieldId);

            if (ptr != null)
                component.setPtr(ptr);

            // The validation helpers run with Localizator switched to the field's language. The
            // finally block restores the previous locale even when a helper throws.
            if (produceValidationJs) {
                Locale originalLocale = Localizator.getLocale();
                Localizator.setLocale(new Locale(language.getLanguage(), language.getCountry(), language.getVariant()));
                try {
                    DataNode node = (DataNode) view.getProperty(InlineFieldProperties.DATA_NODE);
                    if (node != null) {
                        AbstractDataNodeDef def = node.getDefinition();
                        DataNodeValidation validation = def.getValidation();
                        if (validation != null) {
                            ValidationType validationType = validation.getValidationType();
                            String msg;
                            // A missing or whitespace-only error message is passed on as null.
                            msg = validation.getErrorMessage() == null ? null : validation.getErrorMessage().getValue(language);
                            if (msg != null && msg.isBlank()) {
                                msg = null;
                            }

                            // The date pattern is known only when the output format is a
                            // DateValueFormat. Otherwise the date helpers receive null.
                            AbstractValueFormat outputFormat = def.getOutputFormat(language);
                            String dateFormatPattern = outputFormat instanceof DateValueFormat ? ((DateValueFormat) outputFormat)
                                    .getDateFormat(language) : null;
                            // Scripts are chosen by field type, not data type. Checkboxes, plain
                            // comboboxes, signatures, radio and push buttons fall through to
                            // default. They get only the mandatory check below.
                            switch (fieldType) {
                            case EDITFIELD:
                            case EDITABLE_COMBOBOX:
                                // A numeric display format is attached only for NUMBER data that
                                // also has a NumberValueFormat. The flag tells the helper whether
                                // the validation asks for whole numbers.
                                if (def.getDataType() == DataType.NUMBER && outputFormat instanceof NumberValueFormat nf) {
                                    AcrobatJsHelper.assignNumericFieldFormat(component, nf,
                                            validationType == ValidationType.WHOLE_NUMBER);
                                }

                                // Both number kinds share one helper. The flag is true only for
                                // DECIMAL_NUMBER, so WHOLE_NUMBER passes false.
                                if (validationType == ValidationType.WHOLE_NUMBER ||
                                        validationType == ValidationType.DECIMAL_NUMBER) {
                                    AcrobatJsHelper.assignNumericValidation(component, validation.getValidationOperator(),
                                            validation._getValues(), validationType == ValidationType.DECIMAL_NUMBER, msg);
                                } else if (validationType == ValidationType.PATTERN) {
                                    AcrobatJsHelper.assignPatternValidation(component, validation._getValues(),
                                            language, msg);
                                } else if (validationType == ValidationType.TEXT_LENGTH) {
                                    AcrobatJsHelper.assignTextLengthValidation(component,
                                            validation.getValidationOperator(), validation._getValues(), msg);
                                }
                                break;

                            case DATEFIELD:
                                // The date format is attached whether or not any validation type
                                // matches. Validation is added only for DATE or PATTERN rules.
                                AcrobatJsHelper.assignDateFieldFormat(component, dateFormatPattern, false);
                                if (validationType == ValidationType.DATE) {
                                    AcrobatJsHelper.assignDateValidation(component,
                                            validation.getValidationOperator(), validation._getValues(), msg, dateFormatPattern,
                                            true, false);
                                } else if (validationType == ValidationType.PATTERN) {
                                    AcrobatJsHelper.assignPatternValidation(component, validation._getValues(),
                                            language, msg);
                                }
                                break;

                            case TIMEFIELD:
                                // Unlike the date cases, the format flag here is true, and the
                                // validation flags are swapped to false, true.
                                AcrobatJsHelper.assignDateFieldFormat(component, dateFormatPattern, true);
                                if (validationType == ValidationType.TIME) {
                                    AcrobatJsHelper.assignDateValidation(component, validation.getValidationOperator(),
                                            validation._getValues(), msg, dateFormatPattern, false, true);
                                } else if (validationType == ValidationType.PATTERN) {
                                    AcrobatJsHelper.assignPatternValidation(component, validation._getValues(), language, msg);
                                }
                                break;

                            case DATETIMEFIELD:
                                // A date-time field is handled with exactly the same arguments as
                                // a plain date field.
                                AcrobatJsHelper.assignDateFieldFormat(component, dateFormatPattern, false);
                                if (validationType == ValidationType.DATE) {
                                    AcrobatJsHelper.assignDateValidation(component,
                                            validation.getValidationOperator(), validation._getValues(), msg, dateFormatPattern,
                                            true, false);
                                } else if (validationType == ValidationType.PATTERN) {
                                    AcrobatJsHelper.assignPatternValidation(component, validation._getValues(), language, msg);
                                }
                                break;

                            default:
                                break;
                            }

                            // This runs for every field type that has a validation, outside the
                            // type switch, so even a checkbox gets the mandatory check when empty
                            // values are not allowed.
                            if (!validation.isEmptyValueAllowed()) {
                                AcrobatJsHelper.assignMandatoryValidation(component);
                            }
                        }
                    }
                } finally {
                    Localizator.setLocale(originalLocale);
                }
            }

            // A missing text or border color falls back to the default foreground color; a missing
            // background falls back to the default background color.
            Color color = (Color) view.getProperty(TextFontProperties.TEXT_COLOR);
            component.setColor(convertColor(color, FormComponent.DEFAULT_FOREGROUND_COLOR));

            component.setBackgroundColor(convertColor(
                    (Color) view.getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR),
                    FormComponent.DEFAULT_BACKGROUND_COLOR));

            component.setBorderColor(convertColor((Color) view.getProperty(PDFFieldProperties.FIELD_BORDER_COLOR),
                    FormComponent.DEFAULT_FOREGROUND_COLOR));

            String altName = (String) view.getProperty(InlineFieldProperties.TITLE);
            component.setAlternateName(altName);
            // Example: a radio button titled "Yes" with no FIELD_ID gets the id "Yes". Other field
            // types keep the id they already had.
            if (fieldId == null && altName != null && fieldType == InlineFieldType.RADIOBUTTON) {
                component.setId(altName);
            }

            // Each flag is applied only when its property is present, so absent properties leave
            // the component's own defaults in place.
            Boolean hidden = (Boolean) view.getProperty(PDFFieldProperties.HIDDEN);
            if (hidden != null)
                component.setHidden(hidden);

            Boolean readOnly = (Boolean) view.getProperty(PDFFieldProperties.READ_ONLY);
            if (readOnly != null)
                component.setReadOnly(readOnly);

            Boolean printable = (Boolean) view.getProperty(PDFFieldProperties.PRINTABLE);
            if (printable != null)
                component.setPrintable(printable);

            Boolean required = (Boolean) view.getProperty(PDFFieldProperties.REQUIRED);
            if (required != null)
                component.setRequired(required);

            // Each of the eight field event types is looked up on the view. A script value is
            // resolved through a resource provider from the registered ResourceLoaderContext. The
            // resolved text replaces the property value before being stored as a JsEvent.
            if (resolveEvents) {
                for (EEventType evt : getFieldEventTypes()) {
                    @SuppressWarnings("unchecked")
                    Property<String, PDFEventsPropertyGroup> prop = fieldEventToProperty(evt);
                    String script = (String) view.getProperty(prop);
                    if (script != null) {
                        // The context is fetched per script. The cast requires that the registered
                        // ResourceLoaderContext also implements IResourceProviderFactory.
                        ResourceLoaderContext resourceLoader = (ResourceLoaderContext) ContextRegistry
                                .getInstance().get(ResourceLoaderContext.class);
                        IResourceProvider resourceProvider = ((IResourceProviderFactory) resourceLoader).newResourceProvider();
                        FolderName base = BaseContext.checkBase(null);
                        try {
                            script = JsEvent.resolveEventSource(script, base, resourceProvider);
                        } catch (ProviderException e) {
                            // A lookup failure aborts the whole field creation. The message
                            // carries the unresolved script value and the provider's message.
                            throw new IFException("Unable to find a configured PDF form event script: '" + script + "' (" + e.getMessage() + ")", e);
                        }

                        component.getEvents().put(evt, new JsEvent(null, script));
                    }
                }
            }

            // Only a rotated region sets an angle on the component. NONE leaves the component's
            // default rotation.
            if (!Rotation.NONE.equals(rotation)) {
                component.setRotation(rotation.getAngle());
            }

            // The component is added only after all settings are applied, to the group chosen by
            // its rotation.
            components.add(component);
        }

        return component;
    }

    /**
     * Walks up the parent chain to the nearest RegionView. It returns NONE when there is no such
     * region or the region reports no content rotation. createRadioButton calls it again to find
     * the same group createField selected.
     */
    private Rotation getRegionRotation(InlineFieldView view) {
        ParentedView<?> parent = view.getParent();
        while (parent != null && !(parent instanceof RegionView)) {
            parent = parent.getParent();
        }

        if (parent != null) {
            Rotation rotation = ViewPropertiesHandler.getContentRotation(parent);
            if (rotation != null)
                return rotation;
        }

        return Rotation.NONE;
    }

    static EEventType[] getFieldEventTypes() {
        // A new array is built on each call. Its order decides the order in which field scripts
        // are resolved, and thus which missing script is reported first.
        return new EEventType[] { EEventType.ON_BLUR, EEventType.ON_CLICK, EEventType.ON_FOCUS, EEventType.ON_MODIFY,
        		EEventType.ON_MOUSE_PRESSED, EEventType.ON_MOUSE_RELEASED, EEventType.ON_VALIDATE, EEventType.ON_FORMAT };
    }

    static Property<String, PDFEventsPropertyGroup> fieldEventToProperty(EEventType evt) {
        // Covers exactly the eight types listed by getFieldEventTypes. Any other type throws
        // IllegalArgumentException.
        switch (evt) {
        case ON_BLUR:
            return PDFEventsProperties.PDF_ON_BLUR;
            
        case ON_CLICK:
            return PDFEventsProperties.PDF_ON_CLICK;
            
        case ON_FOCUS:
            return PDFEventsProperties.PDF_ON_FOCUS;
            
        case ON_MODIFY:
            return PDFEventsProperties.PDF_ON_MODIFY;
            
        case ON_MOUSE_PRESSED:
            return PDFEventsProperties.PDF_ON_MOUSE_PRESSED;
            
        case ON_MOUSE_RELEASED:
            return PDFEventsProperties.PDF_ON_MOUSE_RELEASED;
	        
        case ON_VALIDATE:
            return PDFEventsProperties.PDF_ON_VALIDATE;
            
        case ON_FORMAT:
            return PDFEventsProperties.PDF_ON_FORMAT;
            
        default:
            throw new IllegalArgumentException("Unexpected PDF event type " + evt);
        }
    }

    static EEventType[] getGlobalEventTypes() {
        // The six document-level event types, read from the global events property group rather
        // than from individual fields.
        return new EEventType[] { EEventType.ON_AFTER_PRINT, EEventType.ON_AFTER_SAVE, EEventType.ON_BEFORE_CLOSE,
        		EEventType.ON_BEFORE_PRINT, EEventType.ON_BEFORE_SAVE, EEventType.ON_LOAD };
    }

    static Property<String, PDFGlobalEventsPropertyGroup> globalEventToProperty(EEventType evt) {
        // Covers exactly the six types from getGlobalEventTypes. Any other type throws
        // IllegalArgumentException.
        switch (evt) {
        case ON_AFTER_PRINT:
            return PDFGlobalEventsProperties.PDF_ON_AFTER_PRINT;
	        
        case ON_AFTER_SAVE:
            return PDFGlobalEventsProperties.PDF_ON_AFTER_SAVE;
            
        case ON_BEFORE_CLOSE:
            return PDFGlobalEventsProperties.PDF_ON_BEFORE_CLOSE;
            
        case ON_BEFORE_PRINT:
            return PDFGlobalEventsProperties.PDF_ON_BEFORE_PRINT;
            
        case ON_BEFORE_SAVE:
            return PDFGlobalEventsProperties.PDF_ON_BEFORE_SAVE;
            
        case ON_LOAD:
            return PDFGlobalEventsProperties.PDF_ON_LOAD;
            
        default:
            throw new IllegalArgumentException("Unexpected global PDF event type " + evt);
        }
    }

    /**
     * Resolves document-level scripts the same way createField resolves field scripts. The map is
     * created only when the first script is found, so a view without global events yields null
     * rather than an empty FormObj.
     */
    static FormObj processGlobalFormEvents(ExternalObjectView view) throws IFException {
        HashMap<EEventType, JsEvent> events = null;
        for (EEventType evt : getGlobalEventTypes()) {
            Property<String, PDFGlobalEventsPropertyGroup> prop = globalEventToProperty(evt);
            String script = (String) view.getProperty(prop);
            if (script != null) {
                if (events == null)
                    events = new HashMap<>();

                ResourceLoaderContext resourceLoader = (ResourceLoaderContext) ContextRegistry.getInstance()
                        .get(ResourceLoaderContext.class);
                IResourceProvider resourceProvider = ((IResourceProviderFactory) resourceLoader).newResourceProvider();
                FolderName base = BaseContext.checkBase(null);
                try {
                    script = JsEvent.resolveEventSource(script, base, resourceProvider);
                } catch (ProviderException e) {
                    throw new IFException("Unable to find a configured PDF global form event script: '" + script + "' (" + e.getMessage() + ")", e);
                }

                events.put(evt, new JsEvent(null, script));
            }
        }

        if (events != null)
            return new FormObj(events);

        return null;
    }

    /**
     * Create a FOP signature field.
     * @param parentPosition the parent's absolute position
     * @param view the inline field view with the attributes
     * @return the signature field instance
     */
    private FormSignature createSignature(Point parentPosition, InlineFieldView view) {
        Point position = view.getPosition();
        // The absolute position is the parent position plus the view offset. For example, a parent
        // at (100, 200) and a view at (10, 5) give (110, 205).
        FormSignature result = new FormSignature(parentPosition.getX() + position.getX(),
                parentPosition.getY() + position.getY(), "fxAuto" + mCounter);

        Point size = view.getSize();
        result.setWidth(size.getX());
        result.setHeight(size.getY());

        Boolean transparent = (Boolean) view.getProperty(PDFFieldProperties.TRANSPARENT);
        if (transparent != null)
            result.setTransparent(transparent);

        // Reasons and the optional flag are copied only when set, so absent properties keep the
        // signature's defaults.
        String[] reasons = (String[]) view.getProperty(InlineFieldProperties.SIGNATURE_REASONS);
        if (reasons != null)
            result.setReasons(reasons);

        Boolean reasonOptional = (Boolean) view.getProperty(InlineFieldProperties.SIGNATURE_REASON_OPTIONAL);
        if (reasonOptional != null)
            result.setReasonOptional(reasonOptional);

        result.setFont(extractFontInformation(view));
        
        return result;
    }

    /**
     * Create a FOP RadioButton instance. 
     * @param parentPosition the parent's absolute position
     * @param view the inline field view with the attributes
     * @return the radio button instance
     */
    private RadioButton createRadioButton(Point parentPosition, InlineFieldView view,
            Map<String,RadioGroupOptions> radioGroups, Language language) {
        Point position = view.getPosition();
        // The group id comes from the view. The matching options, if any, are registered as a
        // RadioGroup on first use only, so later buttons of the same group just reference it by
        // id.
        String group = (String) view.getProperty(InlineFieldProperties.RADIO_GROUP_ID);
        RadioGroupOptions groupCfg = radioGroups.get(group);
        if (groupCfg != null && !mUsedRadioGroups.contains(group)) {
            // Own a form group configuration, store the group
            mUsedRadioGroups.add(group);

            String description = null;
            if (groupCfg.getDescription() != null)
                description = groupCfg.getDescription().getValue(language);

            PrintRepresentation printRepresentation = shapeToPrintRepresentation(groupCfg.getPrintShape());
            PrintRepresentation interactiveRepresentation = shapeToPrintRepresentation(groupCfg.getInteractiveShape());
            RadioGroup rg = new RadioGroup(group, description, printRepresentation, interactiveRepresentation);
            
            // This relies on createField having already created the group for this rotation before
            // calling here. Called any other way, the lookup could find no map or no group.
            FormFieldGroup form = mFormFieldGroupMap.get(getRegionRotation(view));
            form.addRadioGroup(rg);
        }

        // The button carries the group id, which ties it to the RadioGroup registered above.
        // Without a configuration entry, no RadioGroup is registered for it.
        RadioButton result = new RadioButton(parentPosition.getX() + position.getX(),
                parentPosition.getY() + position.getY(), "fxAuto" + mCounter, group);
        Point size = view.getSize();
        // The button is square with the smaller side of the view. For example, a 20 by 14 view
        // gives size 14.
        result.setSize(Math.min(size.getX(), size.getY()));

        String value = (String) view.getProperty(InlineFieldProperties.VALUE);
        // Only the exact, case-sensitive string "true" checks the button. Any other value or null
        // leaves it unchecked.
        if (Boolean.TRUE.toString().equals(value))
            result.setChecked(true);

        return result;
    }

    /**
     * A null shape or any shape besides CIRCLE and RECTANGLE maps to null.
     */
    private PrintRepresentation shapeToPrintRepresentation(RadioButtonShape shape) {
        PrintRepresentation printRepresentation = null;
        if (shape != null) {
            switch (shape) {
            case CIRCLE:
                printRepresentation = PrintRepresentation.CIRCLE;
                break;
            case RECTANGLE:
                printRepresentation = PrintRepresentation.RECTANGLE;
                break;

            default:
                break;
            }
        }
        return printRepresentation;
    }

    /**
     * Create a FOP push button.
     * @param parentPosition the parent's absolute position
     * @param view the inline field view with the attributes
     * @return the button instance
     */
    private Button createPushButton(Point parentPosition, InlineFieldView view) {
        Point position = view.getPosition();
        // Positioned like the other components, as the parent position plus the view offset.
        Button result = new Button(parentPosition.getX() + position.getX(),
                parentPosition.getY() + position.getY(), "fxAuto" + mCounter);

        Point size = view.getSize();
        result.setWidth(size.getX());
        result.setHeight(size.getY());

        String value = (String) view.getProperty(InlineFieldProperties.VALUE);
        // The value is applied even when null.
        result.setValue(value);
 
        // Each missing active color falls back to its own Button default.
        result.setActiveColor(convertColor((Color) view.getProperty(PDFPushButtonProperties.ACTIVE_COLOR), Button.DEFAULT_ACTIVE_COLOR));

        result.setActiveBorderColor(convertColor((Color) view.getProperty(PDFPushButtonProperties.ACTIVE_BORDER_COLOR),
                Button.DEFAULT_ACTIVE_BORDER_COLOR));

        result.setActiveBackgroundColor(convertColor(
                (Color) view.getProperty(PDFPushButtonProperties.ACTIVE_BACKGROUND_COLOR),
                Button.DEFAULT_ACTIVE_BACKGROUND_COLOR));

        result.setFont(extractFontInformation(view));

       	Boolean transparent = (Boolean) view.getProperty(PDFFieldProperties.TRANSPARENT);
        if (transparent != null)
            result.setTransparent(transparent);
 
        return result;
    }

    /**
     * Create a FOP combobox.
     * @param parentPosition the parent's absolute position
     * @param view the inline field view with the attributes
     * @return the combobox instance
     */
    private Combobox createCombobox(Point parentPosition, InlineFieldView view, boolean editable, Language language) {
        Point position = view.getPosition();
        // Positioned as the parent position plus the view offset. The editable flag is the only
        // difference between COMBOBOX and EDITABLE_COMBOBOX here.
        Combobox cb = new Combobox(parentPosition.getX() + position.getX(), parentPosition.getY()
                + position.getY(), "fxAuto" + mCounter);
        Point size = view.getSize();
        cb.setWidth(size.getX());
        cb.setHeight(size.getY());
        
        String value = (String) view.getProperty(InlineFieldProperties.VALUE);
        // The default value is applied even when null.
        cb.setDefaultValue(value);
        
        cb.setFont(extractFontInformation(view));
        
        cb.setEditable(editable);

        // Suggestions become parallel value and description arrays. Null entries or values become
        // empty strings, so both arrays keep the suggestion count.
        ValidationValue[] values = (ValidationValue[]) view.getProperty(InlineFieldProperties.SUGGESTIONS);
        if (values != null) {
            ArrayList<String> stringValues = new ArrayList<String>();
            ArrayList<String> stringDesc = new ArrayList<String>();

            boolean valueDescriptionUsed = false;
            for (ValidationValue v : values) {
                stringValues.add((v != null && v.getValue(language) != null) ? v.getValue(language).toString() : "");
                String desc = (v != null && v.getDescription() != null) ? v.getDescription().getValue(language) : "";
                stringDesc.add(desc);
                // Descriptions are attached only if at least one is non-empty. For example, A with
                // no description and B described as "Bee" give values [A, B] and descriptions ["",
                // "Bee"].
                valueDescriptionUsed = valueDescriptionUsed || desc.length() > 0;
            }
            
            cb.setValues(stringValues.toArray(new String[stringValues.size()]));
            if (valueDescriptionUsed)
                cb.setDescriptions(stringDesc.toArray(new String[stringDesc.size()]));
        }

        return cb;
    }

    /**
     * Create a FOP checkbox.
     * @param parentPosition the parent's absolute position
     * @param view the inline field view with the attributes
     * @return the checkbox instance
     */
    private Checkbox createCheckbox(Point parentPosition, InlineFieldView view) {
        Point position = view.getPosition();
        Checkbox cb = new Checkbox(parentPosition.getX() + position.getX(), parentPosition.getY()
                + position.getY(), "fxAuto" + mCounter);
        Point size = view.getSize();
        // The checkbox is square with the smaller of the view's width and height.
        cb.setSize(Math.min(size.getX(), size.getY()));

        String value = (String) view.getProperty(InlineFieldProperties.VALUE);
        // Checked only for the exact string "true".
        cb.setChecked("true".equals(value));

        return cb;
    }
    
    /**
     * Create a FOP text field.
     * @param parentPosition the parent's absolute position
     * @param view the inline field view with the attributes
     * @return the text field instance
     */
	private Textfield createTextField(Point parentPosition, InlineFieldView view) {
        Point position = view.getPosition();
        Textfield tf = new Textfield(parentPosition.getX() + position.getX(), parentPosition.getY()
                + position.getY(), "fxAuto" + mCounter);

        Point size = view.getSize();
        tf.setWidth(size.getX());
        tf.setHeight(size.getY());
        
        Boolean password = (Boolean) view.getProperty(PDFTextFieldProperties.PASSWORD);
        // A password field gets no initial text, so its value is not placed in the field. Only an
        // explicit TRUE suppresses the text.
        if (!Boolean.TRUE.equals(password))
        	tf.setText((String) view.getProperty(InlineFieldProperties.VALUE));
        
        tf.setFont(extractFontInformation(view));

        Align align = (Align) view.getProperty(PDFTextFieldProperties.ALIGN);
        if (align != null)
            tf.setAlignment(convertTextFieldAlign(align));
        
        CombType comb = (CombType) view.getProperty(PDFTextFieldProperties.COMB);
        // The comb setting is true only for CombType.COMB. A null property leaves the default.
        if (comb != null)
        	tf.setComb(comb == CombType.COMB);

        Boolean multiline = (Boolean) view.getProperty(PDFTextFieldProperties.MULTILINE);
        if (multiline != null)
            tf.setMultiline(multiline);

        // The password flag is set only when the property exists, mirroring how the text was
        // skipped above.
        if (password != null)
        	tf.setPassword(password);
 
        Boolean transparent = (Boolean) view.getProperty(PDFFieldProperties.TRANSPARENT);
        if (transparent != null)
            tf.setTransparent(transparent);

        Boolean doNotScroll = (Boolean) view.getProperty(PDFTextFieldProperties.SUPPRESS_SCROLLBAR);
        if (doNotScroll != null)
            tf.setDoNotScroll(doNotScroll);

        // The maximum length is applied only when configured; otherwise the text field keeps its
        // default.
        Integer len = (Integer) view.getProperty(PDFTextFieldProperties.MAX_LENGTH);
        if (len != null)
        	tf.setMaxLength(len);
 
        return tf;
    }

    /**
     * The font property must be present, since its size and family are read without a null check.
     * The view-level TextFontProperties is used here, not the style-level one imported above.
     */
    protected FontInformation extractFontInformation(InlineFieldView view) {
        Font font = (Font) view.getProperty(de.dorrevia.mtext.tonic.view.propgroup.TextFontProperties.FONT);
        // The stored size is divided by 1000 to get points; for example, 12000 gives 12.0.
        double pointSize = font.getSize() / 1000.;
        // style bits: 1 = bold, 2 = italic
        int attributes = 0;
        if (font.hasStyle(FontStyle.BOLD))
        	attributes = attributes | 1;
        if (font.hasStyle(FontStyle.ITALICS))
        	attributes = attributes | 2;
        // The family name fills all three name slots, and bold and italic are packed into the
        // attribute bits.
        FontInformation fi = new FontInformation(font.getFamily(), font.getFamily(), font.getFamily(), pointSize, null, null, attributes);
        return fi;
    }

    /**
     * Convert the color from the tonic domain to the editor's color domain. The resulting color will either be in the
     * sRGB or the CMYK color space.
     */
    private de.dorrevia.mtext.editor.device.Color convertColor(Color color, de.dorrevia.mtext.editor.device.Color defaultValue) {
        if (color != null) {
            if (Color.NONE.equals(color)) {
                return de.dorrevia.mtext.editor.device.Color.NONE;
            } else if (color.isRGB()) {
                return new de.dorrevia.mtext.editor.device.Color(color.getR(), color.getG(), color.getB());
            } else {
                return new CMYKColor(color.getC(), color.getM(), color.getY(), color.getK());
            }
        }
        return defaultValue;
    }
    
    // 0 = left, 1 = center, 2 = right
    private int convertTextFieldAlign(Align align) {
        switch (align) {
        case LEFT:
            return 0;

        case RIGHT:
            return 2;
            
        case CENTER:
            return 1;
            
        default:
            return 0;
        }
    }

    /**
     * Immutable per-group settings, looked up by group id in createRadioButton. There the
     * description is localized and both shapes are mapped through shapeToPrintRepresentation.
     */
    public static final class RadioGroupOptions {
        private final String mName;
        private final Localizable mDescription;
        private final RadioButtonShape mPrintShape;
        private final RadioButtonShape mInteractiveShape;

        public RadioGroupOptions(String name, Localizable description, RadioButtonShape printShape,
                RadioButtonShape interactiveShape) {
            mName = name;
            mDescription = description;
            mPrintShape = printShape;
            mInteractiveShape = interactiveShape;
        }

        public String getName() {
            return mName;
        }

        public Localizable getDescription() {
            return mDescription;
        }

        public RadioButtonShape getPrintShape() {
            return mPrintShape;
        }

        public RadioButtonShape getInteractiveShape() {
            return mInteractiveShape;
        }
    }

    /**
     * Returns the position of the nearest enclosing RegionView, or the origin when the view has no
     * region ancestor. Only the first field per rotation passes this to its form group.
     */
    private Point getRegionPosition(InlineFieldView view) {
        ParentedView<?> parent = view.getParent();
        while (parent != null) {
            if (parent instanceof RegionView)
                return parent.getPosition();

            parent = parent.getParent();
        }

        return POINT_ZERO;
    }

	/**
	 * Returns if every element that has a input field, has an own form element 
	 * @return the boolean; true if every element that has a input field, has an own form element
	 */
	public boolean isFormPerElement() {
		// Reports the mode fixed at construction. When it is true, createField ignores the
		// caller's parent position.
		return mFormPerElement;
	}
}
