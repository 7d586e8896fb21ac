/*
 * Keeps a set of interactive form-field adapters in step with the inline field views laid out on
 * the document's pages, reusing an adapter when a view with the same element id is added again for
 * the same page. Each pass calls add() for every visible field, optionally updateReusedField() for
 * reused ones, and then finish(). finish() removes adapters that were not added during the pass
 * and makes the used set the current set. Subclasses supply the actual widgets through the
 * abstract create, update, setup and remove hooks. Every created adapter reports edits through one
 * shared delegate, which also keeps boolean radio groups exclusive.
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

public abstract class AbstractInlineFieldManager {
    /**
     * Single handler wrapper shared by every adapter this manager creates, so radio-group
     * bookkeeping spans all pages and passes.
     */
    protected final ValueChangeHandlerDelegate mValueChangeHandler;
    
    /**
     * Adapters known from the last finished pass, keyed by element id; one id may map to several
     * entries, one per page index on which it was created.
     */
    protected HashMap<String, List<FieldAdapterInfo>> mFields = new HashMap<String, List<FieldAdapterInfo>>();
    /**
     * Adapters added during the current pass, keyed like mFields; finish() compares both maps and
     * then swaps this one into mFields.
     */
    protected HashMap<String, List<FieldAdapterInfo>> mUsedFields = new HashMap<String, List<FieldAdapterInfo>>();
    
    public AbstractInlineFieldManager(AbstractFieldAdapter.ValueChangeHandler valueChangeHandler) {
        // The caller's handler is wrapped rather than stored, so every callback passes through the
        // group and context logic of ValueChangeHandlerDelegate.
        mValueChangeHandler = new ValueChangeHandlerDelegate(valueChangeHandler);
    }
    
    /**
     * Adds an inline field to the output at the specified position. A field is only created if no
     * field with the same element id exists on the same page; otherwise the existing field is
     * returned and marked as reused. To clean up unused fields finish() has to be called after all
     * fields have been added.
     */
    public AddFieldResultProvider add(Point parentPosition, InlineFieldView view, boolean readOnly) {
        String id = view.getElementId();
        boolean reused = false;
        // Precondition: the view sits below a PageView whose parent is a DocumentView; the page's
        // child index is what tells copies of the same element id apart.
        PageView pageView = ViewFinder.getParentView(view, PageView.class);
        int pageViewIndex = ((DocumentView) pageView.getParent()).getChildIndex(pageView);
        AbstractFieldAdapter field = null;
        Point position = view.getPosition().translate(parentPosition);
        Point size = view.getSize();
        // Looks only at adapters from the previous finished pass, not at ones added earlier in
        // this pass, so adding the same id and page twice in one pass reuses the old adapter both
        // times.
        List<FieldAdapterInfo> fieldInfoList = mFields.get(id);
        
        if (fieldInfoList != null) {
            // Scans the whole list; if several entries share this page index, the last one wins.
            for (FieldAdapterInfo fieldAdapterInfo : fieldInfoList) {
                if (fieldAdapterInfo.getPageIndex() == pageViewIndex) {
                    field = fieldAdapterInfo.getField();
                }
            }
        }
        
        InlineFieldType type = view.getProperty(InlineFieldProperties.FIELD_TYPE);
        DataNode dataNode = view.getProperty(InlineFieldProperties.DATA_NODE);
        Font font = view.getProperty(TextFontProperties.FONT);
        // No adapter for this id on this page yet, so a new one is built; createField returns null
        // for type and data-node combinations it does not handle, and then nothing is recorded.
        if (field == null) {
            field = createField(type, view, dataNode, position, size, font, readOnly);
            if (field != null) {
                // The handler and subclass setup are applied before the adapter is registered, so
                // a registered adapter is always fully wired.
                field.setValueChangeHandler(mValueChangeHandler);
                setupField(field);
                if (fieldInfoList == null) {
                    fieldInfoList = new ArrayList<FieldAdapterInfo>();
                    mFields.put(id, fieldInfoList);
                }
                fieldInfoList.add(new FieldAdapterInfo(field, pageViewIndex));
            }
        }
        else {
            // A reused adapter is returned unchanged; position, size and data node are refreshed
            // only if the caller goes on to call updateReusedField().
            reused = true;
        }
        // New and reused adapters alike are recorded as used, which is what keeps them alive
        // through the next finish().
        if (field != null) {
            List<FieldAdapterInfo> usedFieldInfoList = mUsedFields.get(id);
            if (usedFieldInfoList == null) {
                usedFieldInfoList = new ArrayList<FieldAdapterInfo>();
                mUsedFields.put(id, usedFieldInfoList);
            }
            usedFieldInfoList.add(new FieldAdapterInfo(field, pageViewIndex));
        }
        return new AddFieldResultProvider(field, reused);
    }

    /**
     * Re-applies the view's current data node, translated position, size, font and background
     * colour to an existing adapter, such as one add() reported as reused, by setting the data
     * node directly and passing the rest to the subclass updateField hook.
     */
    public void updateReusedField(AbstractFieldAdapter field, Point parentPosition, 
            InlineFieldView view, boolean readOnly) {
        DataNode dataNode = view.getProperty(InlineFieldProperties.DATA_NODE);
        Point position = view.getPosition().translate(parentPosition);
        Point size = view.getSize();
        Font font = view.getProperty(TextFontProperties.FONT);

        field.setDataNode(dataNode);
        updateField(field, view, dataNode, position, size, font, 
                view.getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR), readOnly);
    }

    /**
     * Subclass hook run once per newly created adapter, after the value-change handler is
     * attached.
     */
    protected abstract void setupField(AbstractFieldAdapter field);

    /**
     * Chooses a widget factory from the field type and from whether a data node is bound; the
     * font, position, size and readOnly flag are handed through to the factory unchanged.
     */
    protected AbstractFieldAdapter createField(InlineFieldType type, InlineFieldView view, DataNode dataNode, 
            Point position, Point size, Font font, boolean readOnly) {
        AbstractFieldAdapter field = null;
        Language language = getLanguage(view);
        Color backgroundColor = view.getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR);
        // Without a data node only push buttons, signatures, edit fields and radio buttons are
        // built; any other type leaves field null.
        if (dataNode == null) {
            if (InlineFieldType.PUSHBUTTON.equals(type)) {
                String title = view.getProperty(InlineFieldProperties.TITLE);
                Color borderColor = view.getProperty(PDFFieldProperties.FIELD_BORDER_COLOR);
                field = createPushButton(view, title, position, size, font, borderColor, readOnly);
            }
            else if (InlineFieldType.SIGNATURE.equals(type)) {
                field = createSignature(view, position, size, font);
            }
            else if (InlineFieldType.EDITFIELD.equals(type)) {
                // An unbound edit field always gets this fixed translucent reddish background
                // instead of the view's colour, and is forced to single-line, non-password,
                // left-aligned, with -1 passed as the maximum length.
                backgroundColor = Color.fromRGBA(255, 160, 160, 64);
                field = createTextField(view, dataNode, position, size, font,
                        backgroundColor, false, false, Align.LEFT, -1, readOnly);
            }
            else if (InlineFieldType.RADIOBUTTON.equals(type)) {
                field = createRadioButton(view, dataNode, position, size, font, readOnly, language,
                        backgroundColor);
            }
        }
        else {
            // With a data node, push buttons and signatures are not handled in this switch and
            // yield null.
            switch (type) {
            case EDITFIELD : {
                field = createTextField(view, dataNode, position, size, font, 
                        backgroundColor, getBooleanProperty(view, PDFTextFieldProperties.MULTILINE),
                        getBooleanProperty(view, PDFTextFieldProperties.PASSWORD),
                        view.getProperty(PDFTextFieldProperties.ALIGN),
                        view.getProperty(PDFTextFieldProperties.MAX_LENGTH),
                        readOnly);
                break;
            }
            case COMBOBOX : {
                // Combobox choices come from the data node's validation values, not from view
                // properties; the editable variant differs only in the flag passed on.
                ValidationValue[] values = getComboboxPropertyValue(dataNode);
                field = createCombobox(view, dataNode, values, false, position, size, font, backgroundColor, language, readOnly);
                break;
            }
            case EDITABLE_COMBOBOX : {
                ValidationValue[] values = getComboboxPropertyValue(dataNode);
                field = createCombobox(view, dataNode, values, true, position, size, font, backgroundColor, language, readOnly);
                break;
            }
            case DATEFIELD : {
                field = createDateField(view, dataNode, view.getProperty(InlineFieldProperties.FORMAT_PATTERN), position, size, font, backgroundColor, language, readOnly);
                break;
            }
            case TIMEFIELD : {
                field = createTimeField(view, dataNode, view.getProperty(InlineFieldProperties.FORMAT_PATTERN), position, size, font, backgroundColor, language, readOnly);
                break;
            }
            case DATETIMEFIELD : {
                field = createDateTimeField(view, dataNode, view.getProperty(InlineFieldProperties.FORMAT_PATTERN), view.getProperty(InlineFieldProperties.TIME_FORMAT), position, size, font, backgroundColor, language, readOnly);
                break;
            }
            case CHECKBOX : {
                field = createCheckbox(view, dataNode, backgroundColor, language, position, size, font, readOnly);
                break;
            }
            case RADIOBUTTON : {
                field = createRadioButton(view, dataNode, position, size, font, readOnly, language,
                        backgroundColor);
                break;
            }
            }
        }
        
        return field;
    }

    /**
     * Builds a radio button through the subclass factory and, only when the bound data node is of
     * boolean type, registers it under its group id so the delegate can clear its siblings;
     * unbound buttons are never registered.
     */
    private AbstractFieldAdapter createRadioButton(InlineFieldView view, DataNode dataNode, Point position,
            Point size, Font font, boolean readOnly, Language language, Color backgroundColor) {
        AbstractFieldAdapter field;
        String groupName = view.getProperty(InlineFieldProperties.RADIO_GROUP_ID);
        Object property = getRadioButtonPropertyValue(view);
        field = createRadioButton(view, dataNode, backgroundColor, language, groupName, property, 
                position, size, font, readOnly);
        if (dataNode != null &&
                DataType.BOOLEAN.equals(dataNode.getDefinition().getDataType())) {
            mValueChangeHandler.addRadioButton(groupName, field);
        }
        return field;
    }

    /**
     * Overridable so a subclass can derive the button's value elsewhere than the view property.
     */
    protected Object getRadioButtonPropertyValue(InlineFieldView view) {
        return view.getProperty(InlineFieldProperties.RADIO_BUTTON_VALUE);
    }

    /**
     * Overridable source of combobox choices; the default looks them up for the data node.
     */
    protected ValidationValue[] getComboboxPropertyValue(DataNode dataNode) {
        return InputAreaContributionInstance.findValidationValues(dataNode);
    }

    protected Language getLanguage(InlineFieldView view) {
        return view.getProperty(HyphenationSpellcheckingProperties.LANGUAGE);
    }
    
    /**
     * Treats a missing (null) property as false, so only an explicit TRUE turns multiline or
     * password on.
     */
    private boolean getBooleanProperty(InlineFieldView view, Property<Boolean, ?> prop) {
        return Boolean.TRUE.equals(view.getProperty(prop));
    }
    
    /**
     * Receives the group name and button value already read by the private overload above.
     */
    protected abstract AbstractFieldAdapter createRadioButton(InlineFieldView view, DataNode dataNode, Color backgroundColor, 
            Language language, String groupName, Object property, Point position, Point size, Font font, boolean readOnly);
    
    protected abstract AbstractFieldAdapter createCombobox(InlineFieldView view, DataNode dataNode,
            ValidationValue[] values, boolean editable, Point position, Point size, Font font, Color backgroundColor, Language language, boolean readOnly);

    protected abstract AbstractFieldAdapter createDateField(InlineFieldView view, DataNode dataNode, String format, Point position, Point size, Font font, Color backgroundColor, Language language, boolean readOnly);

    protected abstract AbstractFieldAdapter createDateTimeField(InlineFieldView view, DataNode dataNode, String format, String timeFormat, Point position, Point size, Font font, Color backgroundColor, Language language, boolean readOnly);

    protected abstract AbstractFieldAdapter createTimeField(InlineFieldView view, DataNode dataNode, String format, Point position, Point size, Font font, Color backgroundColor, Language language, boolean readOnly);

    protected abstract AbstractFieldAdapter createTextField(InlineFieldView view, DataNode dataNode, Point position, Point size, Font font, Color backgroundColor, boolean multiline, boolean password, Align align, Integer maxLength, boolean readOnly);

    protected abstract AbstractFieldAdapter createCheckbox(InlineFieldView view, DataNode dataNode, Color backgroundColor, Language language, Point position, Point size, Font font, boolean readOnly);

    protected abstract AbstractFieldAdapter createPushButton(InlineFieldView view, String title, Point position, Point size, Font font, Color borderColor, boolean readOnly);

    protected abstract AbstractFieldAdapter createSignature(InlineFieldView view, Point position,Point size, Font font);

    /**
     * Subclass hook that applies fresh layout and data to an existing adapter; updateReusedField()
     * has already set the data node on it before this call.
     */
    protected abstract AbstractFieldAdapter updateField(AbstractFieldAdapter field, InlineFieldView view, DataNode dataNode, Point position, Point size, Font font, Color backgroundColor, boolean readOnly);
    
    /**
     * Called by finish() for each adapter that was not added during the pass that just ended.
     */
    protected abstract void removeField(AbstractFieldAdapter field);

    /**
     * Finish the creation of fields.
     * Fields which have not been added again since the last call are removed; the used fields
     * are kept for the next pass.
     */
    public void finish() {
        // An id that was not added at all loses every page's adapter; an id that was added loses
        // only entries whose adapter and page pair was not re-added, using
        // FieldAdapterInfo.equals. For example, if id "x" had adapters on pages 0 and 1 and this
        // pass added it only on page 0, the page-1 adapter is removed.
        for (Map.Entry<String, List<FieldAdapterInfo>> e : mFields.entrySet()) {
            String key = e.getKey();
            List<FieldAdapterInfo> fieldsInfoList = e.getValue();
            if (!mUsedFields.containsKey(key)) {
                for (FieldAdapterInfo fieldAdapterInfo : fieldsInfoList) {
                    removeField(fieldAdapterInfo.getField());
                }
            }
            else {
                List<FieldAdapterInfo> usedFieldsInfoList = mUsedFields.get(key);
                for (FieldAdapterInfo fieldAdapterInfo : fieldsInfoList) {
                    if (!usedFieldsInfoList.contains(fieldAdapterInfo)) {
                        removeField(fieldAdapterInfo.getField());
                    }
                }
            }
        }
        // The used map becomes the known set and a fresh empty map starts the next pass, so
        // calling finish() twice with no add() in between removes every adapter.
        mFields = mUsedFields;
        mUsedFields = new HashMap<String, List<FieldAdapterInfo>>();
    }

    /**
     * Returns true while ContextRegistry yields an InlineFieldManagerValueChangingContext; the
     * delegate pushes one around each forwarded change or confirmation and pops it in a finally
     * block, so this is meant to be queried from inside those callbacks.
     */
    public boolean isValueChanging() {
        InlineFieldManagerValueChangingContext inlineFieldManagerValueChangingContext = ContextRegistry.getInstance().get(InlineFieldManagerValueChangingContext.class);
        if (inlineFieldManagerValueChangingContext != null) {
            return true;
        }
        return false;
    }

    /**
     * Forwards field events to the caller's handler, marking the call with a registry context and
     * turning a radio button switched on into one combined change that also switches off the other
     * buttons of its group.
     */
    private static class ValueChangeHandlerDelegate implements AbstractFieldAdapter.ConfirmableValueChangeHandler {
        private final AbstractFieldAdapter.ValueChangeHandler mDelegate;
        /**
         * Group id to the boolean radio buttons registered for it; stays null until the first
         * registration.
         */
        private HashMap<String, ArrayList<AbstractFieldAdapter>> mButtonGroups;

        ValueChangeHandlerDelegate(AbstractFieldAdapter.ValueChangeHandler delegate) {
            mDelegate = delegate;
        }
        
        @Override
        public void onInvalidValueAdjusted(String message) {
            // Forwarded as is, without pushing the value-changing context.
            mDelegate.onInvalidValueAdjusted(message);
        }
        
        @SuppressWarnings({ "unchecked" })
        @Override
        public void onValueChanged(AbstractFieldAdapter<?> which, Object newValue, Object oldValue) {
            // Pushed before any work and popped in finally, so isValueChanging() is true for the
            // whole forwarded call even if it throws.
            ContextRegistry.getInstance().push(InlineFieldManagerValueChangingContext.class, new InlineFieldManagerValueChangingContext());
            try {
                ArrayList<AbstractFieldAdapter> revertFields = null;
                String group = which.getGroup();
                // Sibling clearing happens only when a grouped button is set to exactly
                // Boolean.TRUE and its group has registered buttons; other changes pass straight
                // through.
                if (group != null && mButtonGroups != null && Boolean.TRUE.equals(newValue)) {
                    ArrayList<AbstractFieldAdapter> fields = mButtonGroups.get(group);
                    if (fields != null) {
                        for (AbstractFieldAdapter field : fields) {
                            // Collects each other button in the group whose current value is TRUE;
                            // the triggering button is skipped by identity.
                            if (field != which && Boolean.TRUE.equals(field.getValue())) {
                                if (revertFields == null) {
                                    revertFields = new ArrayList<AbstractFieldAdapter>();
                                }
                                revertFields.add(field);
                            }
                        }
                    }
                }
                // If no sibling needs clearing, the change is forwarded as a single change.
                if (revertFields == null) {
                    mDelegate.onValueChanged(which, newValue, oldValue);
                }
                else {
                    // Index 0 carries the triggering change and each reverted sibling follows as
                    // TRUE to FALSE. For example, with buttons A, B and C where B is on and A is
                    // switched on: sources [A, B], newValues [TRUE, FALSE], oldValues [A's old
                    // value, TRUE].
                    AbstractFieldAdapter[] sources = new AbstractFieldAdapter[revertFields.size() + 1];
                    Object[] newValues = new Object[revertFields.size() + 1];
                    Object[] oldValues = new Object[revertFields.size() + 1];
                    sources[0] = which;
                    newValues[0] = newValue;
                    oldValues[0] = oldValue;
                    for (int i = 0; i < revertFields.size(); i++) {
                        sources[i + 1] = revertFields.get(i);
                        newValues[i + 1] = Boolean.FALSE;
                        oldValues[i + 1] = Boolean.TRUE;
                    }
                    mDelegate.onMultipleValueChanged(sources, newValues, oldValues);
                }
            } finally {
                ContextRegistry.getInstance().pop(InlineFieldManagerValueChangingContext.class);
            }
        }

        @Override
        public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues, Object[] oldValues) {
            // Plain pass-through wrapped in the same push and pop, with no radio-group handling.
            ContextRegistry.getInstance().push(InlineFieldManagerValueChangingContext.class, new InlineFieldManagerValueChangingContext());
            try {
                mDelegate.onMultipleValueChanged(sources, newValues, oldValues);
            } finally {
                ContextRegistry.getInstance().pop(InlineFieldManagerValueChangingContext.class);
            }
        }

        @Override
        public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources, Object[] newValues, Object[] oldValues, Stack<Runnable> callbacks) {
            ContextRegistry.getInstance().push(InlineFieldManagerValueChangingContext.class, new InlineFieldManagerValueChangingContext());
            try {
                mDelegate.onMultipleValueChanged(sources, newValues, oldValues, callbacks);
            } finally {
                ContextRegistry.getInstance().pop(InlineFieldManagerValueChangingContext.class);
            }
        }

        /**
         * Appends without checking for duplicates, so registering a field twice lists it twice in
         * its group.
         */
        void addRadioButton(String group, AbstractFieldAdapter<?> field) {
            if (mButtonGroups == null) {
                mButtonGroups = new HashMap<>();
            }
            ArrayList<AbstractFieldAdapter> buttons = mButtonGroups.get(group);
            if (buttons == null) {
                buttons = new ArrayList<>();
                mButtonGroups.put(group, buttons);
            }
            buttons.add(field);
        }

        @Override
        public void editingConfirmed(boolean delayed) {
            // Confirmation is only passed on when the wrapped handler supports it; otherwise it is
            // dropped without pushing any context.
            if (mDelegate instanceof AbstractFieldAdapter.ConfirmableValueChangeHandler) {
                ContextRegistry.getInstance().push(InlineFieldManagerValueChangingContext.class, new InlineFieldManagerValueChangingContext());
                try {
                    ((AbstractFieldAdapter.ConfirmableValueChangeHandler)mDelegate).editingConfirmed(delayed);
                } finally {
                    ContextRegistry.getInstance().pop(InlineFieldManagerValueChangingContext.class);
                }
            }
        }
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void onResetValue(final AbstractFieldAdapter<?> source, final Object oldValue) {
            // Forwarded without pushing the value-changing context.
            mDelegate.onResetValue(source, oldValue);
        }
    }
    
    /**
     * Empty marker type; its presence in ContextRegistry is the only signal that isValueChanging()
     * checks.
     */
    public static class InlineFieldManagerValueChangingContext implements Context {
        
    }
    
    /**
     * Pairs an adapter with the page index it was created for; as an inner class each instance
     * belongs to one manager.
     */
    public class FieldAdapterInfo {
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
            // The owning manager takes part in hashing and equality, so entries from different
            // managers never compare equal.
            result = prime * result + getOuterType().hashCode();
            result = prime * result
                    + ((mField == null) ? 0 : mField.hashCode());
            result = prime * result + mPageIndex;
            return result;
        }

        /**
         * Equal when both entries belong to the same manager, hold equal adapters (or both null)
         * and have the same page index; finish() relies on this because the used map holds
         * separate instances, not the ones stored in mFields.
         */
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
            if (mPageIndex != other.mPageIndex)
                return false;
            return true;
        }
        
        private AbstractInlineFieldManager getOuterType() {
            return AbstractInlineFieldManager.this;
        }

        /**
         * Swaps the held adapter; since the adapter takes part in equals and hashCode, this also
         * changes how finish() matches the entry.
         */
        public void updateField(AbstractFieldAdapter field) {
            mField = field;
        }
    }
    
    /**
     * Result of add(): the adapter (null when no widget could be built) and whether it came from
     * an earlier pass rather than being newly created.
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

    /**
     * Reflects only the last finished pass; adapters added since then are not counted until
     * finish() runs.
     */
    public boolean isEmpty() {
        return mFields.isEmpty();
    }
    
    /**
     * Finds the element id whose list holds an adapter equal to the given one and returns "" when
     * there is none; the search does not stop early, so a later match overwrites an earlier one.
     * The argument must be an AbstractFieldAdapter, or the cast throws.
     */
    protected String getFieldId(Object field) {
        String id = "";
        for (Map.Entry<String, List<FieldAdapterInfo>> entry : mFields.entrySet()) {
            AbstractFieldAdapter adapter = (AbstractFieldAdapter)field;
            for (FieldAdapterInfo fieldInfo : entry.getValue()) {
                if (adapter.equals(fieldInfo.getField())) {
                    id = entry.getKey();
                }
            }
        }
        return id;
    }

    /**
     * Returns the adapters of every page registered for the id in the last finished pass, or an
     * empty list for an unknown id; the list is newly built, so changing it leaves the manager's
     * maps untouched.
     */
    protected List<AbstractFieldAdapter> getFieldById(String id) {
        List<AbstractFieldAdapter> result = new ArrayList<AbstractFieldAdapter>();
        List<FieldAdapterInfo> fieldInfoList = mFields.get(id);
        if (fieldInfoList != null) {
            for (FieldAdapterInfo fieldAdapterInfo : fieldInfoList) {
                result.add(fieldAdapterInfo.getField());
            }
            return result;
        }
        else {
            return result;
        }
    }
}
