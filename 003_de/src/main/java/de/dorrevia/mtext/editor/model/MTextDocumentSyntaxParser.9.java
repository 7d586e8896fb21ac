package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import java.util.ArrayList;
import java.util.Map;

/**
 * Parses MText document commands such as SWITCH, CASE, conditions, COP, DBL, DEC and the DSC family,
 * and forwards the parsed results to the handler.
 */
public class MTextDocumentSyntaxParser {
	public static enum RelaxedModeLevel {
		/**
		 * Strict syntax handling.
		 */
		STRICT,
		/**
		 * Relaxed handling for syntax checks.
		 */
		SYNTAX_CHECK,
		/**
		 * Relaxed handling for building a syntax tree.
		 */
		SYNTAX_TREE,
	}

	private final MTextDocumentSyntaxHandler mHandler;

	protected final CommandParameterParser mParamParser = new CommandParameterParser();

	private MTextCommandSupportLevel mLastSupportLevel;

	private VariableValues mEmptyVariables;

	private void parseBreak(final String line) throws MTextFormatException {
		mParamParser.reset(MTextCommand.BREAK, line);
		// The handler runs before the parameter count is checked, so it has already seen the
		// command when extra parameters raise an error. The same order holds for the other
		// commands.
		mHandler.handleBreak();
		checkTooManyParameters(line, 0);
	}

	/**
	 * The resolver is created once per parser and reused. It reports no variables and answers ""
	 * for every value.
	 */
	private VariableValues getEmptyVariableResolver() {
		if (mEmptyVariables == null) {
			final DataProviderManager dpm = new DataProviderManager(new DummyUserInformationProvider());

			mEmptyVariables = new VariableValues() {

				public String valueOf(final String name, final String fullName, final int position, final AbstractDocumentPart parent,
						final boolean formatValue, final boolean validate, final boolean resolve, final AbstractSetCommand ignoredCommand)
				        throws FieldEvaluationException {
					return "";
				}

				public String valueOf(final String name, final String fullName, final int position, final AbstractDocumentPart parent,
						final boolean formatValue, final AbstractSetCommand ignoredCommand) throws FieldEvaluationException {
					return "";
				}

				public String valueOf(final VariableName name, final int position, final AbstractDocumentPart parent)
				        throws FieldEvaluationException {
					return "";
				}

				public String valueOf(final AbstractSetCommand command) throws FieldEvaluationException {
					return "";
				}

				public boolean requiresEagerEvaluation() {
					return false;
				}

				public void getValuesAt(final int position, final Map<String, Field> allValues, final Map<String, Field> dscVariableValues) {
					// Nothing to do as this special instance does not support variables
				};

				public MTextConfiguration getMTextConfiguration() {
					return null;
				}

				public DataProviderManager getDataProviderManager() {
					return dpm;
				}

				public boolean isLocalVariable(final String name) {
					return false;
				}
			};
		}

		return mEmptyVariables;
	}

	private void parseCase(final String originalLine) throws MTextFormatException {
		// .CASE only accepts constant values, so any resolved variable is an error
		final VariableValues emptyVariables = getEmptyVariableResolver();
		// The resolver answers "" for every variable, so the resolved line differs from the
		// original exactly when it contained a variable reference.
		final String line = EditSet.resolveVariables(emptyVariables, emptyVariables.getDataProviderManager(), MTextCommand.CASE, originalLine,
		        -1, EditSet.ResolveVariableOption.RESOLVE_ALL, null);
		if (!line.equals(originalLine)) {
			// The error offset 6 points just past ".CASE ".
			throw new ConstantExpressionExpectedException(MTextCommand.CASE, ".CASE".length() + 1, originalLine);
		}

		mParamParser.reset(MTextCommand.CASE, originalLine, line, ".CASE".length() + 1);

		mParamParser.hasMore();
		final String value = mParamParser.nextAposParam(true);
		if (mParamParser.hasMore()) {
			final ArrayList<String> values = new ArrayList<String>();
			values.add(value);
			while (mParamParser.hasMore()) {
				values.add(mParamParser.nextAposParam(false));
			}
			mHandler.handleCase(values.toArray(new String[values.size()]));
		} else {
			mHandler.handleCase(new String[] { value });
		}
	}

