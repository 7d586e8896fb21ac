/*
 * Keeps one editor widget (field adapter) for each inline field view per page, across repeated
 * layout passes of a document. For each view in a pass, add() either reuses the adapter already
 * stored for that element id and page index or asks the subclass to create one, and records it as
 * used. finish() then removes every stored adapter that was not recorded in the pass and makes the
 * used set the new stored set, so the expected order is add (plus updateReusedField for reused
 * results) for each view, then finish once. All adapters share one delegating value-change
 * handler. That handler pushes a marker context while it forwards callbacks, which isValueChanging
 * checks for, and it reports the checking of a grouped radio button as a combined change that also
 * unchecks the other buttons of the group.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;
import de.dorrevia.mtext.tonic.view.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Base class for InlineFieldManagers.
 */
public abstract class AbstractInlineFieldManager {

    /**
     * Element id to the adapters kept from the last finished pass, plus any created during the
     * current one, one entry per page index on which the element appears.
     */
    protected HashMap<String, List<FieldAdapterInfo>> mFields;
    /**
     * Element id to the adapters requested by add() since the last finish(); one entry is appended
     * per add() call, and the whole map replaces mFields in finish().
     */
    protected HashMap<String, List<FieldAdapterInfo>> mUsedFields;

    /**
     * Single handler instance given to every adapter this manager creates, so radio-button
     * grouping can see buttons from all pages.
     */
    protected final ValueChangeHandlerDelegate mValueChangeHandler;
    
    /**
     *  AbstractInlineFieldManager constructor definition
     *  @param valueChangeHandler The ValueChangeHandler to use for the InlineFields
     */
    public AbstractInlineFieldManager(AbstractFieldAdapter.ValueChangeHandler valueChangeHandler) {
        mFields = new HashMap<>();
        mUsedFields = new HashMap<>();

        // Wrapping the caller's handler lets radio groups be tracked here and marks every
        // forwarded change with the value-changing context.
        mValueChangeHandler = new ValueChangeHandlerDelegate(valueChangeHandler);
    }
    
    /**
     * Adds a field for the given view, reusing an existing field of the same element on the same page
     * @param parentPosition Position the view's position is relative to
     * @param view           Definition of InputAreaView
     * @return The field together with the information whether it was reused
     */
    public AddFieldResultProvider add(Point parentPosition, InlineFieldView view, boolean readOnly) {
        String id = view.getElementId();

        boolean reused = false;
        // Fields are distinguished by page index as well as by element id
        PageView pageView = ViewFinder.getParentView(view, PageView.class);
        // The page index is the page's position among the children of its parent, which is cast to
        // DocumentView, so the view must sit under a PageView whose parent is a DocumentView or
        // the cast fails.
        int pageViewIndex = ((DocumentView) pageView.getParent()).getChildIndex(pageView);
                
        AbstractFieldAdapter field = null;
        // The field position is the view's own position shifted by the parent's position, giving
        // coordinates relative to whatever parentPosition is relative to.
        Point position = view.getPosition().translate(parentPosition);
        Point size = view.getSize();
        
        // The loop does not break, so if two entries shared a page index the later one would win;
        // add() only creates an entry when none was found for the page, which keeps it to one per
        // page.
        List<FieldAdapterInfo> fieldInfoList = mFields.get(id);
        if ((fieldInfoList != null)) {
            for (FieldAdapterInfo fieldAdapterInfo: fieldInfoList) {
                if (fieldAdapterInfo.getPageIndex() == pageViewIndex)
                    field = fieldAdapterInfo.getField();
            }
        }
        InlineFieldType type = view.getProperty(InlineFieldProperties.FIELD_TYPE);
        DataNode dataNode = view.getProperty(InlineFieldProperties.DATA_NODE);
        Font font = view.getProperty(TextFontProperties.FONT);

        // A reused adapter is returned as it is: add() applies no new position, size, font or data
        // node to it, which is left to updateReusedField.
        if (field != null) {
            reused = true;
        }
        else {
            // createField returns null for an unsupported type; nothing is then stored, and the
            // result carries a null field with reused false.
            field = createField(type, view, dataNode, position, size, font, readOnly);
            if (field != null) {
                // The shared handler is attached before setupField, so the subclass hook already
                // sees the adapter wired to it.
                field.setValueChangeHandler(mValueChangeHandler);
                setupField(field);
                if (fieldInfoList == null) {
                    fieldInfoList = new ArrayList<>();
                    mFields.put(id, fieldInfoList);
                }
                fieldInfoList.add(new FieldAdapterInfo(field, pageViewIndex));
            }
        }
        
        // Both reused and newly created adapters are recorded, because finish() deletes anything
        // not recorded in this map.
        if (field != null) {
            // Remember, that this field is used -> see finish()
            List<FieldAdapterInfo> usedFieldInfoList = mUsedFields.get(id);
            if (usedFieldInfoList == null) {
                usedFieldInfoList = new ArrayList<>();
                mUsedFields.put(id, usedFieldInfoList);
            }
            // The recorded pair is compared by value in finish(): FieldAdapterInfo equality covers
            // the owning manager, the adapter and the page index.
            usedFieldInfoList.add(new FieldAdapterInfo(field, pageViewIndex));
        }

        return new AddFieldResultProvider(field, reused);
    }


