/*
 * Stores one condition for a marking command: a parameter name, a comparison operator, an operand
 * or a compiled regular expression, where the parameter comes from, and how precisely dates are
 * compared. It also inherits the document position setting. The setters for operator, parameter
 * type and date precision take the constant's name as a string and convert it with valueOf.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.util.regex.Pattern;

public class ConditionCommandConfiguration extends ConfigurablePositionCommandConfiguration {

    private static final long serialVersionUID = 1L;

    public enum Operator {
        GREATER_THAN, LESS_THAN, GREATER_EQUAL, LESS_EQUAL, EQUALS, IS_NULL, IS_NOT_NULL, REG_EX
    }

    public enum ParameterType {
        MOMS, // MOMS Parameter
        RUNTIME // Runtimeparameter

    }

    public enum DatePrecision {
        MILLISECOND, SECOND, MINUTE, HOUR, DAY
    }

    private String parameterName;
    private Operator operator;
    private String operand;
    /**
     * Pattern is serializable, so a compiled expression is kept when this object is serialized.
     */
    private Pattern pattern;
    private ParameterType parameterType;
    /**
     * Stays DAY unless setDatePrecision is called.
     */
    private DatePrecision datePrecision = DatePrecision.DAY;

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public Operator getOperator() {
        return operator;
    }

    /**
     * valueOf needs the exact, case-sensitive constant name, e.g. "LESS_EQUAL". An unknown name
     * throws IllegalArgumentException and null throws NullPointerException, and in both cases the
     * old value stays in place.
     */
    public void setOperator(String operator) throws IllegalArgumentException {
        this.operator = Operator.valueOf(operator);
    }

    public String getOperand() {
        return operand;
    }

    public void setOperand(String operand) {
        this.operand = operand;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public ParameterType getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) throws IllegalArgumentException {
        this.parameterType = ParameterType.valueOf(parameterType);
    }

    public DatePrecision getDatePrecision() {
        return datePrecision;
    }

    public void setDatePrecision(String datePrecision) throws IllegalArgumentException {
        this.datePrecision = DatePrecision.valueOf(datePrecision);
    }

}