	private void parseCaseDefault(final String originalLine) throws MTextFormatException {
		mParamParser.reset(MTextCommand.CASE_DEFAULT, originalLine);
		mHandler.handleCaseDefault();
		checkTooManyParameters(originalLine, 0);
	}

	private void parseSwitch(final String originalLine) throws MTextFormatException {
		mParamParser.reset(MTextCommand.SWITCH, originalLine, originalLine, ".SWITCH".length() + 1);
		// The raw condition text is taken before switchCondition consumes the parameters, so the
		// handler also gets the unparsed text.
		final String conditionText = mParamParser.remaining();
		final SwitchCondition condition = switchCondition(originalLine);
		condition.setOriginalCondition(conditionText);
		if (condition.isEmpty()) {
			// A condition with no value before the first ',' or the end counts as a missing
			// parameter.
			throw missingParameter(MTextCommand.SWITCH, originalLine, 1);
		} else {
			mHandler.handleSwitch(condition);

			checkTooManyParameters(originalLine, 1);
		}
	}

	private SwitchCondition switchCondition(final String originalLine) {
		SwitchCondition.SimpleCondition simpleCondition = null;
		char nextChar;
		do {
			if (simpleCondition == null) {
				simpleCondition = new SwitchCondition.SimpleCondition();
			}
			final SwitchCondition.Value value = switchValue(originalLine);
			if (value != null) {
				simpleCondition.add(value);
			}

			nextChar = mParamParser.nextChar();
		}
		while (hasMore() && (nextChar != ','));

		return simpleCondition;
	}

	private SwitchCondition.Value switchValue(final String originalLine) {
		if (hasMore()) {
			final int pos = mParamParser.getPos();

			final char nextChar = mParamParser.nextChar();
			switch (nextChar) {
				case '$':
					return variable(true);

				case '*':
					return variable(false);

				case 'n':
				case 'N':
					// Matches "numeric(" including the parenthesis, ignoring case. A word such as
					// "number" is read as a plain string instead.
					final boolean regionMatches = originalLine.regionMatches(true, pos, "numeric(", 0, "numeric".length() + 1);
					if (regionMatches) {
						return numeric(originalLine);
					} else {
						return string();
					}

				default:
					return string();
			}
		} else {
			return null;
		}
	}

	private SwitchCondition.Value string() {
		char nextChar = mParamParser.nextChar();

		final StringBuffer sb = new StringBuffer();
		if ((nextChar == '\'') || (nextChar == '"')) {
			// Reading until the next apostrophe is the most simple way
			final String param = mParamParser.nextAposParam(true);
			return new SwitchCondition.StringCondition(param);
		} else {
			// Unquoted text runs until the end, a comma or a character accepted by isVariableChar,
			// so a variable can directly follow a literal.
			while (hasMore() && !isVariableChar(nextChar) && (nextChar != ',')) {
				sb.append(nextChar);
				mParamParser.skip();
				nextChar = mParamParser.nextChar();
			}

			return new SwitchCondition.StringCondition(sb.toString());
		}
	}

	private SwitchCondition.Value numeric(final String originalLine) {
		// Skip the keyword
		mParamParser.skip("numeric".length());
		char next = mParamParser.nextChar();
		if (next != '(') {
			throw mParamParser.invalidToken(MTextCommand.SWITCH, originalLine, String.valueOf(next), new String[] { "(" },
			        mParamParser.getPos());
		}
		mParamParser.skip();
		next = mParamParser.nextChar();
		if (!isVariableChar(next)) {
			throw mParamParser.invalidToken(MTextCommand.SWITCH, originalLine, String.valueOf(next), new String[] { "variable" },
			        mParamParser.getPos());
		}
		// A '$' names a data provider variable; otherwise nextVariable reads the name.
		final SwitchCondition.Value result = variable(next == '$');
		next = mParamParser.nextChar();
		if (next != ')') {
			throw mParamParser.invalidToken(MTextCommand.SWITCH, originalLine, String.valueOf(next), new String[] { ")" },
			        mParamParser.getPos());
		}
		mParamParser.skip();

		return new SwitchCondition.NumericConditon(result);
	}

