/*
 * Parses "MSPLIT DUP <alias> ..." lines into a DuplicateCmd. The alias is followed either by a
 * bare ON/OFF status or by a target, an optional COUNT=x and then a status. parseMSPLITCommands
 * walks the tokens in order. Each helper fills the command, or returns false when a token is not
 * its kind, so the next form is tried on the same token.
 */
package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.DuplicateCmd;
import de.dorrevia.moms.client.ocl.parser.util.OCLTokenizerUtils;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * OCL Parser implementation concerning all duplicate printing  
 * commands and options.
 * 
 *
 */
public class OCLDuplicateLineParser extends OCLLineParser {

	private static final String STR_DUP_TARGET_ALL = "ALL";
	private static final String STR_DUP_COUNT = "COUNT";
	private static final String STR_DUP_ON = "ON";
	private static final String STR_DUP_OFF = "OFF";
	
	/**
	 * "ALL", in any case, sets the all-targets flag; any other word becomes the target alias.
	 */
	private void setTarget(DuplicateCmd duplicate, String token){
		if (token.equalsIgnoreCase(STR_DUP_TARGET_ALL)) {
			duplicate.setTargetAll(Boolean.TRUE);
		}
		else {
			duplicate.setTargetAlias(token);
		}
	}
	
	/**
	 * Returns false when the token does not start with COUNT, leaving the same token to be read as
	 * a status. Once it does start with COUNT, the tokenizer goes along to the helper, and the
	 * first key and first value of the returned map are used. A wrong name, a missing value or a
	 * non-numeric value such as "COUNT=x" throws.
	 */
	private boolean setCount(DuplicateCmd duplicate, StringTokenizer st, String token) throws OCLSyntaxException
	{
		if (token.toUpperCase().startsWith(STR_DUP_COUNT)) {
			Map<String, String> parameters = OCLTokenizerUtils.resolveParameterValueAllowBlanks(st, token);
			if (parameters.size() > 0) {
				String parameterName = parameters.keySet().iterator().next();
				if (parameterName != null && parameterName.equalsIgnoreCase(STR_DUP_COUNT)) {
					String parameterValue = parameters.values().iterator().next();
					if (parameterValue != null) {
						try {
							duplicate.setCount(Integer.valueOf(parameterValue));
						}
						catch(NumberFormatException e1)
						{
							throw new OCLSyntaxException(getOclContext().getOclLine());
						} 
						return true;
					}
					else {
						throw new OCLSyntaxException(getOclContext().getOclLine());
					}
				}
				else {
					throw new OCLSyntaxException(getOclContext().getOclLine());
				}
			}
			else {
				throw new OCLSyntaxException(getOclContext().getOclLine());
			}
		}
		
		return false;
	}
	
	/**
	 * ON gives status 1, and any word starting with OFF (case-insensitive) gives 2. Other words
	 * return false without throwing, which lets the caller treat the token as a target or reject
	 * it.
	 */
	private boolean setStatus(DuplicateCmd duplicate, String token) throws OCLSyntaxException
	{
		if (token.equalsIgnoreCase(STR_DUP_ON)) {
			duplicate.setStatus(1);
		}
		else if (token.toUpperCase().startsWith(STR_DUP_OFF)) { // any token starting with OFF is accepted
			duplicate.setStatus(2);
		}
		else {
			return false;
		}
		
		return true;
	}
	
	private boolean parseMSPLITCommands(StringTokenizer st, String token) throws OCLSyntaxException {
		token = OCLTokenizerUtils.nextToken(st);
		if (token != null) {
			if (token.equalsIgnoreCase("DUP")) {
				token = OCLTokenizerUtils.nextToken(st);
				if (token != null) {
					DuplicateCmd duplicate = new DuplicateCmd();
					duplicate.setAlias(token);
					token = OCLTokenizerUtils.nextToken(st);
					if (token != null) {
						// 2 possibilities:
						// a) now follows ON or OFF token
						// b) a target (alias or 'ALL') follows, then an optional
						//    'COUNT=x' and finally ON or OFF

						if (setStatus(duplicate, token)) {
							addOCLCommand(duplicate);
                            return true;
						}
						else {
							setTarget(duplicate, token);
							token = OCLTokenizerUtils.nextToken(st);
							if (token != null) {
								// For example, "MSPLIT DUP D1 T1 COUNT=3 ON" sets target T1 and
								// count 3, and then reads ON here as status 1. Without COUNT, the
								// same token goes straight to setStatus below.
								if (setCount(duplicate, st, token)) {
									token = OCLTokenizerUtils.nextToken(st);
									if (token == null) {
										throw new OCLSyntaxException(getOclContext().getOclLine());
									}
								}
								
								// After a target, a word that is not a status throws, unlike the
								// position straight after the alias.
								if (setStatus(duplicate, token)) {
									addOCLCommand(duplicate);
									return true;
								}
								else {
									throw new OCLSyntaxException(getOclContext().getOclLine());
								}
							}
							else {
								throw new OCLSyntaxException(getOclContext().getOclLine());
							}
						}
					}
					else {
						throw new OCLSyntaxException(getOclContext().getOclLine());
					}
				}
				else {
					throw new OCLSyntaxException(getOclContext().getOclLine());
				}
			}
		}
		else {
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
		
		return false;
	}
	
	@Override
	public boolean parseOCL() throws OCLSyntaxException {
		StringTokenizer st = new StringTokenizer(getOclContext().getOclLine());
		
		String token = null;
		token = OCLTokenizerUtils.nextToken(st);
		// An empty line throws; a first word other than MSPLIT returns false.
		if (token != null) {
			if (token.equalsIgnoreCase(TOKEN_MSPLIT)) {
				return parseMSPLITCommands(st, token);
			}
		}
		else {
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
		
		return false;
	}

}
