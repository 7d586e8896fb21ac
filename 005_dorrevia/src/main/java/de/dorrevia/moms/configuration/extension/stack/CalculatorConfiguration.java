/*
 * Describes one calculation of the form operand1 operator operand2. Each operand names a runtime
 * or MOMS parameter or carries a constant. A Result says which parameter receives the outcome and,
 * for runtime parameters, as which data type. The constructor fixes the operands, the operator and
 * the MOMS parameter names to select; the result is set afterwards.
 */
package de.dorrevia.moms.configuration.extension.stack;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows to configure a simple calculation of two operands.
 *
 * @see SingleEventConfiguration
 */
public class CalculatorConfiguration extends SingleEventConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Has no setters: its three fields are assigned only in the constructor.
     */
    public static class Operand implements Serializable {
        public static enum ParameterType {
            RUNTIME, OMS, CONSTANT;
        }

        private ParameterType parameterType;
        private String paramNameOrValue;
        private BigDecimal constantValue;

        public Operand(ParameterType parameterType, String paramNameOrValue, BigDecimal constantValue) {
            this.parameterType = parameterType;
            this.paramNameOrValue = paramNameOrValue;
            this.constantValue = constantValue;
        }

        public ParameterType getParameterType() {
            return parameterType;
        }

        public String getParamNameOrValue() {
            return paramNameOrValue;
        }

        /**
         * Declared as Number, so callers get the stored BigDecimal without its concrete type; it
         * is null if the operand was built without a constant.
         */
        public Number getConstantValue() {
            return constantValue;
        }
    }

    /**
     * Also has no setters; its parameter types are only RUNTIME and OMS, and its data types are
     * Long, Integer, Float and String.
     */
    public static class Result implements Serializable {
        public static enum ParameterType {
            RUNTIME, OMS
        }

        public static enum DataType {
            Long, Integer, Float, String
        }

        private ParameterType parameterType;
        private String paramName;
        private DataType runtimeParameterDataType;

        public Result(ParameterType parameterType, String paramName, DataType runtimeParameterDataType) {
            this.parameterType = parameterType;
            this.paramName = paramName;
            this.runtimeParameterDataType = runtimeParameterDataType;
        }

        public ParameterType getParameterType() {
            return parameterType;
        }

        public String getParamName() {
            return paramName;
        }

        public DataType getRuntimeParameterDataType() {
            return runtimeParameterDataType;
        }
    }

    public static enum Operator {
        PLUS, MINUS, MULTIPLY, DIVIDE, MODULO;
    }

    /**
     * The constructor copies the caller's names into this list. The getter hands out the list
     * itself, so changes made through it alter the configuration.
     */
    private List<String> namesOfMomsParametersToSelect = new ArrayList<>();
    private Operator operator;
    private Operand operand1;
    private Operand operand2;
    /**
     * The constructor leaves this unset, so it stays null until setResult is called.
     */
    private Result result;
    private boolean canRunParallel = true;

    public CalculatorConfiguration(Operand operand1, Operand operand2, Operator operator, List<String> namesOfMomsParametersToSelect) {
        this.operator = operator;
        this.operand1 = operand1;
        this.operand2 = operand2;
        // addAll throws NullPointerException on a null list, so an empty list, not null, is needed
        // when no names are to be selected.
        this.namesOfMomsParametersToSelect.addAll(namesOfMomsParametersToSelect);
    }

    public Operand getOperand1() {
        return operand1;
    }

    public Operand getOperand2() {
        return operand2;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public List<String> getNamesOfMomsParametersToSelect() {
        return namesOfMomsParametersToSelect;
    }


    public Operator getOperator() {
        return operator;
    }

    public boolean canRunParallel() {
        return canRunParallel;
    }

    public void setCanRunParallel(boolean canRunParallel) {
        this.canRunParallel = canRunParallel;
    }
}
