package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.debug.Debug;

public class CommandOcl extends Command
{
	static final int OCL_UNKNOWN = 0;
	static final int OCL_FORMATTING_OFF = 1;
	static final int OCL_FORMATTING_ON = 2;

	private final String mParameters;
	private String mResolvedParameters;
	/**
	 * -1 means the type has not yet been derived from the resolved parameters.
	 */
	private int mType;
	
	public CommandOcl(AbstractDocumentPart parent, FontData font,
		String parameters)
	{
		super(parent, font, MTextCommand.OCL);
		mParameters = parameters;
		if (mParameters == null)
		{
			throw new NullPointerException(".OCL parameters must be set");
		}
		// parameters without variables need no evaluation
		mResolvedParameters = parameters;
		mIsEvaluated = mParameters.indexOf('*') == -1;
		mType = -1;
	}

	@Override
	public String toMTextString(String crlf)
	{
		return ".OCL " + mParameters;
	}

	@Override
	public String evaluate(VariableValues variables, String fullName)
		throws FieldEvaluationException
	{
		// Only '*' marks a variable reference. The resolved text is kept, and the command itself
		// produces no output.
		if (!mIsEvaluated && mParameters.indexOf('*') > -1)
		{
			try
			{
				mResolvedParameters = EditSet.resolveValue(variables,
					variables.getDataProviderManager(),
					getDocumentOffset(), mParameters, getParent());
				mIsEvaluated = true;
			}
			catch (InvalidVariableNameException ex)
			{
				// The failure is only logged. The flag stays false, so later calls retry, and the
				// unresolved parameters remain in use meanwhile.
				Debug.message("Error evaluating .OCL " + mParameters, 3);
			}
		}
		return "";
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		return new UndoInsertArithmeticCommand(true, position, getFont(), MTextCommand.OCL,
			null, mParameters, null, isTemporary());
	}

	/**
	 * Returns the formatting type of this command for the specified variable expression evaluator.
	 * @param values The values.
	 * @return The type, either {@link #OCL_UNKNOWN}, {@link #OCL_FORMATTING_ON} or
	 * {@link #OCL_FORMATTING_OFF}.
	 * @throws FieldEvaluationException
	 */
	int getOclType(VariableValues values) throws FieldEvaluationException
	{
		if (!mIsEvaluated)
		{
			evaluate(values, ""); // $NON-NLS
			// Evaluation may have changed the resolved parameters, so the cached type must be
			// recomputed.
			mType = -1; // invalidate type
		}
		if (mType == -1)
		{
			mType = OCL_UNKNOWN;
			if (mResolvedParameters.length() > 0
				&& mResolvedParameters.charAt(0) == '-') // abbreviation starts with hyphen
			{
				// Only the exact texts -COF- and -CON- are recognised. For example, "-COF" or
				// "-cof-" stays OCL_UNKNOWN.
				if ("-COF-".equals(mResolvedParameters))
				{
					mType = OCL_FORMATTING_OFF;
				}
				else if ("-CON-".equals(mResolvedParameters))
				{
					mType = OCL_FORMATTING_ON;
				}
			}
		}
		return mType;
	}

	@Override
	protected void afterInsert()
	{
		// do nothing
	}

	@Override
	protected void beforeRemoval()
	{
		// do nothing
	}

	@Override
	public boolean isNotifyOnPageChange()
	{
		return false;
	}
}
