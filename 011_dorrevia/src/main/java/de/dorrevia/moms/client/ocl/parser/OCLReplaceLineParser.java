package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.ReplaceCmd;
import de.dorrevia.moms.client.ocl.parser.util.OCLTokenizerUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for the replace OCL command. In addition to the general parsing mechanisms
 * from <code>OCLLineParser</code> this parser provides special mechanisms for the
 * replace OCL command.
 */
public class OCLReplaceLineParser extends OCLLineParser {
	// OCL strings
	private static final String STR_REPL_TARGET_ALL = "ALL";
	private static final String STR_REPL_OPTIONS = "OPT";
	private static final String STR_REPL_STYLE_OVW = "OVW";
	private static final String STR_REPL_STYLE_INS = "INS";
	private static final String STR_REPL_STYLE_EQU = "EQU";
	private static final String STR_REPL_TARG_TYPE_ALL = "ALL";
	private static final String STR_REPL_TARG_TYPE_ORIG = "ORIG";
	private static final String STR_REPL_TARG_TYPE_DUP = "DUP";
	private static final String STR_REPL_STATUS_ON = "ON";
	private static final String STR_REPL_STATUS_OFF = "OFF";
	private static final String STR_REPL_STATUS_PAGE = "PAGE";

	// parameter and value pattern
	private final Pattern parTextPattern = 
			Pattern.compile("par\\(.*\\)", Pattern.CASE_INSENSITIVE);
	private final Pattern valTextPattern = 
			Pattern.compile("val\\(.*\\)", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Sets the target for the replace command
	 * 
	 * @param replace Just parsed replace command
	 * @param token Parsed token, which is either the target alias or "ALL"
	 * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private void setTarget(final ReplaceCmd replace, final String token) 
		throws OCLSyntaxException {
		// The ALL check ignores case, and every other token becomes the alias, so no target can be
		// aliased "ALL".
		if (token.equalsIgnoreCase(STR_REPL_TARGET_ALL)) {
			replace.setTargetAll(Boolean.TRUE);
		} else {
			replace.setTargetAlias(token); 
		}
	}

	/**
	 * Sets the options of the replace command by parsing from a list of kex value pairs.
	 * 
	 * @param replace Just parsed replace command
	 * @param tokenizer Tokenizer instance
	 * @param token Parsed token, which is the OPT keyword
	 * @return Boolean.TRUE, if token was parsed and commands options were set;
	 * 			Boolean.FALSE, if the given token was not parsed
	 * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private boolean setOptions(final ReplaceCmd replace, final StringTokenizer tokenizer, 
			final String token) throws OCLSyntaxException {
		// This is a prefix test, so a token such as "OPTX" is also handled here; the key check
		// below then rejects it as a syntax error.
		if (token.toUpperCase().startsWith(STR_REPL_OPTIONS)) {
			Map<String, String> map = 
				OCLTokenizerUtils.resolveParameterValueAllowBlanks(tokenizer, token);
			// Once the token has claimed OPT, an empty result is a syntax error rather than a
			// false return. Only the first entry the map yields is used.
			if (map.size() > 0) {
				String key = map.keySet().iterator().next();
				if ((key == null) || (!key.equalsIgnoreCase(STR_REPL_OPTIONS))) {
					// TODO Error handling and logging needs to be more specific
					throw new OCLSyntaxException(getOclContext().getOclLine());
				}
				String options = map.values().iterator().next();
				List<String> optionsList = OCLTokenizerUtils.parseCommaSeparatedValues(options);
				
				// Options apply in list order, and style and target type are set independently. A
				// later style wins, e.g. "OVW,INS" leaves type 0. One unknown option rejects the
				// whole line.
				for (Iterator<String> optionsIt = optionsList.iterator(); optionsIt.hasNext();) {
					String option = optionsIt.next();
					if (option.equalsIgnoreCase(STR_REPL_STYLE_EQU)) {
						// Style codes are INS=0, OVW=1, EQU=2. Target type codes are ALL=0,
						// ORIG=1, DUP=2.
						replace.setType(2);
					} else if (option.equalsIgnoreCase(STR_REPL_STYLE_INS)) {
						replace.setType(0);
					} else if (option.equalsIgnoreCase(STR_REPL_STYLE_OVW)) {
						replace.setType(1);
					} else if (option.equalsIgnoreCase(STR_REPL_TARG_TYPE_ALL)) {
						replace.setTargetType(0);
					} else if (option.equalsIgnoreCase(STR_REPL_TARG_TYPE_ORIG)) {
						replace.setTargetType(1);
					} else if (option.equalsIgnoreCase(STR_REPL_TARG_TYPE_DUP)) {
						replace.setTargetType(2);
					} else {
						// TODO Error handling and logging needs to be more specific
						throw new OCLSyntaxException(getOclContext().getOclLine());
					}
				}
				
				// True tells the caller that this token was the option part, so the status must
				// come from the next token.
				return true;
			} else {
				// TODO Error handling and logging needs to be more specific
				throw new OCLSyntaxException(getOclContext().getOclLine());
			}
		}
		
		return false;
	}
	
	/**
	 * Sets the status of the replace command
	 * 
	 * @param replace Just parsed replace command
	 * @param token Parsed token, which is either ON, OFF or PAGE
	 * @return Boolean.TRUE, if status is changed successfully; else Boolean.FALSE
	 * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private boolean setStatus(final ReplaceCmd replace, final String token) 
		throws OCLSyntaxException {
		// Status codes are ON=1, OFF=2, PAGE=3. An unknown word returns false instead of throwing,
		// so the caller can read it as a target.
		if (token.equalsIgnoreCase(STR_REPL_STATUS_ON)) {
			replace.setStatus(1);
			
			return true;
		} else if (token.equalsIgnoreCase(STR_REPL_STATUS_OFF)) {
			replace.setStatus(2);
			
			return true;
		} else if (token.equalsIgnoreCase(STR_REPL_STATUS_PAGE)) {
			replace.setStatus(3);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets the old text, that has to be replaced, and the new text or a set parameter, 
	 * which has to replace the old text.
	 * 
	 * @param replace Just parsed replace command
	 * @param token	Parsed token, which is the textpart of the OCL line
	 * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private void setOldTextNewText(final ReplaceCmd replace, final String token) 
		throws OCLSyntaxException {
		// Only the first entry the map yields is used, as old text (key) and new text (value).
		Map<String, String> map = OCLTokenizerUtils.resolveParameterValue(token);
		if (map.size() > 0) {
			String oldText = map.keySet().iterator().next();
			String newText = map.values().iterator().next();
			
			if (oldText != null) {
				replace.setOldText(oldText);
				
				String text = newText.trim();
				Matcher parTextMatcher = parTextPattern.matcher(text);
				// matches() needs the whole trimmed text, so start() is 0 and "par(" is 4
				// characters. For example, "PAR(NAME)" sets parameter "NAME". The greedy ".*"
				// keeps inner brackets, so "par(a)b)" gives "a)b".
				if (parTextMatcher.matches()) {
					replace.setParameter(text.substring(parTextMatcher.start() + 4, 
							parTextMatcher.end() - 1));
				} else {
					Matcher valTextMatcher = valTextPattern.matcher(text);
					// The val(...) wrapper gives literal new text, so "val(par(x))" sets the new
					// text "par(x)" instead of a parameter.
					if (valTextMatcher.matches()) {
						replace.setNewText(text.substring(valTextMatcher.start() + 4, 
								valTextMatcher.end() - 1));
					} else {
						// Unwrapped new text is stored untrimmed. Only the par(...) and val(...)
						// forms are trimmed before their content is cut out.
						replace.setNewText(newText);
					}
				}
			} else {
				// TODO Error handling and logging required here
				throw new OCLSyntaxException(getOclContext().getOclLine());
			}
		} else {
			// TODO Error handling and logging required here
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
	}
	
	/**
	 * Parse an OCL replace command, beginning with MSPLIT REPL
	 * 
	 * @param tokenizer Tokenizer instance
	 * @param token Current token
	 * @return Boolean.TRUE, if replace command was parsed successfully; else Boolean.FALSE
	 * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private boolean parseMSPLITCommands(final StringTokenizer tokenizer, String token) 
		throws OCLSyntaxException {
		// The accepted forms are "MSPLIT REPL alias status" and "MSPLIT REPL alias target [OPT...]
		// status oldtext/newtext".
		if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
			if (token.equalsIgnoreCase("REPL")) {
				if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
					ReplaceCmd replace = new ReplaceCmd();
					replace.setAlias(token);

					if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
						// A status right after the alias ends the command, and any further tokens
						// on the line are ignored.
						if (setStatus(replace, token)) {
							addOCLCommand(replace);
							
							return true;
						}
						
						setTarget(replace, token);
						
						if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
							// When the token was the option part, another token must follow to
							// hold the status.
							if (setOptions(replace, tokenizer, token)) {
								if ((token = OCLTokenizerUtils.nextToken(tokenizer)) == null) {
									// TODO Error handling and logging required here
									throw new OCLSyntaxException(getOclContext().getOclLine());
								}
							}

							// In the full form the status is mandatory. All tokens after it are
							// joined with single blanks to form the text part.
							if (setStatus(replace, token)) {
								setOldTextNewText(replace, 
										OCLTokenizerUtils.concatenateLeftTokens(tokenizer, " "));
								
								// Empty old text only logs a warning, and the command is still
								// added.
								if ((replace.getOldText() == null) || 
										(replace.getOldText().equals(""))) {
									logger.warn("OCLCommandHandler - Replace command '" + 
											getOclContext().getOclLine() + 
											"' contains no value for old text to replace. ");
								}

								addOCLCommand(replace);
								
								return true;
							} else {
								// TODO Error handling and logging required here
								throw new OCLSyntaxException(getOclContext().getOclLine());
							}
						} else {
							// TODO Error handling and logging required here
							throw new OCLSyntaxException(getOclContext().getOclLine());
						}
					} else {
						// TODO Error handling and logging required here
						throw new OCLSyntaxException(getOclContext().getOclLine());
					}
				} else {
					// TODO Error handling and logging required here
					throw new OCLSyntaxException(getOclContext().getOclLine());
				}
			} else {
				// A word other than REPL returns false and leaves the line unclaimed. A missing
				// word, by contrast, throws.
				return false;
			}
		} else {
			// TODO Error handling and logging required here
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
	}
	
	/**
	 * See {@link de.dorrevia.moms.client.ocl.parser.OCLLineParser#parseOCL()}
	 */
	@Override
	public boolean parseOCL() throws OCLSyntaxException {
		// The default StringTokenizer splits on blanks, tabs, newlines, carriage returns and form
		// feeds.
		StringTokenizer tokenizer = new StringTokenizer(getOclContext().getOclLine());
		
		String token = null;
        // A line with no tokens is a syntax error, while a first word other than MSPLIT (any case)
        // returns false.
        if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
        		if (token.equalsIgnoreCase("MSPLIT")) {
        			return parseMSPLITCommands(tokenizer, token);
        		} else {
        			return false;
        		}
        } else {
        		// TODO Error handling and logging required here
            throw new OCLSyntaxException(getOclContext().getOclLine());
        }
	}
}