	private SwitchCondition.Value variable(final boolean dataProvider) {
		final int pos = mParamParser.getPos();
		final VariableName name = dataProvider ? parseProviderName(MTextCommand.SWITCH) : mParamParser.nextVariable();
		// An unchanged position means no name was read, so the single '$' or '*' is consumed and
		// kept as literal text.
		if (mParamParser.getPos() == pos) {
			// $ or * without valid variable is treated as default string value
			mParamParser.skip();
			return new SwitchCondition.StringCondition(dataProvider ? "$" : "*");
		} else {
			return new SwitchCondition.Variable(name);
		}
	}

	private void parseCondition(final MTextCommand command, final String originalLine) throws MTextFormatException {
		// Parameters start at offset 4 for each condition command.
		mParamParser.reset(command, originalLine, originalLine, 4);
		// A leading '*' marks the deprecated condition syntax
		if (mParamParser.nextChar() != '*') {
			parseIf(command, originalLine);
		} else {
			parseDeprecatedCondition(command, originalLine);
		}
	}

	private void parseDeprecatedCondition(final MTextCommand command, final String originalLine) throws MTextFormatException {
		final VariableName targetVariable;
		try {
			targetVariable = mParamParser.nextTargetVariable();
		}
		catch (final InvalidCommandVariableException e) {
			// No target variable, so parse as .IF
			mParamParser.reset(command, originalLine, originalLine, 4);
			parseIf(command, originalLine);
			return;
		}
		// An '=', '<' or '>' right after the variable means the newer .IF comparison syntax, which
		// is reparsed from the start.
		final char c = mParamParser.prevChar();
		if (((c == '=') || (c == '<') || (c == '>')) && MTextCommand.IF.equals(command)) {
			mParamParser.reset(command, originalLine, originalLine, 4);
			parseIf(command, originalLine);
		} else {
			final String op = mParamParser.nextParam(true);
			ComparisionType comparision = null;

			switch (op.charAt(0)) {
				case 'E':
					if ("EQ".equals(op)) {
						comparision = ComparisionType.EQUAL;
					}
					break;

				case 'N':
					if ("NE".equals(op)) {
						comparision = ComparisionType.NOT_EQUAL;
					} else if ("NL".equals(op)) {
						comparision = ComparisionType.NOT_LESS_THAN;
					} else if ("NH".equals(op)) {
						comparision = ComparisionType.NOT_GREATER_THAN;
					}
					break;

				case 'G':
					if ("GE".equals(op)) {
						comparision = ComparisionType.GREATER_OR_EQUAL;
					} else if ("GT".equals(op)) {
						comparision = ComparisionType.GREATER_THAN;
					}
					break;

				case 'L':
					if ("LE".equals(op)) {
						comparision = ComparisionType.LESS_OR_EQUAL;
					} else if ("LT".equals(op)) {
						comparision = ComparisionType.LESS_THAN;
					}
					break;
			}
			// An unknown operator is retried as .IF only for that command. Other commands reject
			// it with the list of valid operators.
			if (comparision == null) {
				if (MTextCommand.IF.equals(command)) {
					mParamParser.reset(command, originalLine, originalLine, 4);
					parseIf(command, originalLine);
					return;
				} else {
					throw invalidParameter(command, originalLine, op, mParamParser.getLastTokenOffset(),
					        new String[] { "EQ", "GT", "GE", "LT", "LE", "NE", "NH", "NL" });
				}
			}

			// The line is marked deprecated only once the old syntax has parsed successfully.
			mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
			mHandler.handleCondition(command, targetVariable, comparision, mParamParser.remaining());
		}
	}

