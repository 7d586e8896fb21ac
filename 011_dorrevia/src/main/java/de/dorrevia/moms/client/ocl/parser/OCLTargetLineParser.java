package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.TargetCmd;
import de.dorrevia.moms.client.ocl.parser.util.OCLTokenizerUtils;

import java.util.StringTokenizer;

/**
 * Parser for the target OCL command. In addition to the general parsing mechanisms
 * from <code>OCLLineParser</code> this parser provides special mechanisms for the
 * target OCL command.
 */
public class OCLTargetLineParser extends OCLLineParser {
	// OCL strings
	private static final String STR_CP_FLAG_ORIG = "ORIG";
	private static final String STR_CP_FLAG_COPY = "COPY";
	private static final String STR_TARGET_STATUS_DEFINE = "DEFINE";
	private static final String STR_TARGET_STATUS_ON = "ON";
	private static final String STR_TARGET_STATUS_OFF = "OFF";
	private static final String STR_TARGET_STATUS_CLOSE = "CLOSE";
	
	/**
	 * Sets the copy flag of the target command
	 * 
	 * @param target Just parsed OCL target command
	 * @param token Parsed token, which is either ORIG or COPY
     * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private void setCopyFlag(final TargetCmd target, final String token) 
		throws OCLSyntaxException {
		// Copy flag codes are ORIG=0 and COPY=1, and any other word is a syntax error.
		if (token.equalsIgnoreCase(STR_CP_FLAG_ORIG)) {
			target.setCopyFlag(0);
		} else if (token.equalsIgnoreCase(STR_CP_FLAG_COPY)) {
			target.setCopyFlag(1);
		} else {
	        throw new OCLSyntaxException(getOclContext().getOclLine());			
		}
	}
	
	/**
	 * Sets the copy number of a target
	 * 
	 * @param target Just parsed OCL target command
	 * @param token Parsed token, which is a numerical value
     * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private void setNumber(final TargetCmd target, final String token) 
		throws OCLSyntaxException {
		try {
			// Integer.valueOf accepts a leading sign, so "-1" passes. Non-digits and values beyond
			// int range become a syntax error.
			target.setNumber(Integer.valueOf(token));
		} catch (NumberFormatException e) {
	        throw new OCLSyntaxException(getOclContext().getOclLine());			
		}
	}
	
	/**
	 * Sets the status of a target
	 * 
	 * @param target Just parsed OCL target command
	 * @param token Parsed token, which is a valid status
	 * @return Boolean.TRUE, if token is valid and status was set successfully; 
	 * 		Boolean.FALSE otherwise
	 */
	private boolean setTargetStatus(final TargetCmd target, final String token) {
		// Status codes are DEFINE=3, ON=1, OFF=2, CLOSE=4. False is returned instead of throwing
		// so that the caller can take the token as an alias.
		if (token.equalsIgnoreCase(STR_TARGET_STATUS_DEFINE)) {
			target.setStatus(3);
	    		return true;
	    } else if (token.equalsIgnoreCase(STR_TARGET_STATUS_ON)) {
			target.setStatus(1);
	    		return true;
	    } else if (token.equalsIgnoreCase(STR_TARGET_STATUS_OFF)) {
			target.setStatus(2);
	    		return true;
	    } else if (token.equalsIgnoreCase(STR_TARGET_STATUS_CLOSE)) {
			target.setStatus(4);
	    		return true;
		}
	    
	    return false;
	}
	
	/**
	 * Parse an OCL target command, beginning with MSPLIT followed by the target
	 * 
	 * @param tokenizer Tokenizer instance
	 * @param token Current token
	 * @return Boolean.TRUE, if command was parsed successfully; else Boolean.FALSE
     * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private boolean parseMSPLITCommands(final StringTokenizer tokenizer, String token)
		throws OCLSyntaxException {        
        // The form is "MSPLIT target ORIG|COPY number [alias] status". Any word after MSPLIT,
        // including REPL or VIRTUAL, is taken as the target. So for an MSPLIT line this parser
        // never returns false, and a mismatch throws.
        if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
        		TargetCmd target = new TargetCmd();
        		target.setTarget(token);
        		
			if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
				setCopyFlag(target, token);
				
				if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
					setNumber(target, token);
					
					if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
						// The fourth token is tried as a status first, so an alias cannot be named
						// DEFINE, ON, OFF or CLOSE.
						if (setTargetStatus(target, token)) {
							addOCLCommand(target);
							
							return true;
						}
						
						target.setAlias(token);
						
						if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
							// After an alias a status is mandatory, and tokens after the status
							// are ignored.
							if (setTargetStatus(target, token)) {
								addOCLCommand(target);
								
								return true;
							}
							
							throw new OCLSyntaxException(getOclContext().getOclLine());
						} else {
        		            throw new OCLSyntaxException(getOclContext().getOclLine());							
						}
					} else {
	            throw new OCLSyntaxException(getOclContext().getOclLine());
	        }
				} else {
		            throw new OCLSyntaxException(getOclContext().getOclLine());
				}
			} else {
				throw new OCLSyntaxException(getOclContext().getOclLine());
			}
		} else {
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
	}
	
	/**
	 * See {@link OCLLineParser#parseOCL()}
	 */
	@Override
	public boolean parseOCL() 
		throws OCLSyntaxException {
		StringTokenizer tokenizer = new StringTokenizer(getOclContext().getOclLine());
		
		String token = null;
        if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
        		if (token.equalsIgnoreCase("MSPLIT")) {
        			return parseMSPLITCommands(tokenizer, token);
        		} else {
        			return false;
        		}
        } else {
            throw new OCLSyntaxException(getOclContext().getOclLine());
        }
	}
}
