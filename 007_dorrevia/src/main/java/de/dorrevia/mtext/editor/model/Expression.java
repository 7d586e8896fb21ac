/*
 * Models a parsed arithmetic expression as a tree and evaluates it to a ResultContainer. Each node
 * with children implements calculateMText by first evaluating them with the same configuration,
 * variables, parent and position, then combining their numbers. The leaves, Number and Variable,
 * return raw strings, which ResultContainer turns into MTextNumber values only when a parent asks
 * for a number. OperatorType and FunctionType map source tokens to operations, and the Operation
 * and Function subclasses switch on them. The command line set through setOriginalCommandLine is
 * held in a static field, so all nodes share the last value set, and the error helpers quote it in
 * their localized messages.
 */
package de.dorrevia.mtext.editor.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class of the expression
 * 
 * 
 */
public abstract class Expression {

	/**
	 * Type codes returned by getType, one per node kind; an Operation subclass reports ADDITION or
	 * MULTIPLICATION whatever its operator.
	 */
	public static final int VARIABLE = 1;
	public static final int NUMBER = 2;
	public static final int ADDITION = 3;
	public static final int MULTIPLICATION = 4;
	public static final int FUNCTION = 5;
	public static final int PARENTHESIS_EXPRESSION = 6;
	
	/**
	 * Common type for the FunctionType and AssignSymbol constants; getType returns SYMBOL_TOKEN or
	 * FUNCTION_TOKEN, so callers can tell the two enums apart without instanceof.
	 */
	public interface AssignToken {
		static final int SYMBOL_TOKEN = 1;
		static final int FUNCTION_TOKEN = 2;
		
		public int getType();
	}
	
	public enum OperatorType {
		PLUS('+'), MINUS('-'), MULTIPLICATOR('*'), DIVIDER('/'), MODULATOR('%');
		
		private String mOperator;
		
		private OperatorType(char operator) {
			mOperator = String.valueOf(operator);
		}
		
		public String toString() {
			return mOperator;
		}
		
		/**
		 * True only when getOperatorType finds an exact, case-sensitive match among the five
		 * one-character operators.
		 */
		public static boolean isOperator(String op) {
			return getOperatorType(op) != null;
		}
		
		/**
		 * Linear scan over values(); any string that is not exactly one operator character gives
		 * null, e.g. "+" gives PLUS but "++" gives null.
		 */
		public static OperatorType getOperatorType(String op) {
			OperatorType[] operators = values();
			
			for(OperatorType oper : operators) {
				if(oper.mOperator.equals(op)) {
					return oper;
				}
			}
			return null;
		}
	}
	
	public enum FunctionType implements AssignToken {
		SINUS("sin"), COSINUS("cos"), EXP("exp"), SQUARE("sqr"), LOGARITMUS("log"), ROUND("round"), POWER("pow"), FORMAT("format");
		
		private String mFunction;
		
		private FunctionType(String function) {
			mFunction = function;
		}
		
		public String toString() {
			return mFunction;
		}
		
		public static boolean isFunction(String fn) {
			return getFunctionType(fn) != null;
		}
		
		/**
		 * Matching ignores case, so "SIN" and "Sin" both give SINUS; unknown names give null.
		 */
		public static FunctionType getFunctionType(String fn) {
			FunctionType[] functions = values();
			
			for(FunctionType func : functions) {
				if(func.mFunction.equalsIgnoreCase(fn)) {
					return func;
				}
			}
			
			return null;
		}

		public int getType() {
			return FUNCTION_TOKEN;
		}
	}
	
	/**
	 * Package-private; every constant reports SYMBOL_TOKEN.
	 */
	enum AssignSymbol implements AssignToken {
		LBRACKET, RBRACKET, VARIABLE, DATA_PROVIDER, NUMBER, APOSTROPHE, SEMICOLON, MINUS, PLUS;
		
		public int getType() {
			return SYMBOL_TOKEN;
		}
	}
	
	/**
	 * Static, so one value is shared by every Expression instance and by the static error helpers;
	 * setting it on any node changes it for all.
	 */
	protected static String mOriginalCommandLine;

	protected String mOriginalExpression;
	
	public void setOriginalCommandLine(String line) {
		mOriginalCommandLine = line;
	}
	
	public String getOriginalCommandLine() {
		return mOriginalCommandLine;
	}
	
	public void setOriginalExpression(String exp) {
		mOriginalExpression = exp;
	}
	
	public String getOriginalExpression() {
		return mOriginalExpression;
	}
	
	/**
	 * Evaluates this node; position and parent are passed down unchanged to children and to the
	 * configuration and variable lookups that take them.
	 */
	public abstract ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
		throws MTextFormatException;
	