	private void parseCop(final String originalLine) throws MTextFormatException {
		final String line = mHandler.resolveVariables(MTextCommand.COP, originalLine);
		mParamParser.reset(MTextCommand.COP, originalLine, line, ".COP ".length());

		final int copies = mParamParser.nextIntParam(2, true);

		mHandler.handleCop(copies);
		checkTooManyParameters(originalLine, 1);
	}

	private void parseDbl(final String originalLine) throws MTextFormatException {
		final String line = mHandler.resolveVariables(MTextCommand.DBL, originalLine);
		mParamParser.reset(MTextCommand.DBL, originalLine, line, ".DBL ".length());

		final String paramStr = mParamParser.nextParam(true);

		int dbl = 0;
		// Values are percent of single line spacing, for example "1.5" gives 150 and ON equals
		// "2". Only ON and OFF ignore case, and numbers must match exactly, so "1.0" or "2.50" are
		// rejected.
		switch (paramStr.charAt(0)) {
			case 'o':
			case 'O':
				if ("OFF".equalsIgnoreCase(paramStr)) {
					dbl = 100;
				} else if ("ON".equalsIgnoreCase(paramStr)) {
					dbl = 200;
				}
				break;

			case '0':
				if ("0.5".equals(paramStr)) {
					dbl = 50;
				} else if ("0.75".equals(paramStr)) {
					dbl = 75;
				}
				break;

			case '1':
				if ("1".equals(paramStr)) {
					dbl = 100;
				} else if ("1.5".equals(paramStr)) {
					dbl = 150;
				}
				break;

			case '2':
				if ("2".equals(paramStr)) {
					dbl = 200;
				} else if ("2.5".equals(paramStr)) {
					dbl = 250;
				}
				break;

			case '3':
				if ("3".equals(paramStr)) {
					dbl = 300;
				} else if ("3.5".equals(paramStr)) {
					dbl = 350;
				}
				break;

			case '4':
				if ("4".equals(paramStr)) {
					dbl = 400;
				}
				break;
		}

		// 0 is never a valid mapping and marks an unrecognised value.
		if (dbl == 0) {
			throw invalidParameter(MTextCommand.DBL, line, paramStr, mParamParser.getLastTokenOffset(), new String[] { "ON", "OFF", "0.5",
			        "0.75", "1", "1.5", "2", "2.5", "3", "3.5", "4" });
		}

		// The percent value is converted to twips before it reaches the handler.
		dbl = Constants.mtextLineSpacingToTwips(dbl);
		mHandler.handleDbl(dbl);

		checkTooManyParameters(originalLine, 1);
	}

	private void parseDec(final String originalLine) throws MTextFormatException {
		// Everything after .DEC is parsed for the definition without resolving variables or similar things
		if (originalLine.length() > ".DEC ".length()) {
			mHandler.handleDec(originalLine.substring(".DEC ".length()));
		} else {
			throw missingParameter(MTextCommand.DEC, originalLine, 1);
		}
	}

	/**
	 * Parses the decimal and thousand separators of a .DEC value.
	 *
	 * @param value Value of .DEC.
	 */
	public static DecimalSeparatorValues parseDecimalSeparator(final String value) {
		int pos = 0;
		final StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(value, pos, true, param);
		final String decimal = param.toString();
		param.setLength(0);
		pos = EditSet.extractNextParameter(value, pos, true, param);
		final String thousand = param.toString();

		// These defaults are kept when the first parameter is neither COMMA nor POINT, and the
		// second parameter is then ignored.
		char decimalSeparator = ',';
		char thousandSeparator = '.';
		if ("COMMA".equals(decimal)) {
			decimalSeparator = ',';
			// "-" means no thousand separator, stored as '\0', and "APOS" selects an apostrophe.
			// For example, "POINT APOS" gives '.' and '\'', while "POINT" alone gives '.' and ','.
			if ("-".equals(thousand)) {
				thousandSeparator = '\0';
			} else if ("APOS".equals(thousand)) {
				thousandSeparator = '\'';
			} else {
				thousandSeparator = '.';
			}
		} else if ("POINT".equals(decimal)) {
			decimalSeparator = '.';
			if ("-".equals(thousand)) {
				thousandSeparator = '\0';
			} else if ("APOS".equals(thousand)) {
				thousandSeparator = '\'';
			} else {
				thousandSeparator = ',';
			}
		}

		return new DecimalSeparatorValues(decimalSeparator, thousandSeparator);
	}

