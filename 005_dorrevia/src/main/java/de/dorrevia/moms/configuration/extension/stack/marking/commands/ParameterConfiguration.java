/*
 * Base settings for a parameter-driven marking command: which parameter to read, a format pattern,
 * an optional arithmetic operator with a decimal operand, and a type string. The operand setter
 * parses text into a BigDecimal and accepts a dot or a comma as the decimal separator. The decimal
 * and date formatter fields are transient, so they are not serialized and are null after
 * deserialization until set again.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ParameterConfiguration extends ConfigurablePositionCommandConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Operator {
        PLUS, MINUS, MULTIPLY, DIVIDE, MODULO
    };

    private String parameterName;
    private String formatPattern;
    private BigDecimal operand;
    private String parameterType;
    private transient DecimalFormat decimalFormat;
    private transient SimpleDateFormat simpleDateFormat;

    private Operator operator;

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getFormatPattern() {
        return formatPattern;
    }

    public void setFormatPattern(String formatPattern) {
        this.formatPattern = formatPattern;
    }

    public BigDecimal getOperand() {
        return operand;
    }

    public void setOperand(String operand) throws NumberFormatException {
        // Null or empty text leaves any earlier operand unchanged.
        if ((operand == null) || (operand.length() < 1)) {
            return;
        }

        // Text without a separator is parsed directly, and a NumberFormatException from bad input
        // goes to the caller.
        if ((operand.indexOf(',') == -1) && (operand.indexOf('.') == -1)) {
            this.operand = new BigDecimal(operand);
            return;
        }

        // okay, comma or dot is inside
        try {
            this.operand = new BigDecimal(operand);
        } catch (NumberFormatException e) {
            // BigDecimal accepts only a dot, so "2,5" fails the first parse and becomes 2.5 here.
            // Text like "1.000,5" turns into "1.000.5", which still fails and throws to the
            // caller.
            this.operand = new BigDecimal(operand.replace(',', '.'));
        }
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    /**
     * Returns the string stored by setParameterType.
     */
    public String getType() {
        return this.parameterType;
    }

    public void setParameterType(String type) {
        this.parameterType = type;
    }

    public DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }

    public void setDecimalFormat(DecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public SimpleDateFormat getSimpleDateFormat() {
        return simpleDateFormat;
    }

    public void setSimpleDateFormat(SimpleDateFormat simpleDateFormat) {
        this.simpleDateFormat = simpleDateFormat;
    }

}
