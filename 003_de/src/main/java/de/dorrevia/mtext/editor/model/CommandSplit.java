package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Split a string into multiple tokens and assign it to the variables.
 * @see MTextCommand#SPLIT
 */
public class CommandSplit extends AbstractSetCommand {

	/**
	 * Each character of this string is a separate delimiter.
	 */
	private final String mSplitOn;
	private String[] mValue;

	public CommandSplit(AbstractDocumentPart parent, FontData font, VariableName variable, String splitOn, String expression) {
		super(parent, font, MTextCommand.SPLIT, variable, expression);
		mSplitOn = splitOn;
	}
	
	@Override
	public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
		// A null mValue means the tokens are not computed yet. Once computed, they are reused for
		// every requested index.
		if (mValue == null) {
			final int documentOffset = getDocumentOffset();
			String value = EditSet.executeSet(
					variables, variables.getDataProviderManager(), documentOffset, 
					mExpression, mParent, this);
			// Delimiters are returned and then dropped, so runs of delimiters yield no empty
			// tokens. For example, "a;;b" split on ";" gives ["a", "b"].
			StringTokenizer tok = new StringTokenizer(value, mSplitOn, true);
			ArrayList<String> tokens = new ArrayList<String>();
			while (tok.hasMoreTokens()) {
				String next = tok.nextToken();
				if (mSplitOn.indexOf(next) < 0) {
					// it is no delimiter
					tokens.add(next);
				}
			}
			mValue = tokens.toArray(new String[tokens.size()]);
		}
		// check if a special element is requested
		int pos = fullName.indexOf('(');
		if (pos > -1) {
			// a (variable) element is requested, the index is 1-based
			try {
				// Expects "name(n)" with the closing character last. For example, "x(2)" gives the
				// second token, an index outside 1..count gives "", and a non-number throws
				// FieldEvaluationException.
				int idx = Integer.parseInt(fullName.substring(pos + 1, fullName.length() -1));
				if (idx > mValue.length || idx < 1) {
					// out of bounds
					return "";
				}
				return mValue[idx - 1];
			} catch (RuntimeException e) {
				// invalid conversion
				throw new FieldEvaluationException(e.getMessage(), e.getLocalizedMessage(), this, e);
			}
		} else {
			// the overall amount of values is requested
			return String.valueOf(mValue.length);
		}
	}
	
	@Override
	public boolean isMatchingField(VariableValues values, String fullName) {
		String name = fullName;
		int idx = fullName.indexOf('(');
		if (idx > -1) {
			// the index is ignored for matching the variable name
			name = fullName.substring(0, idx);
		}
		if (super.isMatchingField(values, name)) {
			if (idx > -1) {
				// Case: variable(x(1))
				try {
					// Evaluates as a side effect so that the tokens exist. An index of zero or
					// less, or one that does not parse, does not match.
					int vi = Integer.parseInt(fullName.substring(idx + 1, fullName.length() -1));
					// the values may not have been computed yet
					if (mValue == null) {
						// to store the values of the command we need to
						// calculate it at first
						evaluate(values, name);
					}
					if (vi > 0) {
						return true;
					} else {
						return false;
					}
				} catch (RuntimeException e) {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public String toMTextString(String crlf) {
		return ".SPLIT " + changesVariable() + ','
			+ '\'' + mSplitOn + '\'' + ',' // split on string
			+ mExpression; // value
	}
	
	@Override
	public VariableName[] getAdditionalTargetVariables(VariableValues variableValues) {
		String name = changesVariable().getName();
		if (mValue == null) {
			evaluate(variableValues, name);
		}
		// One name per token, numbered from 1 to match the indexing in evaluate.
		VariableName[] result = new VariableName[mValue.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = VariableName.newVariableName(name, i + 1);
		}
		return result;
	}
	
	/**
	 * This command provides additional target variables.
	 * @return true
	 * @see #getAdditionalTargetVariables
	 */
	@Override
	public boolean isSupportAdditionalTargetVariables() {
		return true;
	}
	
	/**
	 * @see UndoRedoOperation
	 */
	@Override
	public UndoRedoOperation newUndoDeleteOperation(final int position) {
		return new UndoInsertArithmeticCommand(true, position, getFont(), 
				MTextCommand.SPLIT, changesVariable(), mSplitOn, mExpression, isTemporary());
	}
}
