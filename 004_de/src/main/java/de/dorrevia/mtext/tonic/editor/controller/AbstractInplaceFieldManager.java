package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.ui.common.InplaceFieldAdapter;
import de.dorrevia.mtext.tonic.view.SpanDataView;

/**
 * Shows an inplace field of the various data types.
 */
public abstract class AbstractInplaceFieldManager extends AbstractControllerEventListener {
    /**
     * Value change handler
     */
    public interface ValueChangeHandler {
        void onValueChanged(DataNode dataNode, Object widget, Object value);
    }

    /**
     * Focus handler
     */
    public interface FocusHandler {
        void onFocused();
    }

    private final ValueChangeHandler mValueChangeHandler;

    private final Language mLanguage;

    /** Adapter of currently visible inplace-field instance; <code>null</code> if no instance is visible */
    private InplaceFieldAdapter mAdapter;

    /** Adapter that has been created during one of the focus-events of the inplace-field instance visible at this time */
    private InplaceFieldAdapter mProposedAdapter;

    /** Parameter used for currently visible inplace field instance */
    private EditDataParameter mParameter;
    /** Parameter of the adapter that is pending from one of the focus events of the inplace-field instance visible at this time */
    private EditDataParameter mProposedParameter;

    /**
     * Creates a new inplace editor manager
     *
     * @param handler valueChangeHandler
     * @param language fallback language (used when no language was passed to {@link #showInplaceField(DataNode, Object, EditDataParameter, Language, boolean)}
     *                 when an inplace field is shown)
     */
    public AbstractInplaceFieldManager(ValueChangeHandler handler, Language language) {
        mLanguage = language;
        mValueChangeHandler = handler;
    }

    /**
     * Shows an adapter for given inplaceData
     * @param dataNode definition of data
     * @param widget parent widget of the inplace Field (for SWT)
     * @param parameter caller-specific parameter to access the attributes
     *                  (e.g. the widget to access in a SpanEventListener, the SpanContentType and  the SpanDataView)
     * @param language language specification
     * @param readOnly reduced in functionality
     */
    public InplaceFieldAdapter showInplaceField(DataNode dataNode, Object widget, EditDataParameter parameter, Language language, boolean readOnly) {
        // Hide the current adapter first. It survives this call only while it is being edited.
        hideAdapter();
        // An adapter that survived because it is being edited, and that belongs to the same data
        // view, is returned as is. No second field is created for it. The parameter must not be
        // null here.
        if (mAdapter != null && mParameter != null && mParameter.getDataView() == parameter.getDataView()) {
            return mAdapter;
        }
        // At most one proposed adapter is pending. Any proposal from an earlier call is hidden and
        // dropped before a new one is made.
        if (mProposedAdapter != null) {
            mProposedAdapter.hide();
            mProposedAdapter = null;
            mProposedParameter = null;
        }
        // A null language falls back to the language given to the constructor.
        InplaceFieldAdapter inplaceFieldAdapter = createAdapter(dataNode, widget, parameter, language == null ? mLanguage : language, readOnly);
        // A null adapter means the data type is undefined or the field type has no factory. The
        // fields stay as they are and null is returned.
        if (inplaceFieldAdapter != null) {
            inplaceFieldAdapter.setValueChangeHandler(mValueChangeHandler);
            inplaceFieldAdapter.show();
            // While an edited adapter is still current, the new one is only proposed. It becomes
            // current when it reports focus through onFieldFocused. Otherwise it becomes current
            // at once.
            if (mAdapter != null) {
                inplaceFieldAdapter.setFocusHandler(this::onFieldFocused);
                mProposedAdapter = inplaceFieldAdapter;
                mProposedParameter = parameter;
            } else {
                mAdapter = inplaceFieldAdapter;
                mParameter = parameter;
            }
        }
        return inplaceFieldAdapter;
    }

    /**
     * Hides adapter if there is one and it is not being edited
     */
    private void hideAdapter() {
        // Only mAdapter is cleared here. mParameter keeps its old value until a new adapter
        // becomes current.
        if (mAdapter != null && !mAdapter.isEditing()) {
            mAdapter.hide();
            mAdapter = null;
        }
    }

    /**
     * Focus handler method. Hides the old adapter if it is not being edited. If an adapter was created during a focus event,
     * it becomes the current adapter.
     */
    private void onFieldFocused() {
        // The old adapter is hidden before the proposal is promoted, so the check sees the adapter
        // that was current at focus time. The proposal is promoted even when the old adapter is
        // kept because it is being edited.
        hideAdapter();
        if (mProposedAdapter != null) {
            mAdapter = mProposedAdapter;
            mParameter = mProposedParameter;
            mProposedAdapter = null;
            mProposedParameter = null;
        }
    }