	private void parseDsc(final String line) throws MTextFormatException {
		mParamParser.reset(MTextCommand.DSC, line, line, ".DSC ".length());

		String paramStr = mParamParser.nextParam(false);

		// Subcommand names are matched case-sensitively. DPY, EXPLAINMODE, KEY, LIB and PROPERTY
		// resolve variables first, while the others read the unresolved line.
		if (paramStr.length() > 0) {
			switch (paramStr.charAt(0)) {
				case 'C':
					if ("CUR".equals(paramStr)) {
						parseDscCur(line);
						return;
					}
					break;

				case 'D':
					if ("DPY".equals(paramStr)) {
						resolveDscParams(line);
						final String dpy = mParamParser.remaining();
						mHandler.handleDscDpy(dpy);
						return;
					}
					break;

				case 'F':
					if ("FORCE".equals(paramStr)) {
						mHandler.handleDscForce();
						return;
					}
					break;

				case 'E':
					// A prefix match is used because the value is part of the same token, as in
					// "EXPLAINMODE=1". The token is read again after resolving variables.
					if (paramStr.startsWith("EXPLAINMODE")) {
						paramStr = resolveDscParams(line);
						// The flag is inverted against the number: "=1" passes false and "=0"
						// passes true. Any other value falls through to the plain description,
						// unless relaxed for a syntax tree while variables remain.
						if ("EXPLAINMODE=1".equals(paramStr)) {
							mHandler.handleDscExplainMode(false);
							return;
						} else if ("EXPLAINMODE=0".equals(paramStr)) {
							mHandler.handleDscExplainMode(true);
							return;
						} else if (isRelaxed(RelaxedModeLevel.SYNTAX_TREE) && hasVariables(paramStr)) {
							// Just use some sensible default
							mHandler.handleDscExplainMode(true);
							return;
						}
					}
					break;

				case 'G':
					if ("GUI".equals(paramStr)) {
						parseDscGui(line);
						return;
					}
					break;

				case 'K':
					if ("KEY".equals(paramStr)) {
						resolveDscParams(line);
						final String key = mParamParser.remaining();
						mHandler.handleDscKey(key);
						return;
					}
					break;

				case 'L':
					if ("LIB".equals(paramStr)) {
						resolveDscParams(line);
						parseDscLib(line);
						return;
					}
					break;

				case 'P':
					if ("PROPERTY".equals(paramStr)) {
						resolveDscParams(line);

						final String key = mParamParser.nextEqDelimitedParam(true, true);
						final String value = mParamParser.remaining();

						mHandler.handleDscProperty(key, value);
						return;
					}
					break;

				case 'S':
					if ("SET".equals(paramStr)) {
						parseDscSet(line);
						return;
					} else if ("STG".equals(paramStr)) {
						parseDscStg(line);
						return;
					}
					break;

				case 'T':
					if ("TEXT".equals(paramStr)) {
						paramStr = mParamParser.nextParam(true);
						if ("BEGIN".equals(paramStr)) {
							mHandler.handleDscText(true);
							return;
						} else if ("END".equals(paramStr)) {
							mHandler.handleDscText(false);
							return;
						} else if ("HINT".equals(paramStr)) {
							final String value = mParamParser.remaining();
							mHandler.handleDscTextHint(value);
							return;
						}
					}
					break;

				case 'V':
					if ("VARDSC".equals(paramStr)) {
						parseDscVarDsc(line);
						return;
					}
					break;
			}
		}

		// Empty or unrecognised subcommands, and EXPLAINMODE values not handled above, end up as a
		// plain description of everything after ".DSC ".
		final String description = (".DSC ".length() < line.length()) ? line.substring(".DSC ".length()) : "";
		mHandler.handleDescription(description);
	}

