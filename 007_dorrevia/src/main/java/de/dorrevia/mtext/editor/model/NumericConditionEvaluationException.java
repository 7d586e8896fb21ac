/*
 * A formatting exception always typed CONDITION_EVALUATION_ERROR, carrying recovery instructions
 * in plain and i18n form, and with the second constructor also an underlying cause.
 */
package de.dorrevia.mtext.editor.model;

public class NumericConditionEvaluationException extends MTextFormatException {

    public NumericConditionEvaluationException(String recoveryInstruction, String i18nRecoveryInstruction) {
        super(MTextFormattingErrorType.CONDITION_EVALUATION_ERROR, recoveryInstruction, i18nRecoveryInstruction);
    }

    public NumericConditionEvaluationException(String recoveryInstruction, String i18nRecoveryInstruction, Throwable e) {
        super(MTextFormattingErrorType.CONDITION_EVALUATION_ERROR, recoveryInstruction, i18nRecoveryInstruction, e);
    }

}
