package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.docstore.model.naming.VariableValidator;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProviderFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EditSet {

	/** the default parameter separator (comma) */
	private static final String DEFAULT_PARAM_SEPARATOR = ",";
	
	private static final char EMPTY_CHAR = '\u0000';
    private static final String VARNAME_TERM_CHAR = " ,*<>){[]}!?\"+-:;/%=^'`&;\t\u00A0.";

    private static final String MT_VARNAME_TERM_CHAR;

    /** characters after which a new word starts */
    static final String DELIM = " ()-/.,:&+^";
    
    static {
    	String s = " ,*<>){[]}!?\"+-:;/%=^'`&;\t\u00A0";
    	int idx = s.indexOf('-');
    	MT_VARNAME_TERM_CHAR = s.substring(0, idx) + s.substring(idx+1);
    }
    
	public enum ResolveVariableOption {
		/** if all variables should be resolves */
		RESOLVE_ALL, 
		/** if variables that are not local should not be resolved (but local variables inside data providers should be resolved) */
		RESOLVE_ALL_VARIABLES, 
		/** if data providers should not be called */
		RESOLVE_LOCAL, 
		/** if data providers should not be called, but positions of variables inside data providers should be returned to highlight their resolvable parts */
		RESOLVE_AND_HIGHLIGHT_LOCAL
	}
	
	public static class ResolveResult {
		private int newPosition;
		private List<String> unresolvedVariables;
		private String resolvedLine;
		private boolean mResolvedSomeVariables;
		
		public ResolveResult(String resolvedLine, List<String> unresolvedVariables, boolean resolvedSomeVariables) {
			this.resolvedLine = resolvedLine;
			this.unresolvedVariables = unresolvedVariables;
			mResolvedSomeVariables = resolvedSomeVariables;
		}

		public ResolveResult(int newPosition) {
			this.newPosition = newPosition;
		}
		public int getNewPosition() {
			return newPosition;
		}

		public void setNewPosition(int newPosition) {
			this.newPosition = newPosition;
		}
		public List<String> getUnresolvedVariables() {
			return unresolvedVariables;
		}
		public String getResolvedLine() {
			return resolvedLine;
		}

		public void setResolvedLine(String resolvedLine) {
			this.resolvedLine = resolvedLine;
		}

		public void addUnresolvedVariable(String variable) {
			if (unresolvedVariables == null) {
				unresolvedVariables = new ArrayList<String>();
			}
			unresolvedVariables.add(variable.toUpperCase());
		}

		public void addUnresolvedVariable(List<String> variables) {
			if (variables == null) {
				return;
			}

			for (String variable : variables) {
				addUnresolvedVariable(variable);
			}
		}
		/**
		 * Returns if in value something was resolved.
		 * @return
		 */
		public boolean isResolvedSomeVariables() {
			return mResolvedSomeVariables;
		}
		
		public void setResolvedSomeVariables(boolean resolvedSomeVariables) {
			mResolvedSomeVariables = resolvedSomeVariables;
		}
	}
	
	private EditSet() {
	}

	/**
	 * Resolve a numeric VariableName (one digit, optionally followed by a second digit)
	 * starting at pos in the given String.
	 * 
	 * @param value
	 * @param position
	 * @param varName
	 */
	private static int resolveNumericVariableName(String value, int position, StringBuilder varName)
		throws InvalidVariableNameException {
		varName.setLength(0);
		varName.append('*');
		varName.append(value.charAt(position++));
		
		int len = value.length();
		if (position < len) {
			char c = value.charAt(position);

			if (c >= '0' && c <= '9') {
				varName.append(c);
				position++;
			}
		}
		return position;
	}
	
	public static boolean isVariableNameTerminator(char c) {
        if (VARNAME_TERM_CHAR.indexOf(c) > -1) {
            return true;
        }
        return false;
	}
	
    public static class MissingRightBracketException extends InvalidVariableNameException {
    	public MissingRightBracketException(String expression, String variableName) {
    		super(expression, variableName);
    	}
    }

	/**
	 * Read a data provider instance name from the given sub string.
	 * Brackets are included also allowed with a different bracket specifier inside:
	 *   (\<root\>\<inset\>deDE:TEMPLATE)
	 * is a valid data provider instance name.
	 * 
	 * Sets terminated by a comma are also ignored. A special string can also be resolved like:
	 * $LST(.GST(,'.'),4)
	 * =>
	 * LST(.GST(,'.'),4)
	 * 
	 * Rules to terminate a name:
	 * 1.) A * char can not be part of the name (we would have to resolve the variable name here!)
	 * 2.) A variable name terminator can not be part of the name
	 * 3.) A blank char is illegal
	 * 4.) A period can not follow a period (unless closed with two brackets: .(TEXT...))
	 * 
	 * Valid:
	 * $LST(.GST(,'.'),4)
	 * $LSTINDEX(1234)
	 * $LSTINDEX(*S0)
	 * 
	 * Also available for variable index.
	 * @param value
	 * @param position
	 * @param result
	 * @return The position where the data provider name ends (or value.length)
	 * @throws MissingRightBracketException If the number of opening brackets do not match the number of closing brackets.
	 */
	public static int resolveDataProviderName(String value, int position, StringBuilder result) 
	 throws MissingRightBracketException {
		return resolveDataProviderName(value, position, false, result);
	}
	
	/**
	 * Read a data provider instance name from the given sub string.
	 * Brackets are included also allowed with a different bracket specifier inside:
	 *   (\<root\>\<inset\>deDE:TEMPLATE)
	 * is a valid data provider instance name.
	 * 
	 * Sets terminated by a comma are also ignored. A special string can also be resolved like:
	 * $LST(.GST(,'.'),4)
	 * =>
	 * LST(.GST(,'.'),4)
	 * 
	 * Rules to terminate a name:
	 * 1.) A * char can not be part of the name (we would have to resolve the variable name here!)
	 * 2.) A variable name terminator can not be part of the name
	 * 3.) A blank char is illegal
	 * 4.) A period can not follow a period (unless closed with two brackets: .(TEXT...))
	 * 
	 * Valid:
	 * $LST(.GST(,'.'),4)
	 * $LSTINDEX(1234)
	 * $LSTINDEX(*S0)
	 * 
	 * Also available for variable index.
	 * @param value
	 * @param position
	 * @param terminateAtVariable if a * char terminates the name
	 * @param result
	 * @return The position where the data provider name ends (or value.length)
	 * @throws MissingRightBracketException If the number of opening brackets do not match the number of closing brackets.
	 */
	public static int resolveDataProviderName(String value, int position, boolean terminateAtVariable,
											  StringBuilder result) 
		throws MissingRightBracketException {
	 	int previous = position;
	 	int bracketCounter = 0;
	 	boolean loop = true;
	 	int mLineLen = value.length();
	 	boolean period = false;
	 	boolean variable = false;
	 	
		while (loop && position < mLineLen) {
			char c = value.charAt(position++);
			
			switch (c) {
				case '(':
					bracketCounter++;
					break;
				case ')':
					if (bracketCounter == 0) {
						position--;
						loop = false;
					} else {
						bracketCounter--;
						variable = false;
					}
					break;
				case '.':
					if (period) {
						loop = false;
					}
					if (variable) {
						variable = false;
					} else {
						period = true;
					}
					break;
				case '*':
					if (terminateAtVariable) {
						loop = false;
						position--;
					} else {
						variable = true;
					}
					break;
				default:
					if (isVariableNameTerminator(c) && bracketCounter == 0) {
						loop = false;
						position--;
					}
					break;
			}
			if (c != '.') {
				period = false;
			}
		}
		result.append(value.substring(previous, position));
		if (bracketCounter != 0) {
			throw new MissingRightBracketException(value, value.substring(previous, position));
		}
		return position;
	}
	
	/**
	 * Resolve the variable index name in brackets starting at pos in the given String.
	 * The brackets are not included in the resolved variable name value!
	 * Allowed is
	 *  * a numeric value (no more then 6 digits allowed)
	 *  * a variable name
	 * Other or larger values are considered as error.
	 * @param value
	 * @param pos
	 * @param indexVar
	 * @param upperCase
	 * @return the position after the closing bracket
	 * @throws InvalidVariableNameException
	 */
	private static int resolveVariableIndexName(String value, int pos, StringBuilder indexVar, boolean upperCase)
		throws InvalidVariableNameException {
	 	int len = value.length();
		pos++;
		indexVar.setLength(0);
		
		if (pos >= len) {
			throw new InvalidVariableNameException(value, "");
		}
		
		char c = value.charAt(pos);
		if (c >= '0' && c <= '9') {
			StringBuilder index = new StringBuilder();

			int idxLen = 0;
			while (pos < len) {
				c = value.charAt(pos);
				
				if (c == ')') {
					pos++;
					indexVar.append(index.toString());
					return pos;
				}
				if (c < '0' || c > '9') {
					throw new InvalidVariableNameException(value, index.toString() + c);
				}
				
				index.append(c);
				idxLen++;
				
				// max. 6 digits
				if (idxLen > 6) {
					throw new InvalidVariableNameException(value, index.toString());
				}
				pos++;
			}
			throw new InvalidVariableNameException(value, index.toString());
		} else if (c == '*') {
			pos = resolveVariableName(value, pos, false /*allowIndex*/, indexVar, null, upperCase);
			if (pos >= value.length() || value.charAt(pos) != ')') {
				throw new InvalidVariableNameException(value, indexVar.toString());
			}
			pos++;
			return pos;
		} else {
			StringBuilder index = new StringBuilder();
			
			index.append(c);
			// error we don't allow other chars then numbers
			int idx = pos+1;
			while (idx < len) {
				c = value.charAt(idx);
				if (c == ')') {
					break;
				}
				index.append(c);
				idx++;
			}
			throw new InvalidVariableNameException(value, index.toString());
		}
	}
	/**
	 * Appends the resolved index in brackets to varName.
	 * @param currentValues
	 * @param documentPosition
	 * @param parent
	 * @param value the expression containing the variable
	 * @param index the varIndex (example: *S0 or 000001), that must also lead to an index value. If it is a variable
	 * the last 6 digits of its value are taken.
	 * (9999999) >>> (999999)
	 * (*S0)>>> (000001)
	 * @param varName
	 * @param normalizeIndex if the index is filled up with leading zeros to 6 digits
	 * @throws InvalidVariableNameException
	 */
	static void resolveVariableIndex(VariableValues currentValues, int documentPosition, AbstractDocumentPart parent,
									 String value, String index, StringBuilder varName,
									 boolean normalizeIndex)
		throws InvalidVariableNameException, FieldEvaluationException {
		String indexValue;
		
		if (index.charAt(0) == '*') {
			indexValue = currentValues.valueOf(index, index, documentPosition, parent, false, null);
		} else {
			indexValue = index;
		}
		
		int idxVarLen = indexValue.length();
		
		char thousandSeparatorChar = EMPTY_CHAR;
		for (int i = 0; i < idxVarLen; i++) {
			char ic = indexValue.charAt(i);
			if (ic == '.' || ic == ',') {
				if (thousandSeparatorChar == EMPTY_CHAR) {
					thousandSeparatorChar = ic;
					idxVarLen--;
				} else if (ic != thousandSeparatorChar) {
					throw new InvalidVariableNameException(value, indexValue);
				}
				continue;
			}
			
			// only digits allowed
			if (ic < '0' || ic > '9') {
				throw new InvalidVariableNameException(value, indexValue);
			}
		}
		
		if (idxVarLen > 6) {
			indexValue = indexValue.substring(idxVarLen - 6); // take last 6 digits
			idxVarLen = indexValue.length();
		}
		
		// normalizeIndex for local value table
		varName.append('(');
		if (normalizeIndex) {
			for (int i = 0; i < 6 - idxVarLen; i++) {
				varName.append('0');
			}
		}
		
		for (int i = Math.max(idxVarLen - 6, 0); i < idxVarLen; i++) {
			char c = indexValue.charAt(i);
			if (c < '0' || c > '9') {
				continue;
			}		
			varName.append(c);
		}
		varName.append(')');
	}

	private static ResolveResult resolveVariableValue(VariableValues currentValues,
													  IResolveVariableFilter variableFilter,
													  int documentPosition, String value, int position,
													  boolean allowIndex,
													  StringBuilder result,
											ResolveVariableOption option,
											AbstractDocumentPart parent,
											boolean formatDataProviderValue,
											AbstractSetCommand ignoredCommand)
		throws InvalidVariableNameException, FieldEvaluationException {
		int pos = position;
		
		StringBuilder varName = new StringBuilder();
		StringBuilder varIndex = new StringBuilder();
		StringBuilder varDefault = new StringBuilder();
		pos = resolveVariableName(value, position, allowIndex, varName, varIndex, true, varDefault,
								  variableFilter == null || variableFilter.canResolveDelayedVariableNames(), currentValues,
								  variableFilter);
		if (pos == position) {
			result.append('*');
			return new ResolveResult(pos);
		}
		
		String varShortName = varName.toString();
		
		if (varShortName.startsWith("*{")) {// variable contains a sub variable, which could not be resolved. Resolve first the sub variable.
			result.append(varShortName);
			resolveVariableName(varShortName, 0, allowIndex, varName, varIndex, true, varDefault, true);
			
			ResolveResult resolveResult = new ResolveResult(pos);
			resolveResult.addUnresolvedVariable(varName.toString());
			
			return resolveResult;
		}
		
		if (varIndex.length() > 0) {
			resolveVariableIndex(currentValues, documentPosition, parent, value, varIndex.toString(), varName,
								 true /*normalizeIndex*/);
		}
		
		boolean canResolveVariable = (variableFilter == null ||
				variableFilter.canResolveVariable(varShortName.toString(), varIndex.toString(), currentValues));
		
		// if the filter does not allow to resolve the variable, keep its name.
		if (!canResolveVariable) {
			String vn = varName.toString();
			result.append(vn);
			// insert dot after variable name.
			if (value.length() > pos) {
				char c = value.charAt(pos);
				
				// if a directly following variable can be resolved
				boolean canResolveNextVariable = true;
				
				if (c == '*') {
					StringBuilder nextVarName = new StringBuilder();
					StringBuilder nextVarIndex = new StringBuilder();
					StringBuilder nextVarDefault = new StringBuilder();
					resolveVariableName(value, pos, allowIndex, nextVarName, nextVarIndex, true, nextVarDefault,
										variableFilter == null || variableFilter.canResolveDelayedVariableNames(),
										currentValues, variableFilter);
					canResolveNextVariable = (variableFilter == null ||
							variableFilter.canResolveVariable(nextVarName.toString(), nextVarIndex.toString(), currentValues));
				}
				
				if (((c == '*' && canResolveNextVariable) || c == '$' || // there is another variable taht can be resolved
					 !isVariableNameTerminator(c)) && // there are other variable characters following the variable name
					!VariableName.newVariableName(vn, null).isNumericName() // current variable is not an index name like *3 or *011 etc.
					) {
					result.append(".");
				}
			}
			ResolveResult resolveResult = new ResolveResult(pos);
			resolveResult.addUnresolvedVariable(varShortName.toString());
			
			return resolveResult;
		}
	
		final boolean localVariableOnly = ResolveVariableOption.RESOLVE_LOCAL.equals(option)
											|| ResolveVariableOption.RESOLVE_AND_HIGHLIGHT_LOCAL.equals(option);
		final boolean highlight = ResolveVariableOption.RESOLVE_AND_HIGHLIGHT_LOCAL.equals(option);
		
		if (!localVariableOnly || (localVariableOnly && currentValues.isLocalVariable(varName.toString()))) {
			String resolvedValue = currentValues.valueOf(varShortName,
														 varName.toString(),
														 documentPosition, parent, formatDataProviderValue, ignoredCommand);
			
			if (highlight && resolvedValue.length() > 0) {
				result.append("<I>");
			}
			result.append(resolvedValue);
			if (highlight && resolvedValue.length() > 0) {
				result.append("<L>");
			}
		} else {
			result.append(varName.toString());
			if (value.charAt(pos-1) == '.') {
				result.append('.');
			}
			if (pos > 2 && value.charAt(pos - 2) == '.') {
				result.append('.');
			}
		}
		
		ResolveResult resolveResult = new ResolveResult(pos);
		resolveResult.setResolvedSomeVariables(true);
		
		return resolveResult;
	}
	
	/**
	 * Resolve a variable or data provider value from the given line.
	 * Invalid data providers are ignored (resolved with their instance name).
	 * 
	 * Variables are always resolved. Brackets not and be used.
	 * @param currentValues
	 * @param value
	 * @return
	 * @throws InvalidVariableNameException
	 * @throws FieldEvaluationException 
	 */
	public static String resolveValue(VariableValues currentValues, DataProviderManager dataProviderManager,
									  int documentPosition, String value, AbstractDocumentPart parent)
		throws InvalidVariableNameException, FieldEvaluationException {
		return resolveValue(currentValues, dataProviderManager, documentPosition,
							value, ResolveVariableOption.RESOLVE_ALL, parent, null);
	}
	
	/**
	 * Resolve a variable or data provider value from the given line.
	 * Invalid data providers are ignored (resolved with their instance name).
	 * 
	 * Variables are always resolved. Brackets not and be used.
	 * @param currentValues
	 * @param value
	 * @return
	 * @throws InvalidVariableNameException
	 */
	public static String resolveValue(VariableValues currentValues, DataProviderManager dataProviderManager,
										int documentPosition, String value,
							AbstractDocumentPart parent,
										AbstractSetCommand ignoredCommand)
		throws InvalidVariableNameException, FieldEvaluationException {
		return resolveValue(currentValues, dataProviderManager, documentPosition,
				value, ResolveVariableOption.RESOLVE_ALL, parent, ignoredCommand);
	}
		
	/**
	 * Resolve a variable or data provider value from the given line.
	 * Invalid data providers are ignored (resolved with their instance name).
	 * 
	 * Variables are always resolved. Brackets not and be used.
	 * @param currentValues
	 * @param value
	 * @return
	 * @throws InvalidVariableNameException
	 */
	public static String resolveValue(VariableValues currentValues, DataProviderManager dataProviderManager,
									  int documentPosition, String value,
		ResolveVariableOption option, AbstractDocumentPart parent,
									  AbstractSetCommand ignoredCommand)
		throws InvalidVariableNameException, FieldEvaluationException {
		return resolveValue(currentValues, dataProviderManager, documentPosition,
				value, option, parent, true /* formatDataProviderValue */, ignoredCommand);
	}

	/**
	 * Resolve a variable or data provider value from the given line.
	 * Invalid data providers are ignored (resolved with their instance name).
	 * 
	 * Variables are always resolved. Brackets not and be used.
	 * @param currentValues
	 * @param value
	 * @return
	 * @throws InvalidVariableNameException
	 */
	public static String resolveValue(VariableValues currentValues, DataProviderManager dataProviderManager,
									  int documentPosition, String value,
		ResolveVariableOption option, AbstractDocumentPart parent, boolean formatDataProviderValue,
									  AbstractSetCommand ignoredCommand)
		throws InvalidVariableNameException, FieldEvaluationException {
		ResolveResult resolvedResult = resolveValue(currentValues, null /* variableValidator */,
				dataProviderManager, documentPosition, value, option, parent,
				formatDataProviderValue, ignoredCommand);
		
		return resolvedResult.getResolvedLine();
	}

	private static class DataProviderSearch {
		private int mCurrentLevel = -1;
		/** mOpenBrackets[] of each level. */
		private int[] mBrackets = new int[8];
		private char mPrev = EMPTY_CHAR;
		private boolean mSkipTerminators;

		/**
		 * Tracks whether the current character is inside a data provider.
		 * @param c
		 */
		void processChar(char c) {
			switch (c) {
				case '$':
					if (mPrev != '$') { // ignore double data provider start ($$ is not allowed)
						openDataProvider();
						mSkipTerminators = false;
					}
					break;
				case '(':
					if (isInDataProvider()) {
						if (mPrev == '.') { // ignore $.( statement (field)
							mCurrentLevel = -1;
						} else {
							openBracket();
						}
					}
					break;
				case ')':
					if (isInDataProvider()) {
						if (!closeBracket()) { // if no bracket is opened, then close the data provider
							mCurrentLevel--; 
							if (isInDataProvider() && !closeBracket()) { // also close bracket specifier is not a bracket
								mCurrentLevel = -1; // anyway we close all open data providers and ignore the current open data provider
							}
						}
					}
					break;
				case '.': // ignore ... sequence
					if (isInDataProvider()) {
						if (mPrev == '.') { // ignore .. sequence
							mCurrentLevel--;
						}
					}
					break;
				default:
					if (isInDataProvider() && isVariableNameTerminator(c) && !mSkipTerminators) {
						mCurrentLevel--;
						mSkipTerminators = true;
					}
					break;
			}
			mPrev = c;
		}

		private void openBracket() {
			mBrackets[mCurrentLevel]++;
		}

		/**
		 * Check if we can close the bracket.
		 * @return
		 */
		private boolean closeBracket() {
			if (mBrackets[mCurrentLevel] > 0) {
				mBrackets[mCurrentLevel]--;
				return true;
			}
			return false;
		}

		boolean isInDataProvider() {
			if (mCurrentLevel > -1) {
				return true;
			}
			return false;
		}
		
		private void openDataProvider() {
			mCurrentLevel++;
			if (mBrackets.length <= mCurrentLevel) {
				mBrackets = Arrays.copyOf(mBrackets, mBrackets.length + 4);
			}
			mBrackets[mCurrentLevel] = 0;
		}
	}
	
	public static interface IResolveVariableFilter  {
		/**
		 * Return true if variable can be resolved (for example for hard coded variables like *{...}},
		 * as they will be resolved later, when *{ variable is resolved.
		 * @param variableName The variable name.
		 * @param variableIndex The variable index.
		 * @param currentValues The current variable values instance.
		 * @return If variable can be resolved.
		 */
		public boolean canResolveVariable(String variableName, String variableIndex,
										  VariableValues currentValues);
		
		/**
		 * If delayed variable names should be resolved. As variables *{varname},
		 * this will have to be ignored if we are just processing already parsed MTextDocument instances
		 * and expect that delayed variables have to be resolved at the time the document IS formated.
		 * @return
		 */
		public boolean canResolveDelayedVariableNames();
	}
	
	public static ResolveResult resolveValue(VariableValues currentValues,
											 IResolveVariableFilter variableValidator,
			DataProviderManager dataProviderManager,
			int documentPosition, String value,
			ResolveVariableOption option, AbstractDocumentPart parent,
			boolean formatDataProviderValue,
			AbstractSetCommand ignoredCommand)
		throws InvalidVariableNameException, FieldEvaluationException {
		return resolveValue(currentValues, variableValidator, dataProviderManager, documentPosition,
							value, option, parent, formatDataProviderValue, true, ignoredCommand);
	}

	/**
	 * Resolve a variable or data provider value from the given line.
	 * Invalid data providers are ignored (resolved with their instance name).
	 * 
	 * Variables are always resolved. Brackets not and be used.
	 * 
	 * @param currentValues
	 * @param value
	 * @param option
	 * @param parent
	 * @param formatDataProviderValue
	 * @return
	 * @throws InvalidVariableNameException
	 */
	public static ResolveResult resolveValue(VariableValues currentValues,
		IResolveVariableFilter variableValidator,
		DataProviderManager dataProviderManager,
		int documentPosition, String value,
		ResolveVariableOption option, AbstractDocumentPart parent,
		boolean formatDataProviderValue, boolean escapeDataProviderValue,
		AbstractSetCommand ignoredCommand)
		throws InvalidVariableNameException, FieldEvaluationException {
		StringBuilder result = new StringBuilder();
		int len = value.length();
		
		int i = 0;
		int dataFromProviderIdx = -1;
		List<String> unresolvedVariables = null;
		boolean resolvedSomeVariables = false;
		boolean variablesOnly = !ResolveVariableOption.RESOLVE_ALL.equals(option);
		DataProviderSearch dataProviderSearch = null;
		
		if (ResolveVariableOption.RESOLVE_AND_HIGHLIGHT_LOCAL.equals(option)) {
			dataProviderSearch = new DataProviderSearch();
		}
		
		/*
		 * We first resolve variables and then call the process data provider for each data provider inside a value.
		 */
		while (i < len) {
			char c = value.charAt(i);
			
			if (c == '*') { // variables must always be resolved first
				ResolveVariableOption opt = option;

				if (ResolveVariableOption.RESOLVE_AND_HIGHLIGHT_LOCAL.equals(option)
						&& dataProviderSearch != null
						&& dataProviderSearch.isInDataProvider()) {
					opt = ResolveVariableOption.RESOLVE_LOCAL; // switch to local for variables inside data providers
				}
				
				ResolveResult resolveResult = resolveVariableValue(currentValues, variableValidator, documentPosition,
												 value, i, true, result, opt, parent,
									formatDataProviderValue, ignoredCommand);
				int next = resolveResult.getNewPosition();
				unresolvedVariables = checkUnresolvedVariables(unresolvedVariables, resolveResult);
				resolvedSomeVariables |= resolveResult.isResolvedSomeVariables();

				if (next != i) {
					i = next;
					continue;
				}
			} else {
				result.append(c);
			}
			boolean dataProviderSkipped = false; // data provider resolved, we therefore do not append characters to data provider search (we ignore they are used as parameters)
			
			if (c == '$') {
				if (dataFromProviderIdx == -1) {
					dataFromProviderIdx = result.length() - 1;
				}
				if (dataProviderManager != null) {
					DataProviderManager.ParseResult parseResult = dataProviderManager.parse(documentPosition,
							value, i+1, currentValues, parent, false);

					if (parseResult != null) {
						DataProvider provider = CommandWith.unwrap(parseResult.getProvider());

						if (provider != null) {
							String dataProvider = value.substring(i + 1, parseResult.getPos());

							if (variablesOnly && dataProvider.indexOf('(') > -1) {
								// resolve a special list like LST(.GST(,'.'),4)
								ResolveVariableOption opt = option;

								if (ResolveVariableOption.RESOLVE_AND_HIGHLIGHT_LOCAL.equals(opt)) {
									opt = ResolveVariableOption.RESOLVE_LOCAL;
								}
								ResolveResult dpResolveResult = resolveValue(currentValues, variableValidator,
										dataProviderManager,
										documentPosition, dataProvider, opt, parent,
										formatDataProviderValue, escapeDataProviderValue, ignoredCommand);
								unresolvedVariables = checkUnresolvedVariables(unresolvedVariables, dpResolveResult);
								resolvedSomeVariables |= dpResolveResult.isResolvedSomeVariables();
								dataProvider = dpResolveResult.getResolvedLine();
							}
							result.append(dataProvider);
							i = parseResult.getPos() - 1;
							dataProviderSkipped = true;

							if (dataProviderSearch != null) {
								dataProviderSearch.processChar('$');
								for (int k = 0; k < dataProvider.length(); k++) {
									dataProviderSearch.processChar(dataProvider.charAt(k));
								}
							}
						}
					}
				}
			}
			
			if (!dataProviderSkipped) {
				if (dataProviderSearch != null) {
					dataProviderSearch.processChar(c);
				}
			}
			i++;
		}
		len = result.length();

		if (!variablesOnly && dataFromProviderIdx >= 0 && dataProviderManager != null) {
			value = result.toString();
			i = dataFromProviderIdx;

			result = new StringBuilder(value.substring(0, dataFromProviderIdx));
			while (i < len) {
				char c = value.charAt(i);
				// now check for data provider and resolve them 
				if (c == '$') {
					DataProviderManager.ParseResult parseResult = dataProviderManager.parse(documentPosition,
							value, i+1, currentValues, parent);

					if (parseResult != null) {
						String dataProviderValue = parseResult.getValue();

						DataProvider provider = CommandWith.unwrap(parseResult.getProvider());

						Locale locale = parent == null ? Locale.getDefault() : parent.getRealLocale();
						
						if (provider instanceof DataModelNodeInstance) {
							DataModelNodeInstance instance = (DataModelNodeInstance) provider;
							
							if (formatDataProviderValue) {
								IResourceProvider resourceProvider = parent == null ? null : parent.getDocument().getResourceProvider();
								int defaultEscapeOptions = parent == null ? 0 : parent.getDocument().getDefaultEscapeOptions().intValue();
								
								dataProviderValue = instance.getFormattedValue(locale,
																			   true,
																			   escapeDataProviderValue,
																			   defaultEscapeOptions,
																			   resourceProvider,
																			   dataProviderManager);
							} else {
								DataModelNode node = instance.getNode();
								dataProviderValue = DataModelNodeValueFormatter.formatSettingsOutput(node,
																									 dataProviderValue,
																									 currentValues.getMTextConfiguration(),
																									 documentPosition);
							}
						}
						if (provider instanceof ScriptDataProviderFunction) {
							dataProviderValue = ((ScriptDataProviderFunction) provider).getFormatedValue(locale,
									currentValues.getMTextConfiguration(), documentPosition);
						}
						
						result.append(dataProviderValue);
						i = parseResult.getPos();
						resolvedSomeVariables |= true;
						continue;
					}
				}
				result.append(c);
				i++;
			}
		}
		return new ResolveResult(result.toString(), unresolvedVariables, resolvedSomeVariables);
	}
	
	/**
	 * Returns unresolvedVariables list if it was not null and adds any variables from result.
	 * @param unresolvedVariables List of unresolved variables (can be null).
	 * @param resolveResult The result from resolve variables.
	 * @return the list, null only if no unresolved variables were found so far.
	 */
	public static List<String> checkUnresolvedVariables(List<String> unresolvedVariables, ResolveResult resolveResult) {
		List<String> vars = resolveResult.getUnresolvedVariables();
		if (vars != null) {
			if (unresolvedVariables == null) {
				unresolvedVariables = new ArrayList<String>();
			}
			unresolvedVariables.addAll(vars);
		}
		return unresolvedVariables;
	}
	
	/**
	 * In given line resolves any variables.
	 * @param variableValues The current variable values instance.
	 * @param dataProviderManager The current editset data provider manager instance (can be null).
	 * @param command The current command.
	 * @param line The line to resolve.
	 * @param position The current changed position.
	 * @param option The resolve option (RESOLVE_ALL).
	 * @param parent The current document or other part.
	 * @return
	 * @throws InvalidVariableNameException
	 * @throws InvalidCommandVariableException
	 */
	public static String resolveVariables(VariableValues variableValues, DataProviderManager dataProviderManager,
										  final MTextCommand command, String line, int position, 
		final ResolveVariableOption option, AbstractDocumentPart parent)
	  throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
		int dollarPos = line.indexOf('$');
		int starPos = line.indexOf('*');
		if (starPos <= -1 && dollarPos <= -1) {
			return line;
		}
		
		try {
			boolean format = needFormatDataProviders(command);
			boolean escape;
			
			if (format)
			{
				escape = needEscapeFormattedValue(command);
			} else {
				escape = true;
			}
			
			IResolveVariableFilter filter = new IResolveVariableFilter() {
				@Override
				public boolean canResolveVariable(String varName, String varIndex, VariableValues vv) {
					return true;
				}
				
				@Override
				public boolean canResolveDelayedVariableNames() {
					return false;
				}
			};
			
			ResolveResult resolvedResult = resolveValue(variableValues, filter, dataProviderManager, position, line, option,
														parent, format, escape, null /* ignoredCommand */);

			return resolvedResult.getResolvedLine();
		} catch (InvalidVariableNameException ex) {
			if (command == null) {
				throw ex;
			}
			throw new InvalidCommandVariableException(command, ex.getVariableName(), starPos, line);
		}
	}

	static boolean needEscapeFormattedValue(MTextCommand command) {
		boolean escape;
		if (!MTextCommand.HDR.equals(command)) {
			escape = true;
		} else {
			escape = false;
		}
		return escape;
	}

	static boolean needFormatDataProviders(MTextCommand command) {
		boolean format = true;
		if (command != null) {
			// commands whose data provider values are not formatted
			switch (command.getIdent()) {
				case 42:
				case 46:
				case 64:
				case 128:
				case 132:
				case 146:
				case 147:
					format = false;
					break;
				default:
					break;
			}
		}
		return format;
	}

	/**
	 * Evaluate a SUBSTR Term. The parameters can contain variables and data providers
	 * which are resolved before evaluation is started.
	 *
	 * @param variables The currently defined variables
	 * @param dataProviderManager The data provider manager (can be null).
	 * @param expresion The expression containing the evaluation term
	 * @return The evaluated sub string
	 * @throws InvalidVariableNameException if a variable or data provider is not resolvable or badly defined
	 * @throws FieldEvaluationException
	 */
	public static String evaluateSubStringValue(
			VariableValues variables, DataProviderManager dataProviderManager,
			int documentPosition, String expresion, AbstractDocumentPart parent,
			boolean formatDataProviderValue, AbstractSetCommand ignoredCommand)
		throws InvalidVariableNameException, FieldEvaluationException {
		
		String values = resolveValue(variables, dataProviderManager,
									 documentPosition, expresion,
									 ResolveVariableOption.RESOLVE_ALL, parent,
									 formatDataProviderValue, ignoredCommand);
		
		StringBuilder buff = new StringBuilder();

		int index = 0;

		index = extractNextParameter(values, index, true, buff);

		int start = Constants.safeStringToInt(buff.toString(), 1) - 1;
		buff.setLength(0);

		index = extractNextParameter(values, index, true, buff);

		int length = Constants.safeStringToInt(buff.toString(), buff.length());

		if (start < 0) { start = 0; }
		if (length < 0) { length = 0; }

		start += index;
		
		String result;
		
		if (length > 0) {
			result = rtrim(values.substring(Math.min(start, values.length()), Math.min(start + length, values.length())));
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Resolve the variable name from the given String starting at offset.
	 * 
	 * Invalid variables are terminated correctly, but the resulting variable name may 
	 * be in the buffer!
	 * 
	 * @param value the string to search
	 * @param position the offset for start fo parsing
	 * @param name the resulting variable name
	 * @param index the resulting variable index
	 * @return the position where the variable name ends
	 * @throws InvalidVariableNameException
	*/
	public static int resolveVariableName(String value, int position, StringBuilder name, StringBuilder index)
		throws InvalidVariableNameException {
		return resolveVariableName(value, position, index != null, name, index, false);
	}

	public static int resolveVariableName(String value, int position, StringBuilder name, StringBuilder index,
										  StringBuilder varDefault)
		throws InvalidVariableNameException {
		return resolveVariableName(value, position, index != null, name, index, false, varDefault, true);
	}
	

	public static boolean isM(char c) {
		if (c != 'M' && c != 'm') {
			return false;
		}
		
		return true;
	}
	
	public static boolean isT(char c) {
		if (c != 'T' && c != 't') {
			return false;
		}
		
		return true;
	}
	
	private static int resolveVariableName(String value, int position, boolean allowIndex, StringBuilder name,
										   StringBuilder index, boolean upperCase)
		throws InvalidVariableNameException {
		return resolveVariableName(value, position, allowIndex, name, index, upperCase, null /* varDefault */, true);
	}

	private static int resolveVariableName(String value, int position, boolean allowIndex, StringBuilder name,
										   StringBuilder index, boolean upperCase, StringBuilder varDefault,
										   boolean canResolveDelayedVariables)
		throws InvalidVariableNameException {
		return resolveVariableName(value, position, allowIndex, name, index, upperCase, varDefault, canResolveDelayedVariables, null, null);
	}
	
	/**
	 * Bei *0000XX5Z etc. ist .5Z eine Eigenschaft der Ziffer 1 und somit muss der Punkt auch als .5 ausgewertet werden
	 * Bei *ABC.5Z ist .5Z Eigenschaft von C und somit wird der Punkt übersprungen
	 * Bei *01.ABC(3) ist die Eigenschaft Teil des Namens und wird auch inkludiert
	 */
	private static int resolveVariableName(String value, int position, boolean allowIndex, StringBuilder name,
										   StringBuilder index, boolean upperCase, StringBuilder varDefault,
										   boolean canResolveDelayedVariables,
										   VariableValues currentValues, IResolveVariableFilter variableValidator)
		throws InvalidVariableNameException {
		int len = value.length();
		int pos = position;
		
		name.setLength(0);
		
		if (pos >= len) {
			return pos;
		}
		
		name.ensureCapacity(value.length() - position);
		if (allowIndex) {
			index.setLength(0);
			index.ensureCapacity(value.length() - position);
		}
		
		pos++;
		
		if (pos == len) {
			return position;
		}
		
		char c = value.charAt(pos);
		
		if (c >= '0' && c <= '9') { // numeric values
			return resolveNumericVariableName(value, pos, name);
		} else if (pos < len && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '{') {
			return position;
		}
		
		name.append('*');
		boolean isDelayedVariable = (c == '{');
		
		if (isDelayedVariable) {
			if (canResolveDelayedVariables) {
				if (varDefault == null) {
					int end = value.indexOf('}', pos);
					String invValue = end > -1 ? value.substring(pos - 1, end + 1) : "*{";
					throw new DelayedVariableNotAllowedException(value, invValue);
				}
			} else {
				name.append(c);
			}
			pos++;
		}
		
		String terminator = VARNAME_TERM_CHAR;
		char prev = EMPTY_CHAR;
		
		// Extract variable name
		while (pos < len) {
			c = value.charAt(pos);

			if (upperCase) c = Character.toUpperCase(c);
			if (terminator.indexOf(c) > -1) {
				// *MT- and *MOMS keep the following terminator as part of the name
				if (c == '-' && name.length() == 3 && isM(name.charAt(1)) && isT(name.charAt(2)) ||
						name.length() == 5 && isM(name.charAt(1)) && name.toString().equalsIgnoreCase("*MOMS")) {
					name.append(c);
					terminator = MT_VARNAME_TERM_CHAR;
				} else if (c == '.') { // dot is only terminator for not a numeric variable name
					// dont look for dot when variableNameValidator is not null and !canResolveVariable!
					if (pos + 1 < len && value.charAt(pos + 1) != ' ' && // check if variable name is still going on (example: $SYS$DAT$locale.tostring())
							(variableValidator == null || currentValues == null ||
							variableValidator.canResolveVariable(name.toString(), index.toString(), currentValues))) // resolve if dot is behind a variable name and next value is not a space
					{
						pos++;
					}
					
					break;
				} else {
					if (!isDelayedVariable) {
						break;
					}
					
					if (canResolveDelayedVariables) {
						if (c == ',') {// we have a default!
							int end = value.indexOf('}', pos + 1);
							
							if (end == -1) {
								throw new MissingRightBracketException(value, value.substring(position));

							} else {
								varDefault.append(value.substring(pos + 1, end));
								return end + 1;
							}
						} else {
							// test for nested variables. Return an invalid variable name if we have a variable inside inside.
							name.setLength(0);
							return pos-2;
						}
					} // if its not a delayed variable then add terminator to name.
					else {
						name.append(c);
						if (c == '}') {
							break;
						}
					}
				}
			} else if (c == '(' && allowIndex) {
				if (isDelayedVariable && !canResolveDelayedVariables) {
					name.append(c);
				} else {
					pos = resolveVariableIndexName(value, pos, index, upperCase);

					if (!isDelayedVariable) {
						break;
					}
					pos--;
				}
			} else if (c == '.' && prev == '.') { // ignore ..
				name.delete(name.length() - 1, name.length());
				return pos + 1;
			} else {
				name.append(c);
			}
			pos++;
			prev = c;
		}
		
		if (isDelayedVariable) {
			pos++;
		}
		
		return pos;
	}

	/**
	 * Resolves the value of a SET statement and returns it as a valid variable value.
	 * 
	 * @param value
	 * @param documentIndex
	 * @param parent
	 */
	public static String executeSet(VariableValues currentValues, DataProviderManager dataProviderManager,
									int documentIndex, String value, AbstractDocumentPart parent,
									AbstractSetCommand ignoredCommand)
	  throws InvalidVariableNameException, FieldEvaluationException {
		String result = resolveValue(currentValues, dataProviderManager, documentIndex, value,
									 ResolveVariableOption.RESOLVE_ALL, parent,
									 false /* formatDataProviderValue */, ignoredCommand);
		
		result = VariableValidator.makeValidVariableValue(result);
		
		return result;
	}
	
	/**
	 * Extract the target variable name (*VAR), skipping leading blanks.
	 * 
	 * @param value
	 * @param position
	 * @param name
	 * @param index
	 */
	public static int extractTargetVariable(String value, int position, StringBuilder name, StringBuilder index)
		throws InvalidVariableNameException {
		int len = value.length();
		int pos = position;
		do {
			if (pos >= len) {
				throw new InvalidVariableNameException(value, "");
			}
			
			char c = value.charAt(pos);
			
			switch (c) {
				case '*':
					pos = resolveVariableName(value, pos, name, index);
					return pos + 1;
				case ' ':
				case '\t':
					pos++;
					break;
				default:
					throw new InvalidVariableNameException(value, value.substring(pos));
			}
		} while (true);
	}
	
	/**
	 * Extract a constant parameter from the given line starting at offset. 
	 * If skipBlanks is true blanks at the start of the parameter are ignored.
	 * The parameter is terminated by a blank or by a 
	 * parameter separator (comma). The separator is skipped.
	 * 
	 * @param value
	 * @param position
	 * @param skipBlanks
	 * @param result buffer that receives the parameter value
	 */
	public static int extractNextParameter(CharSequence value, int position, boolean skipBlanks, StringBuilder result) {
		return extractNextParameter(value, position, skipBlanks, result, false);
	}

	/**
	 * Extract a constant parameter from the given line starting at offset.
	 * If includeBlanks is true, blanks after the first character are part of the parameter
	 * and only a comma terminates it.
	 * @param value
	 * @param position
	 * @param skipBlanks
	 * @param result
	 * @param includeBlanks
	 * @return
	 */
	public static int extractNextParameter(CharSequence value, int position, boolean skipBlanks,
										   StringBuilder result, boolean includeBlanks) {
		int len = value.length();
		int pos = position;
		char c;
		
		boolean hadChar = false;
		
		for (; pos < len; pos++) {
			c = value.charAt(pos);
			
			switch (c) {
				case ' ':
				case '\t':
					if (hadChar) {
						if (includeBlanks) {
							result.append(c);
						} else {
							return pos + 1;
						}
					} else if (!skipBlanks) {
						result.append(c);
					}
					break;
				case ',':
					return pos + 1;
				default:
					result.append(c);
					hadChar = true;
					break;
			}
		}
		
		return pos;
	}
	
	/** Thrown if a quoted parameter is not closed. */
	public static class MissingAposException extends MTextFormatException {
		public MissingAposException() {
			super(MTextFormattingErrorType.INVALID_PARAMETER_VALUE);
		}
	}
		
	public static int extractNextParameterApos(CharSequence value, int position, boolean skipBlanks, StringBuilder result) {
		return extractNextParameterApos(value, position, skipBlanks, DEFAULT_PARAM_SEPARATOR, result);
	}
	
	/**
	 * Extract a constant parameter from the given line starting at offset. 
	 * If skipBlanks is true blanks at the start of the parameter are ignored.
	 * The parameter may be quoted with " or '; inside quotes blanks and separators are kept.
	 * The parameter is terminated by a blank or a 
	 * parameter separator. The parameter separator is skipped.
	 * 
	 * @param value
	 * @param position
	 * @param skipBlanks
	 * @param separators
	 * @param result buffer that receives the parameter value
	 */
	public static int extractNextParameterApos(CharSequence value, int position, boolean skipBlanks, String separators,
											   StringBuilder result) {
		int len = value.length();
		int pos = position;
		char c;
		boolean hadChar = false;
		char currentApos = EMPTY_CHAR; // can be " or '
		
		// a single separator character is also compared directly
		char extraSeparator = (separators.length() == 1 ) ? separators.charAt(0) : EMPTY_CHAR;
		
		for (; pos < len; pos++) {
			c = value.charAt(pos);

			switch (c) {
				case ' ':
				case '\t':
					if (hadChar) { // check if a we have any characters in result. If not then we do blank suppression.
						if (currentApos != EMPTY_CHAR) {
							result.append(c);
						} else {
							return pos + 1;
						}
					} else if (!skipBlanks) {
						result.append(c);
					}
					break;
				case '"':
				case '\'':
					if (currentApos == EMPTY_CHAR) {
						currentApos = c;
					} else if (currentApos == c) {
						currentApos = EMPTY_CHAR;
					} else {
						result.append(c);
					}
					hadChar = true;
					break;
				default:
					if (extraSeparator == c || separators.indexOf(c) > -1) {
						if (currentApos != EMPTY_CHAR) {
							result.append(c);
						} else {
							return pos + 1;
						}
					} else {
						result.append(c);
						hadChar = true;
					}
					break;
			}
		}
		if (currentApos != EMPTY_CHAR) {
			throw new MissingAposException();
		}
		
		return pos;
	}
		/**
	 * Extrakt all possible kommando parameter chunks from value starting at pos
	 * and add them to result.
	 * A commando parameter chunk is a value starting at pos and ending at the next 
	 * chunk separator (/) or blank.
	 * Returns an offset value for the next parameter.
	 *   
	 * @see EditSet#extractNextParameter
	 * @param value the value to extract from
	 * @param position the first character where to start parameter extraction
	 * @param result the story value to append the extracted separated parameters 
	 * @return the new scanner position after the parameter separator
	 */
	public static int extractNextParameterChunk(String value, int position, ArrayList result) {
		return extractNextParameterChunk(value, position, result, false);
	}
		/**
	 * Extract all parameter chunks from value starting at position.
	 * 
	 * @see EditSet#extractNextParameter
	 * @param value
	 * @param position
	 * @param result
	 * @param includeBlanks
	 */
	public static int extractNextParameterChunk(String value, int position, ArrayList result, boolean includeBlanks) {
		StringBuilder buf = new StringBuilder();
		int len = value.length();
		int pos = position;
		char c;
		boolean hadChar = false;
		
		for (; pos < len; pos++) {
			c = value.charAt(pos);
			
			switch (c) {
				case ' ':
				case '\t':
					if (hadChar) {
						if (includeBlanks) {
							buf.append(c);
						} else {
							result.add(buf.toString());
							return pos + 1;
						}
					}
					break;
				case '/': // =[Group]Info=Grundsatzbemerk./\
					result.add(buf.toString());
					buf = new StringBuilder();
					break;
				default:
					hadChar = true;
					buf.append(c);
					break;
			}
		}
		
		if (hadChar) {
			result.add(buf.toString());
		}
		return pos;
	}

	/**
	 * Extract the next token from value starting at pos and append it to result.
	 * A token ends at a blank or at an = sign; the = sign is skipped.
	 * 
	 * 
	 * @param value the value to extract from
	 * @param position the starting position where the next parameter should be extracted
	 * @param skipBlanks if leading blanks are ignored
	 * @param result the story value to append the parameter chunk to
	 * @return the new scanner position after the parameter separator
	 */
	public static int extractNextEqDelimitedParameter(CharSequence value, int position, boolean skipBlanks, StringBuilder result) {
		int len = value.length();
		int pos = position;
		char c;
		boolean hadChar = false;
		
		for (; pos < len; pos++) {
			c = value.charAt(pos);
			
			switch (c) {
				case ' ':
				case '\t':
					if (hadChar) {
						return pos;
					}
					if (!skipBlanks) {
						result.append(c);
					}
					break;
				case '=':
					return (pos + 1);
				default:
					result.append(c);
					hadChar = true;
					break;
			}
		}
		
		return pos;
	}

	/**
	 * Trim trailing blanks right.
	 * 
	 * @param s
	 * @return
	 */
	public static String rtrim(String s) {
		if (s == null) { return s; }

		int len = s.length();
		
		while (len > 0 && s.charAt(len-1)<= 0x20) {
			len--;
		}

		s = s.substring(0, len);
		return s;
	}
	
	/**
	 * Convert a String to mtext lower case.
	 * The difference to lowerCase is the case where the whole String is in UpperCase in this case
	 * we have to lowercase all chars.
	 * 
	 * @param s
	 * @param isName
	 * @return
	 */
	public static String mtextLowerCase(String s, boolean isName) {
		boolean wordStart = isName;
		int len = s.length();

		if (!wordStart && len > 1) {
			wordStart = DELIM.indexOf(s.charAt(1)) == -1;
		}

		StringBuilder result = new StringBuilder(len);
		char c;
		
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			
			if (wordStart) {
				c = KernelConstants.mtextUpperCaseChar(c);
			} else {
				c = KernelConstants.mtextLowerCaseChar(c);
			}
			
			result.append(c);
			wordStart = DELIM.indexOf(c) > -1;
		}
		
		return result.toString();
	}
	
	/**
	 * Convert a String to mtext upper case.
	 * 
	 * @param s
	 * @return
	*/
	public static String mtextUpperCase(String s) {
		return KernelConstants.mtextUpperCase(s);
	}
	
	/**
	 * Increase the S-Variable defining an item level value. Variable must be given WITHOUT the * 
	 * 
	 * @param currentValue
	 * @param level the numerig level (1..9)
	 * @return the new item level value
	 */
	public static String increaseNumbering(String currentValue, int level) {
		StringBuilder result = new StringBuilder();
		String s = currentValue == null ? "" : currentValue;
		
		for(int i = 1; i < level; i++){
			int pos = s.indexOf('.');
			if(pos < 0){
				if(s.length() > 0){ // s.g. only a number
					result.append(s);
					result.append('.');
					s ="";
				} else {
					result.append('0');
					result.append('.');
				}
			} else {
				result.append(s.substring(0, pos+1));
				s = s.substring(pos+1);
			}
		}
		
		int pos = s.indexOf('.');
		if(pos>-1){
			s = s.substring(0, pos);
		}
		
		int value;
		try {
			value = Integer.parseInt(s, 10);
		} catch (NumberFormatException e) { // not numeric (or empty), start with 0
			value = 0;
		}
		value++;
		
		if(result.length() > 0 && result.charAt(result.length()-1) != '.')
			result.append('.');
		result.append(value);
		
		if(level == 1) result.append(".");
		
		return result.toString();
	}

	/**
	 * Reset the S-Variable defining an item level value. Variable must be given WITHOUT the * 
	 * 
	 * @param currentValue
	 * @param level the numerig level (1..9)
	 * @return the new item level value
	 */
	public static String resetNumbering(String currentValue, int level) {
		StringBuilder result = new StringBuilder();
		String s = currentValue;
		
		// real number of subpoints 
		int realDotCnt = 0;
		for(int i = 1; i < level; i++){
			int pos = s.indexOf('.');
			if(pos<0){
				if(s.length() > 0) {
					realDotCnt++;
					result.append(s);
					break;
				}
			} else {
				realDotCnt++;
				result.append(s.substring(0, pos+1));
			}
			s = s.substring(pos+1);			
		}
		// if real number of number of subpoints is smaller then the given level
		// we return. Means that the value should not change
		if(realDotCnt<level-1){
			return result.toString();
		} 
		
		if(result.length() > 0 && result.charAt(result.length()-1) != '.')
			result.append('.');
		result.append('1');
		
		if(level == 1) result.append(".");
		
		return result.toString();
	}
	
	/**
	 * Parse all arguments from the given String and return them as an array.
	 * 
	 * @param arguments
	 * @return
	 */
	public static String[] splitArguments(String arguments) {
		// create the list of ordered arguments
		int pos = 0;
		ArrayList<String> result = new ArrayList<String>();
		
		StringBuilder param = new StringBuilder();
		
		while (pos < arguments.length()) {
			param.setLength(0);
			
			pos = EditSet.extractNextParameterApos(arguments, pos, true, param);
			result.add(param.toString());
		}
		
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Check if the given String contains any variables.
	 * 
	 * @param value
	 * @return
	 */
	public static boolean containsVariable(String value) {
		if (containsVariablePrefix(value, '*') || containsVariablePrefix(value, '$')) {
			return true;
		}

		return false;
	}

	public static boolean containsOnlyVariable(String value) {
		return containsVariablePrefix(value, '*');
	}
	
	private static boolean containsVariablePrefix(String value, char prefix) {
		int idx = value.indexOf(prefix);
		
		while (idx > -1 && idx < value.length() - 1) {
			char c = value.charAt(++idx);
			
			if (c >= '0' && c <= '9') {
				return true; // numeric variables are always variables
			}
			if ((c >= 'A' && c <= 'Z') ||
				(c >= 'a' && c <= 'z')) {
				return true;
			}
			idx = value.indexOf(prefix, idx);
		}
		
		return false;
	}

	/**
	 * Return a list containing all the variables found in the text
	 * line.
	 * @param line The line to search.
	 * @param throwExceptionWhenNunericVariable True, means throw exception when variable is numeric.
	 * @return The list of variables.
	 */
	public static List<String> resolveVariableNames(String line, final boolean throwExceptionWhenNunericVariable) {
		final List<String> result = new ArrayList<String>();
		
		resolveVariableNames(line, new VariableNameAction() {
			@Override
			public void execute(String name, int linePosition) {
				VariableName varName = VariableName.newVariableName(name, null);
				if (!varName.isNumericName()) {
					result.add(varName.getName());
				} else if (throwExceptionWhenNunericVariable && !varName.isPageNumber() &&
						   !varName.isSystemVariableName()) {
					throw new MTextFormatException(MTextFormattingErrorType.INVALID_USAGE_OF_LOCAL_VARIABLE,
												   "Local variable used at unsupported place (Directly inside TableHeader/Footer or Note source code).",
												   Localizator.formatMessage("INVALID_USAGE_OF_LOCAL_VARIABLE"));
				} 
			}
		});
		return result;
	}
	
	/**
	 * Resolves variable names in a given line of Text and executes the {@see VariableNameAction#execute} for every name.
	 * @param line
	 * @param action
	 */
	public static int resolveVariableNames(String line, VariableNameAction action) {
		StringBuilder varName = new StringBuilder();
		StringBuilder varIndex = new StringBuilder();
		int newIndex;
		int index = 0;
		
		while (index < line.length() - 1) {
			varName.setLength(0);
			varIndex.setLength(0);
			
			char c = line.charAt(index);
			
			switch (c) {
				case '*':
					try {
						newIndex = EditSet.resolveVariableName(line, index, varName, varIndex);
						
						if (newIndex == index) {
							index++;
						} else {
							index = newIndex;
						}
					} catch (InvalidVariableNameException e) {
						index++;
					}
					break;
				default:
					index++;
					break;
			}
			if (varName.length() > 1) {
				action.execute(varName.toString(), index);
			}
			if (varIndex.length() > 1 && varIndex.charAt(0) == '*') {
				action.execute(varIndex.toString(), index);
			}
		}
		return index;
	}
	
	public static List<String> resolveRootDataProviderNames(String line) {
		final List<String> result = new ArrayList<String>();
		resolveRootDataProviderNames(line, new VariableNameAction() {
			@Override
			public void execute(String name, int linePosition) {
				result.add(VariableName.newVariableName(name, null).getName());
			}
		});
		return result;
	}
	
	private static int resolveRootDataProviderNames(String line, VariableNameAction action) {
		StringBuilder dataProviderName = new StringBuilder();
		
		int index = 0;
		
		while (index < line.length() - 1) {
			dataProviderName.setLength(0);
			
			char c = line.charAt(index);
			
			switch (c) {
				case '$':
					try {
						index = EditSet.resolveDataProviderName(line, index, dataProviderName);
						
						int dotPos = dataProviderName.indexOf(".");
						if (dotPos > -1) {
							dataProviderName.setLength(dotPos);
						}
					} catch (MissingRightBracketException e) {
						index++;
						dataProviderName.setLength(0);
					}
					break;
				default:
					index++;
					break;
			}
			if (dataProviderName.length() > 1) {
				action.execute(dataProviderName.toString(), index);
			}
		}
		return index;
	}
	
	public static interface VariableNameAction {
		public void execute(String varName, int pos);
	}

}
