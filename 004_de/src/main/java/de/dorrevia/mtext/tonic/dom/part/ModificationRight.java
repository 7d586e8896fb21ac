/*
 * Grants one role a set of part operations, optionally limited by an applyIf script evaluated as a
 * boolean for a part instance. ModificationRights groups these rights by role. When the script
 * runs, its id is built by finding this exact object in its part's allowed or denied list.
 * ChangeApplyIfOperation swaps the script in a way that can be undone.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class ModificationRight {
	private final String mRole;

	/**
	 * An EnumSet, so duplicate operations collapse into one. A null iterable leaves the set empty.
	 */
	private final Set<PartOperation> mOperations;

	private Script mApplyIf;

	public ModificationRight(String role, Iterable<PartOperation> operations, Script applyIfScript) {
		mRole = role;
		mOperations = EnumSet.noneOf(PartOperation.class);
		if (operations != null) {
			for (PartOperation op : operations) {
				mOperations.add(op);
			}
		}
		mApplyIf = applyIfScript;
	}

	/**
	 * EnumSet.of rejects a null operation with a NullPointerException.
	 */
	public ModificationRight(String role, PartOperation operation, Script applyIfScript) {
		mRole = role;
		mOperations = EnumSet.of(operation);
		mApplyIf = applyIfScript;
	}

	public boolean isIncluded(PartOperation op) {
		return mOperations.contains(op);
	}

	public String getRole() {
		return mRole;
	}

	@Attribute
	public Iterable<PartOperation> getOperations() {
		// A read-only view of the live set, not a copy.
		return Collections.unmodifiableSet(mOperations);
	}

	public String getApplyIf() {
		return mApplyIf == null ? null : mApplyIf.getScript();
	}

	public Script getApplyIfScript() {
		return mApplyIf;
	}

	/**
	 * A null instance counts as applying. Otherwise the decision is delegated to the instance.
	 */
	public boolean shouldApply(AbstractPartInstance instance) {
		if (instance != null) {
			return instance.getExpressionApplyIfValue(this);
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mApplyIf == null) ? 0 : mApplyIf.hashCode());
		result = prime * result + ((mOperations == null) ? 0 : mOperations.hashCode());
		result = prime * result + ((mRole == null) ? 0 : mRole.hashCode());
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
		ModificationRight other = (ModificationRight) obj;
		if (mApplyIf == null) {
			if (other.mApplyIf != null)
				return false;
		} else if (!mApplyIf.equals(other.mApplyIf))
			return false;
		if (mOperations == null) {
			if (other.mOperations != null)
				return false;
		} else if (!mOperations.equals(other.mOperations))
			return false;
		if (mRole == null) {
			if (other.mRole != null)
				return false;
		} else if (!mRole.equals(other.mRole))
			return false;
		return true;
	}

	/**
	 * A null or empty script yields TRUE without evaluating anything. Otherwise the script is run
	 * as a Boolean expression in the expression context that the instance's data container gives
	 * for its element. The script id is set first, so the instance must be non-null whenever a
	 * script is present.
	 */
	public Boolean resolveApplyIfValue(AbstractPartInstance instance) {
		if (mApplyIf != null && !mApplyIf.isEmpty()) {
			ExpressionContext expressionContext = instance.getDataContainer().getExpressionContext(instance.getElement());
			expressionContext.setScriptID(generateScriptID((Part) instance.getPart()));
			return ExpressionUtil.execute(new Expression(mApplyIf.getScript(), Boolean.class), expressionContext, false);
		}
		return Boolean.TRUE;
	}

	// The group is taken from the list that holds this right, the allowed list before the denied list.
	private String generateScriptID(Part part) {
		// Stays empty if the part has no rights or this right is not found in either list.
		String group = "";
		ModificationRights modificationRights = part.getModificationRights();
		if (modificationRights != null) {
			Iterable<ModificationRight> allowed = modificationRights.getAllowed();
			Iterable<ModificationRight> denied = modificationRights.getDenied();
			if (Utils.isNotEmpty(allowed)) {
				for (ModificationRight modificationRight : allowed) {
					// Matching uses identity, so an equal but separate ModificationRight object is
					// not found.
					if (modificationRight == this) {
						group = ModificationRights.MODIFICATION_RIGHTS_ALLOWED_ID;
						break;
					}
				}
			}
			if (group.isEmpty() && Utils.isNotEmpty(denied)) {
				for (ModificationRight modificationRight : denied) {
					if (modificationRight == this) {
						group = ModificationRights.MODIFICATION_RIGHTS_DENIED_ID;
						break;
					}
				}
			}
		}
		// For example, a right with role "editor" found in the allowed list gives the postfix
		// "MODIFICATION_RIGHTS_ALLOWED/editor/". A right that is not found gives "/editor/".
		String postfix = group + "/" + mRole + "/";
		return AbstractElement.generateScriptID(part, "", postfix, ScriptIdPostfix.APPLY_IF);
	}

	/**
	 * Creates the operation only. The script stays unchanged until the operation is redone.
	 */
	public Operation changeApplyIf(TreePosition position, String value) {
		return new ChangeApplyIfOperation(position, value, this);
	}

	/**
	 * The new value is parsed from the string at construction. The previous value is captured on
	 * each redo, so undo restores whatever was there at the latest redo. Undo before any redo sets
	 * the script to null.
	 */
	public static class ChangeApplyIfOperation extends AbstractOperation {

		private Script mNewValue;

		private Script mOriginalValue;

		private ModificationRight mModificationRight;

		public ChangeApplyIfOperation(TreePosition position, String value, ModificationRight modificationRight) {
			super(false, position);
			mNewValue = Script.fromString(value);
			mModificationRight = modificationRight;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			mModificationRight.mApplyIf = mOriginalValue;
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// Has to run before the assignment; otherwise undo would restore the new value instead
			// of the old one.
			mOriginalValue = mModificationRight.getApplyIfScript();
			mModificationRight.mApplyIf = mNewValue;
			return getPosition();
		}

		@Override
		public boolean isInstantiationRequired() {
			return true;
		}

	}

	@Override
	public String toString() {
		return "ModificationRight(role=" + mRole + ", operations=" + mOperations + ", applyIf=" + mApplyIf + ")";
	}

}
