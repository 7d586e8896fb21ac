/*
 * Holds one target parameter of a logic element as a name script plus an optional expression
 * script. It is filled either by the nested Builder or by the public constructor, which also
 * passes a ForEach to the superclass. The String getters unwrap each script through getScript and
 * return null when the script is absent. After construction, the expression is changed only
 * through the operation returned by changeExpression, which writes the private field directly.
 * Redo must run before undo, because redo captures the value that undo later restores.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/** Defines a target parameter with a name and an expression */
public class TargetParamDef extends AbstractOmsLogicElement {
    private Script mName;
    private Script mExpression; // may be null

    public static class Builder extends AbstractOmsLogicElement.Builder<TargetParamDef> {
        @Override
        protected TargetParamDef createInstance() {
            return new TargetParamDef();
        }

        public Builder setNameScript(String name) {
            // Wraps the plain name in single quotes and marks it as a STRING script, so a name foo
            // is stored as the script text 'foo' and not as an expression to evaluate.
            return setNameScript(new Script("'" + name + "'", null, ScriptType.STRING));
        }

        public Builder setNameScript(Script name) {
            getBuiltInstance().mName = name;
            return this;
        }

        public Builder setExpression(String expression) {
            // Only the first non-empty expression sticks: once an expression is set and isEmpty
            // reports false, later calls leave it unchanged, whereas setExpressionScript(Script)
            // always overwrites.
            if (getBuiltInstance().mExpression == null || getBuiltInstance().mExpression.isEmpty()) {
                getBuiltInstance().mExpression = Script.fromString(expression);
            }
            return this;
        }

        public Builder setExpressionScript(Script expression) {
            getBuiltInstance().mExpression = expression;
            return this;
        }

        /**
         * Despite its name, this delegates to setExpression and so keeps the same first-value-wins
         * rule.
         */
        public Builder setExpressionScript(String elementText) {
            return setExpression(elementText);
        }

    }

    /**
     * Used by the Builder, which fills the fields after creating the instance.
     */
    private TargetParamDef() {
    }

    public TargetParamDef(Script nameScript, Script expressionScript, ForEach forEach) {
        super(forEach);
        mName = nameScript;
        mExpression = expressionScript;
    }

    /** Returns the name; may be null */
    public String getName() {
        // For a name set through setNameScript(String), this returns the quoted text, for example
        // 'foo' rather than foo.
        return mName == null ? null : mName.getScript();
    }

    /** Returns the name expression; may be null */
    @Attribute(name="name")
    public Script getNameScript() {
        return mName;
    }

    /** Returns the expression; may be null */
    public String getExpression() {
        return mExpression == null ? null : mExpression.getScript();
    }

    /** The expression; may be null */
    public Script getExpressionScript() {
        return mExpression;
    }

    /*==============================================================================================
     * Operations
     *============================================================================================*/

    /** Returns an operation for changing the expression */
    public Operation changeExpression(TreePosition position, String value) {
        // Nothing changes here; the expression is replaced only when the returned operation is
        // run.
        return new ChangeTargetParamDefExpressionOperation(position, value, this);
    }

    /** Handles changing of the expression */
    public static class ChangeTargetParamDefExpressionOperation extends AbstractOperation {
        private Script mNewExpression;
        private Script mOriginalExpression;
        private TargetParamDef mTargetParamDef;

        public ChangeTargetParamDefExpressionOperation(TreePosition position, String value, TargetParamDef targetParamDef) {
            super(false, position);
            // The value is parsed once, at construction, so every redo after an undo reapplies the
            // same Script object.
            mNewExpression = Script.fromString(value);
            mTargetParamDef = targetParamDef;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // Restores the value captured by the most recent doRedo; if undo ran before any redo,
            // it would set the expression to null.
            mTargetParamDef.mExpression = mOriginalExpression;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            // Capturing the current expression on each redo lets undo restore whatever was present
            // just before this operation last applied.
            mOriginalExpression = mTargetParamDef.getExpressionScript();
            mTargetParamDef.mExpression = mNewExpression;
            return getPosition();
        }
    }

    @Override
    public String toString() {
        return "TargetParamDef(" + mName + ", " + mExpression + ")";
    }
}
