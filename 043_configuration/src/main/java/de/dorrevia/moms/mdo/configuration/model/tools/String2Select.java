package de.dorrevia.moms.mdo.configuration.model.tools;

import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.model.common.BetweenCondition;
import de.dorrevia.moms.mdo.configuration.model.common.BinaryCondition;
import de.dorrevia.moms.mdo.configuration.model.common.BinaryLogicalOperator;
import de.dorrevia.moms.mdo.configuration.model.common.MultiValueCondition;
import de.dorrevia.moms.mdo.configuration.model.common.UnaryCondition;
import de.dorrevia.moms.mdo.configuration.model.job.Select;

import jakarta.xml.bind.JAXBElement;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses a textual select to JAXB objects.
 */
public class String2Select extends SelectBase
{
    private static int countWords(final String searchStr, final String word)
    {
        if (searchStr == null)
            return 0;
        final Matcher m = Pattern.compile("(?i)\\b" + Pattern.quote(word) + "\\b").matcher(searchStr);
        int n = 0;
        while (m.find())
            ++n;
        return n;
    }

    /**
     * Checks if a string must be interpreted as a compound condition.
     *
     * @param searchStr The string to search in.
     * @return True if the string represents a compound condition.
     */
    private static boolean check4CompoundCondition(final String searchStr)
    {
        boolean rc = false;

        // Any whole-word occurrence of the OR operator, ignoring case, marks the string as compound.
        if (countWords(searchStr, BinaryLogicalOperator.OR.value()) > 0)
            rc = true;

        else if (countWords(searchStr, BinaryLogicalOperator.AND.value()) > 0) {
            // A between condition carries one AND of its own, so when between is present the
            // string counts as compound only if more than one whole-word AND occurs, ignoring case.
            if (StringUtils.containsIgnoreCase(searchStr, "between"))   // special handling for between conditions
                rc = countWords(searchStr, BinaryLogicalOperator.AND.value()) > 1;
            else
                rc = true;
        }

        return rc;
    }

    /**
     * Gets a single condition.
     *
     * @param conditionStr The condition string (e.g. param1 = 'test').
     * @return The condition.
     * @throws ConfigurationException On configuration errors.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JAXBElement getCondition(final String conditionStr)
        throws ConfigurationException
    {
        // A string with no known operator throws IllegalArgumentException here, not a
        // ConfigurationException.
        final ConditionValues conditionType = ConditionValues.findInString(conditionStr);
        final QName qName = new QName("http://www.dorrevia.de/moms.mdo/conf/types", conditionType.getName(), "typ");
        // The parameter name is the text before the first occurrence of the operator, and the
        // compare value is the text after it. For example, "param1 like 'ab%'" gives the name
        // "param1" and the value "'ab%'".
        final int pos = conditionStr.indexOf(conditionType.getValue());
        final String parameterName = conditionStr.substring(0, pos).trim();
        String compareValue = conditionStr.substring(pos + conditionType.getValue().length()).trim();

        switch (conditionType)
        {
            case CONDITION_EQUAL:
            case CONDITION_NOT_EQUAL:
            case CONDITION_LESS:
            case CONDITION_LESS_OR_EQUAL:
            case CONDITION_GREATER_OR_EQUAL:
            case CONDITION_GREATER:
            case CONDITION_LIKE:
            case CONDITION_NOT_LIKE: // 'like' compare values are enclosed in ticks
                BinaryCondition bc = new BinaryCondition();
                bc.setParameterName(parameterName);
                boolean bl = conditionType.getName().equals(ConditionValues.CONDITION_LIKE.getName()) || conditionType.getName().equals(ConditionValues.CONDITION_NOT_LIKE.getName());
                if (bl) {
                    // Ticks are stripped only for the like forms, so the value above becomes
                    // "ab%". For other binary operators, ticks stay part of the value.
                    compareValue = compareValue.replace("'", "");
                }
                bc.setComparisonValue(compareValue);
                // Every parsed condition gets AND. For the single condition a select holds,
                // Select2String never prints the first element's operator.
                bc.setLogicalOperator(BinaryLogicalOperator.AND);
                return new JAXBElement(qName, bc.getClass(), bc);

            case CONDITION_BETWEEN:
            case CONDITION_NOT_BETWEEN:
                BetweenCondition betweenCondition = new BetweenCondition();
                betweenCondition.setParameterName(parameterName);
                String sparts[] = StringUtils.split(compareValue.trim());
                // The bounds are set only when the value has exactly three whitespace-separated
                // tokens with the AND operator in the middle, ignoring case. For example, 10, AND,
                // 20 gives low 10 and high 20. Otherwise both bounds stay unset.
                if (sparts != null && sparts.length==3 && sparts[1].equalsIgnoreCase(BinaryLogicalOperator.AND.value())) {
                    betweenCondition.setLowValue(sparts[0]);
                    betweenCondition.setHighValue(sparts[2]);
                }
                betweenCondition.setLogicalOperator(BinaryLogicalOperator.AND);
                return new JAXBElement(qName, betweenCondition.getClass(), betweenCondition);

            case CONDITION_IN:
            case CONDITION_NOT_IN:
                final MultiValueCondition in = new MultiValueCondition();
                in.setParameterName(parameterName);
                // Brackets are removed anywhere in the value and empty pieces are dropped, so
                // "('a', 'b')" gives the values a and b.
                String sv = compareValue.replace("(", "").replace(")", "");
                sparts = StringUtils.split(sv, ',');
                if (sparts != null) {
                    for (int i = 0; i < sparts.length; ++i) {
                        final String s = sparts[i].trim().replace("'", "");
                        in.getComparisonValue().add(s);
                    }
                }
                in.setLogicalOperator(BinaryLogicalOperator.AND);
                return new JAXBElement(qName, in.getClass(), in);

            case CONDITION_IS_NULL:
            case CONDITION_IS_NOT_NULL:
                final UnaryCondition uc = new UnaryCondition();
                uc.setParameterName(parameterName);
                uc.setLogicalOperator(BinaryLogicalOperator.AND);
                return new JAXBElement(qName, uc.getClass(), uc);
        }

        throw new ConfigurationException("Unknown condition type");
    }

    /**
     * Adds a single condition to an object list.
     *
     * @param conditionsList The list to add to.
     * @param conditionStr The condition string (e.g. param1 = 'test').
     * @throws ConfigurationException On configuration errors.
     */
    private static void addBaseCondition(final List<Object> conditionsList, final String conditionStr)
        throws ConfigurationException
    {
        // Null or empty input adds nothing, so getSelect then returns a select with no conditions.
        if (!StringUtils.isEmpty(conditionStr)) {
            final String condition = conditionStr.trim();
            conditionsList.add(getCondition(condition));
        }
    }

    /**
     * Parses a string into the JAXB select object structure.
     *
     * @param selectStr The select string.
     * @return The select JAXB object.
     * @throws ConfigurationException On configuration errors.
     * @throws UnsupportedOperationException If the string contains a compound condition.
     */
    public static Select getSelect(String selectStr)
        throws ConfigurationException, UnsupportedOperationException
    {
        final Select select = new Select();

        // Only a single condition is parsed, and compound input is rejected before any condition
        // is built.
        if (!check4CompoundCondition(selectStr)) {
            addBaseCondition(select.getConditions(), selectStr);
        }
        else {
            throw new UnsupportedOperationException("Compound conditions are currently not supported!");
        }

        return select;
    }
}
