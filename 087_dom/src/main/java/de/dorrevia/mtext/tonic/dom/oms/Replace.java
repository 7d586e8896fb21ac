/*
 * Describes one text replacement: from and to scripts, a replace type, a scope, an optional
 * for-each and a flag that marks the 'to' value as a parameter. Instances come from the public
 * constructor or the Builder, and the getters carry serialization attributes. Three nested
 * undoable operations change 'to', 'from' and the for-each in place by writing the private fields.
 * Each redo applies a new value and each undo restores a stored one. The three helper methods only
 * create these operations, so a caller must execute them to change anything.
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
	 * Defaults, INSERT and ALL, apply when the Builder never sets type or scope.
	 */
	private ReplaceType mType = ReplaceType.INSERT;
	private ReplaceScope mScope = ReplaceScope.ALL;
	private ForEach mForEach;
	private boolean mReplaceToParameter; 

	private Replace() {
		super();
	}
	
	public Replace(Script fromScript, Script toScript, ReplaceType type, ReplaceScope scope, ForEach forEach,
			boolean replaceToParameter) {
		super();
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

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Replace> {
		@Override
		protected Replace createInstance() {
			return new Replace();
		}

		public Builder setFrom(String replaceFrom) {
			super.getBuiltInstance().mFrom = Script.fromString(replaceFrom);
			return this;
		}

		/**
		 * String overloads wrap the text with Script.fromString.
		 */
		public Builder setFromScript(String replaceFrom) {
			return setFrom(replaceFrom);
		}

		public Builder setFromScript(Script replaceFrom) {
			super.getBuiltInstance().mFrom = replaceFrom;
			return this;
		}

		public Builder setTo(String replaceTo) {
			super.getBuiltInstance().mTo = Script.fromString(replaceTo);
			return this;
		}

		public Builder setToScript(String replaceTo) {
			return setTo(replaceTo);
		}

		public Builder setToScript(Script replaceTo) {
			super.getBuiltInstance().mTo = replaceTo;
			return this;
		}

		public Builder setType(ReplaceType replaceType) {
			super.getBuiltInstance().mType = replaceType;
			return this;
		}

		public Builder setScope(ReplaceScope replaceScope) {
			super.getBuiltInstance().mScope = replaceScope;
			return this;
		}

		public Builder setForEach(ForEach forEach) {
			super.getBuiltInstance().mForEach = forEach;
			return this;
		}

		public Builder setReplaceToParameter(Boolean replaceToParameter) {
			// A null argument leaves the current value unchanged, which is false unless set
			// earlier.
			if (replaceToParameter != null) {
				super.getBuiltInstance().mReplaceToParameter = replaceToParameter;
			}
			return this;
		}
	}

	public String getFrom() {
		// The string getters unwrap the script and return null when no script is set.
		return mFrom == null ? null : mFrom.getScript();
	}

	@Attribute(name="from")
	public Script getFromScript() {
		return mFrom;
	}

	public String getTo() {
		return mTo == null ? null : mTo.getScript();
	}

	@Attribute(name="to")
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

	/**
	 * Only creates the operation; the for-each is replaced when it is executed.
	 */
	public Operation changeForEach(TreePosition position, String newExpression) {
		return new ChangeForEachOperation(position, newExpression, this);
	}

	public Operation changeReplaceTo(TreePosition position, String value) {
		return new ChangeReplaceToOperation(position, value, this);
	}

	public Operation changeFrom(TreePosition position, String newValue) {
		return new ChangeFromOperation(position, newValue, this);
	}

	public static class ChangeReplaceToOperation extends AbstractOperation {
		private Script mNewValue;
		private Script mOriginalValue;
		private Replace mReplace;

		/**
		 * Creates a new ChangeReplaceToOperation instance.
		 * @param position the position of the part which will be modified
		 * @param value the new value of the 'replace to' value
		 * @param replace the replace instance
		 */
		public ChangeReplaceToOperation(TreePosition position, String value, Replace replace) {
			super(false, position);
			mNewValue = Script.fromString(value);
			mReplace = replace;
		}
		
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Restores the value saved by the last doRedo.
			mReplace.mTo = mOriginalValue;
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// The original is captured on every redo, so undo returns whatever 'to' held just
			// before the latest redo.
			mOriginalValue = mReplace.getToScript();
			mReplace.mTo = mNewValue;
			return getPosition();
		}
	}

	public static class ChangeFromOperation extends AbstractOperation {
		private Replace mReplace;
		private Script mNewValue;
		private Script mOriginalValue;

		/**
		 * Creates a new ChangeFromOperation instance.
		 * @param position the position of the part which will be modified
		 * @param value the new value of the 'replace from' value
		 * @param replace the replace instance
		 */
		public ChangeFromOperation(TreePosition position, String value, Replace replace) {
			super(false, position);
			mReplace = replace;
			mNewValue = Script.fromString(value);
			// Unlike the 'to' operation, the original is captured at construction time.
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
	
	public static class ChangeForEachOperation extends AbstractOperation {
		private Replace mReplace;
		private ForEach mOldForEach;
		private ForEach mNewForEach;

		/**
		 * Creates a new ChangeForEachOperation instance.
		 * @param position the position of the part which will be modified
		 * @param newForEachExpression the new for-each expression
		 * @param replace the replace instance
		 */
		public ChangeForEachOperation(TreePosition position, String newForEachExpression, Replace replace) {
			super(false, position);
			mReplace = replace;
			// The old for-each is kept from construction, and the new one is built from the
			// expression at once.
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

}
