package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;
import java.util.TreeMap;

/**
 * Operation that changes an expression in a parameter of a part reference.
 */
public class ParamExpressionChangeOperation extends AbstractDataChangeOperation {
    private PartRef mPartReference;

    private String mName;

    /**
     * Index of param in case of multiple params with the same name.
     */
    private Integer mIndex;

    private String mExpression;

    private String mOldExpression;

    /**
     * Used by execute and redo; undo never removes the parameter.
     */
    private boolean mRemoveParamWhenEmptyOnRedo = true;

    /**
     * Placeholder flag of the parameter replaced by the last change, reapplied on undo. It is null
     * when the last change added a new parameter.
     */
    private Boolean mPlaceholder;

    /**
     * Structured parameters removed by the last change by their former index, added again there
     * on undo.
     */
    private Map<Integer, Param> mRemovedStructuredParams = new TreeMap<>();

    /**
     * @param partRef
     *            The {@link PartRef} that has the parameter whose expression
     *            shall be changed.
     * @param name
     *            Name of the parameter
     * @param expression
     *            New expression of the parameter
     * @param oldExpression
     *            Old expression of the parameter (used for doUndo())
     */
    public ParamExpressionChangeOperation(PartRef partRef, String name, String expression, String oldExpression) {
        super(false, null);
        mPartReference = partRef;
        mName = name;
        mExpression = expression;
        mOldExpression = oldExpression;
    }

    /**
     * @param partRef
     *            The {@link PartRef} that has the parameter whose expression
     *            shall be changed.
     * @param name
     *            Name of the parameter
     * @param expression
     *            New expression of the parameter
     * @param oldExpression
     *            Old expression of the parameter (used for doUndo())
     * @param removeParamWhenEmptyOnRedo
     *            When true the parameter will be removed when the expression is
     *            empty (<code>null</code> or empty string). When false the
     *            parameter is not removed but keeped with empty value. The
     *            value is used for invocations of doExecute() and doRedo().
     *            The constructor without this parameter defaults to a value of
     *            true.
     */
    public ParamExpressionChangeOperation(PartRef partRef, String name, String expression, String oldExpression,
            boolean removeParamWhenEmptyOnRedo) {
        this(partRef, name, expression, oldExpression);
        mRemoveParamWhenEmptyOnRedo = removeParamWhenEmptyOnRedo;
    }

    @Override
    public TreePosition getPosition() {
        return new TreePosition(mPartReference);
    }

    @Override
    public boolean isUndoRedoAllowed() {
        return true;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
        Map<Integer, Param> removed = mRemovedStructuredParams;
        changeExpression(dom, mOldExpression, false, mPlaceholder);
        removed.forEach((index, p) -> mPartReference.addParam(index, p));
        return getPosition();
    }

    @Override
    protected TreePosition doExecute(Element dom) throws OperationFailedException {
        // No placeholder is forced here, so the new parameter is not marked as a placeholder.
        changeExpression(dom, mExpression, mRemoveParamWhenEmptyOnRedo, null);
        return getPosition();
    }

    protected void changeExpression(Element dom, String value, boolean removeParamWhenEmpty, Boolean placeholder) throws OperationFailedException {
        if (mPartReference != null) {

            // First removes structured parameters of this name, e.g. "addr[0]" for "addr". This
            // step is skipped when the name itself contains "[".
            cleanStructuredParameters();

            ItemList<Param> params = mPartReference.getParams();
            // The counter advances over every parameter, so mIndex is a position in the whole
            // list. For example, index 2 matches only the third parameter, and only if its name
            // also matches.
            int index = mIndex == null ? 0 : mIndex;
            int counter = 0;
            for (Param param : params) {
                String paramName = param.getName();
                // Names are compared case-insensitively; the stored name of the existing parameter
                // is kept.
                if (mName.equalsIgnoreCase(paramName) && (mIndex == null || index == counter)) {
                    if (removeParamWhenEmpty && (value == null || value.isEmpty())) {
                        mPartReference.removeParam(param);
                    } else {
                        Param newParam;
                        try {
                            // we want to retrieve the placeholder
                            newParam = Param.newParam(paramName, value);
                            if (placeholder != null && placeholder) {
                                newParam.setPlaceholder(true);
                            }
                            // Remembers the flag of the parameter being replaced so undo can
                            // restore it.
                            mPlaceholder = param.isPlaceholder();
                        } catch (SerializationException e) {
                            // A serialization failure while building the parameter aborts the
                            // operation.
                            throw new OperationFailedException(e.getMessage(), e);
                        }

                        mPartReference.replaceParams(param, newParam);
                    }

                    // Only the first match is changed; later parameters with the same name stay
                    // untouched.
                    return;
                }

                counter++;
            }

            // if parameter is not available, but adding is allowed, add it
            if (value != null && value.length() > 0) {
                Param newParam;
                try {
                    newParam = Param.newParam(mName, value);
                    if (placeholder != null && placeholder) {
                        newParam.setPlaceholder(true);
                    }
                    // Null means a later undo will not mark the parameter as a placeholder.
                    mPlaceholder = null;
                } catch (SerializationException e) {
                    throw new OperationFailedException(e.getMessage(), e);
                }
                mPartReference.addParam(newParam);
            }
        }
    }

    private void cleanStructuredParameters() {
        if (!mName.contains("[") && mPartReference != null) {
            ItemList<Param> parameters = mPartReference.getParams();
            String name = mName + "[";
            Map<Integer, Param> toRemove = new TreeMap<>();
            parameters.asList().stream().filter(p -> p.getName() != null && p.getName().startsWith(name))
                    .forEach(p -> toRemove.put(parameters.indexOf(p), p));
            toRemove.values().forEach(mPartReference::removeParam);
            mRemovedStructuredParams = toRemove;
        }
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException {
        changeExpression(dom, mExpression, mRemoveParamWhenEmptyOnRedo, null);
        return getPosition();
    }

    public Integer getIndex() {
        return mIndex;
    }

    public void setIndex(Integer index) {
        mIndex = index;
    }
}
