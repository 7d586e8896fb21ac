/*
 * Handles instruction-style lines that begin with one of four prefixes: MSPLIT, OMR&, -WPS- or
 * PAGE_CONTROL. parseOCL picks a branch by the first word. Most branches append InstructionCmd or
 * DuplexCmd objects to the context. Some MSPLIT forms instead write values into the extension
 * context's user data, and SPLIT_SYNC is accepted with no effect. A false result means no branch
 * recognised the line.
 */
package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.DuplexCmd;
import de.dorrevia.moms.client.ocl.model.InstructionCmd;
import de.dorrevia.moms.client.ocl.model.OCLCmd;
import de.dorrevia.moms.client.ocl.parser.util.OCLTokenizerUtils;
import de.dorrevia.moms.receiver.api.DocumentPack;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * OCL Parser implementation for instruction commands.  
 * 
 *
 */
public class OCLInstructionLineParser extends OCLLineParser {

	/**
	 * CTRL is used as the instruction name for control settings, and the two staple strings are
	 * the parameter values the OMR branch emits.
	 */
	public static final String CTRL = "CTRL";
	public static final String OFF = "OFF";
	public static final String XF = "XF";	
	public static final String STAPLE_ON = "staple_on";
	public static final String STAPLE_OFF = "staple_off";
	
	/**
	 * The token and the tokenizer are resolved into name/value pairs, and the first key and value
	 * are used. Any name other than PRINTMODE gives InstructionCmd(CTRL, name, value); for
	 * example, "BIN=2" gives CTRL, BIN, 2. PRINTMODE=ONESIDED gives a one-sided DuplexCmd, and
	 * TWOSIDED gives two-sided with long-edge turning. Any other PRINTMODE value, or an empty map,
	 * falls through to InstructionCmd(CTRL, token) built from the raw token.
	 */
	private OCLCmd parseInscructionOrDuplexCommand(StringTokenizer st, String token) throws OCLSyntaxException 
	{		
		Map<String, String> parameters = OCLTokenizerUtils.
			resolveParameterValueAllowBlanks(st, token);
		if (parameters.size() > 0) {
			// we may have PRINTMODE=ONESIDED or similar 
			Iterator<String> keyIter = parameters.keySet().iterator();
			Iterator<String> valueIter = parameters.values().iterator();
			String parameterA = keyIter.next();
			String parameterB = valueIter.next();
			// A pair with a null name or value is a syntax error.
			if (parameterA == null || parameterB == null) {
				throw new OCLSyntaxException(getOclContext().getOclLine());
			}
			else {
				if (!parameterA.equalsIgnoreCase("PRINTMODE")) {
					// we know nothing about the parameter A
					return new InstructionCmd(CTRL, parameterA, parameterB);
				}
				else {
					if (parameterB.equalsIgnoreCase("ONESIDED")) {
						return new DuplexCmd(DuplexCmd.DuplexMode.ONESIDED);
					}
					else if (parameterB.equalsIgnoreCase("TWOSIDED")) {
						return new DuplexCmd(DuplexCmd.DuplexMode.TWOSIDED, DuplexCmd.TurnOverEdge.LONG);
					}
				}
			}
		}
		
		return new InstructionCmd(CTRL, token);
	}
	