	/**
	 * Holds a result as a number, a string, or both; whichever form is missing is produced on
	 * first request and cached, so later calls return that same cached value.
	 */
	public static class ResultContainer {
		
		private MTextNumber mNumber;
		private String mString;
		
		private ResultContainer(MTextNumber number) {
			mNumber = number;
		}
		
		private ResultContainer(String string) {
			mString = string;
		}
		
		public MTextNumber getNumber(int position, MTextConfiguration config) throws MTextFormatException {
			if(mNumber == null) {
				try {
					// Conversion uses the configuration at the given position; only a
					// NumberFormatException is caught, and it is rethrown as an
					// MTextFormatException naming the string.
					mNumber = MTextNumber.fromString(mString, position, config);
				} catch(NumberFormatException e) {
					throw invalidNumber(mString);
				}
			}
			return mNumber;
		}
		
		public String getString(int position, MTextConfiguration config) {
			if(mString == null) {
				// The number is rendered for the given position and cached, so later calls with a
				// different position or config return this first rendering.
				mString = mNumber.toMTextString(position, config, true);
			}
			return mString;
		}
		
		/**
		 * These report which form is currently cached, not which form the node produced; after
		 * getString on a numeric result both are true.
		 */
		public boolean isStringSet() {
			return mString != null;
		}
		
		public boolean isNumberSet() {
			return mNumber != null;
		}
	}

	public abstract int getType();
	
	/**
	 * Builds a FIELD_EVALUATION_FAILED exception with an English message and a localized one that
	 * also quotes the shared command line.
	 */
	protected static MTextFormatException invalidParameter(String value) {
		String msg = "Invalid parameter value: " + value;
		
		String localMsg = Localizator.formatMessage("INVALID_PARAMETER", value, mOriginalCommandLine);
		return new MTextFormatException(MTextFormattingErrorType.FIELD_EVALUATION_FAILED, msg, localMsg);
	}
	
	protected static MTextFormatException invalidNumber(String value) {
		String msg = "Invalid number: " + value;
		
		String localMsg = Localizator.formatMessage("INVALID_NUMBER_PARAMETER", value, mOriginalCommandLine);
		return new MTextFormatException(MTextFormattingErrorType.FIELD_EVALUATION_FAILED, msg, localMsg);
	}

	/**
	 * Abstract class of operation
	 * 
	 * 
	 */
	public abstract static class Operation extends Expression {

		private Expression mLeft;
		private Expression mRight;
		private OperatorType mOperator;
		
		public Operation(Expression left, OperatorType operator, Expression right) {
			mLeft = left;
			mRight = right;
			mOperator = operator;
		}
		
		public Expression getLeft() {
			return mLeft;
		}
		
		public Expression getRight() {
			return mRight;
		}
		
		public OperatorType getOperator() {
			return mOperator;
		}
		
		@Override
		public String toString() {
			// No spacing or brackets are added; grouping shows only through ParExpression
			// children, e.g. PLUS over Number children 1 and 2 prints "1+2".
			return mLeft.toString() + mOperator.toString() + mRight.toString();
		}
	}

	/**
	 * Addition
	 * 
	 * 
	 */
	public static class Addition extends Operation {

		public Addition(Expression left, OperatorType operator, Expression right) {
			super(left, operator, right);
		}
		
		@Override
		public int getType() {
			return ADDITION;
		}

		
		@Override
		public ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			MTextNumber result;
			// Both operands are evaluated and converted to numbers before the operator is checked,
			// left first, so an error in the left operand is reported before one in the right.
			MTextNumber left = getLeft().calculateMText(config, variables, parent, position).getNumber(position, config);
			MTextNumber right = getRight().calculateMText(config, variables, parent, position).getNumber(position, config);
			
