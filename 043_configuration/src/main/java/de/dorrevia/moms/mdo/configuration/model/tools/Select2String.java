package de.dorrevia.moms.mdo.configuration.model.tools;

import de.dorrevia.moms.mdo.configuration.model.common.BetweenCondition;
import de.dorrevia.moms.mdo.configuration.model.common.BinaryCondition;
import de.dorrevia.moms.mdo.configuration.model.common.BinaryLogicalOperator;
import de.dorrevia.moms.mdo.configuration.model.common.Compound;
import de.dorrevia.moms.mdo.configuration.model.common.MultiValueCondition;
import de.dorrevia.moms.mdo.configuration.model.common.SqlCondition;
import de.dorrevia.moms.mdo.configuration.model.common.UnaryCondition;
import de.dorrevia.moms.mdo.configuration.model.job.Select;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Prints JAXB select objects as strings.
 */
public class Select2String extends SelectBase
{
    /**
     * Translates a qualified name of a condition to a condition enum value.
     *
     * @param qName The qualified name.
     * @return The condition type.
     */
    private static ConditionValues getConditionType(final QName qName)
    {
        // Only the local part is matched, case-sensitively, against the enum names. The namespace
        // is ignored, and an unknown name throws IllegalArgumentException.
        return ConditionValues.fromName(qName.getLocalPart());
    }

    /**
     * Handles a compound object list.
     *
     * @param compoundList The compound object list.
     * @param hasPredecessor True if this compound object list has a predecessor, i.e. its logical operator must be printed first.
     * @return The string representation of the compound object list.
     */
    @SuppressWarnings("unchecked")
    private static String getCompoundString(final List<Object> compoundList, boolean hasPredecessor)
    {
        final StringBuffer sb = new StringBuffer();

        if (compoundList != null) {
            for (final Object o : compoundList) {
                if (o instanceof Compound) {
                    final Compound c = (Compound) o;
                    if (hasPredecessor)
                        sb.append(getLogicalOperatorString(c.getLogicalOperator()));
                    sb.append(LEFT_BRACKET);
                    // A nested list starts without a predecessor, so its first condition prints no
                    // operator inside the brackets.
                    sb.append(getCompoundString(c.getCompoundOrEqualOrNotEqual(), false));
                    sb.append(RIGHT_BRACKET);
                }
                else if (o instanceof JAXBElement) {
                    sb.append(getConditionString((JAXBElement<?>) o, hasPredecessor));
                }
                // This is set after every element, even one that is neither a Compound nor a
                // JAXBElement and printed nothing, so each later element is prefixed with its own
                // logical operator.
                hasPredecessor = true;
            }
        }

        return sb.toString();
    }

    /**
     * Prints a condition (e.g. 'a equal b').
     *
     * @param conditionJaxb The JAXB condition object.
     * @param hasPredecessor True if this condition has a predecessor, i.e. its logical operator must be printed first.
     * @return The string representation of the condition object.
     */
    @SuppressWarnings("unchecked")
    private static String getConditionString(final JAXBElement<?> conditionJaxb, final boolean hasPredecessor)
    {
        final StringBuffer sb = new StringBuffer();
        final Object condObject = conditionJaxb.getValue();           // equalsCondition, notEqualsCondition ....
        final ConditionValues ct = getConditionType(conditionJaxb.getName());    // equal, notEqual, ....

        if (condObject instanceof BinaryCondition) {
            final BinaryCondition bc = (BinaryCondition) condObject;
            if (hasPredecessor)
                sb.append(getLogicalOperatorString(bc.getLogicalOperator()));
            sb.append(bc.getParameterName());
            sb.append(SPACE);
            sb.append(ct.getValue());
            sb.append(SPACE);
            // Only like and not like values are wrapped in ticks. String2Select strips them again
            // when parsing, so a like value survives a round trip unchanged.
            final boolean bl = ct.getName().equals(ConditionValues.CONDITION_LIKE.getName()) || ct.getName().equals(ConditionValues.CONDITION_NOT_LIKE.getName());
            if (bl) {
                sb.append(TICK_MARK);
            }
            sb.append(bc.getComparisonValue());
            if (bl) {
                sb.append(TICK_MARK);
            }
        }
        else if (condObject instanceof BetweenCondition) {
            final BetweenCondition bc = (BetweenCondition) condObject;
            if (hasPredecessor)
                sb.append(getLogicalOperatorString(bc.getLogicalOperator()));
            // parameter name in front
            sb.append(bc.getParameterName());
            sb.append(SPACE);
            // between ...
            sb.append(ct.getValue());
            sb.append(SPACE);
            // low and high
            sb.append(bc.getLowValue());
            // Low and high are joined by the space-padded AND operator, which String2Select splits
            // back into exactly three tokens.
            sb.append(getLogicalOperatorString(BinaryLogicalOperator.AND));
            sb.append(bc.getHighValue());
        }
        else if (condObject instanceof MultiValueCondition) {
            final MultiValueCondition mc = (MultiValueCondition) condObject;
            if (hasPredecessor)
                sb.append(getLogicalOperatorString(mc.getLogicalOperator()));
            // parameter name in front
            sb.append(mc.getParameterName());
            sb.append(SPACE);
            // not in ...
            sb.append(ct.getValue());
            sb.append(SPACE);
            // values
            sb.append(LEFT_BRACKET);
            final List<String> valueList = mc.getComparisonValue();
            // Values are printed as stored, without ticks, separated by commas inside the
            // brackets.
            for (int i = 0; i < valueList.size(); ++i) {
                if (i > 0)
                    sb.append(", ");        // multi values are separated by commas
                sb.append(valueList.get(i));
            }
            sb.append(RIGHT_BRACKET);
        }
        else if (condObject instanceof UnaryCondition) {
            final UnaryCondition uc = (UnaryCondition) condObject;
            if (hasPredecessor)
                sb.append(getLogicalOperatorString(uc.getLogicalOperator()));
            sb.append(uc.getParameterName());
            sb.append(SPACE);
            sb.append(ct.getValue());
        }
        else if (condObject instanceof SqlCondition) {
            final SqlCondition sc = (SqlCondition) condObject;
            if (hasPredecessor)
                sb.append(getLogicalOperatorString(sc.getLogicalOperator()));
            sb.append(sc.getSql());
        }

        // A value of an unhandled type yields an empty string, yet getCompoundString still counts
        // it as a predecessor.
        return sb.toString();
    }

    /**
     * Prints a select object to a string.
     *
     * @param select The select object.
     * @return The string.
     */
    public static String getSelectString(final Select select)
    {
        // A null select gives null, while a select without conditions gives an empty string.
        String rs = null;

        if (select != null) {
            rs = getCompoundString(select.getConditions(), false);
        }

        return rs;
    }
}