	private boolean parseMSPLITCommands(StringTokenizer st, String token) throws OCLSyntaxException {
		// The passed token is replaced at once, because MSPLIT has already been consumed.
		token = OCLTokenizerUtils.nextToken(st);
		if (token != null) {
			// it is either 'XF' or 'CTRL' or 'OFF' or ...
			if (token.equalsIgnoreCase(XF)) {

                // XF and OFF take no further words and store the word in the case it was written.
                InstructionCmd instruction = new InstructionCmd(token);
                addOCLCommand(instruction);
                return true;
            }
            else if (token.equalsIgnoreCase(OFF)) {
                InstructionCmd instruction = new InstructionCmd(token);
                addOCLCommand(instruction);
                return true;
            }
            else if (token.equalsIgnoreCase(CTRL)) {
				// CTRL must be followed by a setting token, otherwise the line fails.
				token = OCLTokenizerUtils.nextToken(st);
				if (token != null) {
					OCLCmd cmd = parseInscructionOrDuplexCommand(st, token);
					addOCLCommand(cmd);
					return true;
				}
				else {
					throw new OCLSyntaxException(getOclContext().getOclLine());
				}
			}
            else if(token.equalsIgnoreCase("SPLIT_SYNC"))
            {
            	// SPLIT_SYNC is accepted but adds no command and changes nothing.
            	return true;
            }
            else if(token.equalsIgnoreCase("CONFIDENTIAL"))
            {
            	// CONFIDENTIAL is accepted only as the last word; anything after it returns false.
            	// This branch and the ISTACK branches need extensionContext to have been set
            	// through setExtensionContext.
            	if(st.hasMoreTokens())
            		return false;
            	else
            	{
            		extensionContext.getUserData().put("ConfidentialityLevel", DocumentPack.DEFAULT_CONFIDENTIALITY_LEVEL);
                	return true;
            	}
            }
            else if(token.toUpperCase().startsWith("ISTACK_TARGET_ABORT_AFTER_ERROR"))
            {
            	// The match is a case-insensitive prefix, so the target names travel inside the
            	// same token after '='.
            	extensionContext.getUserData().put("ISTACK_TARGET_ABORT_AFTER_ERROR", parseInstantStackAbortAfterErrorTargetNames(token));
            	return true;
            }
            else if(token.toUpperCase().startsWith("ISTACK_TARGET_ORDER"))
            {
            	// Same prefix scheme as above, but a missing list of names throws instead of
            	// falling back to a default.
            	extensionContext.getUserData().put("ISTACK_TARGET_ORDER", parseInstantStackTargetOrder(token));
            	return true;
            }
            else if(token.equalsIgnoreCase("ISTACK_THROW_EXCEPTION"))
            {
            	extensionContext.getUserData().put("ISTACK_THROW_EXCEPTION", Boolean.TRUE);
            	return true;
            }
		}
		else {
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
		
		return false;
	}

    /**
     * Returns the text after the first '='. No '=' at all, or '=' as the last character, gives
     * "all". For example, "ISTACK_TARGET_ABORT_AFTER_ERROR=T1,T2" gives "T1,T2".
     */
    private String parseInstantStackAbortAfterErrorTargetNames(String token) throws OCLSyntaxException
    {
        int iPos = token.indexOf('=');
        if(iPos < 0 || iPos > token.length() - 2)
            return "all";

        String s = token.substring(iPos + 1);
        return s;
    }

    /**
     * Same cut as the abort variant, but an absent or empty value throws, with a message naming
     * the line.
     */
    private String parseInstantStackTargetOrder(String token) throws OCLSyntaxException
    {
        int iPos = token.indexOf('=');
        if(iPos < 0 || iPos > token.length() - 2)
            throw new OCLSyntaxException("No target names set for command '" + getOclContext().getOclLine() + "'.");
        else
        {
            String s = token.substring(iPos + 1);
            return s;
        }
    }

    private boolean parseOMRCommands(StringTokenizer st, String token) throws OCLSyntaxException 
	{
		// Only "OMR&HEFTEN" followed by ON or OFF produces a command, carrying staple_on or
		// staple_off under CTRL. Other OMR& words, other follow-up words or no follow-up word all
		// return false.
		if (token.equalsIgnoreCase("OMR&HEFTEN")) {
			token = OCLTokenizerUtils.nextToken(st);
			if (token != null) {
				if (token.equalsIgnoreCase("ON")) {
					InstructionCmd cmd = new InstructionCmd(CTRL, STAPLE_ON);
					addOCLCommand(cmd);
					return true;
				}
				else if (token.equalsIgnoreCase("OFF")) {
					InstructionCmd cmd = new InstructionCmd(CTRL, STAPLE_OFF);
					addOCLCommand(cmd);
					return true;
				}
			}
		}
	
		return false;
	}
	
	private boolean parseWPSCommands(StringTokenizer st, String token) throws OCLSyntaxException 
	{
		// This command is built before any check and is simply dropped on every path that does not
		// add it. For example, "-WPS- .ORI 90" gives ORIENTATION with parameter A "90". A missing
		// word after -WPS- throws, while a word other than .ORI returns false.
		InstructionCmd cmd = new InstructionCmd("ORIENTATION");
		token = OCLTokenizerUtils.nextToken(st);
		if (token != null) {
			if (token.equalsIgnoreCase(".ORI")) {
				token = OCLTokenizerUtils.nextToken(st);
				if (token != null) {
					cmd.setParameterA(token);
					addOCLCommand(cmd);
					return true;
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
	
	/*
	 * parsing of PAGE_CONTROL commands
	 */
	private boolean parsePageControlCommands() throws OCLSyntaxException
	{
		// Keywords are searched anywhere in the lowercased whole line and tested in this order, so
		// a line naming both duplex_mode and orientation goes to duplex handling. The orientation
		// handler receives the lowercased line; the others receive the original.
		String oclLine = getOclContext().getOclLine().toLowerCase();
		if(oclLine.contains("duplex_mode")) {
		    return parsePageControlDuplexModeCommand(getOclContext().getOclLine());
		}
		else if(oclLine.contains("page_side")) {
		    return parsePageControlPageSideCommand(getOclContext().getOclLine());
		}
		else if(oclLine.contains("paper_source")) {
		    return parsePageControlPaperSourceCommand(getOclContext().getOclLine());
		}
		else if(oclLine.contains("output_tray")) {
		    return parsePageControlOutputTrayCommand(getOclContext().getOclLine());
		}
		else if(oclLine.contains("orientation")) {
		    return parsePageControlOrentationCommand(oclLine);
		}
		return false;
	}
	
	private boolean parsePageControlOrentationCommand(String oclLine) throws OCLSyntaxException
	{
	    InstructionCmd instuct = new InstructionCmd("ORIENTATION");
	    
	    // Landscape is tested first, so a line that mentions both words yields LANDSCAPE.
	    if(oclLine.contains("landscape")) {
	        instuct.setParameterA("LANDSCAPE");
	    }
	    
	    else if(oclLine.contains("portrait")){
                instuct.setParameterA("PORTRAIT");
        }
	    else {
	        throw new OCLSyntaxException(getOclContext().getOclLine());
	    }
	    
		addOCLCommand(instuct);
		return true;  
	}
	
	private boolean parsePageControlDuplexModeCommand(String oclLine) throws OCLSyntaxException
	{           
	    int parameterIndex = oclLine.indexOf('=');
	    if (parameterIndex != -1) {
	        // The substring starts at the '=' itself, so the keyword "duplex_mode" before it
	        // cannot match. For example, "DUPLEX_MODE=DUPLEX_LONG" becomes "=duplex_long", which
	        // gives DUPLEX with the LONG edge; a duplex value without "long" gives SHORT.
	        // "=simplex" gives ONESIDED, and anything else throws.
	        String _mode = oclLine.substring(parameterIndex).toLowerCase();
	        if(_mode.contains("duplex")) {
	            addOCLCommand(new DuplexCmd(DuplexCmd.DuplexMode.DUPLEX,
		        (_mode.contains("long")?DuplexCmd.TurnOverEdge.LONG:DuplexCmd.TurnOverEdge.SHORT)));   
	            return true;
		}
	        else if(_mode.contains("simplex")) {
	            addOCLCommand(new DuplexCmd(DuplexCmd.DuplexMode.ONESIDED));
	            return true;
	        }	            
	    }
	    throw new OCLSyntaxException(getOclContext().getOclLine());
	}
	
	private boolean parsePageControlPageSideCommand(String oclLine) throws OCLSyntaxException
	{
	    int parameterIndex = oclLine.indexOf('=');
            if (parameterIndex != -1) {
                // Tests run in the order front, next, back. "next" is accepted but adds no
                // command; no '=' or an unknown value throws.
                String _mode = oclLine.substring(parameterIndex).toLowerCase();
                if(_mode.contains("front")) {
                    addOCLCommand(new DuplexCmd(DuplexCmd.DuplexMode.PAGE_SIDE_FRONT));        
                    return true;
                }
                else if(_mode.contains("next")) {                  
                    return true;
                }
                else if(_mode.contains("back")) {
                    addOCLCommand(new DuplexCmd(DuplexCmd.DuplexMode.PAGE_SIDE_BACK));              
                    return true;
                }
                
            }
            throw new OCLSyntaxException(getOclContext().getOclLine());
	   
	}
	
	private boolean parsePageControlPaperSourceCommand(String oclLine) throws OCLSyntaxException
	{
	    int parameterIndex = oclLine.indexOf('=');
            // At least one character must follow the first '='. The value is everything after it,
            // in its original case and untrimmed; for example, "PAPER_SOURCE=Tray2" gives CTRL,
            // PAPER_SOURCE, Tray2.
            if (parameterIndex != -1 && parameterIndex != oclLine.length()-1) {
                String paperSource = oclLine.substring(parameterIndex+1);
                InstructionCmd instruction = new InstructionCmd(CTRL);
                instruction.setParameterA("PAPER_SOURCE");
                instruction.setParameterB(paperSource);
                addOCLCommand(instruction);
                return true;
	    }
	    throw new OCLSyntaxException(getOclContext().getOclLine());
	}
	
	private boolean parsePageControlOutputTrayCommand(String oclLine) throws OCLSyntaxException
	{
	    int parameterIndex = oclLine.indexOf('=');
            // Same rules as the paper source handler, with OUTPUT_TRAY as parameter A.
            if (parameterIndex != -1 && parameterIndex != oclLine.length()-1) {
                String outputTray = oclLine.substring(parameterIndex+1);
                InstructionCmd instruction = new InstructionCmd(CTRL);
                instruction.setParameterA("OUTPUT_TRAY");
                instruction.setParameterB(outputTray);
                addOCLCommand(instruction);
                return true;
            }
            throw new OCLSyntaxException(getOclContext().getOclLine());
	}
	
	@Override
	public boolean parseOCL() throws OCLSyntaxException {
		String oclLine = getOclContext().getOclLine();
		StringTokenizer st = new StringTokenizer(oclLine);
		
		String token = null;
		token = OCLTokenizerUtils.nextToken(st);
		// An empty line throws; an unknown first word returns false.
		if (token != null) {
			if (token.equalsIgnoreCase(TOKEN_MSPLIT)) {
				return parseMSPLITCommands(st, token);
			}
			else if (token.toUpperCase().startsWith("OMR&")) {
				return parseOMRCommands(st, token);
			}
			else if (token.equalsIgnoreCase("-WPS-")) {
				return parseWPSCommands(st, token);
			}
			else if (token.equalsIgnoreCase("PAGE_CONTROL")) {
			        return parsePageControlCommands();
			}
		}
		else {
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
		
		return false;
	}

}
