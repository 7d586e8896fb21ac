/*
 * Turns an "MSPLIT ADD <virtualAlias> <targetAlias>" line into one AddVirtualTargetCmd and appends
 * it to the shared parser context. parseOCL checks for the MSPLIT keyword, then passes the same
 * tokenizer on to parseMSPLITCommands.
 */
package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.AddVirtualTargetCmd;
import de.dorrevia.moms.client.ocl.parser.util.OCLTokenizerUtils;

import java.util.StringTokenizer;

/**
 * Parser implementation for OCL lines concerning virtual targets
 * (currently only MSPLIT ADD). 
 * 
 *
 */
public class OCLAddVirtualTargetLineParser extends OCLLineParser {
	
	/**
	 * The token argument is overwritten at once, because the tokenizer already stands after
	 * MSPLIT. For example, "MSPLIT ADD V1 T1" gives virtual alias V1 and target alias T1. A
	 * missing alias throws, while a second word other than ADD returns false.
	 */
	private boolean parseMSPLITCommands(StringTokenizer st, String token) throws OCLSyntaxException {
		token = OCLTokenizerUtils.nextToken(st);
		if (token != null) {
			if (token.equalsIgnoreCase("ADD")) {
				AddVirtualTargetCmd addCmd = new AddVirtualTargetCmd();
				token = OCLTokenizerUtils.nextToken(st);
				if (token != null) {
					addCmd.setVirtualTargetAlias(token);
					token = OCLTokenizerUtils.nextToken(st);
					if (token != null) {
						addCmd.setTargetAlias(token);
						addOCLCommand(addCmd);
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
	public boolean parseOCL() throws OCLSyntaxException 
	{
		StringTokenizer st = new StringTokenizer(getOclContext().getOclLine());
		
		String token = null;
		token = OCLTokenizerUtils.nextToken(st);
		// An empty line throws, but a first word other than MSPLIT returns false, leaving the line
		// unprocessed.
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
