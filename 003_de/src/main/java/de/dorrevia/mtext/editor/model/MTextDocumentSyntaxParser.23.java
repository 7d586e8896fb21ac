package de.dorrevia.mtext.editor.model;
import java.util.ArrayList;
import java.util.List;

public class MTextDocumentSyntaxParser {

	private final MTextDocumentSyntaxHandler mHandler;

	protected final CommandParameterParser mParamParser = new CommandParameterParser();

	/**
	 * Parser for the arithmetical assignment expressions.<br>
	 * <br>
	 * Supported operations are <code>*, /, +, -, %</code> on numbers, functions and
	 * {@link Expression.Variable}, grouped with the parentheses <code>(</code> and <code>)</code><br>
	 * <br>
	 * <code>Expression := Term SumOp<br>
	 * Term := Factor TermOp<br>
	 * Factor := Number | Variable | Expression | Function<br></code>
	 */
	public class AssignExpressionParser {
		
		/** The line that is parsed */
		private String mOriginalLine;

		/** The indexes in the line where a multiplication operator '*' was found */
		private ArrayList<Integer> mMulPos;

		public AssignExpressionParser(String originalLine) {
			mOriginalLine = originalLine;
		}

		Expression parse() {
			return exp();
		}

		private String translateSymbol(Expression.AssignSymbol symbol) {
			// The message key is built from the enum constant name, e.g.
			// "ASSIGN_SYNTAX_SYMBOL.LBRACKET".
			return Localizator.getMessage("ASSIGN_SYNTAX_SYMBOL." + symbol.name());
		}

		private String translateFunction(Expression.FunctionType func) {
			return Localizator.getMessage("ASSIGN_SYNTAX_FUNCTION." + func.name());
		}

		private String[] translateTokens(Expression.AssignToken[] tokens) {
			String ts[] = new String[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				// token type 2 is a function
				if (tokens[i].getType() == 2) {
					ts[i] = translateFunction((Expression.FunctionType) tokens[i]);
				}
				else {
					ts[i] = translateSymbol((Expression.AssignSymbol) tokens[i]);
				}
			}
			return ts;
		}

		private Expression.AssignToken[] getAllFunctions() {
			return Expression.FunctionType.values();
		}

		private MTextFormatException assignParseError(Expression.AssignToken[] expectedTokens, String found) {
			String[] tokens = translateTokens(expectedTokens);
			int pos = getPos();

			// finetuning for variables
			if (found == null) {
				// With no consumed text to report, the error shows the current character at the
				// current position.
				found = String.valueOf(currentChar());
			}
			else if (found.isEmpty()) {
				found = String.valueOf(currentChar());
			}
			else {
				// correct error position
				pos -= found.length();
			}

			return mParamParser.invalidToken(MTextCommand.ASSIGN, mOriginalLine, found, tokens, pos);
		}

		private MTextFormatException assignParseError(Expression.AssignToken[] expectedTokens) {
			return assignParseError(expectedTokens, null);
		}

		private MTextFormatException assignParseError(Expression.AssignToken expectedToken) {
			return assignParseError(new Expression.AssignToken[] { expectedToken }, null);
		}

		private MTextFormatException assignParseError(Expression.AssignToken expectedToken, String found) {
			return assignParseError(new Expression.AssignToken[] { expectedToken }, found);
		}

		/**
		 * Expression := Term SumOp<br>
		 * <br>
		 * SumOp := [+|-] Term SumOp|&lambda;
		 * 
		 * @return Expression
		 */
		private Expression exp() {
			Expression term = term();
			return sumOp(term);
		}

		private Expression sumOp(Expression expr) {
			if (hasMore()) {
				Expression.OperatorType operator;
				switch (mParamParser.nextChar()) {
					case '+':
						operator = Expression.OperatorType.PLUS;
						break;
					case '-':
						operator = Expression.OperatorType.MINUS;
						break;
					default:
						return expr;
				}
				skip();

				Expression term = term();
				// Recursing on the new sum keeps chains left-associative, so "a-b-c" becomes
				// ((a-b)-c); terms are parsed first, so "1+2*3" nests the product under the sum.
				Expression.Addition sum = new Expression.Addition(expr, operator, term);
				return sumOp(sum);
			}
			return expr;
		}