    /**
     * Create adapter
     * @param dataNode definition of data
     * @param widget parent widget of the inplace Field (for SWT)
     * @param parameter caller-specific parameter to access the attributes
     *                  (e.g. the widget to access in a SpanEventListener, the SpanContentType and  the SpanDataView)
     * @param language language specification
     * @param readOnly reduced in functionality
     */
    private InplaceFieldAdapter createAdapter(DataNode dataNode, Object widget, Object parameter, Language language, boolean readOnly) {
        AbstractDataNodeDef dataNodeDef = dataNode.getDefinition();
        // The parameter must be an EditDataParameter, or the cast throws. Its data view supplies
        // the element id for every field type except the text field.
        SpanDataView dataView = ((EditDataParameter) parameter).getDataView();
        DataType dataType = dataNodeDef.getDataType();
        // Skip fields with undefined datatype
        if (dataType != null) {
            DataNodeValidation.DataNodeFieldType dataNodeFieldType = dataNodeDef.getFieldType();
            // Use edit-field if no list-entries are defined
            if (dataNodeFieldType == DataNodeValidation.DataNodeFieldType.COMBOBOX) {
                DataNodeValidation.ValidationType validationType = dataNode.getDefinition().getValidation().getValidationType();
                boolean useDropdown = (validationType == DataNodeValidation.ValidationType.LIST || validationType == DataNodeValidation.ValidationType.DATA_NODE);
                if (!useDropdown) {
                    dataNodeFieldType = DataNodeValidation.DataNodeFieldType.EDITFIELD;
                }
            }
            // Field types not listed here return null. A null field type makes the switch throw a
            // NullPointerException.
            switch (dataNodeFieldType) {
                // Only the text field gets the whole parameter. The other factories get just the
                // element id of the data view.
                case EDITFIELD: return createTextField(dataNode, widget, parameter, language, readOnly);
                case COMBOBOX: return createComboBox(dataNode, widget, language, readOnly, dataView.getElementId());
                case CHECKBOX: return createCheckBox(dataNode, widget, language, readOnly, dataView.getElementId());
                case DATEFIELD: return createDateField(dataNode, widget, language, readOnly, dataView.getElementId());
                case DATETIMEFIELD: return createDateTimeField(dataNode, widget, language, readOnly, dataView.getElementId());
                case TIMEFIELD: return createTimeField(dataNode, widget, language, readOnly, dataView.getElementId());
            }
        }
        return null;
    }

    /**
     * Hides last shown adapter if there is one
     */
    public void hideInplaceField() {
        // The current adapter is forgotten only if its hide() returns true. Otherwise it stays
        // current. A pending proposal is always hidden and dropped.
        if (mAdapter != null && mAdapter.hide()) {
            mAdapter = null;
        }
        if (mProposedAdapter != null) {
            mProposedAdapter.hide();
            mProposedAdapter = null;
            mProposedParameter = null;
        }
    }

    /**
     * Returns the adapter
     * @return the adapter
     */
    public InplaceFieldAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Gives focus to inplace field adapter
     * @param dataControl control
     */
    public void focusInplaceField(Object dataControl) {
        if (mAdapter != null) {
            mAdapter.focus(dataControl);
        }
    }

    /**
     * Returns parameter that was used to create the currently visible adapter
     * @return parameter that was used to create the currently visible adapter
     */
    public EditDataParameter getParameter() {
        return mParameter;
    }

    /**
     * Creates a new text field of given given style
     * @param dataNode definition of data
     * @param widget parent widget of the inplace Field (for SWT)
     * @param parameter caller-specific parameter to access the attributes
     *                  (e.g. the widget to access in a SpanEventListener, the SpanContentType and  the SpanDataView)
     * @param language language specification
     * @param readOnly reduced in functionality
     * @return the adapter
     */
    protected abstract InplaceFieldAdapter createTextField(DataNode dataNode, Object widget, Object parameter, Language language, boolean readOnly);

    /**
     * Create a combo box field
     * @param dataNode definition of data
     * @param widget parent widget of the inplace Field (for SWT)
     * @param language language specification
     * @param readOnly reduced in functionality
     * @param elementId If a widget has to be referenced by the test automation, the elementId has to be set. It will be assigned to the widget if it is not null.
     * @return the adapter
     */
    protected abstract InplaceFieldAdapter createComboBox(DataNode dataNode, Object widget,
            Language language, boolean readOnly, String elementId);

    /**
     * Creates a new date field of given given style
     * @param dataNode definition of data
     * @param widget parent widget of the inplace Field (for SWT)
     * @param language language specification
     * @param readOnly reduced in functionality
     * @param elementId If a widget has to be referenced by the test automation, the elementId has to be set. It will be assigned to the widget if it is not null.
     * @return the adapter
     */
    protected abstract InplaceFieldAdapter createDateField(DataNode dataNode, Object widget,
            Language language, boolean readOnly, String elementId);

    /**
     * Creates a new check box field of given given style
     * @param dataNode definition of data
     * @param widget parent widget of the inplace Field (for SWT)
     * @param language language specification
     * @param readOnly reduced in functionality
     * @param elementId If a widget has to be referenced by the test automation, the elementId has to be set. It will be assigned to the widget if it is not null.
     * @return the adapter
     */
    protected abstract InplaceFieldAdapter createCheckBox(DataNode dataNode, Object widget,
                                                            Language language, boolean readOnly, String elementId);

    /**
     * Creates a new date-time field of given given style
     * @param dataNode definition of data
     * @param widget parent widget of the inplace Field (for SWT)
     * @param language language specification
     * @param readOnly reduced in functionality
     * @param elementId If a widget has to be referenced by the test automation, the elementId has to be set. It will be assigned to the widget if it is not null.
     * @return the adapter
     */
    protected abstract InplaceFieldAdapter createDateTimeField(DataNode dataNode, Object widget,
            Language language, boolean readOnly, String elementId);

    /**
     * Creates a new time field of given given style
     * @param dataNode definition of data
     * @param widget parent widget of the inplace Field (for SWT)
     * @param language language specification
     * @param readOnly reduced in functionality
     * @param elementId If a widget has to be referenced by the test automation, the elementId has to be set. It will be assigned to the widget if it is not null.
     * @return the adapter
     */
    protected abstract InplaceFieldAdapter createTimeField(DataNode dataNode, Object widget,
            Language language, boolean readOnly, String elementId);

}
