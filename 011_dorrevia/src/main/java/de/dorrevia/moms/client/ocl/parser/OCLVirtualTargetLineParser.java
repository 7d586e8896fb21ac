package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.VirtualTargetCmd;
import de.dorrevia.moms.client.ocl.parser.util.OCLTokenizerUtils;

import java.util.StringTokenizer;

/**
 * Parser for the virtual target OCL command. In addition to the general parsing 
 * mechanisms from <code>OCLLineParser</code> this parser provides special mechanisms
 * for the virtual target OCL command.
 */
public class OCLVirtualTargetLineParser extends OCLLineParser {
	// OCL strings
	private static final String STR_VTARGET_ON = "ON";
	private static final String STR_VTARGET_OFF = "OFF";
	
	/**
	 * Sets the status for the virtual target command
	 * 
	 * @param virtualTarget Just parsed OCL virtual target command
	 * @param token Parsed token, which is either ON or OFF
     * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private void setStatus(final VirtualTargetCmd virtualTarget, final String token) 
		throws OCLSyntaxException {
		// Status codes are ON=1 and OFF=2, and any other word is a syntax error.
		if (token.equalsIgnoreCase(STR_VTARGET_ON)) {
			virtualTarget.setStatus(1);
		} else if (token.equalsIgnoreCase(STR_VTARGET_OFF)) {
			virtualTarget.setStatus(2);
		} else {
	        throw new OCLSyntaxException(getOclContext().getOclLine());			
		}
	}
	
	/**
	 * Parse an OCL virtual target command, beginning with MSPLIT VIRTUAL
	 * 
	 * @param tokenizer Tokenizer instance
	 * @param token Current token
	 * @return Boolean.TRUE, if command was parsed successfully; else Boolean.FALSE
     * @throws OCLSyntaxException Occurs when there is a syntax error in the OCL line
	 */
	private boolean parseMSPLITCommands(final StringTokenizer tokenizer, String token)
		throws OCLSyntaxException {
        // The form is "MSPLIT VIRTUAL alias ON|OFF", and tokens after the status are ignored.
        if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
        		// A second word other than VIRTUAL (any case) returns false and leaves the line
        		// unclaimed. A missing second word throws.
        		if (token.equalsIgnoreCase("VIRTUAL")) {
		        	if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
		        		VirtualTargetCmd virtualTarget = new VirtualTargetCmd();
		        		virtualTarget.setAlias(token);
		        		
		        		if ((token = OCLTokenizerUtils.nextToken(tokenizer)) != null) {
		        			// An invalid status throws here, before addOCLCommand, so nothing is
		        			// added for that line.
		        			setStatus(virtualTarget, token);
		        			
		        			addOCLCommand(virtualTarget);
						
						return true;
		        		} else {
	  		            throw new OCLSyntaxException(getOclContext().getOclLine());		        			
	  		        }
	  		    } else {
 		            throw new OCLSyntaxException(getOclContext().getOclLine());
	  		    }
        		} else {
        			return false;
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
        // A blank line is a syntax error, and a first word other than MSPLIT returns false.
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
