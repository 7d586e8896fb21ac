/*
 * Reports a failed field evaluation and keeps the failing field and an extra-data string returned
 * by getExtraData. The first two constructors use the FIELD_EVALUATION_FAILED type and build the
 * extra data from the field's MText form; the third takes both from the caller.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Exception thrown for field evaluation problems.
 */
public class FieldEvaluationException extends MTextFormatException
{
	private static final long serialVersionUID = 8420073476618316637L;
	private final Field mField;
	private final String mExtraData;
	
	FieldEvaluationException(String pMessage, String pLocalizedMsg, Field pField, Exception pInner)
	{
		super(MTextFormattingErrorType.FIELD_EVALUATION_FAILED, pMessage, pLocalizedMsg, pInner);
		mField = pField;
		// pField must not be null here, because its MText form is computed at construction.
		mExtraData = pField.toMTextString("");
	}

	FieldEvaluationException(String pMessage, String pLocalizedMsg, Field pField)
	{
		super(MTextFormattingErrorType.FIELD_EVALUATION_FAILED, pMessage, pLocalizedMsg);
		mField = pField;
		mExtraData = pField.toMTextString("");
	}
	
	FieldEvaluationException(MTextFormattingErrorType pIdent, String pExtra, String pMessage, String pLocalizedMsg, Field pField)
	{
		super(pIdent, pMessage, pLocalizedMsg);
		mField = pField;
		mExtraData = pExtra;
	}
	
	Field getField()
	{
		return mField;
	}

	@Override
	public String getExtraData()
	{
		return mExtraData;
	}
}