		/**
		 * Term := Factor TermOp<br>
		 * <br>
		 * TermOp := [*|/| %] Factor TermOp|&lambda;
		 * 
		 * @return Term
		 */
		private Expression term() {
			Expression factor = factor();
			return termOp(factor);
		}

		private Expression termOp(Expression expr) {
			if (hasMore()) {
				Expression.OperatorType operator;
				switch (nextChar()) {
					case '*': {
						operator = Expression.OperatorType.MULTIPLICATOR;
						// store the position of the multiplication operator
						if (mMulPos == null) {
							mMulPos = new ArrayList<Integer>();
						}
						mMulPos.add(getPos());
						break;
					}
					case '/':
						operator = Expression.OperatorType.DIVIDER;
						break;
					case '%':
						operator = Expression.OperatorType.MODULATOR;
						break;
					default:
						return expr;
				}

				skip();
				Expression factor = factor();
				// Same left-nesting as in sumOp: "8/4/2" becomes ((8/4)/2).
				Expression.Multiplication mul = new Expression.Multiplication(expr, operator, factor);
				return termOp(mul);
			}
			return expr;
		}

		/**
		 * Factor := Number | Variable | Expression | Function
		 */
		private Expression factor() {
			char ch = nextChar();
			if (ch == '(') {
				return parExpression();
			}
			// A leading '-' is read as the sign of a number literal, not as a subtraction.
			if (isNumber(ch) || ch == '-') {
				return number();
			}
			if (isVariable(ch)) {
				return variable();
			}
			if (isLetter(ch)) {
				return function();
			}

			// Any character that cannot start a factor ends here; the error lists every valid
			// start token plus all function names, since a letter may begin a function.
			Expression.AssignToken[] tokens = new Expression.AssignToken[] { Expression.AssignSymbol.NUMBER, Expression.AssignSymbol.VARIABLE, Expression.AssignSymbol.DATA_PROVIDER, Expression.AssignSymbol.LBRACKET, Expression.AssignSymbol.MINUS };
			Expression.AssignToken[] func = getAllFunctions();
			Expression.AssignToken[] result = (Expression.AssignToken[]) concatArrays(tokens, func);

			throw assignParseError(result);
		}

		/**
		 * Expression := '(' Expression ')'
		 * 
		 * @return Expression
		 */
		private Expression parExpression() {
			char ch = nextChar();
			if (ch != '(') {
				throw assignParseError(Expression.AssignSymbol.LBRACKET);
			}
			skip();
			Expression.ParExpression parExp = new Expression.ParExpression(exp());

			if (hasMore()) {
				ch = nextChar();
				if (ch == ')') {
					skip();
					return parExp;
				}
			}
			throw assignParseError(Expression.AssignSymbol.RBRACKET);
		}

		/**
		 * Variable := '*' VariableName | '$' DataProviderName
		 */
		private Expression variable() {
			char ch = mParamParser.nextChar();
			if (ch == '*') {
				StringBuilder name = new StringBuilder();
				StringBuilder index = new StringBuilder();

				int curPos = getPos();
				int newPos = EditSet.resolveVariableName(mOriginalLine, curPos, name, index);
				// An unchanged position means no name could be read after '*', which is reported
				// as a VARIABLE error.
				if (newPos != curPos) {
					// number of skip chars
					int step = newPos - curPos;
					// Advances past exactly the characters the resolver consumed.
					skip(step);

					VariableName varName = VariableName.newVariableName(name.toString(), index.toString());
					return new Expression.Variable(varName);
				}
				throw assignParseError(Expression.AssignSymbol.VARIABLE,null);
			}
			else if (ch == '$') {
				StringBuilder name = new StringBuilder();

				int curPos = getPos();
				int newPos = EditSet.resolveDataProviderName(mOriginalLine, curPos, true, name);
				// An unchanged position means no data provider name followed '$'.
				if (newPos != curPos) {
					// number of skip chars
					int step = newPos - curPos;
					skip(step);

					VariableName varName = VariableName.newDataProviderName(name.toString());
					return new Expression.Variable(varName);
				}
				throw assignParseError(Expression.AssignSymbol.DATA_PROVIDER,null);
			}
			throw assignParseError(new Expression.AssignToken[] { Expression.AssignSymbol.VARIABLE, Expression.AssignSymbol.DATA_PROVIDER  });
		}