	private String resolveDscParams(final String line) throws MTextFormatException {
		String resolvedLine = mHandler.resolveVariables(MTextCommand.DSC, line);

		StringBuilder fixed = null;
		int prev = 0;
		for (int i = 0; i < resolvedLine.length(); i++) {
			final char c = resolvedLine.charAt(i);
			// Control characters other than tab are replaced by a single space
			if ((c < 0x20) && (c != '\t')) {
				if (fixed == null) {
					fixed = new StringBuilder();
				}

				// A run of consecutive control characters yields only one space, and control
				// characters at the very start yield none. For example, "a\r\nb" becomes "a b" and
				// "\nab" becomes "ab".
				if (i > prev) {
					fixed.append(resolvedLine, prev, i);
					fixed.append(' ');
				}

				prev = i + 1;
			}
		}

		if (fixed != null) {
			if (prev < resolvedLine.length()) {
				fixed.append(resolvedLine, prev, resolvedLine.length());
			}

			resolvedLine = fixed.toString();
		}

		// The parser is reset onto the resolved text and the subcommand keyword is read again, so
		// callers continue with remaining() right after it.
		mParamParser.reset(MTextCommand.DSC, line, resolvedLine, ".DSC ".length());
		return mParamParser.nextParam(true);
	}

	private void parseDscCur(final String line) throws MTextFormatException {
		// The line holds CUR and one variable, hence the limit of 2.
		final VariableName variable = mParamParser.nextTargetVariable();
		mHandler.handleDscCur(variable);
		checkTooManyParameters(line, 2);
	}

	private void parseDscVarDsc(final String line) throws MTextFormatException {
		final VariableName variable = mParamParser.nextTargetVariable();
		mHandler.handleDscVarDsc(variable, mParamParser.remaining());
	}

	private void parseDscSet(final String line) throws MTextFormatException {
		final VariableName variable = parseNextVariable(MTextCommand.DSC);
		mHandler.handleDscSet(variable, mParamParser.remaining());
	}

	private void parseDscStg(final String line) throws MTextFormatException {
		final VariableName variable = parseNextVariable(MTextCommand.DSC);
		mHandler.handleDscStg(variable, mParamParser.remaining());
	}

	private void parseDscGui(final String originalLine) throws MTextFormatException {
		final String paramStr = mParamParser.nextParam(false);
		// Unknown GUI subcommands are ignored without an error or a description.
		if (paramStr.length() > 0) {
			switch (paramStr.charAt(0)) {
				case 'H':
					if ("HIDE".equals(paramStr)) {
						mHandler.handleDscGuiHide();
						checkTooManyParameters(originalLine, 2);
					}
					break;

				case 'J':
					if ("JEdInf:".equals(paramStr)) {
						parseJediInfo(originalLine);
					}
					break;

				case 'M':
					if ("MODELINFO".equals(paramStr)) {
						parseGuiModelInfo(originalLine);
					}
					break;

				case 'S':
					// Only this keyword is compared ignoring case, yet the switch on the first
					// character still requires an upper-case 'S'.
					if ("StyleInfo".equalsIgnoreCase(paramStr)) {
						parseGuiStyle(originalLine);
					}
					break;

				case 'W':
					if ("WRAP".equals(paramStr)) {
						// WRAP marks the line as deprecated but is still handled.
						mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
						final int wrap = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
						mHandler.handleDscGuiWrap(wrap);
						checkTooManyParameters(originalLine, 3);
					}
					break;

				case 'V':
					if ("VARIABLE".equals(paramStr)) {
						parseDscGuiVariable(originalLine);
					}
					break;
			}
		}
	}
}
