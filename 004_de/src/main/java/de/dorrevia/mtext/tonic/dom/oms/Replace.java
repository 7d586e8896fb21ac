/*
 * Holds one replace rule of output settings: the from and to scripts, a type defaulting to INSERT,
 * a scope defaulting to ALL, an optional ForEach, and a flag that marks the to value as a
 * parameter. Instances come from the Builder or from the full constructor, and the @Attribute
 * getters expose the serialized attributes. Edits go through three operation classes, which
 * overwrite the fields of the Replace directly on redo and undo.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class Replace {
    private Script mFrom;
    private Script mTo;
    /**
     * These defaults only survive through the private constructor used by the Builder; the public
     * constructor overwrites them with its arguments, null included.
     */
    private ReplaceType mType = ReplaceType.INSERT;
    private ReplaceScope mScope = ReplaceScope.ALL;
    private ForEach mForEach;
    private boolean mReplaceToParameter;

    private Replace() {
    }

    public Replace(Script fromScript, Script toScript, ReplaceType type, ReplaceScope scope, ForEach forEach, boolean replaceToParameter) {
        mFrom = fromScript;
        mTo = toScript;
        mType = type;
        mScope = scope;
        mForEach = forEach;
        mReplaceToParameter = replaceToParameter;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Plain script text, or null when no from script is set.
     */
    public String getFrom() {
        return mFrom == null ? null : mFrom.getScript();
    }

    @Attribute(name = "from")
    public Script getFromScript() {
        return mFrom;
    }

    public String getTo() {
        return mTo == null ? null : mTo.getScript();
    }

    @Attribute(name = "to")
    public Script getToScript() {
        return mTo;
    }

    @Attribute
    public ReplaceType getType() {
        return mType;
    }

    @Attribute
    public ReplaceScope getScope() {
        return mScope;
    }

    public ForEach getForEach() {
        return mForEach;
    }

    @Attribute
    public boolean isReplaceToParameter() {
        return mReplaceToParameter;
    }

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Replace> {
        @Override
        protected Replace createInstance() {
            return new Replace();
        }

        public Builder setFrom(String replaceFrom) {
            getBuiltInstance().mFrom = Script.fromString(replaceFrom);
            return this;
        }

        /**
         * The String overloads convert through Script.fromString, just like setFrom and setTo.
         */
        public Builder setFromScript(String replaceFrom) {
            return setFrom(replaceFrom);
        }

        public Builder setFromScript(Script replaceFrom) {
            getBuiltInstance().mFrom = replaceFrom;
            return this;
        }

        public Builder setTo(String replaceTo) {
            getBuiltInstance().mTo = Script.fromString(replaceTo);
            return this;
        }

        public Builder setToScript(String replaceTo) {
            return setTo(replaceTo);
        }

        public Builder setToScript(Script replaceTo) {
            getBuiltInstance().mTo = replaceTo;
            return this;
        }

        public Builder setType(ReplaceType replaceType) {
            getBuiltInstance().mType = replaceType;
            return this;
        }

        public Builder setScope(ReplaceScope replaceScope) {
            getBuiltInstance().mScope = replaceScope;
            return this;
        }

        public Builder setForEach(ForEach forEach) {
            getBuiltInstance().mForEach = forEach;
            return this;
        }

        /**
         * A null argument leaves the current value unchanged, which is false unless set before.
         */
        public Builder setReplaceToParameter(Boolean replaceToParameter) {
            if (replaceToParameter != null) {
                getBuiltInstance().mReplaceToParameter = replaceToParameter;
            }
            return this;
        }
    }

    /**
     * Captures the current ForEach when constructed and builds the new one from the expression.
     * Redo installs the new one and undo restores the captured one. Because the old value is read
     * at construction, the operation should be created just before it is applied.
     */
    public static class ChangeForEachOperation extends AbstractOperation {

        private Replace mReplace;

        private ForEach mOldForEach;
        private ForEach mNewForEach;

        public ChangeForEachOperation(TreePosition position, String newForEachExpression, Replace replace) {
            super(false, position);

            mReplace = replace;

            mOldForEach = replace.getForEach();

            mNewForEach = ForEach.builder().setScript(newForEachExpression).build();
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            mReplace.mForEach = mOldForEach;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            mReplace.mForEach = mNewForEach;
            return getPosition();
        }
    }

    /**
     * Unlike the other operations, this one captures the original to script inside doRedo, just
     * before overwriting it. Undo therefore restores the value seen at the last redo, which means
     * a redo must run before an undo.
     */
    public static class ChangeReplaceToOperation extends AbstractOperation {

        private Script mNewValue;

        private Script mOriginalValue;

        private Replace mReplace;

        public ChangeReplaceToOperation(TreePosition position, String value, Replace replace) {
            super(false, position);

            mNewValue = Script.fromString(value);
            mReplace = replace;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            mReplace.mTo = mOriginalValue;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            mOriginalValue = mReplace.getToScript();
            mReplace.mTo = mNewValue;
            return getPosition();
        }
    }

    /**
     * Captures the original from script at construction; redo sets the new script and undo puts
     * the captured one back.
     */
    public static class ChangeFromOperation extends AbstractOperation {

        private Replace mReplace;

        private Script mNewValue;

        private Script mOriginalValue;

        public ChangeFromOperation(TreePosition position, String value, Replace replace) {
            super(false, position);

            mReplace = replace;

            mNewValue = Script.fromString(value);

            mOriginalValue = mReplace.getFromScript();
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            mReplace.mFrom = mOriginalValue;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            mReplace.mFrom = mNewValue;
            return getPosition();
        }
    }

    /**
     * These factories only create the operations; nothing changes until the operation's redo runs.
     */
    public Operation changeForEach(TreePosition position, String newExpression) {
        return new ChangeForEachOperation(position, newExpression, this);
    }

    public Operation changeReplaceTo(TreePosition position, String value) {
        return new ChangeReplaceToOperation(position, value,this);
    }

    public Operation changeFrom(TreePosition position, String newFromValue) {
        return new ChangeFromOperation(position, newFromValue,this);
    }


}
