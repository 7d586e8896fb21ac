package de.dorrevia.moms.mdo.configuration.model.tools;

import de.dorrevia.moms.mdo.configuration.model.common.BetweenCondition;
import de.dorrevia.moms.mdo.configuration.model.common.BinaryCondition;
import de.dorrevia.moms.mdo.configuration.model.common.BinaryLogicalOperator;
import de.dorrevia.moms.mdo.configuration.model.common.MultiValueCondition;
import de.dorrevia.moms.mdo.configuration.model.common.UnaryCondition;

import java.util.regex.Pattern;

/**
 * Base for select conditions.
 */
public class SelectBase
{
    // ------------------------------------------------------------- constants

    protected static final String SPACE = " ";
    protected static final String TICK_MARK = "'";
    protected static final String LEFT_BRACKET = "(";
    protected static final String RIGHT_BRACKET = ")";

    // ----------------------------------------------------------- operations

    /**
     * Returns logical operator (AND, OR, ...) as string (e.g. ' and ').
     *
     * @param logicalOperator The logical operator.
     * @return The string.
     */
    protected static String getLogicalOperatorString(final BinaryLogicalOperator logicalOperator)
    {
        final StringBuffer sb = new StringBuffer();
        // The operator value is padded with one space on each side so it can be appended directly
        // between operands. A null operator throws NullPointerException.
        sb.append(SPACE).append(logicalOperator.value()).append(SPACE);
        return sb.toString();
    }

    // --------------------------------------------------------- enumerations

    /**
     * Condition types, in the order in which they are searched for in a string.
     */
    protected enum ConditionValues
    {
        /**
         * findInString returns the first constant whose value occurs, so each operator
         * must come before every shorter one it contains. That means "<=" before "<" and "=", "!="
         * before "=", and each "not ..." form before its positive form. With this order, "a <= 5"
         * yields LESS_OR_EQUAL rather than EQUAL.
         */
        CONDITION_LESS_OR_EQUAL("LessEqual", "<=", BinaryCondition.class),
        CONDITION_GREATER_OR_EQUAL("GreaterEqual", ">=", BinaryCondition.class),
        CONDITION_NOT_EQUAL("NotEqual", "!=", BinaryCondition.class),
        CONDITION_EQUAL("Equal", "=", BinaryCondition.class),
        CONDITION_LESS("Less", "<", BinaryCondition.class),
        CONDITION_GREATER("Greater", ">", BinaryCondition.class),
        CONDITION_NOT_LIKE("NotLike", "not like", BinaryCondition.class),
        CONDITION_LIKE("Like", "like", BinaryCondition.class),
        CONDITION_NOT_IN("NotIn", "not in", MultiValueCondition.class),
        CONDITION_IN("In", "in", MultiValueCondition.class),
        CONDITION_NOT_BETWEEN("NotBetween", "not between", BetweenCondition.class),
        CONDITION_BETWEEN("Between", "between", BetweenCondition.class),
        CONDITION_IS_NOT_NULL("IsNotNull", "is not null", UnaryCondition.class),
        CONDITION_IS_NULL("IsNull", "is null", UnaryCondition.class),
        ;

        private final String name;
        private final String value;
        private final Class<?> conditionClass;

        /**
         * Constructor ..
         *
         * @param name The type name.
         * @param value The type value (representing the comparison).
         * @param conditionClass The condition class associated with the type.
         */
        ConditionValues(final String name, final String value, final Class<?> conditionClass)
        {
            this.name = name;
            this.value = value;
            this.conditionClass = conditionClass;
        }

        /**
         * Returns a condition for a value.
         *
         * @param value The string value.
         * @return The condition.
         * @throws IllegalArgumentException If the condition has not found.
         */
        public static ConditionValues fromValue(final String value)
        {
            for (ConditionValues condition: ConditionValues.values()) {
                if (condition.getValue().equals(value)) {
                    return condition;
                }
            }

            throw new IllegalArgumentException("Invalid condition value: " + value);
        }

        /**
         * Returns a condition for a condition name.
         *
         * @param name The string name.
         * @return The condition.
         * @throws IllegalArgumentException If the condition has not found.
         */
        public static ConditionValues fromName(final String name)
        {
            // Names must match the XML element local parts exactly, because String2Select writes
            // them as QName local parts and Select2String reads them back here.
            for (ConditionValues condition: ConditionValues.values()) {
                if (condition.getName().equals(name)) {
                    return condition;
                }
            }

            throw new IllegalArgumentException("Invalid condition name: " + name);
        }

        /**
         * Returns a condition for the first found condition in the string.
         *
         * @param s The string.
         * @return The condition.
         * @throws IllegalArgumentException If the condition has not found.
         */
        public static ConditionValues findInString(final String s)
        {
            for (ConditionValues condition: ConditionValues.values()) {
                // This is a case-sensitive search over the whole string, including parameter names
                // and values. Word operators such as "in" match only as whole words.
                final String regex = Pattern.quote(condition.value);
                if (Pattern.compile(Character.isLetter(condition.value.charAt(0)) ? "\\b" + regex + "\\b" : regex).matcher(s).find()) {
                    return condition;
                }
            }

            throw new IllegalArgumentException("No condition value contained in: " + s);
        }

        /**
         * @return the name of the condition.
         */
        public String getName() {
            return this.name;
        }

        /**
         * @return the value of the condition.
         */
        public String getValue() {
            return value;
        }

        /**
         * @return the condition class associated with the condition.
         */
        public Class<?> getConditionClass() {
            return conditionClass;
        }
    }
}
