/*
 * Parses "MSPLIT PARA <target> <name>=<value>" into a ParameterCmd. The name comes from the third
 * token, while the value is cut from the whole line after its first '=', so a value may contain
 * spaces.
 */
package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.ParameterCmd;
import de.dorrevia.moms.client.ocl.parser.util.OCLTokenizerUtils;

import java.util.StringTokenizer;

/**
 * OCL Parser implementation for parameter commands. 
 * 
 *
 */
public class OCLParameterLineParser extends OCLLineParser {
	
	private static final String STR_TARG_ALL = "ALL";
	private static final String STR_TARG_OPENED = "OPENED";
	
	/**
	 * ALL and OPENED, in any case, set flags; any other word becomes a target alias.
	 */
	private void setTarget(ParameterCmd parameter, String token){
		if (token.equalsIgnoreCase(STR_TARG_ALL)) {
			parameter.setTargetAll(Boolean.TRUE);
		}
		else if (token.equalsIgnoreCase(STR_TARG_OPENED)) {
			parameter.setTargetOpened(Boolean.TRUE);
		}
		else {
			parameter.setTargetAlias(token);
		}
	}
	
	/**
	 * For example, "MSPLIT PARA T1 KEY=some value" gives "some value". A value that is empty or
	 * only blanks becomes null, and so does '=' at the very end of the line; only a line with no
	 * '=' at all throws. The first '=' anywhere in the line is used, including one inside the
	 * target word.
	 */
	private String getParameterValue() throws OCLSyntaxException {
		String oclLine = getOclContext().getOclLine();
		int indexOfEqualSign = oclLine.indexOf("=");
		if (indexOfEqualSign != -1 && indexOfEqualSign <= oclLine.length()-2) { // at least one character follows '='
			String value = getOclContext().getOclLine().substring(indexOfEqualSign+1).trim();
            return "".equals(value) ? null : value;
		}
		else if (indexOfEqualSign == -1) {
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}

        return null;
	}
	
	/**
	 * A token without '=' is used whole as the name. So "MSPLIT PARA T1 KEY = v" takes name KEY
	 * from the token and value "v" from the line. A token starting with '=' throws.
	 */
	private String getParameterName(String parameter) throws OCLSyntaxException{
		int indexOfEqualSign = parameter.indexOf('=');
		if (indexOfEqualSign == -1) {
			return parameter;
		}
		else if(indexOfEqualSign == 0){
			throw new OCLSyntaxException("Token '" + parameter + "' does not contain a parameter name before '='.");
		}
		else {
			return parameter.substring(0, indexOfEqualSign);
		}
	}
	
	private boolean parseMSPLITCommands(StringTokenizer st, String token) throws OCLSyntaxException {
		token = OCLTokenizerUtils.nextToken(st);
		if (token != null) {
			if (token.equalsIgnoreCase("PARA")) {
				ParameterCmd parameter = new ParameterCmd();
				token = OCLTokenizerUtils.nextToken(st);
				if (token != null) {
					setTarget(parameter, token);
					token = OCLTokenizerUtils.nextToken(st);
					if (token != null) {
						// The name is read from the token first; the value lookup below can still
						// throw on its own.
						parameter.setParameter(getParameterName(token));
						parameter.setValue(getParameterValue());
						
						addOCLCommand(parameter);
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