		/**
		 * Function := funcName ParExpression | TwoArgsFunction | format
		 */
		private Expression function() {
			StringBuilder sb = new StringBuilder();
			char ch = nextChar();
			while (isLetter(ch)) {
				sb.append(ch);
				skip();
				if (hasMore()) {
					ch = nextChar();
				}
				else {
					break;
				}
			}

			if (sb.length() > 0) {
				// An unknown or empty name ends in the catch-all error below; an empty name makes
				// it report the current character instead.
				Expression.FunctionType fn = getFunctionType(sb.toString());
				if (fn != null) {
					switch (fn) {
						case ROUND:
						case POWER:
							return twoArgsFunc(fn);
						case FORMAT:
							return format();
						default:
							// Any function other than ROUND, POWER and FORMAT takes exactly one
							// parenthesised argument.
							return new Expression.SimpleFunction(fn, parExpression());
					}
				}
			}
			throw assignParseError(getAllFunctions(),sb.toString());
		}

		/**
		 * TwoArgsFunction := funcName '(' Expression ';' Expression ')'
		 * 
		 * @return TwoArgsFunction
		 */
		private Expression twoArgsFunc(Expression.FunctionType fn) {
			boolean lBracket = false;
			if (hasMore()) {
				char ch = nextChar();
				if (ch == '(') {
					skip();
					Expression arg1 = exp();
					Expression arg2;
					ch = nextChar();
					if (ch == ';') {
						skip();
						arg2 = exp();
					}
					else {
						// arg2 is optional for ROUND
						if (fn.equals(Expression.FunctionType.ROUND)) {
							// ROUND(x) is parsed as ROUND(x;0).
							arg2 = new Expression.Number("0");
						}
						else {
							throw assignParseError(Expression.AssignSymbol.SEMICOLON);
						}
					}

					if (hasMore()) {
						ch = nextChar();
						if (ch == ')') {
							skip();
							return new Expression.TwoArgsFunction(fn, arg1, arg2);
						}
					}
				}
				else {
					lBracket = true;
				}
			}
			else {
				lBracket = true;
			}

			if (lBracket) {
				// A missing '(' or end of input after the name is an LBRACKET error; anything else
				// reaching here lacks the closing ')'.
				throw assignParseError(Expression.AssignSymbol.LBRACKET);
			}
			throw assignParseError(Expression.AssignSymbol.RBRACKET);
		}

		/**
		 * format := format '(' formatPattern formatArguments ')'
		 * 
		 * @return Format Funktion
		 */
		private Expression format() {
			String format = null;
			boolean lBracket = false;
			List<Expression> exprs = new ArrayList<Expression>();

			if (hasMore()) {
				char ch = nextChar();
				if (ch == '(') {
					skip();
					format = getFormatPattern();
					exprs = getFormatExpressions();

					if (hasMore()) {
						ch = nextChar();
						if (ch == ')') {
							skip();
							// FORMAT needs a non-empty pattern and at least one argument, e.g.
							// FORMAT('p';*a).
							if (format != null && !exprs.isEmpty()) {
								return new Expression.Format(format, exprs);
							}
							throw assignParseError(Expression.FunctionType.FORMAT);
						}
					}
				}
				else {
					lBracket = true;
				}
			}
			else {
				lBracket = true;
			}

			if (lBracket) {
				throw assignParseError(Expression.AssignSymbol.LBRACKET);
			}
			throw assignParseError(Expression.AssignSymbol.RBRACKET);
		}