			switch (getOperator()) {
				case PLUS : {
					result = left.add(right);
					break;
				}
				case MINUS : {
					result = left.sub(right);
					break;
				}
				default : {
					result = null;
				}
			}
			return new ResultContainer(result);
		}
	}

	/**
	 * Multiplication
	 * 
	 * 
	 */
	public static class Multiplication extends Operation {

		public Multiplication(Expression left, OperatorType operator, Expression right) {
			super(left, operator, right);
		}
		
		@Override
		public int getType() {
			return MULTIPLICATION;
		}

		@Override
		public ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			MTextNumber result;
			MTextNumber left = getLeft().calculateMText(config, variables, parent, position).getNumber(position, config);
			MTextNumber right = getRight().calculateMText(config, variables, parent, position).getNumber(position, config);
			
			switch (getOperator()) {
				case MULTIPLICATOR : {
					result = left.mul(right);
					break;
				}
				case DIVIDER : {
					// An IllegalArgumentException from div is reported as an invalid parameter
					// that shows the divisor as text; mul and modulo are called without this
					// wrapping.
					try {
						result = left.div(right);
					} catch(IllegalArgumentException e) {
						throw invalidParameter(right.toMTextString(position, config, true));
					}
					break;
				}
				case MODULATOR : {
					result = left.modulo(right);
					break;
				}
				default : {
					result = null;
				}
			}
			return new ResultContainer(result);
		}
	}

	/**
	 * Parentheses expression
	 * 
	 * 
	 */
	public static class ParExpression extends Expression {

		private Expression mExpression;

		public ParExpression(Expression exp) {
			mExpression = exp;
		}

		@Override
		public String toString() {
			return "(" + mExpression.toString() + ")";
		}

		@Override
		public int getType() {
			return PARENTHESIS_EXPRESSION;
		}

		/**
		 * Evaluation passes straight to the inner expression; the node only affects toString.
		 */
		public ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			return mExpression.calculateMText(config, variables, parent, position);
		}
	}

	/**
	 * Function
	 * 
	 * 
	 */
	public abstract static class Function extends Expression {

		

		/**
		 * The function the subclass dispatches on; getType stays FUNCTION for every function node.
		 */
		private FunctionType mFunctionType;

		public Function(FunctionType func) {
			mFunctionType = func;
		}

		@Override
		public int getType() {
			return FUNCTION;
		}
		
		public FunctionType getFunctionType() {
			return mFunctionType;
		}
	}

	/**
	 * Simple function: sin(x), cos(x), etc.
	 * 
	 * 
	 */
	public static class SimpleFunction extends Function {

		private Expression mExpression;

		public SimpleFunction(FunctionType func, Expression exp) {
			super(func);
			mExpression = exp;
		}

		public ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			MTextNumber result;
			// The argument is evaluated once and converted to a number before dispatch.
			MTextNumber arg = mExpression.calculateMText(config, variables, parent, position).getNumber(position, config);

			switch (getFunctionType()) {
				case SINUS : {
					result = arg.sin();
					break;
				}
				case COSINUS : {
					result = arg.cos();
					break;
				}
				case EXP : {
					result = arg.exp();
					break;
				}
				case SQUARE : {
					// Only sqr and log have their IllegalArgumentException turned into an
					// invalid-parameter error quoting the argument; sin, cos and exp are called
					// unwrapped.
					try {
						result = arg.sqr();
					} catch(IllegalArgumentException ex) {
						String value = arg.toMTextString(position, config, true);
						throw invalidParameter(value);
					}
					break;
				}
				case LOGARITMUS : {
					try {
						result = arg.log();
					} catch(IllegalArgumentException ex) {
						String value = arg.toMTextString(position, config, true);
						throw invalidParameter(value);
					}
					break;
				}
				default : {
					result = null;
				}
			}
			return new ResultContainer(result);
		}

		@Override
		public String toString() {
			FunctionType func = getFunctionType();
			
			// A parenthesised argument already prints its own brackets, so they are not doubled:
			// sin over ParExpression(Number 2) prints "sin(2)" rather than "sin((2))".
			if (mExpression instanceof ParExpression) {
				return func.toString() + mExpression.toString();
			}
			return func.toString() + "(" + mExpression.toString() + ")";
		}
	}

	/**
	 * Two arguments functions
	 * 
	 * 
	 */
	public static class TwoArgsFunction extends Function {

		private Expression mFirstArg;
		private Expression mSecondArg;
		
		public TwoArgsFunction(FunctionType func, Expression firstArgument, Expression secondArgument) {
			super(func);
			mFirstArg = firstArgument;
			mSecondArg = secondArgument;
		}
		
		@Override
		public ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			MTextNumber result;
			MTextNumber arg1 = mFirstArg.calculateMText(config, variables, parent, position).getNumber(position, config);
			MTextNumber arg2 = mSecondArg.calculateMText(config, variables, parent, position).getNumber(position, config);
			
			switch (getFunctionType()) {
				case ROUND : {
					// The second argument is cast to int, which truncates toward zero, and
					// negatives are clamped to 0: 2.9 gives 2 decimals, -1.5 gives -1 and then 0.
					int decimals = (int) arg2.doubleValue();
					if (decimals < 0) {
						decimals = 0;
					}
					result = arg1.round(arg1.value(), decimals);
					break;
				}
				case POWER : {
					result = arg1.pow(arg2);
				
					break;
				}

				default : {
					result = null;
				}
			}
			return new ResultContainer(result);
		}
	}
	
	/**
	 * Format function
	 * 
	 * 
	 */
	public static class Format extends Function {
		
		private String mFormat;
		private List<Expression> mExpressions;
		
		/**
		 * The pattern is kept as text and compiled again on each evaluation.
		 */
		public Format(String format, List<Expression> exp) {
			super(FunctionType.FORMAT);
			mFormat = format;
			mExpressions = exp;
		}

		/**
		 * Yields a string result; a parent that asks for a number parses that string again through
		 * ResultContainer.getNumber.
		 */
		public ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			return new ResultContainer(getMessageFormatResult(config, variables, parent, position));
		}
		
		private String getMessageFormatResult(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			// Starts from the default locale's symbols and overrides only the decimal and grouping
			// separators with those configured for this position, so other symbols such as the
			// minus sign still follow the default locale.
			DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.getDefault());
			char decimalSeparator = config.getDecimalSeparator(position);
			char thousandSeparator = config.getThousandSeparator(position);
			
			decimalSymbols.setDecimalSeparator(decimalSeparator);
			decimalSymbols.setGroupingSeparator(thousandSeparator);
			
			Object[] results = new Object[mExpressions.size()];
			
			// Every argument is forced to a number, so a variable whose value does not parse fails
			// here with an invalid-number error before the pattern is read.
			for(int i = 0; i < results.length; ++i) {
				ResultContainer con = mExpressions.get(i).calculateMText(config, variables, parent, position);
				MTextNumber number = con.getNumber(position, config);
				results[i] = number.value();
			}
			try {
				MessageFormat mf = new MessageFormat(mFormat);
				
				// getFormats lists the sub-formats of the placeholders; only DecimalFormat ones
				// get the configured symbols, while a plain {0} placeholder has no sub-format here
				// and is formatted without them.
				java.text.Format[] formats = mf.getFormats();
				for(int i = 0; i < formats.length; ++i) {
					if(formats[i] instanceof DecimalFormat) {
						DecimalFormat deFormat = (DecimalFormat)formats[i];
						deFormat.setDecimalFormatSymbols(decimalSymbols);
					}
				}
				String resultFormat = mf.format(results);
				return resultFormat;
			} catch (IllegalArgumentException e) {
				// Doubled single quotes are MessageFormat's escape for one literal quote, so the
				// pattern appears in single quotes in the English message.
				String msg = MessageFormat.format("Invalid format pattern ''{0}'' in command \"{1}\"",
					mFormat, mOriginalCommandLine);

				String localMsg = Localizator.formatMessage("INVALID_FORMAT_PATTERN",
					mFormat, mOriginalCommandLine);

				throw new MTextFormatException(MTextFormattingErrorType.INVALID_FORMAT_PATTERN, msg,
						localMsg);
			}
		}
		
		@Override
		public String toString() {
			// Rebuilds source-like text: pattern "{0}" with Number children 1 and 2 gives
			// "format('{0}',1,2)"; the pattern is inserted without escaping.
			StringBuilder sb = new StringBuilder(getFunctionType().toString());
			
			sb.append("(");
			sb.append("'");
			sb.append(mFormat);
			sb.append("'");
			sb.append(",");
			for(int i = 0; i < mExpressions.size(); ++i) {
				sb.append(mExpressions.get(i).toString());
				if(i+1 < mExpressions.size()) {
					sb.append(",");
				}
			}
			sb.append(")");
			return sb.toString();
		}
	}

	/**
	 * Variable
	 * 
	 * 
	 */
	public static class Variable extends Expression {
		private VariableName mVariable;

		public Variable(VariableName variable) {
			mVariable = variable;
		}

		@Override
		public int getType() {
			return VARIABLE;
		}

		@Override
		public String toString() {
			return "var(" + mVariable.getName() + ")";
		}

		@Override
		public ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			// The value is kept as the raw string from VariableValues; it is parsed only if an
			// enclosing node asks for a number.
			String value = variables.valueOf(mVariable, position, parent);
			return new ResultContainer(value);
		}
	}

	/**
	 * Number
	 * 
	 * 
	 */
	public static class Number extends Expression {
		private final String mValue;

		public Number(String value) {
			mValue = value;
		}

		@Override
		public String toString() {
			return mValue;
		}

		/**
		 * Parses with Double.parseDouble, which ignores any configured separators and throws
		 * NumberFormatException on text it cannot read; calculateMText does not call it.
		 */
		public double calculate() {
			return Double.parseDouble(mValue);
		}

		@Override
		public int getType() {
			return NUMBER;
		}

		@Override
		public ResultContainer calculateMText(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position)
				throws MTextFormatException {
			// Returns the literal text, so parsing happens later in MTextNumber.fromString with
			// the position and configuration.
			return new ResultContainer(mValue);
		}
	}
}
