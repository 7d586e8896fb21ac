/*
 * Parses "MSPLIT ARC <target> <ORIG|COPY> <number> <text...>" into an ArchiveInformationCmd and
 * appends it to the context. parseMSPLITCommands reads the fields in this fixed order and uses two
 * helpers to check the copy flag and the number. Every malformed field ends in an
 * OCLSyntaxException that carries the whole line.
 */
package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.ArchiveInformationCmd;
import de.dorrevia.moms.client.ocl.parser.util.OCLTokenizerUtils;

import java.util.StringTokenizer;

/**
 * Parsing of OCL lines for archive information commands.    
 * 
 *
 */
public class OCLArchiveInformationLineParser extends OCLLineParser {

	private static final String STR_CP_FLAG_ORIGINAL = "ORIG";
	private static final String STR_CP_FLAG_COPY = "COPY";
	
	/**
	 * ORIG maps to 0 and COPY maps to 1, compared case-insensitively; any other word aborts the
	 * line.
	 */
	private void setCopyFlag(ArchiveInformationCmd archiveInfo, String token) throws OCLSyntaxException{
		if (token.equalsIgnoreCase(STR_CP_FLAG_ORIGINAL)) {
			archiveInfo.setCopyFlag(0);
		}
		else if (token.equalsIgnoreCase(STR_CP_FLAG_COPY)) {
			archiveInfo.setCopyFlag(1);
		}
		else {
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
	}
	
	/**
	 * Integer.valueOf accepts a sign, so "-3" is stored as is. A value like "12a", or one outside
	 * the int range, raises NumberFormatException, which is rethrown as a syntax error.
	 */
	private void setNumber(ArchiveInformationCmd archiveInfo, String token) throws OCLSyntaxException{
		try {
			archiveInfo.setNumber(Integer.valueOf(token));
		}
		catch(NumberFormatException e) {
			throw new OCLSyntaxException(getOclContext().getOclLine());
		}
	}
	
	/**
	 * For example, "MSPLIT ARC T1 COPY 5 box 12" gives target T1, flag 1, number 5 and archive
	 * text "box 12".
	 */
	private boolean parseMSPLITCommands(StringTokenizer st, String token) throws OCLSyntaxException {
		token = OCLTokenizerUtils.nextToken(st);
		if (token != null) {
			// A second word other than ARC returns false, so the line counts as not processed
			// rather than wrong.
			if (token.equalsIgnoreCase("ARC")) {
				ArchiveInformationCmd archiveInfo = new ArchiveInformationCmd();
				token = OCLTokenizerUtils.nextToken(st);
				if (token != null) {
					archiveInfo.setTarget(token);
					token = OCLTokenizerUtils.nextToken(st);
					if (token != null) {
						setCopyFlag(archiveInfo, token);
						token = OCLTokenizerUtils.nextToken(st);
						if (token != null) {
							setNumber(archiveInfo, token);
							// At least one token must follow the number. The remaining tokens are
							// handed to concatenateLeftTokens with a single-space separator.
							if (st.hasMoreTokens()) {
								archiveInfo.setArchiveInformation(OCLTokenizerUtils.concatenateLeftTokens(st, " "));
								addOCLCommand(archiveInfo);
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