    /**
     * Update the given field as it is reused by the given InlineFieldView.
     */
    public void updateReusedField(AbstractFieldAdapter field, Point parentPosition, InlineFieldView view, boolean readOnly) {
        // The field type is not read again here, so a reused adapter keeps the kind it was created
        // with, and only its data node and geometry change.
        DataNode dataNode = view.getProperty(InlineFieldProperties.DATA_NODE);
        Point position = view.getPosition().translate(parentPosition);
        Point size = view.getSize();
        Font font = view.getProperty(TextFontProperties.FONT);

        // The data node is set on the adapter before updateField runs, so the subclass update can
        // already work with the new node.
        field.setDataNode(dataNode);
        // The background colour is read fresh from the view; the adapter that updateField returns
        // is ignored here.
        updateField(field, view, dataNode, position, size, font, view.getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR), readOnly);
    }

    /**
     * Hook called once for each newly created adapter, after the shared value-change handler has
     * been attached.
     */
    protected abstract void setupField(AbstractFieldAdapter field);

    /**
     * Generates the AbstractFieldAdapter on the given parameters and returns it
     * @param type Defines which input field or as which input process the inputArea should be transformed
     * @param view View containing the information of the InputArea
     * @param dataNode DataNode representing the value, dependent on which the input field is determined.
     * @param position Position of the new AbstractFieldAdapter
     * @param size Size of field type
     * @param font Font of field type
     * @return The created AbstractFieldAdapter, or null if the type is not supported
     */
    protected AbstractFieldAdapter createField(InlineFieldType type, InlineFieldView view, DataNode dataNode, Point position, Point size, Font font, boolean readOnly) {
        AbstractFieldAdapter result;
        // Language and background colour are read once and passed to whichever factory method the
        // type selects.
        Language language = getLanguage(view);
        Color backgroundColor = view.getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR);

        // Without a data node only push buttons, signatures, edit fields and radio buttons produce
        // an adapter; every other type yields null.
        if (dataNode == null) {
            if (InlineFieldType.PUSHBUTTON.equals(type)) {
                String title = view.getProperty(InlineFieldProperties.TITLE);
                Color borderColor = view.getProperty(PDFFieldProperties.FIELD_BORDER_COLOR);
                return createPushButton(view, title, position, size, font, borderColor, readOnly);
            } else if (InlineFieldType.SIGNATURE.equals(type)) {
                return createSignature(view, position, size, font);
            } else if (InlineFieldType.EDITFIELD.equals(type)) {
                // An edit field without a data node always gets this fixed translucent red
                // background instead of the view's colour, and is forced to single-line,
                // non-password, left-aligned, with -1 passed as the maximum length.
                backgroundColor = Color.fromRGBA(255, 160, 160, 64);
                return createTextField(view, dataNode, position, size, font, backgroundColor, false, false, Align.LEFT, -1, readOnly);
            } else if (InlineFieldType.RADIOBUTTON.equals(type)) {
                // With a null data node the radio button is not registered in any group, since the
                // private createRadioButton registers only boolean data nodes.
                return createRadioButton(view, dataNode, position, size, font, readOnly, language, backgroundColor);
            }
            else {
                return null;
            }
        } 

        // With a data node, PUSHBUTTON and SIGNATURE have no case and fall to the default, so they
        // also yield null.
        switch (type) {
        case EDITFIELD:
            // Multiline and password default to false when the property is absent, because
            // getBooleanProperty treats null as false.
            boolean multiline = getBooleanProperty(view, PDFTextFieldProperties.MULTILINE);
            boolean password = getBooleanProperty(view, PDFTextFieldProperties.PASSWORD);
            Align align = view.getProperty(PDFTextFieldProperties.ALIGN);
            // The maximum length may be null and is passed through unchanged.
            Integer maxLength = view.getProperty(PDFTextFieldProperties.MAX_LENGTH);
            result = createTextField(view, dataNode, position, size, font, backgroundColor, multiline, password, align, maxLength, readOnly);
            break;
        case COMBOBOX:
            // The choice list comes from the data node through an overridable hook; the two
            // combobox cases differ only in the editable flag.
            ValidationValue[] values = getComboboxPropertyValue(dataNode);
            result = createCombobox(view, dataNode, values, false, position, size, font, backgroundColor, language, readOnly);
            break;
        case EDITABLE_COMBOBOX:
            ValidationValue[] values2 = getComboboxPropertyValue(dataNode);
            result = createCombobox(view, dataNode, values2, true, position, size, font, backgroundColor, language, readOnly);
            break;
        case CHECKBOX:
            result = createCheckbox(view, dataNode, backgroundColor, language, position, size, font, readOnly);
            break;
        case RADIOBUTTON:
            result = createRadioButton(view, dataNode, position, size, font, readOnly, language, backgroundColor);
            break;
        case DATEFIELD:
            String format = view.getProperty(InlineFieldProperties.FORMAT_PATTERN);
            result = createDateField(view, dataNode, format, position, size, font, backgroundColor, language, readOnly);
            break;
        case TIMEFIELD:
            // The time field reuses the format variable declared in the date case and reads the
            // same FORMAT_PATTERN property.
            format = view.getProperty(InlineFieldProperties.FORMAT_PATTERN);
            result = createTimeField(view, dataNode, format, position, size, font, backgroundColor, language, readOnly);
            break;
        case DATETIMEFIELD:
            String dateFormat = view.getProperty(InlineFieldProperties.FORMAT_PATTERN);
            // A combined date-time field takes its date part from FORMAT_PATTERN and its time part
            // from the separate TIME_FORMAT property.
            String timeFormat = view.getProperty(InlineFieldProperties.TIME_FORMAT);
            result = createDateTimeField(view, dataNode, dateFormat, timeFormat, position, size, font, backgroundColor, language, readOnly);
            break;
        default:
            result = null;
            break;
        }
        
        return result;
    }

    private AbstractFieldAdapter createRadioButton(InlineFieldView view, DataNode dataNode, Point position, Point size, Font font,
            boolean readOnly, Language language, Color backgroundColor) {
        // The group name read here is the key under which the button is stored in the delegate's
        // button groups.
        String groupName = view.getProperty(InlineFieldProperties.RADIO_GROUP_ID);
        // The button's own value comes from an overridable hook, so subclasses can supply it
        // differently.
        Object property = getRadioButtonPropertyValue(view);
        AbstractFieldAdapter radioButton = createRadioButton(view, dataNode, backgroundColor, language, groupName, property, position,
                size, font, readOnly);

        // Only buttons bound to a boolean data node join a group, so only they are unchecked when
        // another button in the same group is checked.
        if ((dataNode != null) && DataType.BOOLEAN.equals(dataNode.getDefinition().getDataType())) {
            mValueChangeHandler.addRadioButton(groupName, radioButton);
        }
        return radioButton;
    }

    /**
     * Return the value of the radio button specific property
     */
    protected Object getRadioButtonPropertyValue(InlineFieldView view) {
        // Default source of the radio button's value; subclasses may override it.
        return view.getProperty(InlineFieldProperties.RADIO_BUTTON_VALUE);
    }
    
    /**
     * Return the values of the combobox specific property
     */
    protected ValidationValue[] getComboboxPropertyValue(DataNode dataNode) {
        // Default source of the combobox choices, taken from the validation values found for the
        // data node.
        return InputAreaContributionInstance.findValidationValues(dataNode);
    }

    protected Language getLanguage(InlineFieldView view) {
        return view.getProperty(HyphenationSpellcheckingProperties.LANGUAGE);
    }

    private boolean getBooleanProperty(InlineFieldView view, Property<Boolean, ?> prop) {
        // Absent or false properties both give false; only an explicit Boolean.TRUE gives true.
        return Boolean.TRUE.equals(view.getProperty(prop));
    }

    protected abstract AbstractFieldAdapter createRadioButton(InlineFieldView view, DataNode dataNode, Color backgroundColor,
            Language language, String groupName, Object value, Point position, Point size, Font font, boolean readOnly);

    protected abstract AbstractFieldAdapter createCombobox(InlineFieldView view, DataNode dataNode, ValidationValue[] values, boolean editable,
            Point position, Point size, Font font, Color backgroundColor, Language language, boolean readOnly);

    protected abstract AbstractFieldAdapter createDateField(InlineFieldView view, DataNode dataNode, String format, Point position,
            Point size, Font font, Color backgroundColor, Language language, boolean readOnly);

    protected abstract AbstractFieldAdapter createDateTimeField(InlineFieldView view, DataNode dataNode, String dateFormat, String timeFormat, Point position,
            Point size, Font font, Color backgroundColor, Language language, boolean readOnly);

    protected abstract AbstractFieldAdapter createTimeField(InlineFieldView view, DataNode dataNode, String format, Point position,
            Point size, Font font, Color backgroundColor, Language language, boolean readOnly);

    protected abstract AbstractFieldAdapter createTextField(InlineFieldView view, DataNode dataNode, Point position, Point size, Font font,
            Color backgroundColor, boolean multiline, boolean password, Align align, Integer maxLength, boolean readOnly);

    protected abstract AbstractFieldAdapter createCheckbox(InlineFieldView view, DataNode dataNode, Color backgroundColor, Language language,
            Point position, Point size, Font font, boolean readOnly);

    protected abstract AbstractFieldAdapter createPushButton(InlineFieldView view, String title, Point position, Point size,
            Font font, Color borderColor, boolean readOnly);

    protected abstract AbstractFieldAdapter createSignature(InlineFieldView view, Point position, Point size, Font font);

    /**
     * Applies a reused view's data node, geometry, font, background colour and read-only flag to
     * an existing adapter.
     */
    protected abstract AbstractFieldAdapter updateField(AbstractFieldAdapter field, InlineFieldView view, DataNode dataNode, Point position, Point size,
            Font font, Color backgroundColor, boolean readOnly);

    /**
     * Subclass hook that disposes of an adapter; finish() calls it only after dropping the adapter
     * from the radio groups.
     */
    protected abstract void removeField(AbstractFieldAdapter field);
    /**
     * Removes all fields that were not used since the last call and keeps only the used ones
     */
    public void finish() {
        // Example: element "a" holds adapters for pages 0 and 1, and this pass called add() only
        // for page 0; the page-1 adapter is removed, and mFields afterwards maps "a" to the page-0
        // entry alone.
        for (Map.Entry<String, List<FieldAdapterInfo>> e: mFields.entrySet()) {
            String key = e.getKey();
            List<FieldAdapterInfo> fieldsInfoList = e.getValue();

            // No add() call used this id during the pass, so every adapter stored under it is
            // removed.
            if (!mUsedFields.containsKey(key)) {
                for (FieldAdapterInfo fieldAdapterInfo: fieldsInfoList) {
                    // The button is taken out of its radio group first, so later group changes no
                    // longer report it.
                    mValueChangeHandler.removeRadioButton(fieldAdapterInfo.getField());
                    removeField(fieldAdapterInfo.getField());
                }
            }
            else {
                // Otherwise only the adapters whose adapter and page-index pair was not recorded
                // are removed; adapters created in this pass are in both maps and survive.
                List<FieldAdapterInfo> usedFieldsInfoList = mUsedFields.get(key);

                for (FieldAdapterInfo fieldAdapterInfo: fieldsInfoList) {
                    if (!usedFieldsInfoList.contains(fieldAdapterInfo)) {
                        mValueChangeHandler.removeRadioButton(fieldAdapterInfo.getField());
                        removeField(fieldAdapterInfo.getField());
                    }
                }
            }
        }

        // The used map becomes the stored map, and a fresh empty map starts the next pass.
        mFields = mUsedFields;
        mUsedFields = new HashMap<>();
    }

    /**
     * Reports true only while the shared handler is inside a forwarded callback, because that is
     * when it pushes the marker context, which is looked up here.
     */
    public boolean isValueChanging() {
        InlineFieldManagerValueChangingContext inlineFieldManagerValueChangingContext = 
                ContextRegistry.getInstance().get(InlineFieldManagerValueChangingContext.class);
        return inlineFieldManagerValueChangingContext != null;
    }

    public boolean isEmpty() {
        // Reflects the adapters kept from the last finish() plus any created since then.
        return mFields.isEmpty();
    }

    /**
     * Marker with no state; its class is the key pushed and popped around forwarded value changes.
     */
    public static class InlineFieldManagerValueChangingContext implements Context {
    }

    /**
     * Value change handler to manage radio buttons that acts as a group
     */
    private static class ValueChangeHandlerDelegate implements AbstractFieldAdapter.ConfirmableValueChangeHandler {

        /**
         * The caller's handler, which receives every forwarded event.
         */
        private final AbstractFieldAdapter.ValueChangeHandler mDelegate;

        /**
         * Group name to its registered radio buttons; it stays null until the first button is
         * registered.
         */
        private HashMap<String, ArrayList<AbstractFieldAdapter>> mButtonGroups;

        ValueChangeHandlerDelegate(AbstractFieldAdapter.ValueChangeHandler delegate) {
            mDelegate = delegate;
        }

        /**
         * Forwards the message about an adjusted invalid input to the delegate.
         *
         * @param message the message describing the adjustment
         */
        @Override
        public void onInvalidValueAdjusted(String message) {
            mDelegate.onInvalidValueAdjusted(message);
        }

        @Override
        public void onValueChanged(AbstractFieldAdapter<?> source, Object newValue, Object oldValue) {
            // The context is pushed before any work and popped in finally, so it is removed even
            // if the delegate throws.
            ContextRegistry.getInstance().push(InlineFieldManagerValueChangingContext.class, new InlineFieldManagerValueChangingContext());
            try {
                ArrayList<AbstractFieldAdapter> revertFields = null;
                String group = source.getGroup();

                // Grouping applies only when the source reports a group and is being set to
                // Boolean.TRUE; unchecking is passed through unchanged. The source's getGroup()
                // result is the key looked up here, so it must match the RADIO_GROUP_ID name used
                // at registration.
                if ((group != null) && Boolean.TRUE.equals(newValue)) {
                    // Uncheck all radiobuttons of this group
                    ArrayList<AbstractFieldAdapter> fields = (mButtonGroups != null) ? mButtonGroups.get(group) : null;
                    if (fields != null) {
                        for (AbstractFieldAdapter field: fields) {
                            // Collects the other buttons in the group that are currently checked;
                            // this handler does not change their values itself, it only reports
                            // them.
                            if ((field != source) && Boolean.TRUE.equals(field.getValue())) {
                                if (revertFields == null)
                                    revertFields = new ArrayList<>();

                                revertFields.add(field);
                            }
                        }
                    }
                }

                if (revertFields != null) {
                    // Index 0 holds the source change, and index i+1 holds the i-th other button
                    // going from TRUE to FALSE. Example: A is checked and the user checks B,
                    // giving sources [B, A], newValues [TRUE, FALSE] and oldValues [B's old value,
                    // TRUE].
                    AbstractFieldAdapter<?>[] sources = new AbstractFieldAdapter[revertFields.size() +1];
                    Object[] newValues = new Object[revertFields.size() +1];
                    Object[] oldValues = new Object[revertFields.size() +1];

                    sources[0] = source;
                    newValues[0] = newValue;
                    oldValues[0] = oldValue;

                    for (int i = 0; i < revertFields.size(); i++) {
                        sources[i+1] = revertFields.get(i);
                        newValues[i+1] = Boolean.FALSE;
                        oldValues[i+1] = Boolean.TRUE;
                    }

                    // The whole group switch reaches the delegate as one combined change instead
                    // of several single ones.
                    mDelegate.onMultipleValueChanged(sources, newValues, oldValues);
                }
                else {
                    // No other checked button was found, so the change is forwarded as a single
                    // change.
                    mDelegate.onValueChanged(source, newValue, oldValue);
                }
            }
            finally {
                ContextRegistry.getInstance().pop(InlineFieldManagerValueChangingContext.class);
            }
        }

        @Override
        public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues, Object[] oldValues) {
            ContextRegistry.getInstance().push(InlineFieldManagerValueChangingContext.class, new InlineFieldManagerValueChangingContext());
            try {
                // Forwarded unchanged, but wrapped in the context so isValueChanging is true
                // during the delegate call.
                mDelegate.onMultipleValueChanged(sources, newValues, oldValues);
            }
            finally {
                ContextRegistry.getInstance().pop(InlineFieldManagerValueChangingContext.class);
            }
        }

        @Override
        public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues, Object[] oldValues,
                Stack<Runnable> callbacks) {
            ContextRegistry.getInstance().push(InlineFieldManagerValueChangingContext.class, new InlineFieldManagerValueChangingContext());
            try {
                // Same as the overload above, passing the callback stack through.
                mDelegate.onMultipleValueChanged(sources, newValues, oldValues, callbacks);
            }
            finally {
                ContextRegistry.getInstance().pop(InlineFieldManagerValueChangingContext.class);
            }
        }

        /**
         * A button is added once per creation; the list allows duplicates, so registering the same
         * adapter twice would store it twice.
         */
        void addRadioButton(String group, AbstractFieldAdapter<?> field) {
            // The group map is created on the first registration. Buttons are removed from it by
            // removeRadioButton() when finish() drops them.
            if (mButtonGroups == null)
                mButtonGroups = new HashMap<>();

            ArrayList<AbstractFieldAdapter> buttons = mButtonGroups.get(group);

            if (buttons == null) {
                buttons = new ArrayList<>();
                mButtonGroups.put(group, buttons);
            }

            buttons.add(field);
        }

        private void removeRadioButton(AbstractFieldAdapter<?> field) {
            // The button's group is not stored, so every group list is searched; ArrayList.remove
            // drops only the first match in each, and emptied lists stay in the map.
            if (mButtonGroups == null)
                return;
            for (ArrayList<AbstractFieldAdapter> buttons: mButtonGroups.values()) {
                buttons.remove(field);
            }
        }
        
        @Override
        public void editingConfirmed(boolean delayed) {
            // Confirmation is forwarded only when the caller's handler supports it, and is
            // otherwise dropped.
            if (mDelegate instanceof AbstractFieldAdapter.ConfirmableValueChangeHandler) {
                ContextRegistry.getInstance().push(InlineFieldManagerValueChangingContext.class, new InlineFieldManagerValueChangingContext());
                try {
                    ((AbstractFieldAdapter.ConfirmableValueChangeHandler) mDelegate).editingConfirmed(delayed);
                }
                finally {
                    ContextRegistry.getInstance().pop(InlineFieldManagerValueChangingContext.class);
                }
            }
        }

        /**
         * Forwards the reset of a field value to the delegate.
         * @param source the AbstractFieldAdapter initiating the value reset
         * @param oldValue the value to be set in the field adapter
         */
        @Override
        public void onResetValue(AbstractFieldAdapter<?> source, Object oldValue) {
            // Unlike value changes, resets are forwarded without pushing the value-changing
            // context.
            mDelegate.onResetValue(source, oldValue);
        }

    }
 
    /**
     * Return the element id under which the given field is registered.
     * 
     * @param field the field adapter to look up
     * @return the element id, or an empty string if the field is not registered
     */
    protected String getFieldId(Object field) {
        // Returns the empty string when no stored adapter matches. The inner break leaves only the
        // current list, so scanning goes on and the last matching id wins. The argument is cast to
        // AbstractFieldAdapter for each stored id, so any other type fails as soon as mFields is
        // non-empty.
        String id = "";
        for (Map.Entry<String, List<FieldAdapterInfo>> entry : mFields.entrySet()) {
            AbstractFieldAdapter adapter = (AbstractFieldAdapter) field;
            for (FieldAdapterInfo fieldInfo: entry.getValue()) {
                if (adapter.equals(fieldInfo.getField())) {
                    id = entry.getKey();
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Return a list of all fields within a field entry.
     * 
     * @param id The element id of the fields.
     * @return A new list of the fields registered under the id. Could be empty.
     */
    protected List<AbstractFieldAdapter> getFieldById(String id) {
        // Builds a new list of the adapters stored under the id, in page-entry order, so changing
        // it does not affect the stored entries.
        List<AbstractFieldAdapter> result = new ArrayList<>();
        List<FieldAdapterInfo> fieldInfoList = mFields.get(id);
        if (fieldInfoList != null) {
            for (FieldAdapterInfo fieldAdapterInfo: fieldInfoList) {
                result.add(fieldAdapterInfo.getField());
            }
        }
        return result;
    }
    
    /**
     * Container class to hold a field adapter and the page it is attached to.
     */
    protected class FieldAdapterInfo {

        /**
         * Index of the page, among its DocumentView's children, on which the adapter was placed.
         */
        private int mPageIndex;

        private AbstractFieldAdapter mField;

        public FieldAdapterInfo(AbstractFieldAdapter field, int pageIndex) {
            mField = field;
            mPageIndex = pageIndex;
        }

        public AbstractFieldAdapter getField() {
            return mField;
        }

        public int getPageIndex() {
            return mPageIndex;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The owning manager is part of the hash, matching equals, which treats entries from
            // different managers as unequal.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((mField == null) ? 0 : mField.hashCode());
            result = prime * result + mPageIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FieldAdapterInfo other = (FieldAdapterInfo) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (mField == null) {
                if (other.mField != null)
                    return false;
            } else if (!mField.equals(other.mField))
                return false;
            // The same adapter on two different pages gives two different entries.
            if (mPageIndex != other.mPageIndex)
                return false;
            return true;
        }

        private AbstractInlineFieldManager getOuterType() {
            return AbstractInlineFieldManager.this;
        }

        /**
         * Replaces the held adapter; because the adapter is part of equals and hashCode, this
         * changes the entry's equality.
         */
        public void updateField(AbstractFieldAdapter field) {
            mField = field;
        }

    }
    
    /**
     * Result of add(): the adapter, which is null when no factory supports the type, and whether
     * it was reused from an earlier pass.
     */
    public static class AddFieldResultProvider {
        private AbstractFieldAdapter mResultField;

        private boolean mReused;

        public AddFieldResultProvider(AbstractFieldAdapter field, boolean reused) {
            mResultField = field;
            mReused = reused;
        }

        public AbstractFieldAdapter getResultField() {
            return mResultField;
        }

        public boolean isReused() {
            return mReused;
        }
    }
}