		/**
		 * Expression := ';' expression [';' expression]...
		 * 
		 * @return List<Expression>
		 */
		private List<Expression> getFormatExpressions() {
			List<Expression> exprs = new ArrayList<Expression>();
			// Each argument must be introduced by ';'; if the first character is not ';', the list
			// comes back empty and format() rejects it.
			if (hasMore()) {
				char ch = nextChar();
				while (ch == ';') {
					skip();
					if (!hasMore()) {
						// A trailing ';' at end of input stops the loop without adding an
						// argument.
						break;
					}
					exprs.add(exp());
					if (hasMore()) {
						ch = nextChar();
					}
				}
				return exprs;
			}
			throw assignParseError(Expression.AssignSymbol.SEMICOLON);
		}

		/**
		 * formatPattern := '\''Pattern'\''
		 * 
		 * @return Pattern
		 */
		private String getFormatPattern() {
			String format = null;
			if (hasMore()) {
				char ch = currentChar();
				if (currentChar() == '\'') {
					skip();
					if (hasMoreNoBlankSkip()) {
						ch = currentChar();
						StringBuilder sb = new StringBuilder();
						// The first apostrophe after the opening one ends the pattern, so a
						// pattern cannot contain an apostrophe.
						while (ch != '\'') {
							sb.append(ch);
							skip();
							if (hasMoreNoBlankSkip()) {
								ch = currentChar();
							}
							else {
								// Reaching end of input inside the pattern means the closing
								// apostrophe is missing.
								throw assignParseError(Expression.AssignSymbol.APOSTROPHE);
							}
						}
						skip();
						if (sb.length() > 0) {
							format = sb.toString();
						}
						else {
							// An empty pattern '' is rejected as a FORMAT error.
							throw assignParseError(Expression.FunctionType.FORMAT);
						}
					}
					else {
						throw assignParseError(Expression.AssignSymbol.APOSTROPHE);
					}
				}
				else {
					throw assignParseError(Expression.AssignSymbol.APOSTROPHE);
				}
			}
			else {
				throw assignParseError(Expression.AssignSymbol.APOSTROPHE);
			}
			return format;
		}

		private Expression number() {
			StringBuilder sb = new StringBuilder();
			if (hasMore()) {
				char ch = nextChar();

				// only allow leading number <0
				if (ch == '-') {
					// take the minus sign only if it is not preceded by an operator
					if (!isOperator(prevChar())) {
						// If the '-' follows an operator it is left unconsumed, the digit loop
						// sees '-', and the empty result raises a NUMBER error.
						sb.append(ch);
						skip();
						ch = nextChar();
					}
				}

				// digits, decimal point and the separators ',' and '\''
				while (isNumber(ch) || ch == '.' || ch == ',' || ch == '\'') {
					sb.append(ch);
					skip();

					if (hasMore()) {
						ch = nextChar();
					}
					else {
						break;
					}
				}
				
				if (sb.length() > 0) {
					String number = sb.toString();
					// All collected characters are validated together, so a run like "1'000.50"
					// either becomes one Number or raises a NUMBER error.
					if (Constants.validateMTextNumber(number,false)) {
						return new Expression.Number(number);
					}
				}
			}
			throw assignParseError(Expression.AssignSymbol.NUMBER);
		}
	}

	/**
	 * Forwards an AFP page segment extension with its name and position to the handler's OCL IPS
	 * callback.
	 */
	private class AfpPageSegmentHandler extends AFPExtensionHandler {
		@Override
		public void handleExtension(String name, int posX, int posY) throws MTextFormatException {
			mHandler.handleOclIps(name, posX, posY);
		}
	}

	/**
	 * Forwards an AFP page overlay extension with its name and position to the handler's OCL
	 * overlay callback.
	 */
	private class AfpPageOverlayHandler extends AFPExtensionHandler {
		@Override
		public void handleExtension(String name, int posX, int posY) throws MTextFormatException {
			mHandler.handleOclOvl(name, posX, posY);
		}
	}
	
	private abstract class AFPExtensionHandler {
		public abstract void handleExtension(String name, int posX, int posY) throws MTextFormatException;
	}
}
