/*
 * Undoable operation that sets, replaces or removes a named parameter of a part reference. Execute
 * and redo apply the new expression, and undo reapplies the old one and then reinserts any
 * structured parameters the change removed. A change to a plain name without '[' first removes
 * every parameter named like name[...] and remembers each by its index. The matching parameter is
 * replaced with a newly built Param, and if none matches and the value is non-empty, a new
 * parameter is appended.
 */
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
 * Special operation for changing the expression of a parameter
 */
public class ParamExpressionChangeOperation extends AbstractDataChangeOperation {
    private PartRef mPartReference;
    private String mName;
    private String mExpression;
    private String mOldExpression;
    /**
     * Position in the full parameter list, not among same-named ones, and the parameter there must
     * also match the name; null means the first parameter with a matching name.
     */
    private Integer mIndex;
    /**
     * Controls whether a null or empty value on execute and redo removes the matching parameter
     * instead of storing an empty one; undo passes false and so never removes.
     */
    private boolean mRemoveParamWhenEmptyOnRedo = true;
    /**
     * Placeholder flag of the parameter replaced by the last change, or null when that change
     * appended a new one; undo passes it on so a restored parameter can be marked as a placeholder
     * again.
     */
    private Boolean mPlaceholder;
    /**
     * Structured parameters removed by the last change by their former index. Undo adds them back
     * there.
     */
    private Map<Integer, Param> mRemovedStructuredParams = new TreeMap<>();

    public ParamExpressionChangeOperation(PartRef partRef, String name, String expression, String oldExpression) {
        super(false, null);
        mPartReference = partRef;
        mName = name;
        mExpression = expression;
        mOldExpression = oldExpression;
    }

    public ParamExpressionChangeOperation(PartRef partRef, String name, String expression, String oldExpression, boolean removeParamWhenEmptyOnRedo) {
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
        // Captured before changeExpression, because cleanStructuredParameters inside it replaces
        // mRemovedStructuredParams with whatever it removes during this undo.
        Map<Integer, Param> removed = mRemovedStructuredParams;
        changeExpression(dom, mOldExpression, false, mPlaceholder);
        // TreeMap iteration reinserts from the lowest former index upward, so each earlier insert
        // rebuilds the positions that the later indexes were recorded against.
        removed.forEach((index, p) -> mPartReference.addParam(index, p));
        return getPosition();
    }

    @Override
    protected TreePosition doExecute(Element dom) throws OperationFailedException {
        changeExpression(dom, mExpression, mRemoveParamWhenEmptyOnRedo, null);
        return getPosition();
    }

    protected void changeExpression(Element dom, String value, boolean removeParamWhenEmpty, Boolean placeholder) throws OperationFailedException {
        if (mPartReference != null) {
            cleanStructuredParameters();
            ItemList<Param> params = mPartReference.getParams();
            int index = mIndex == null ? 0: mIndex;
            int counter = 0;
            for(Param param: params) {
                String paramName = param.getName();
                // Names compare case-insensitively, and the replacement keeps the existing
                // parameter's spelling of the name.
                if (mName.equalsIgnoreCase(paramName)) {
                    if (mIndex == null || index == counter) {
                        if (removeParamWhenEmpty && (value == null || value.isEmpty())) {
                            mPartReference.removeParam(param);
                        } else {
                            Param newParam;
                            try {
                                newParam = Param.newParam(paramName, value);
                                if (placeholder != null && placeholder) {
                                    newParam.setPlaceholder(true);
                                }
                                mPlaceholder = param.isPlaceholder();
                            } catch (SerializationException e) {
                                throw new OperationFailedException(e.getMessage(), e);
                            }
                            mPartReference.replaceParams(param, newParam);
                        }
                        // Only one parameter is changed per call, even when several share the
                        // name.
                        return;
                    }
                }
                counter++;
            }
            // No parameter matched: a null or empty value adds nothing, otherwise the parameter is
            // appended at the end.
            if (value != null && value.length() > 0) {
                Param newParam;
                try {
                    newParam = Param.newParam(mName, value);
                    if (placeholder != null && placeholder) {
                        newParam.setPlaceholder(true);
                    }
                    mPlaceholder = null;
                } catch (SerializationException e) {
                    throw new OperationFailedException(e.getMessage(), e);
                }
                mPartReference.addParam(newParam);
            }
        }
    }

    private void cleanStructuredParameters() {
        // Easy check whether a '[' occurs in this name. If not, the changed parameter is a simple one and the
        // old structured parameters of the same name are removed.
        if (!mName.contains("[")) {
            if (mPartReference != null) {
                ItemList<Param> parameters = mPartReference.getParams();
                String name = mName + "[";
                Map<Integer, Param> toRemove = new TreeMap<>();
                // For name a, parameters a[0] and a[1] at list positions 2 and 3 are recorded as
                // {2=a[0], 3=a[1]}; all indexes are taken before anything is removed.
                parameters.asList().stream().filter(p -> p.getName() != null && p.getName().startsWith(name)).forEach(p -> toRemove.put(parameters.indexOf(p), p));
                toRemove.values().stream().forEach(mPartReference::removeParam);
                mRemovedStructuredParams = toRemove;
            }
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
