/*
 * Keeps one active in-place editing field and at most one proposed field over span data views. A
 * subclass supplies the concrete widgets through the create methods. showInplaceField first drops
 * an active field that is not editing, and reuses it when asked for the same data view. Otherwise
 * it builds a new field from the node definition's field type and hands it the shared value change
 * handler. If the active field is still editing, the new field is only proposed, and its focus
 * callback later promotes it through onFieldFocused.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.ui.common.InplaceFieldAdapter;
import de.dorrevia.mtext.tonic.view.SpanDataView;

public abstract class AbstractInplaceFieldManager extends AbstractControllerEventListener {
    private final ValueChangeHandler mValueChangeHandler;
    private final Language mLanguage;
    private InplaceFieldAdapter mAdapter;
    /**
     * A field shown while the active one is still editing; it waits here with mProposedParameter
     * until its focus callback promotes it or hideInplaceField discards it.
     */
    private InplaceFieldAdapter mProposedAdapter;
    private EditDataParameter mParameter;
    private EditDataParameter mProposedParameter;

    public AbstractInplaceFieldManager(ValueChangeHandler valueChangeHandler, Language editingLanguage) {
        mLanguage = editingLanguage;
        mValueChangeHandler = valueChangeHandler;
    }

    public InplaceFieldAdapter showInplaceField(DataNode dataNode, Object context, EditDataParameter parameter, Language language,
                                                boolean condition) {
        // An active field that is not editing is hidden and cleared here, so the reuse check below
        // can only match a field still being edited; mParameter is not cleared by this step.
        hideAdapter();
        // Data views are compared by identity, not equals; parameter must be non-null because its
        // data view is read here and in createAdapter.
        if (mAdapter != null && mParameter != null && mParameter.getDataView() == parameter.getDataView())
            return mAdapter;                // do not change if already opened on the same data view
        if (mProposedAdapter != null) {
            mProposedAdapter.hide();        // hide a previously proposed adapter
            mProposedAdapter = null;
            mProposedParameter = null;
        }
        // A null language falls back to the editing language given to the constructor.
        InplaceFieldAdapter adapter = createAdapter(dataNode, context, parameter, language != null ? language : mLanguage, condition);
        // createAdapter returns null when the definition has no data type; then neither pair of
        // fields changes and null is returned.
        if (adapter != null) {
            adapter.setValueChangeHandler(mValueChangeHandler);
            adapter.show();
            // mAdapter can only be non-null here if it is still editing, since hideAdapter cleared
            // it otherwise and the same-view case returned above; the new field therefore becomes
            // the proposed one.
            if (mAdapter != null) {
                adapter.setFocusHandler(() -> onFieldFocused());
                mProposedAdapter = adapter;
                mProposedParameter = parameter;
            } else {
                mAdapter = adapter;
                mParameter = parameter;
            }
        }
        return adapter;
    }

    /**
     * An editing field is never hidden here, so user input in progress is kept.
     */
    private void hideAdapter() {
        if (mAdapter != null && !mAdapter.isEditing()) {
            mAdapter.hide();
            mAdapter = null;
        }
    }

    /**
     * Promotes the proposed field only if the active one is no longer editing. Otherwise
     * hideAdapter keeps it and the proposed field stays proposed.
     */
    private void onFieldFocused() {                 // set proposed adapter triggered by focus of inplace field
        hideAdapter();
        // Promotion happens only when hideAdapter actually cleared the active field; the proposed
        // pair then moves into the active pair and its slots are emptied.
        if (mAdapter == null && mProposedAdapter != null) {
            mAdapter = mProposedAdapter;
            mParameter = mProposedParameter;
            mProposedAdapter = null;
            mProposedParameter = null;
        }
    }

    /**
     * The parameter arrives as Object and is cast to EditDataParameter, so any other type fails
     * with ClassCastException; the text field factory gets the raw object, the other factories get
     * the span data view's element id.
     */
    private InplaceFieldAdapter createAdapter(DataNode dataNode, Object context, Object o, Language language,
                                              boolean condition) {
        InplaceFieldAdapter adapter = null;
        AbstractDataNodeDef nodeDef = dataNode.getDefinition();
        EditDataParameter parameter = (EditDataParameter) o;
        SpanDataView spanDataView = parameter.getDataView();
        // create editor
        DataType dataType = nodeDef.getDataType();
        if (dataType != null) {
            DataNodeValidation.DataNodeFieldType fieldType = nodeDef.getFieldType();
            // A COMBOBOX whose validation type is neither LIST nor DATA_NODE is turned into an
            // EDITFIELD, so such a node gets a text field instead of a combo box.
            if (fieldType == DataNodeValidation.DataNodeFieldType.COMBOBOX) {
                DataNodeValidation.ValidationType validationType = dataNode.getDefinition().getValidation().getValidationType();
                boolean checkBox = validationType != DataNodeValidation.ValidationType.LIST && validationType != DataNodeValidation.ValidationType.DATA_NODE;
                if (checkBox)
                    fieldType = DataNodeValidation.DataNodeFieldType.EDITFIELD;
            }
            // A field type with no case leaves adapter null.
            switch (fieldType) {
                case EDITFIELD -> adapter = createTextField(dataNode, context, o, language, condition);
                case COMBOBOX -> adapter = createComboBox(dataNode, context, language, condition, spanDataView.getElementId());
                case DATEFIELD -> adapter = createDateField(dataNode, context, language, condition, spanDataView.getElementId());
                case DATETIMEFIELD -> adapter = createDateTimeField(dataNode, context, language, condition, spanDataView.getElementId());
                case TIMEFIELD -> adapter = createTimeField(dataNode, context, language, condition, spanDataView.getElementId());
                case CHECKBOX -> adapter = createCheckBox(dataNode, context, language, condition, spanDataView.getElementId());
            }
        }
        return adapter;
    }

    protected abstract InplaceFieldAdapter createTextField(DataNode dataNode, Object context, Object o, Language language,
                                                           boolean condition);

    protected abstract InplaceFieldAdapter createComboBox(DataNode dataNode, Object context, Language language,
                                                          boolean condition, String elementId);

    protected abstract InplaceFieldAdapter createDateField(DataNode dataNode, Object context, Language language,
                                                           boolean condition, String elementId);

    protected abstract InplaceFieldAdapter createDateTimeField(DataNode dataNode, Object context, Language language,
                                                               boolean condition, String elementId);

    protected abstract InplaceFieldAdapter createCheckBox(DataNode dataNode, Object context, Language language,
                                                          boolean condition, String elementId);

    protected abstract InplaceFieldAdapter createTimeField(DataNode dataNode, Object context, Language language,
                                                           boolean condition, String elementId);

    /**
     * The active field is cleared only when its hide() returns true, otherwise it stays active;
     * the proposed field is always hidden and cleared.
     */
    public void hideInplaceField() {
        if (mAdapter != null && mAdapter.hide()) {
            mAdapter = null;
        }
        if (mProposedAdapter != null) {
            mProposedAdapter.hide();
            mProposedAdapter = null;
            mProposedParameter = null;
        }
    }

    public InplaceFieldAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Does nothing when no field is active; a proposed field is not focused.
     */
    public void focusInplaceField(Object context) {
        if (mAdapter != null)
            mAdapter.focus(context);
    }

    public EditDataParameter getParameter() {
        return mParameter;
    }

    public interface FocusHandler {
        void onFocused();
    }

    /**
     * The one handler given to the constructor is set on every field this manager creates.
     */
    public interface ValueChangeHandler {
        void onValueChanged(DataNode dataNode, Object context, Object value);
    }
}
