/*
 * Describes one modification right: a role, the set of part operations it covers, and an optional
 * apply-if script deciding whether the right holds for a given part instance. resolveApplyIfValue
 * evaluates that script in the instance's expression context. The script ID it uses depends on
 * whether this exact object sits in the owning part's allowed or denied list.
 * ChangeApplyIfOperation swaps the script in place as an undoable operation. Equals and hashCode
 * compare role, operations and script by value.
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

public class ModificationRight
{
    private final String mRole;
    /**
     * Built as an EnumSet by each constructor and exposed only as an unmodifiable view.
     */
    private final Set<PartOperation> mOperations;

    /**
     * Not final because ChangeApplyIfOperation replaces it in place.
     */
    private Script mApplyIf;

    public ModificationRight(String role, Iterable<PartOperation> operations, Script applyIfScript)
    {
        mRole = role;
        // A null iterable gives an empty set, and repeated operations collapse into one entry.
        mOperations = EnumSet.noneOf(PartOperation.class);
        if (operations != null)
        {
            for (PartOperation op : operations)
            {
                mOperations.add(op);
            }
        }
        mApplyIf = applyIfScript;
    }

    public ModificationRight(String role, PartOperation operation, Script applyIfScript)
    {
        mRole = role;
        // EnumSet.of rejects a null operation with a NullPointerException.
        mOperations = EnumSet.of(operation);
        mApplyIf = applyIfScript;
    }

    public boolean isIncluded(PartOperation op)
    {
        return mOperations.contains(op);
    }

    public String getRole()
    {
        return mRole;
    }

    @Attribute
    public Iterable<PartOperation> getOperations()
    {
        return Collections.unmodifiableSet(mOperations);
    }

    public String getApplyIf()
    {
        return mApplyIf == null ? null : mApplyIf.getScript();
    }

    public Script getApplyIfScript()
    {
        return mApplyIf;
    }

    /**
     * Helper method that resolves the PartInstance's ApplyIf expression value.
     *
     * @param instance The part instance in context of which the expression is evaluated.
     * @return The resolved ApplyIf value, or true if no instance is given.
     */
    public boolean shouldApply(AbstractPartInstance instance)
    {
        if (instance != null)
        {
            // The instance supplies the actual value; only a null instance short-circuits to true.
            return instance.getExpressionApplyIfValue(this);
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields that equals compares, so equal rights get equal hashes.
        result = prime * result + ((mApplyIf == null) ? 0 : mApplyIf.hashCode());
        result = prime * result + ((mOperations == null) ? 0 : mOperations.hashCode());
        result = prime * result + ((mRole == null) ? 0 : mRole.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ModificationRight other = (ModificationRight) obj;
        if (mApplyIf == null)
        {
            if (other.mApplyIf != null)
            {
                return false;
            }
        }
        else if (!mApplyIf.equals(other.mApplyIf))
        {
            return false;
        }
        if (mOperations == null)
        {
            if (other.mOperations != null)
            {
                return false;
            }
        }
        else if (!mOperations.equals(other.mOperations))
        {
            return false;
        }
        if (mRole == null)
        {
            if (other.mRole != null)
            {
                return false;
            }
        }
        else if (!mRole.equals(other.mRole))
        {
            return false;
        }
        return true;
    }

    public Boolean resolveApplyIfValue(AbstractPartInstance instance)
    {
        // A missing or empty script grants the right without evaluating anything.
        if (mApplyIf == null || mApplyIf.isEmpty())
        {
            return Boolean.TRUE;
        }

        // Needs a non-null instance, unlike shouldApply. The script ID is set on the context
        // before the expression runs.
        ExpressionContext expressionContext = instance.getDataContainer().getExpressionContext(instance.getElement());
        expressionContext.setScriptID(generateScriptID((Part) instance.getPart()));
        return ExpressionUtil.execute(
                new Expression(mApplyIf.getScript(), Boolean.class),
                expressionContext, false);
    }

    /**
     * Builds the ID from the part with a postfix of group and role plus the apply-if suffix. For a
     * right found in the allowed list with role "editor", the postfix passed on is
     * "MODIFICATION_RIGHTS_ALLOWED/editor/".
     */
    private String generateScriptID(Part part)
    {
        String group = "";
        ModificationRights modificationRights = part.getModificationRights();
        if (modificationRights != null)
        {
            Iterable<ModificationRight> allowed = modificationRights.getAllowed();
            Iterable<ModificationRight> denied = modificationRights.getDenied();
            // Denied is searched only when this right is not in allowed. If this right is not found,
            // the group stays empty.
            if (Utils.isNotEmpty(allowed))
            {
                for (ModificationRight modificationRight : allowed)
                {
                    // Matches by identity, not equals, so an equal copy of this right held
                    // elsewhere is not found.
                    if (modificationRight == this)
                    {
                        group = "MODIFICATION_RIGHTS_ALLOWED";
                        break;
                    }
                }
            }
            if (group.isEmpty() && Utils.isNotEmpty(denied))
            {
                for (ModificationRight modificationRight : denied)
                {
                    if (modificationRight == this)
                    {
                        group = "MODIFICATION_RIGHTS_DENIED";
                        break;
                    }
                }
            }
        }

        // With no match the group stays empty and the postfix starts with the slash, as in
        // "/editor/".
        String postfix = group + "/" + mRole + "/";
        return AbstractElement.generateScriptID(part, "", postfix, ScriptIdPostfix.APPLY_IF);
    }

    public Operation changeApplyIf(TreePosition position, String value)
    {
        return new ChangeApplyIfOperation(position, value, this);
    }

    /**
     * Redo records the current script before replacing it, so undo can restore it. Undo therefore
     * has to follow a redo of the same operation.
     */
    public static class ChangeApplyIfOperation extends AbstractOperation
    {
        private Script mNewValue;
        private Script mOriginalValue;
        private ModificationRight mModificationRight;

        public ChangeApplyIfOperation(TreePosition position, String value, ModificationRight modificationRight)
        {
            super(false, position);
            // The string is turned into a Script once, at creation, and that same Script is put
            // back on every redo.
            mNewValue = Script.fromString(value);
            mModificationRight = modificationRight;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException
        {
            mModificationRight.mApplyIf = mOriginalValue;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException
        {
            mOriginalValue = mModificationRight.getApplyIfScript();
            mModificationRight.mApplyIf = mNewValue;
            return getPosition();
        }

        @Override
        public boolean isInstantiationRequired()
        {
            return true;
        }
    }

    @Override
    public String toString()
    {
        return "ModificationRight(role=" + mRole + ", operations=" + mOperations + ", applyIf=" +  mApplyIf  + ")";
    }
}
