/*
 * Interprets a line-oriented procedure script and turns each command into a call on the
 * MTextProcedureHandler. parse reads the script line by line, expands '*' variables and '<...>'
 * context references in the raw text, then hands the expanded line to processLine. processLine
 * takes the first token, uppercases it and dispatches to one process method per command. Each
 * process method tokenises the rest of the line with the EditSet helpers, checks it, and either
 * calls a handler method or throws a ProcedureInterpretException built by the handler. Apart from
 * the handler and the two initial names given at construction, the parser keeps no state between
 * lines.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.CommandFactory;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.mtext.util.options.DorreViaContext;
import de.dorrevia.mtext.util.options.DorreViaContextException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Package-private; built with the handler that executes the decoded commands and with the folder
 * and document names that *93 and *97 expand to.
 */
class MTextProcedureParser {
	
	
	/**
	 * Sentinel default passed to the context lookup for a bare '<entry>' reference; getting it
	 * back means the entry is absent, and the reference text is then kept as written.
	 */
	private static final String NOVAL = "!NOVAL!";
	/**
	 * Fourth token of a SORT key group; only this exact uppercase value marks the key as a date.
	 */
	private static final String SORT_IS_DATE_PARAM = "D";
	/**
	 * Yes/no tokens in SORT groups, compared case-insensitively; getBoolParam treats anything
	 * other than the true token as false.
	 */
	private static final String SORT_BOOLEAN_PARAM_FALSE = "N";
	private static final String SORT_BOOLEAN_PARAM_TRUE = "J";

	/**
	 * ARC argument selecting handleArc(false); FF below selects handleArc(true); both are matched
	 * case-insensitively.
	 */
	private static final String ARC_RAW_FORMAT = "RF";
	private static final String ARC_FINAL_FORMAT = "FF";

	/**
	 * Printer names with a special meaning in the P command: '?' prints locally with the dialog
	 * forced on, 'v' (or no name) shows the preview, 'win' prints locally, and any other name goes
	 * to handleRemotePrint.
	 */
	private static final String UNKNOWN_PRINTER_NAME = "?";
	private static final String PREVIEW_PRINTER_NAME = "v";
	private static final String LOCAL_PRINTER_NAME = "win";

	/**
	 * Receives every decoded command and builds the localized exceptions thrown for bad input.
	 */
	private final MTextProcedureHandler mHandler;
	/**
	 * Expanded by *97 (nothing when null) and *93; both stay fixed while the procedure runs.
	 */
	private final String mInitialDocumentName;
	private final String mInitialFolderName;

	/**
	 * PGM execution modes; processPgm starts at LOCAL_PROGRAM and lets at most one of java, /H or
	 * /S switch away from it.
	 */
	private static final int LOCAL_PROGRAM = 0;
	private static final int HOST_PROGRAM = 1;
	private static final int REMOTE_PROGRAM = 2;
	private static final int JAVA_PROGRAM = 3;

	
	MTextProcedureParser(MTextProcedureHandler handler, String initialFolderName, String initialDocumentName) {
		super();
		
		mHandler = handler;
		mInitialDocumentName = initialDocumentName;
		mInitialFolderName = initialFolderName;
	}

	/**
	 * Substitution happens before dispatch, so variables may appear anywhere, including in the
	 * command token. On a ProcedureInterpretException the raw, unexpanded line is attached as the
	 * failing command line; an IOException is wrapped with an empty command line. The reader is
	 * closed in the finally block and errors on close are ignored, so the passed Reader cannot be
	 * reused afterwards.
	 */
	void parse(Reader procedure, Object[] parameters)
		throws ProcedureInterpretException {
		
		// Each line is expanded and executed before the next one is read, so an error stops the
		// procedure at that line with earlier commands already done.
		BufferedReader reader = new BufferedReader(procedure);
				
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				processLine(replaceParameters(line, parameters));
			}
			
		} catch (IOException e) {
			throw new ProcedureInterpretException("Error reading procedure: " + e.getMessage(), UI.getInstance().formatMessage("ERROR_READING_PROCEDURE", new Object[] { "", e.getLocalizedMessage() }), "", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ProcedureInterpretException e) {
			e.setCommandLine(line);
			throw e;
		} finally {
			try {
				reader.close();
			} catch(IOException e) {}
		}		
	}
	
	/**
	 * Lines without '*' or '<' are returned unchanged. Otherwise the line is copied character by
	 * character; each helper returns the index of the last character it consumed, so the loop's
	 * ++pos resumes right after the expansion. Example: with parameters {"A1"}, "G *1 5" becomes
	 * "G A1 5".
	 */
	private String replaceParameters(String line, Object[] params)
		throws ProcedureInterpretException {

		if (line.indexOf('*') < 0 && line.indexOf('<') < 0) return line;
		
		StringBuilder result = new StringBuilder();

		for (int pos = 0; pos < line.length(); ++pos) {
			char c = line.charAt(pos);
			switch(c) {
				case '*':
					pos = replaceAsteriskParameter(line, pos, params, result);
					break;
				case '<':
					pos = replaceSMIParameter(line, pos, params, result);
					break;
				default:
					result.append(c);
					break;
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Characters that end a '*' variable name; '-' and digit boundaries are handled separately in
	 * replaceAsteriskParameter.
	 */
	private boolean isVarNameSeparator(char c) {
		if (" \n\t.,;*<>()#[]\\'\"".indexOf(c) > -1) return true; //$NON-NLS-1$
		return false;
	}
	
	
	/**
	 * Expands a '<[section]entry;default>' reference starting at the '<' at pos into result and
	 * returns the index of the closing '>', or the line length when none is found. States: 0 right
	 * after '<', 1 inside the section brackets, 3 reading the entry, 4 reading the default after
	 * ';', 5 done at '>'. '*' variables inside any part are expanded first, so section and entry
	 * names can come from procedure parameters.
	 */
	private int replaceSMIParameter(String line, int pos, Object[] params, StringBuilder result)
		throws ProcedureInterpretException {
		
		int start = pos;
		++pos;
		
		StringBuilder section = new StringBuilder();
		StringBuilder entry = new StringBuilder();
		StringBuilder defaultValue = new StringBuilder();
		
		int state = 0;
	
		for (; pos < line.length(); ++pos) {
			char c = line.charAt(pos);
			switch(state) {
				// Only a leading '[' opens a section; any other first character, a blank included,
				// starts the entry.
				case 0:
					switch(c) {
						case '[':
							state = 1;
							break;
						case '*':
							state = 3;
							pos = replaceAsteriskParameter(line, pos, params, entry);
							break;
						default:
							state = 3;
							entry.append(c);
							break;
					}
					break;
					
				case 1:
					switch(c) {
						case ']':
							state = 0;
							break;
						case '*':
							pos = replaceAsteriskParameter(line, pos, params, section);
							break;
						default:
							section.append(c);
							break;
					}
					break;
				
				case 2:
					state = 3;
					if (c != ';') --pos;
					break;
					
				// ';' separates entry from default; '>' ends a reference that has no default.
				case 3:
					switch(c) {
						case ';':
							state = 4;
							break;
						case '*':
							pos = replaceAsteriskParameter(line, pos, params, entry);
							break;
						case '>':
							state = 5;
							break;
						default:
							entry.append(c);
							break;
					}
					break;
					
				// Everything up to '>' belongs to the default, blanks included, and it is not
				// trimmed later.
				case 4:
					switch(c) {
						case '>':
							state = 5;
							break;
						case '*':
							pos = replaceAsteriskParameter(line, pos, params, defaultValue);
							break;
						default:
							defaultValue.append(c);
							break;
					}
					break;
			}
			
			// Stop at the closing '>' so pos points at it for the caller.
			if (state == 5) break;
		}
		
		// Section and entry are trimmed; the default keeps its blanks.
		String sectionString = section.toString().trim();
		String entryString = entry.toString().trim();
		String defaultValueString = defaultValue.toString();
		
		// Without a section the lookup goes to the M/TEXT section. An empty entry forces state 4
		// so the text is kept literally; an entry without a default gets the NOVAL sentinel, so
		// '<abc>' is replaced only when entry abc exists and otherwise stays '<abc>'.
		if (sectionString.length() == 0) {
			if (entryString.length() == 0)		state = 4;
			else if (defaultValue.length() == 0)defaultValueString = NOVAL; 			
			sectionString = "M/TEXT"; //$NON-NLS-1$
		}
		
		// An unterminated reference is copied back verbatim from '<' to the end of what was
		// scanned; Math.min is needed because pos equals the line length when the loop ran out.
		if (state != 5) result.append(line.substring(start, Math.min(pos + 1, line.length())));
		else {
			IContext context;
			try
			{
				// A new context is created for each reference; failure to create it, including a
				// class missing at run time, becomes a ProcedureInterpretException with the cause
				// attached.
				context = new DorreViaContext();
			}
			catch(DorreViaContextException e)
			{
				ProcedureInterpretException ex = mHandler.procedureInterpretException(line,
						e.getMessage(), "ERROR_READING_CONTEXT", e.getLocalizedMessage()); //$NON-NLS-1$
				ex.initCause(e);
				throw ex;
			}
			catch(NoClassDefFoundError e)
			{
				ProcedureInterpretException ex = mHandler.procedureInterpretException(line,
						e.getMessage(), "ERROR_READING_CONTEXT", e.getLocalizedMessage()); //$NON-NLS-1$
				ex.initCause(e);
				throw ex;
			}			
			// Looks up the entry in the one given section, falling back to defaultValueString.
			final String value = context.getString(new String[] { sectionString }, entryString, defaultValueString);
			
			// The literal appended here is the raw reference from the line, not the version with
			// '*' variables expanded.
			if (NOVAL.equals(value)) result.append(line.substring(start, pos + 1));
			else result.append(value);
		}
		
		return pos;
	}
	
	/**
	 * Expands the '*' variable at pos into result and returns the index of its last consumed
	 * character. Numbers 1 to params.length pick parameters, 1-based; beyond that 92, 93, 97 and
	 * 98 give the formatted login, the initial folder, the initial document and today's short
	 * date. MT- names give dates, times, the current document, folder or login. A number above
	 * params.length with no special meaning expands to nothing, while an unrecognised name is
	 * written back as '*' plus the name.
	 */
	private int replaceAsteriskParameter(String line, int pos, Object[] params, StringBuilder result)
		throws ProcedureInterpretException {
		
		++pos;
		
		StringBuilder varName = new StringBuilder();
		
	
		int arraySubscript = 0;
		while (pos < line.length()) {
			char c = line.charAt(pos);
		
			// A name starting with 'MT-' may be ended by '..': both dots are consumed and dropped,
			// so '*MT-TIME..txt' yields the time followed directly by 'txt'.
			if (isVarNameSeparator(c)) {
				if (c == '.' && varName.toString().startsWith("MT-") && pos + 1 < line.length() && line.charAt(pos + 1) == '.') pos += 2; //$NON-NLS-1$
				break;
			}
			// '-' ends the name unless the name so far is exactly 'MT' (allowing 'MT-...'); a
			// single digit followed by a non-digit ends a numeric name, so '*1a' is parameter 1
			// followed by 'a'.
			if (c == '-' && !"MT".equals(varName.toString()) //$NON-NLS-1$
					|| 
				(varName.length() == 1 && Character.isDigit(varName.charAt(0)) && !Character.isDigit(c))) break;
			varName.append(c);
			++pos;
			
			// Numeric names take at most two digits: '*123' expands parameter 12 and leaves '3' in
			// the text.
			if (varName.length() == 2 && Character.isDigit(varName.charAt(0))) break;
		}
		
		// An optional '(n)' subscript right after the name is consumed only when its digits are
		// closed by ')'; any other character resets the subscript to 0 and leaves the parenthesis
		// in the text. Only MT-FOLDER uses the subscript.
		if (pos < line.length() && line.charAt(pos) == '(') {
			for (int i = pos + 1; i < line.length(); ++i) {
				char c = line.charAt(i);
				if (c == ')') {
					pos = i+1;
					break;
				} else if ((c >= '0' && c <= '9')) {
					arraySubscript = 10 * arraySubscript + c - '0';
				}
				else {
					arraySubscript = 0;
					break;
				}
			}
		}
		
		// Step back onto the last consumed character because the calling loop increments pos.
		pos--;
	

		
		
		int varNr;
		try {
			// Non-numeric names, including the empty name of a lone '*', get -1 and go to the name
			// checks below; '*0' also misses every check and stays as written.
			varNr = Integer.parseInt(varName.toString());
		} catch(NumberFormatException e) {
			varNr = -1;
		}
		
		if (varNr > 0) {			
			// params is dereferenced for every positive numeric name, so it must not be null; each
			// parameter is inserted through toString().
			if (varNr <= params.length) {
				result.append(params[varNr - 1].toString());
			} else {
				switch(varNr) {
					case 92:
						result.append(CommandFactory.formatSysInfoField(mHandler.getLoginName(), 0, "ENT", "E", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						break;
					case 93:
						result.append(mInitialFolderName);
						break;
					case 97:
						if (mInitialDocumentName != null) result.append(mInitialDocumentName);
						break;
					case 98:
						DateFormat fmt = mHandler.getShortDateFormat();
						result.append(fmt.format(new Date()));
						break;
				}
			}
		} else if ("MT-SDATE".equals(varName.toString())) { //$NON-NLS-1$
			DateFormat fmt = mHandler.getLongDateFormat();
			result.append(fmt.format(new Date())); 
		} else if ("MT-TIME".equals(varName.toString())) { //$NON-NLS-1$
			result.append(new SimpleDateFormat("HH:mm").format(new Date()));  //$NON-NLS-1$
		} else if ("MT-TIMEX".equals(varName.toString())) { //$NON-NLS-1$
			result.append(new SimpleDateFormat("HH:mm:ss").format(new Date()));  //$NON-NLS-1$
		} else if ("MT-DOCUMENT".equals(varName.toString())) { //$NON-NLS-1$
			DocumentName document = mHandler.getCurrentDocument();
			if (document != null) result.append(document.getName());
		} else if ("MT-FOLDER".equals(varName.toString())) { //$NON-NLS-1$
			DocumentName document = mHandler.getCurrentDocument();
			if (document != null) {
				// MT-FOLDER(n) picks the n-th path element, 1-based, and appends nothing when the
				// path is shorter; without a subscript the whole folder string is used. Example:
				// for path elements [A, B, C], '*MT-FOLDER(2)' gives 'B'.
				if (arraySubscript > 0)
				{
					FolderName folder = document.getFolderName();
					String[] elements = folder.getPathElements();
					if (elements.length > arraySubscript - 1)
					{
						result.append(elements[arraySubscript - 1]);						
					}
				}
				else result.append(document.getFolder());
			}
		} else if ("MT-LOGINNAME".equals(varName.toString())) { //$NON-NLS-1$
			result.append(mHandler.getLoginName());
		} else {
			result.append('*');
			result.append(varName.toString());
		}

		return pos;
	}
			
	/**
	 * Executes one already expanded line. The first token is uppercased and matched exactly,
	 * grouped by its first character; a token that matches no command is ignored without any
	 * error. PF4 re-enters this method for the rest of the line.
	 */
	private void processLine(String line)
		throws ProcedureInterpretException {
		
		if (line == null || line.length() == 0) return;
		
		// Remove \013\010 Marker in own procedures.
		if (line.endsWith("\\013\\010")) //$NON-NLS-1$
		{
			// The marker is the eight-character literal text, not control characters; a line
			// consisting only of the marker is skipped.
			line = line.substring(0, line.length()-8);
			if (line.length() == 0) return;
		}
		
		if (Debug.isTraceEnabled()) Debug.message("Procedure line: \"" + line + "\" about to execute", 5); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		
		StringBuilder param = new StringBuilder();
		
		int pos = 0;
		// pos now indexes the text after the command token and is handed to the process method.
		pos = EditSet.extractNextParameter(line, pos, true, param);
		
		String cmd = param.toString();
		if (cmd.length() == 0) return;

		cmd = cmd.toUpperCase();
		
		switch(cmd.charAt(0)) {
			// '&name' and '$name' carry the procedure name glued to the prefix; extraction
			// restarts at index 1 so the prefix is dropped. Both run as dollar procedures and only
			// '&' shows the dialog; a lone '&' or '$' does nothing.
			case '&':
				if (cmd.length() > 1) processExec(line, 1, true, true);
				break;
			case '$':
				if (cmd.length() > 1) processExec(line, 1, true, false);
				break;
			case '?':
				if ("?".equals(cmd)) processHelp(line, pos); //$NON-NLS-1$
				break;
			case 'A':
				if ("A".equals(cmd)) processAdd(line, pos); //$NON-NLS-1$
				else if ("ARC".equals(cmd)) processArc(line, pos); //$NON-NLS-1$
				break;
			case 'B':
				if ("B".equals(cmd)) processBot(line, pos); //$NON-NLS-1$
				break;
			case 'C':
				if ("C".equals(cmd)) processCreate(line, pos); //$NON-NLS-1$
				break;
			case 'D':
				if ("D".equals(cmd)) processDelete(line, pos); //$NON-NLS-1$
				break;
			case 'E':
				if ("E".equals(cmd)) processExplain(line, pos); //$NON-NLS-1$
				else if ("EXEC".equals(cmd)) processExec(line, pos, false, false); //$NON-NLS-1$
				break;							
			case 'F':
				if ("F".equals(cmd)) processFind(line, pos); //$NON-NLS-1$
				else if ("FROM".equals(cmd)) processFrom(line, pos); //$NON-NLS-1$
				break;
			case 'G':
				if ("G".equals(cmd)) processGet(line, pos); //$NON-NLS-1$
				break;
			case 'H':
				if ("H".equals(cmd)) processHistory(line, pos); //$NON-NLS-1$
				break;
			case 'I':
				if ("I".equals(cmd)) processImport(line, pos, false); //$NON-NLS-1$
				else if ("IA".equals(cmd)) processImport(line, pos, true); //$NON-NLS-1$
				break;
			case 'J':
				if ("J".equals(cmd)) processJump(line, pos); //$NON-NLS-1$
				break;
			case 'L':
				if ("L".equals(cmd)) processList(line, pos); //$NON-NLS-1$
				break;
			case 'M':
				if ("M".equals(cmd)) processMap(line, pos); //$NON-NLS-1$
				else if ("MESSAGE".equals(cmd)) processMessage(line, pos); //$NON-NLS-1$
				else if ("MSAVE".equals(cmd)) processMSave(line, pos); //$NON-NLS-1$
				break;
			case 'N':
				// 'N' is the replace command; the word NEXT is the next command.
				if ("NEXT".equals(cmd)) processNext(line, pos); //$NON-NLS-1$
				else if ("N".equals(cmd)) processReplace(line, pos); //$NON-NLS-1$
				break;
			case 'O':
				// 'O' and 'Q' both lead to processQuit.
				if ("O".equals(cmd)) processQuit(line, pos); //$NON-NLS-1$
				break;
			case 'P':
				if ("PGM".equals(cmd)) processPgm(line, pos); //$NON-NLS-1$
				else if ("PREV".equals(cmd)) processPrev(line, pos); //$NON-NLS-1$
				else if ("PSPELL".equals(cmd)) processSpell(line, pos); //$NON-NLS-1$
				else if ("P".equals(cmd)) processPrint(line, pos); //$NON-NLS-1$
				else if ("PF4".equals(cmd)) processForceOverwrite(line, pos); //$NON-NLS-1$
				break;
			case 'Q':
				if ("Q".equals(cmd)) processQuit(line, pos); //$NON-NLS-1$
				break;
			case 'R':
				if ("R".equals(cmd)) processResume(line, pos); //$NON-NLS-1$
				else if ("RES".equals(cmd)) processReset(line, pos); //$NON-NLS-1$
				else if ("REPL".equals(cmd)) processRegExReplace(line, pos); //$NON-NLS-1$
				else if ("REPLBLOCK".equals(cmd)) processRegExReplaceBlock(line, pos); //$NON-NLS-1$
				break;
			case 'S':
				if ("S".equals(cmd)) processSave(line, pos); //$NON-NLS-1$
				else if ("SET".equals(cmd)) processSet(line, pos); //$NON-NLS-1$
				else if ("SHOW".equals(cmd)) processShow(line, pos); //$NON-NLS-1$
				else if ("SIGN".equals(cmd)) processSign(line, pos); //$NON-NLS-1$
				else if ("SORT".equals(cmd)) processSort(line, pos); //$NON-NLS-1$
				break;
			case 'T':
				if ("T".equals(cmd)) processTop(line, pos); //$NON-NLS-1$
				else if ("TO".equals(cmd)) processTo(line, pos); //$NON-NLS-1$
				break;
			case 'U':
				if ("U".equals(cmd)) processUpip(line, pos); //$NON-NLS-1$
				if ("UNSIGN".equals(cmd)) processUnsign(line, pos); //$NON-NLS-1$
				break;
			case 'W':
				if ("W".equals(cmd)) processPassword(line, pos); //$NON-NLS-1$
				break;
			case 'X':
				if ("X".equals(cmd)) processExport(line, pos, false); //$NON-NLS-1$
				else if ("XA".equals(cmd)) processExport(line, pos, true); //$NON-NLS-1$
 				break;
			case 'Y':
				if ("Y".equals(cmd)) processDisplay(line, pos); //$NON-NLS-1$
				break;
			case '.':
				if (".?".equals(cmd)) processActiveHelp(line, pos); //$NON-NLS-1$
				else if (".DSC".equals(cmd)) processDsc(line, pos); //$NON-NLS-1$
				break;
		}
		
		if (Debug.isTraceEnabled()) Debug.message("Procedure line: \"" + line + "\" executed without failure", 5); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Passes everything from pos on untokenised, so the message text keeps its blanks and quotes.
	 */
	private void processMessage(String line, int pos)
		throws ProcedureInterpretException {
		
		mHandler.handleMessage(line.substring(pos));
	}
	
	/**
	 * Builds, but does not throw, the generic INVALID_COMMAND exception; callers throw the result.
	 */
	private ProcedureInterpretException syntaxError(String line) {
		return mHandler.procedureInterpretException(line,
				"Invalid command " + line, "INVALID_COMMAND", line); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Same exception, with the underlying parse error attached as cause.
	 */
	private ProcedureInterpretException syntaxError(String line, Throwable cause) {
		ProcedureInterpretException result = syntaxError(line);
		result.initCause(cause);
		return result;
	}
	
	/**
	 * Reads one possibly quoted folder path and converts it with FolderName.fromPath; an empty
	 * token or an invalid path throws with the folder text in the message, without the original
	 * exception as cause.
	 */
	private FolderName extractFolder(String line, int pos)
		throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = extractNextParameterApos(line, pos, param);
		
		String folder = param.toString();
		if (folder.length() == 0) {
			throw mHandler.procedureInterpretException(line,
					"Folder name is missing in " + line, "FOLDER_NAME_MISSING", line); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		try {
			return FolderName.fromPath(folder);
		} catch(InvalidFolderNameException e) {
			throw mHandler.procedureInterpretException(line,
					"Invalid folder name" + folder, "ERROR_INVALID_FOLDER_NAME", folder); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Strips a two-character 'x=' prefix and one pair of surrounding quotes: "t='Save'" gives
	 * "Save". Values shorter than three characters give an empty string; when the rest starts with
	 * a quote, its first and last characters are removed.
	 */
	private String splitKeyValue(String value) {
		if (value.length() < 3) return ""; //$NON-NLS-1$
		
		String result = value.substring(2);
		
		if (result.length() > 1) {
			char c = result.charAt(0);
			if (c == '\'' || c == '"') result = result.substring(1, result.length()-1);
		}
		return result;
	}
	

	
	/**
	 * Forwards the first token after '.?' to the active help.
	 */
	private void processActiveHelp(String line, int pos) throws ProcedureInterpretException
	{
		StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(line, pos, true, param);	
		
		mHandler.handleActiveHelp(param.toString());
	}
	
	/**
	 * The count defaults to 1; otherwise the whole remainder must parse as one integer, or
	 * NUMBER_FORMAT_ERROR is thrown.
	 */
	private void processAdd(String line, int pos) throws ProcedureInterpretException {
		
		int count = 1;
		
		if (pos < line.length()) count = parseNumber(line.substring(pos), line);
		
		mHandler.handleAdd(count);
	}
	
	/**
	 * ARC needs FF or RF; a missing token throws REQUIRED_PARAMETER_MISSING and any other value
	 * INVALID_COMMAND.
	 */
	private void processArc(String line, int pos) throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(line, pos, true, param);	
		
		if (param.length() == 0) requiredParameterMissing(line);
		
		String paramStr = param.toString();
		if (ARC_FINAL_FORMAT.equalsIgnoreCase(paramStr)) mHandler.handleArc(true);
		else if (ARC_RAW_FORMAT.equalsIgnoreCase(paramStr)) mHandler.handleArc(false);
		else throw syntaxError(line);
	}
	
	private void processBot(String line, int pos) throws ProcedureInterpretException {
		
		mHandler.handleBot();
	}
	
	private void processCreate(String line, int pos) throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = extractNextParameterApos(line, pos, param);		

		// documentNameMissing always throws, so execution stops here on an empty name.
		if (param.length() == 0) documentNameMissing(line);
		
		boolean versioning = false;
		
		String templateName = ""; //$NON-NLS-1$
		StringBuilder template = new StringBuilder();
		Collection<IServerSideProvider.KeyValueInformation> dataSources = null;
		Collection<IServerSideProvider.KeyValueInformation> parameters = null;
		
		while (pos < line.length()) {
			template.setLength(0);
			pos = EditSet.extractNextEqDelimitedParameter(line, pos, true, template);	

			// 'h' switches on versioning for the new document.
			if ("h".equalsIgnoreCase(template.toString())) { //$NON-NLS-1$
				versioning = true;
			} else if ("template".equalsIgnoreCase(template.toString())) { //$NON-NLS-1$
				template.setLength(0);				
				pos = extractNextParameterApos(line, pos, template);								
				if (template.length() == 0) throw mHandler.procedureInterpretException(line,
						"Template name is missing in " + line, "TEMPLATE_NAME_MISSING", line); //$NON-NLS-1$ //$NON-NLS-2$
				templateName = template.toString();
			} 
			else if ("datasources".equalsIgnoreCase(template.toString())) { //$NON-NLS-1$
				dataSources = new ArrayList<IServerSideProvider.KeyValueInformation>();
				pos = extractDataSourceNames(template.toString(), pos, line, dataSources);
			}
			else if ("parameters".equalsIgnoreCase(template.toString())) { //$NON-NLS-1$
				parameters = new ArrayList<IServerSideProvider.KeyValueInformation>();
				pos = extractDataSourceNames(template.toString(), pos, line, parameters);
			}
			else {
				throw mHandler.procedureInterpretException(line,
						MessageFormat.format("Unexpected parameter \"{0}\" in \"{1}\".",  //$NON-NLS-1$
								new Object[] { template.toString(), line }),
						"UNEXPECTED_PARAMETER", new Object[] { template.toString(), line }); //$NON-NLS-1$	
			}
		}
		
		mHandler.handleCreate(param.toString(), templateName, dataSources, parameters, versioning);		
	}
	
	/**
	 * States of extractDataSourceNames; each names what the next character is expected to be.
	 */
	private enum DSParseState {
		skipBlanks,
		leftBracket,
		dsName,
		eqals,
		dsValue,
		dsValueContent,
		rightBracket,
		comma,
		finalBlanks,
		middleBlanks
	}
	
	// (<name1> = <val1>, <name2> = '<val2>', ..., <namen>=<valn>)
	private int extractDataSourceNames(String parameterName, int pos, String line, Collection<IServerSideProvider.KeyValueInformation> dataSources)
		throws ProcedureInterpretException
	{
		// Parses the '(key = value, ...)' list from pos into dataSources and returns the index of
		// the first non-blank after ')', or the line length. States that see a character meant for
		// the next state step pos back so the loop's ++pos re-reads it. Keys and unquoted values
		// are not trimmed: '( a = 1 )' gives key ' a ' and value ' 1 '. A quoted value may contain
		// ',' and ')' and must be followed directly by ',' or ')'. Each syntax error names the
		// expected character and its position.
		DSParseState state = DSParseState.skipBlanks;

		
		int len = line.length();
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		char appos = 0;
		while(pos < len)
		{
			char c = line.charAt(pos);
			switch(state)
			{
				// Blanks and tabs before '(' are skipped; anything else is an error.
				case skipBlanks:
					if(c == '(')
					{
						state = DSParseState.leftBracket;
						--pos;
					}
					else if(c != ' ' && c !='\t')
					{				
						throw mHandler.procedureInterpretException(line,
								MessageFormat.format("Invalid expression found in parameter \"{0}\" of the command \"{1}\" (\"{2}\" was expected at position {3})",  //$NON-NLS-1$
										new Object[] { parameterName, line, "(", pos }),
										"INVALID_TOKEN", new Object[] { parameterName, line, "(", pos }); //$NON-NLS-1$
					}	
					break;
					
				case leftBracket:
					if(c != '(')
					{
						throw mHandler.procedureInterpretException(line,
								MessageFormat.format("Invalid expression found in parameter \"{0}\" of the command \"{1}\" (\"{2}\" was expected at position {3})",  //$NON-NLS-1$
										new Object[] { parameterName, line, "(", pos }),
										"INVALID_TOKEN", new Object[] { parameterName, line, "(", pos }); //$NON-NLS-1$
					}
					state = DSParseState.dsName;
					break;
					
				case dsName:
					 // A ')' while no key character has been read closes an empty list; a ')'
					 // after a key without '=' is an error.
					 if(c == ')')
					 {
						if(key.length() == 0) // odd case: empty DS-Parameter- List (e.g., (   ) ) 
						{
							state = DSParseState.rightBracket;
							--pos;
						}
						else
						{
							throw mHandler.procedureInterpretException(line,
									MessageFormat.format("Invalid expression found in parameter \"{0}\" of the command \"{1}\" (\"{2}\" was expected at position {3})",  //$NON-NLS-1$
											new Object[] { parameterName, line, ")", pos }),
											"INVALID_TOKEN", new Object[] { parameterName, line, ")", pos }); //$NON-NLS-1$
						}
					}
					else if(c == '=')
					{
						state = DSParseState.eqals;
						--pos;
					 }
					 else key.append(c);
					 break;
					
				case eqals:
					if(c != '=')
					{
						throw mHandler.procedureInterpretException(line,
								MessageFormat.format("Invalid expression found in parameter \"{0}\" of the command \"{1}\" (\"{2}\" was expected at position {3})",  //$NON-NLS-1$
										new Object[] { parameterName, line, "=", pos }),
										"INVALID_TOKEN", new Object[] { parameterName, line, "=", pos }); //$NON-NLS-1$							
					}
					state = DSParseState.dsValue;
					break;
					
				// A leading ' or " opens a quoted value that only the same quote character ends.
				case dsValue:
					if(c == '\'' || c == '\"')
					{
						appos = c;						
					}
					else --pos; // no leading apostroph
					state = DSParseState.dsValueContent;
					break;
					
				case dsValueContent:
					// Unquoted values end at ',' or ')', which the next state re-reads.
					if(appos == 0 && c == ',')
					{
						dataSources.add(new IServerSideProvider.KeyValueInformation(key.toString(), value.toString()));
						state = DSParseState.comma;
						--pos;
					}
					else if(appos == 0 && c == ')')
					{
						dataSources.add(new IServerSideProvider.KeyValueInformation(key.toString(), value.toString()));
						state = DSParseState.rightBracket;
						--pos;
					}
					else if(c == appos)
					{
						dataSources.add(new IServerSideProvider.KeyValueInformation(key.toString(), value.toString()));
						state = DSParseState.comma;
					}
					else // is valid for all chars
					{
						value.append(c);
					}
					break;
					
				case rightBracket:
					if(c != ')')
					{
						throw mHandler.procedureInterpretException(line,
								MessageFormat.format("Invalid expression found in parameter \"{0}\" of the command \"{1}\" (\"{2}\" was expected at position {3})",  //$NON-NLS-1$
										new Object[] { parameterName, line, ")", pos }),
										"INVALID_TOKEN", new Object[] { parameterName, line, ")", pos }); //$NON-NLS-1$								
					}
					state = DSParseState.finalBlanks;
					break;
					
				// After a value, ',' starts the next pair with cleared buffers and quote, and ')'
				// ends the list.
				case comma:
					if(c == ',')
					{
						state = DSParseState.middleBlanks;
						key.setLength(0);
						value.setLength(0);
						appos = 0;
					}
					else if(c == ')')
					{
						state = DSParseState.rightBracket;
						--pos;
					}
					else
					{
						throw mHandler.procedureInterpretException(line,
								MessageFormat.format("Invalid expression found in parameter \"{0}\" of the command \"{1}\" (\"{2}\" was expected at position {3})", //$NON-NLS-1$
										new Object[] {parameterName, line, ",", pos }),
										"INVALID_TOKEN", new Object[] { parameterName, line, ",", pos }); //$NON-NLS-1$							
					}
					break;
					
				// Blanks after ')' are skipped; the first other character ends the list and its
				// index is returned for further keyword parsing.
				case finalBlanks:
					if(c == ' ') break;
					else return pos;
					
				case middleBlanks:
					if(c == ' ') break;
					state = DSParseState.dsName; //  we expect directly the name of the DS
					--pos;
					break;

				default:
					break;
			}
			++pos;
		}
		
		// Reaching the line end before ')' is an error; this exception is built directly, not
		// through the handler.
		if(state != DSParseState.finalBlanks)
		{
			throw new ProcedureInterpretException(
					MessageFormat.format("Wrong data source parameter expression in \"{0}\" (\"{1}\" expected)", line, ")"), //$NON-NLS-1$
					MessageFormat.format("Wrong data source parameter expression in \"{0}\" (\"{1}\" expected)", line, ")")); //$NON-NLS-1$
		}
		
		return pos;
	}
	
	/**
	 * Quote-aware token reader used by most commands; a missing closing quote becomes
	 * CLOSING_APOSTROPHE_MISSING.
	 */
	public int extractNextParameterApos(String line, int pos, StringBuilder param) throws ProcedureInterpretException
	{
		try {
			pos = EditSet.extractNextParameterApos(line, pos, true, param);	
		} catch (EditSet.MissingAposException e) {
			throw mHandler.procedureInterpretException(line,
				MessageFormat.format("Missing closing apostrophe in {0}", line), "CLOSING_APOSTROPHE_MISSING", line); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return pos;
	}
	
	/**
	 * Requires one document name token, which is passed on as read.
	 */
	private void processDelete(String line, int pos) throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = extractNextParameterApos(line, pos, param);		
		

		if (param.length() == 0) documentNameMissing(line);
		
		mHandler.handleDelete(param.toString());	
	}

	private void processDisplay(String line, int pos) throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = extractNextParameterApos(line, pos, param);		
		

		if (param.length() == 0) documentNameMissing(line);
		
		mHandler.handleDisplay(param.toString());	
	}

	private void processDsc(String line, int pos) {
		
	}

	/**
	 * Collects the tokens after the procedure name until the first empty one and passes them in
	 * order as a string array; the procedure name itself is not checked for being empty.
	 */
	private void processExec(String line, int pos, boolean dollarProc, boolean showDlg) throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameterApos(line, pos, true, param);
		
		String procedure = param.toString();
		ArrayList params = new ArrayList();
		
		do {
			param.setLength(0);
			pos = EditSet.extractNextParameterApos(line, pos, true, param);
			
			if (param.length() > 0) params.add(param.toString());
		} while (param.length() > 0);
		
		String[] paramArray = new String[params.size()];
		paramArray = (String[])params.toArray(paramArray);
		mHandler.handleExec(procedure, paramArray, dollarProc, showDlg);
	}
	
	private void processExplain(String line, int pos)
		throws ProcedureInterpretException {
	
		StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(line, pos, true, param);
		
		if (param.length() == 0) {
			mHandler.handleExplain();
		} else {
			String documentName = param.toString();
			param.setLength(0);
			pos = EditSet.extractNextParameter(line, pos, true, param);	
			mHandler.handleEdit(documentName, "h".equalsIgnoreCase(param.toString())); //$NON-NLS-1$
		}
	}
	
	private void processExport(String line, int pos, boolean ascii)
		throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = extractNextParameterApos(line, pos, param);		

		if (param.length() == 0) fileNameMissing(line);
		
		String fileName = param.toString();
		boolean open = false;
		
		param.setLength(0);
		
		String destination = null;
		PageRange pages = null;
		ExportFileFormat format = null;
		while (pos < line.length()) {
			pos = EditSet.extractNextEqDelimitedParameter(line, pos, true, param);
			
			if ("pages".equalsIgnoreCase(param.toString())) //$NON-NLS-1$
			{
				param.setLength(0);
				pos = extractNextParameterApos(line, pos, param);	
								
				try {
					// An invalid range rejected by PageRange becomes INVALID_PAGE_RANGE.
					pages = new PageRange(param.toString());
				} catch(IllegalArgumentException e) {
					throw mHandler.procedureInterpretException(line,
							MessageFormat.format("Invalid page range \"{0}\" in command \"{1}\"", //$NON-NLS-1$
									new Object[] { param.toString(), line }),
							"INVALID_PAGE_RANGE", new Object[] { param.toString(), line }); //$NON-NLS-1$
				}
			}
			else if ("destination".equalsIgnoreCase(param.toString()))			 //$NON-NLS-1$
			{
				param.setLength(0);
				pos = extractNextParameterApos(line, pos, param);	
				destination = param.toString();
				format = ExportFileFormat.PDF;
			}
			else if ("open".equalsIgnoreCase(param.toString()))			 //$NON-NLS-1$
			{
				param.setLength(0);
				pos = extractNextParameterApos(line, pos, param);	
				open = Boolean.parseBoolean(param.toString());
			}
			param.setLength(0);
		}		
		
		if (format == null )
		{
			format = ExportFileFormat.fromFileName(fileName);
			if (format == null) format = ExportFileFormat.MTEXT_RAW_DOCUMENT;
		}
		
		mHandler.handleExport(fileName, format, destination, pages, open);
	}
	
	/**
	 * The search text is the remainder as is, or null when the line ends after F; the exact text
	 * '<I><L>' in any case starts the bookmark search instead.
	 */
	private void processFind(String line, int pos)
		throws ProcedureInterpretException {
		
		String what = pos < line.length() ? line.substring(pos) : null;
		
		if (what != null) {
			String s = what.toUpperCase();
			if ("<I><L>".equals(s)) //$NON-NLS-1$
			{
				mHandler.handleSearchBookmark();
				return;
			}
		}
		mHandler.handleSearch(what);
	}
	
	/**
	 * Runs the rest of the line as its own command with forced overwrite on; the finally block
	 * resets the flag even when that command throws.
	 */
	private void processForceOverwrite(String line, int pos) throws ProcedureInterpretException {
		mHandler.setForceOverwrite(true);
		try {
			processLine(line.substring(pos));
		} finally {
			mHandler.setForceOverwrite(false);
		}
	}
	
	private void processFrom(String line, int pos)
		throws ProcedureInterpretException {
		
		mHandler.handleFrom(extractFolder(line, pos));
	}
	
	/**
	 * Parses param as a decimal int; failure throws NUMBER_FORMAT_ERROR carrying both param and
	 * line.
	 */
	int parseNumber(String param, String line) throws ProcedureInterpretException {
		try {
			return Integer.parseInt(param);
		} catch(NumberFormatException e) {
			throw mHandler.procedureInterpretException(line,
					"Invalid number format in " + line + ". Could not parse " + param, //$NON-NLS-1$ //$NON-NLS-2$
					"NUMBER_FORMAT_ERROR", new Object[] { param, line }); //$NON-NLS-1$
		}
	}
	
	private void processGet(String line, int pos)
		throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = extractNextParameterApos(line, pos, param);		

		if (param.length() == 0) documentNameMissing(line);
		
		String name = param.toString();
		int from = 1;
		int to = -1;
		param.setLength(0);
		
		pos = EditSet.extractNextParameter(line, pos, true, param);	
		if (param.length() > 0) {
			from = parseNumber(param.toString(), line);
			param.setLength(0);
			pos = EditSet.extractNextParameter(line, pos, true, param);
			if (param.length() > 0) to = parseNumber(param.toString(), line);
		}
		
		mHandler.handleGet(name, from, to);
	}
	
	private void processHelp(String line, int pos)
		throws ProcedureInterpretException {
			
		String topic = pos < line.length() ? line.substring(pos) : null;
			
		mHandler.handleShowHelp(topic);
	}
	
	private void processHistory(String line, int pos)
		throws ProcedureInterpretException {
		
		mHandler.handleShowHeader();
	}
	
	@SuppressFBWarnings("SECPTI")
	private void processImport(String line, int pos, boolean ascii)
		throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();		
		pos = extractNextParameterApos(line, pos, param);

		if (param.length() == 0) documentNameMissing(line);
			
		String name = param.toString();
		
		param.setLength(0);
		
		pos = extractNextParameterApos(line, pos, param);		
		if (param.length() == 0) fileNameMissing(line);
		
		String fileName = param.toString();		
		
		ExportFileFormat format;
		
		if (ascii) format = ExportFileFormat.MTEXT_RAW_DOCUMENT;
		else 
		{
			format =  ExportFileFormat.fromExistingFile(new File(fileName));
			if (format == null) format = ExportFileFormat.MTEXT_RAW_DOCUMENT;
		}
		
		param.setLength(0);
		pos = extractNextParameterApos(line, pos, param);
		
		boolean versioning = "h".equalsIgnoreCase(param.toString());		 //$NON-NLS-1$
		
		mHandler.handleImport(name, fileName, format, versioning);
	}
	
	/**
	 * Project subfolders are rejected as jump targets with ERROR_INVALID_FOLDER_NAME.
	 */
	private void processJump(String line, int pos)
		throws ProcedureInterpretException {
		
		FolderName folder = extractFolder(line, pos);
		
		if (folder.isProjectSubfolder())
			throw mHandler.procedureInterpretException(line,
					"Invalid folder name" + folder, "ERROR_INVALID_FOLDER_NAME", folder); //$NON-NLS-1$ //$NON-NLS-2$
		
		mHandler.handleJump(folder);
	}
		
	/**
	 * 'dir' in any case or a token starting with '#' lists without a search string (null); any
	 * other token, possibly empty, is passed as the search.
	 */
	private void processList(String line, int pos)
		throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(line, pos, true, param);		
		
		String mapSearch = param.toString();
		if (mapSearch.equalsIgnoreCase("dir") || mapSearch.startsWith("#")) { //$NON-NLS-1$ //$NON-NLS-2$
			mapSearch = null;
		}
		
		mHandler.handleList(mapSearch);
	}
	
	private void processMap(String line, int pos)
		throws ProcedureInterpretException {
		
		// Stays null only when nothing follows M.
		String searchString = null;
		
		if (pos < line.length()) {
			StringBuilder param = new StringBuilder();
			pos = EditSet.extractNextParameter(line, pos, true, param);
		
		  	searchString = param.toString();
		}
		
		mHandler.handleMapSearch(searchString);
	}
	
	private void processMSave(String line, int pos) {
		
	}
	
	private void processNext(String line, int pos)
		throws ProcedureInterpretException {
		
		mHandler.handleNext();
	}
	
	/**
	 * The remainder is taken untokenised, so the password keeps blanks; it is empty when nothing
	 * follows W.
	 */
	private void processPassword(String line, int pos)
		throws ProcedureInterpretException {
		
		String password = pos < line.length() ? line.substring(pos) : ""; //$NON-NLS-1$
		
		mHandler.handlePassword(password);
	}
	
	/**
	 * PGM [java|/H|/S] [/C] <program> [args]. The option loop only runs while text remains after
	 * the current token, so an option that ends the line is taken as the program name. A second
	 * mode option throws INVALID_COMMAND; /C only reaches local programs. For local, host and
	 * remote programs the untokenised remainder after the name is the argument string.
	 */
	private void processPgm(String line, int pos)
		throws ProcedureInterpretException {
	
		StringBuilder param = new StringBuilder();
		
		pos = EditSet.extractNextParameter(line, pos, true, param);	
		
		int pgmMode = LOCAL_PROGRAM;
		boolean defaultArgs = false;
		
		while (pos < line.length()) {
			String paramStr = param.toString();
			
			if ("java".equalsIgnoreCase(paramStr)) //$NON-NLS-1$
			{
				if (pgmMode != LOCAL_PROGRAM) throw syntaxError(line);
				pgmMode = JAVA_PROGRAM;
			}
			else if ("/H".equalsIgnoreCase(paramStr)) { //$NON-NLS-1$
				if (pgmMode != LOCAL_PROGRAM) throw syntaxError(line);
				pgmMode = HOST_PROGRAM; 
			} else if ("/S".equalsIgnoreCase(paramStr)) { //$NON-NLS-1$
				if (pgmMode != LOCAL_PROGRAM) throw syntaxError(line);
				pgmMode = REMOTE_PROGRAM; 
			} else if ("/C".equalsIgnoreCase(paramStr)) { //$NON-NLS-1$
				defaultArgs = true;
			} else break;
			
			param.setLength(0);
			pos = EditSet.extractNextParameter(line, pos, true, param);	
		}		
		
		if (param.length() == 0) programNameMissing(line);
		
		String remainingParams = pos >= line.length() ? "" : line.substring(pos); //$NON-NLS-1$
		
		switch(pgmMode) {
			case LOCAL_PROGRAM:
				mHandler.handlePgm(param.toString(), remainingParams, defaultArgs);
				break;
			case HOST_PROGRAM:
				mHandler.handleHostPgm(param.toString(), remainingParams);
				break;
			case REMOTE_PROGRAM:
				mHandler.handleRemotePgm(param.toString(), remainingParams);
				break;
			// Java programs get the remainder twice, from the same start: split into plain tokens
			// and into quote-aware tokens.
			case JAVA_PROGRAM:
				String programName = param.toString();
				ArrayList<String> params = new ArrayList<String>();
				int firstPos = pos;
				
				while (pos < line.length()) {
					param.setLength(0);
					pos = EditSet.extractNextParameter(line, pos, true, param);
					params.add(param.toString());
				}
				pos = firstPos;
				ArrayList<String> aposParams = new ArrayList<String>();
				while (pos < line.length()) {
					param.setLength(0);
					pos = EditSet.extractNextParameterApos(line, pos, true, param);
					aposParams.add(param.toString());
				}
				mHandler.handleJavaPgm(programName, params.toArray(new String[params.size()]), aposParams.toArray(new String[aposParams.size()]));
				break;
		}
	}
	
	private void processPrev(String line, int pos)
		throws ProcedureInterpretException {
		
		mHandler.handlePrev();
	}
	
	/**
	 * Reads 'X=n' options of P: 'S=3' gives 3; tokens shorter than three characters, a missing '='
	 * or a non-number throw INVALID_COMMAND.
	 */
	private int extractIntegerPrintParameter(String line, StringBuilder value)
		throws ProcedureInterpretException {
		
		if (value.length() < 3) throw syntaxError(line);
		if (value.charAt(1) != '=') throw syntaxError(line);
		
		try {
			return Integer.parseInt(value.substring(2));
		} catch(NumberFormatException e) {
			throw syntaxError(line, e);
		}
	}
	
	/**
	 * P [printers] [options]. Options are recognised by their first letter in any case: S copies,
	 * V first and B last page, D=n adds duplicate n stored as n-1, D or A turn the preview on, N
	 * off, K=n reprint, ? the dialog; unknown tokens are ignored. No printer name or 'v' shows the
	 * preview without using the options, 'win' prints locally, '?' prints locally with the dialog,
	 * any other name goes to that remote printer.
	 */
	private void processPrint(String line, int pos)
		throws ProcedureInterpretException {
		
		
		StringBuilder param = new StringBuilder();	
		StringBuilder printerNameSB = new StringBuilder();
	
		PrintCommandParameters parameters = new PrintCommandParameters();

		pos = extractPrintersNames(line, pos, printerNameSB, parameters);
		
		String printerName = printerNameSB.toString(); 
		while (pos < line.length()) {
			param.setLength(0);
			
			pos = EditSet.extractNextParameter(line, pos, true, param);
	
			if (param.length() > 0) {
				
				switch(param.charAt(0)) {
					case 'S':
					case 's':
						parameters.setCopies(extractIntegerPrintParameter(line, param));
						break;
						
					case 'V':
					case 'v':
						parameters.rangeStart(extractIntegerPrintParameter(line, param));
						break;
						
					case 'B':
					case 'b':
						parameters.rangeEnd(extractIntegerPrintParameter(line, param));
						break;
						
					case 'D':
					case 'd':
						if (param.length() > 1 && param.charAt(1) == '=')
							parameters.addDuplicate(extractIntegerPrintParameter(line, param) - 1);
						else 
							parameters.setShowPreview(true);
						break;
			
					case 'A':
					case 'a':
						parameters.setShowPreview(true);
						break;
				
					case 'N':
					case 'n':
						parameters.setShowPreview(false);
						break;
							
					case 'K':
					case 'k':
						parameters.setReprint(extractIntegerPrintParameter(line, param));
						break;
						
					case '?':
						parameters.setShowDialog(true);
						break;					
						
						
				}
			}
		}
		
	
		if (printerName.length() == 0 || PREVIEW_PRINTER_NAME.equalsIgnoreCase(printerName)) mHandler.handlePreview();
		else if (LOCAL_PRINTER_NAME.equalsIgnoreCase(printerName)) mHandler.handleLocalPrint(parameters);
		else if (UNKNOWN_PRINTER_NAME.equals(printerName)) {
			parameters.setShowDialog(true);
			mHandler.handleLocalPrint(parameters);
		}	
		else mHandler.handleRemotePrint(printerName, parameters);	
	}
	
	/**
	 * Reads the primary printer and further destination names found before the first blank of the
	 * remainder; a '?' among the further names turns on the dialog instead of being added. Returns
	 * the absolute index of that blank in line (line.length() - l.length() is the original pos),
	 * or the line length when the remainder has no blank.
	 */
	private int extractPrintersNames(String line, int pos, StringBuilder printerName, PrintCommandParameters parameters) {
		String l = line.substring(pos);
		int result = l.indexOf(" "); // with names //$NON-NLS-1$
		ArrayList<String> additionalDestinationsNames = new ArrayList<String>();
		
		pos =  EditSet.extractNextParameter(l, 0, true, printerName);
		StringBuilder addPrinterName = new StringBuilder();
		
		while (pos < l.length() && (result == -1 || pos < result)) { 
			addPrinterName.setLength(0);
			
			pos = EditSet.extractNextParameter(l, pos, true, addPrinterName);
			if (UNKNOWN_PRINTER_NAME.equals(addPrinterName.toString())) parameters.setShowDialog(true);
			else additionalDestinationsNames.add(addPrinterName.toString());
		}
		// Set only when at least one further destination was found.
		if (!additionalDestinationsNames.isEmpty()) parameters.setAdditionalDestinationsNames(additionalDestinationsNames.toArray(new String[0]));
		return result != -1 ? line.length() - l.length() + result : line.length(); 
	}
	
	/**
	 * Quit shuts down unless the next token is WINDOW in any case, which passes shutdown false.
	 */
	private void processQuit(String line, int pos)
		throws ProcedureInterpretException {
		
		boolean shutdown = true;
	
		if (pos < line.length()) {
			
			StringBuilder param = new StringBuilder();		
			pos = EditSet.extractNextParameter(line, pos, true, param);				
			shutdown = !("WINDOW".equalsIgnoreCase(param.toString())); //$NON-NLS-1$			
		}
		
		mHandler.handleQuit(shutdown);
	}
	
	private void processRegExReplace(String line, int pos) {
		
		
	}
	
	private void processRegExReplaceBlock(String line, int pos) {
		
	}
	
	/**
	 * Skips spaces only, not tabs; returns the length when the rest is blank.
	 */
	int skipBlanks(String line, int pos) {
		int len = line.length();
		
		while (pos < len && line.charAt(pos) == ' ') ++pos;	
		
		return pos;
	}
	
	/**
	 * N <d>search<d>replace<d>[count|all], where <d> is the first non-blank character after N.
	 * Example: 'N /old/new/ all' replaces all (count -1) and 'N /a/b/3' three times; without a
	 * count one occurrence is replaced. Missing later delimiters leave replace empty; an empty
	 * search throws.
	 */
	private void processReplace(String line, int pos)
		throws ProcedureInterpretException {
		
		pos = skipBlanks(line, pos);
		
		int len = line.length();
		
		// requiredParameterMissing throws, so charAt below always finds a character.
		if (pos >= len) requiredParameterMissing(line);
		
		int separatorChar = line.charAt(pos);
		
		StringBuilder search = new StringBuilder();
		StringBuilder replace = new StringBuilder();
		
		int state = 0;
		int replaceCount = 1;
		
		for (int i = pos + 1; i < len; ++i) {
			char c = line.charAt(i);
			
			switch(state) {
				case 0:
					if (c == separatorChar) ++state;
					else search.append(c);
					break;
				
				case 1:
					if (c == separatorChar) ++state;
					else replace.append(c);
					break;
				
				case 2:
					if (c == 'a' || c == 'A') {
						// 'all' and a count must each be the whole rest of the line, so trailing
						// text after either is a syntax error.
						if (line.substring(i).equalsIgnoreCase("all")) { //$NON-NLS-1$
							replaceCount = -1;
							i = len;
						} else throw syntaxError(line);
					} else if (c >= '0' && c <= '9') {
						String replaceCountStr = line.substring(i);
						try {
							replaceCount = Integer.parseInt(replaceCountStr);
							i = len;
						} catch(NumberFormatException e) {
							throw syntaxError(line, e);
						}							
					}
					else if (c != ' ') throw syntaxError(line);
					break;
			}
		}
	
		if (search.length() == 0) throw syntaxError(line);
		
		mHandler.handleReplace(search.toString(), replace.toString(), replaceCount);
	}
	
	private void processReset(String line, int pos)
		throws ProcedureInterpretException {
		
		mHandler.handleReset();
	}
	
	private void processResume(String line, int pos)
		throws ProcedureInterpretException {
	
		StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(line, pos, true, param);
	
		mHandler.handleResume(param.toString());
	}
	
	/**
	 * No name or '*' saves under the current name; any other name saves as that document.
	 */
	private void processSave(String line, int pos)
		throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = extractNextParameterApos(line, pos, param);	
		
		String paramStr = param.toString();
		if (param.length() == 0 || "*".equals(paramStr)) mHandler.handleSave(); //$NON-NLS-1$
		else mHandler.handleSaveAs(paramStr);
	}
	
	/**
	 * SET dispatches on its first token: cua, v, e and pf are matched in any case, but tm, pm and
	 * api only in lowercase, since this token is not uppercased.
	 */
	private void processSet(String line, int pos)
		throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(line, pos, true, param);
		
		String paramStr = param.toString();
		
		if ("cua".equalsIgnoreCase(paramStr)) { //$NON-NLS-1$
			processSetCua(line, pos);
		}
		else if ("v".equalsIgnoreCase(paramStr)) //$NON-NLS-1$
		{
			mHandler.handleSetPrintVariable(line.substring(pos).trim());
		}
		else if ("e".equalsIgnoreCase(paramStr)) //$NON-NLS-1$
		{
			mHandler.handleSetExplainVariable(line.substring(pos).trim());
		}
		else if (paramStr.length() > 2 && paramStr.substring(0, 2).equalsIgnoreCase("pf")) //$NON-NLS-1$
		{
			try {
				int keyNr = Integer.parseInt(paramStr.substring(2));
				if (keyNr < 1 || keyNr > 24) throw syntaxError(line);
				
				StringBuilder label = new StringBuilder();
				
				if (keyNr < 10) label.append("0"); //$NON-NLS-1$
				label.append(keyNr);
				
				String command = line.substring(pos).trim();
				
				mHandler.handleSetCuaCommand("PF" + label.toString(), command); //$NON-NLS-1$
			} catch(NumberFormatException ex) {
				throw syntaxError(line, ex);
			}
		}
		else if ("tm".equals(paramStr)) //$NON-NLS-1$
		{
			mHandler.handleSetStatusBarMessage(line.substring(pos).trim(), true);
		}
		else if ("pm".equals(paramStr)) //$NON-NLS-1$
		{
			mHandler.handleSetStatusBarMessage(line.substring(pos).trim(), false);
		}
		else if ("api".equals(paramStr)) //$NON-NLS-1$
		{
			param.setLength(0);
			pos = EditSet.extractNextParameter(line, pos, true, param);
			// SET api <key> <value>: both are required, and the value is read quote-aware.
			if (param.length() == 0) throw new ProcedureInterpretException("Missing <key> parameter in set api.", "Missing <key> parameter in set api."); //$NON-NLS-1$ //$NON-NLS-2$
			
			String key = param.toString();
			
			param.setLength(0);
			pos = extractNextParameterApos(line, pos, param);			
			
			if (param.length() == 0) throw new ProcedureInterpretException(MessageFormat.format("Missing <key> parameter in set api command ({0})", line), MessageFormat.format("Missing <value> parameter in set api command ({0})", line)); //$NON-NLS-1$ //$NON-NLS-2$
			
			String value = param.toString();
			
			mHandler.handleSetApiResult(key, value);
		}
	}
	
	/**
	 * SET CUA <label> followed by options; a 'clear' label calls handleSetCuaClear and ignores the
	 * rest. A 'v_' prefix is dropped from the label ('v_SAVE' becomes 'SAVE'). Options c=, e=, i=
	 * and t= set command, extra parameter, icon and label text through splitKeyValue, 'visible'
	 * and 'invisible' toggle visibility, and any other token is ignored. Example: SET CUA PF05
	 * t='Save' c=S.
	 */
	private void processSetCua(String line, int pos)
		throws ProcedureInterpretException {
	
		StringBuilder param = new StringBuilder();
		pos = EditSet.extractNextParameter(line, pos, true, param);
		
		String label = param.toString();
		
		if ("clear".equalsIgnoreCase(label)) { //$NON-NLS-1$
			mHandler.handleSetCuaClear();
			return;
		}
		
		if (label.length() > 2 && Character.toLowerCase(label.charAt(0)) == 'v' && label.charAt(1) == '_') {
			label = label.substring(2);
		}
		
		while (pos < line.length()) {
			param.setLength(0);			
			try {	
				pos = EditSet.extractNextParameterApos(line, pos, true, "", param); //$NON-NLS-1$			
			} catch (EditSet.MissingAposException e) {
				throw mHandler.procedureInterpretException(line,
					MessageFormat.format("Missing closing apostrophe in {0}", line), "CLOSING_APOSTROPHE_MISSING", line); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			String paramStr = param.toString();
			
			if (paramStr.length() > 0) {
				switch(paramStr.charAt(0)) {
					case 'C':
					case 'c':
						if (paramStr.length() > 1 && paramStr.substring(0, 2).equalsIgnoreCase("c=")) //$NON-NLS-1$
						{
							mHandler.handleSetCuaCommand(label, splitKeyValue(paramStr));
						}						
						break;
					case 'E':
					case 'e':
						if (paramStr.length() > 1 && paramStr.substring(0, 2).equalsIgnoreCase("e=")) //$NON-NLS-1$
						{
							mHandler.handleSetCuaExtraParameter(label, splitKeyValue(paramStr));
						}						
						break;
					case 'I':
					case 'i':
						if (paramStr.length() > 1)
						{
							if (paramStr.substring(0, 2).equalsIgnoreCase("i=")) //$NON-NLS-1$						
								mHandler.handleSetCuaIcon(label, splitKeyValue(paramStr));
							if ("invisible".equalsIgnoreCase(paramStr)) { //$NON-NLS-1$
								mHandler.handleSetCuaVisible(label, false);
							}	
						}
						break;
					case 'T':
					case 't':
						if (paramStr.length() > 1 && paramStr.substring(0, 2).equalsIgnoreCase("t=")) //$NON-NLS-1$
						{
							mHandler.handleSetCuaLabel(label, splitKeyValue(paramStr));
						}						
						break;
					case 'V':
					case 'v':
						if ("visible".equalsIgnoreCase(paramStr)) { //$NON-NLS-1$
							mHandler.handleSetCuaVisible(label, true);
						}	
						break;				
				}
			}
		}
	}
	
	/**
	 * Only SHOW ABOUT and SHOW CUA in any case are valid; everything else, no token included, is a
	 * syntax error.
	 */
	private void processShow(String line, int pos) throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();		
		EditSet.extractNextParameter(line, pos, true, param);
		
		if (param.length() > 0) {
			String paramStr = param.toString().toUpperCase();
			
			switch(paramStr.charAt(0)) {
				case 'A':
					if ("ABOUT".equals(paramStr)) //$NON-NLS-1$
					{
						mHandler.handleShowInfo();
						return;
					}
					break;
				case 'C':
					if ("CUA".equals(paramStr)) { //$NON-NLS-1$
						mHandler.handleShowCuaInfo();
						return;
					}
					break;
			}
		}
		
		throw syntaxError(line);		
	}
	
	/**
	 * SIGN alone opens the signature dialog. A one-letter type L, R or A selects LEFT, RIGHT or
	 * ACCEPT and other single letters throw, while a longer token is not checked and keeps LEFT.
	 * The next token is the password, possibly empty.
	 */
	private void processSign(String line, int pos) throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();		
		pos = EditSet.extractNextParameter(line, pos, true, param);
		
		if (param.length() == 0) {
			mHandler.handleSignatureDialog();
			return;
		}
		
		SignatureType type = SignatureType.LEFT;
		
		if (param.length() == 1) {
			switch(param.charAt(0)) {
				case 'l':
				case 'L':
					type = SignatureType.LEFT;
					break;
				case 'R':
				case 'r':
					type = SignatureType.RIGHT;
					break;
				case 'A':
				case 'a':
					type = SignatureType.ACCEPT;
					break;
				default:
					throw mHandler.procedureInterpretException(line,
							"Invalid signature type in sign command: " + line, "ERROR_INVALID_SIGNATURE_TYPE", line); //$NON-NLS-1$  //$NON-NLS-2$
			}
		}
		
		param.setLength(0);
		pos = EditSet.extractNextParameter(line, pos, true, param);
		String password = param.toString();
		mHandler.handleSignDocument(type, password);
	}
	
	private void processUnsign(String line, int pos) throws ProcedureInterpretException {
		mHandler.handleUnsignDocument();
	}
	
	private void processSort(String line, int pos) throws ProcedureInterpretException {
		StringBuilder param = new StringBuilder();
		pos = extractNextParameterApos(line, pos, param);
		
		if (param.length() == 0) documentNameMissing(line);
		String documentName = param.toString();
		
		if (pos < line.length()) 
		{
			param = new StringBuilder(line.substring(pos));
			ArrayList sortArgs = new ArrayList();
			
			Boolean resolveUmlauts = null;
			Boolean numeric = null;
			Boolean caseSensitive = null;
			
			String bracket;
			while ((bracket = nextBracket(line, param)) != null) {
				StringBuilder arg = new StringBuilder();
				int p = EditSet.extractNextParameter(bracket, 0, true, arg);
				String argString = arg.toString();
				
				if (isBoolParam(argString)) {
					caseSensitive = Boolean.valueOf(getBoolParam(argString));
					
					arg.setLength(0);
					p = EditSet.extractNextParameter(bracket, p, true, arg);
					argString = arg.toString();
					checkIsBoolParam(line, argString);
					resolveUmlauts = Boolean.valueOf(getBoolParam(argString));
					
					arg.setLength(0);
					p = EditSet.extractNextParameter(bracket, p, true, arg);
					argString = arg.toString();
					checkIsBoolParam(line, argString);
					numeric = Boolean.valueOf(getBoolParam(argString));
					
					continue;
				}
				
				readSortArgs(line, sortArgs, bracket);
			}
			
			// Without an option group, or with no bracket at all, the command is a syntax error; a
			// later option group overrides an earlier one.
			if (resolveUmlauts == null || numeric == null || caseSensitive == null) throw syntaxError(line);
					
			mHandler.handleSort(documentName, resolveUmlauts.booleanValue(), numeric.booleanValue(), caseSensitive.booleanValue(), (SortDocumentLinesParam[])sortArgs.toArray(new SortDocumentLinesParam[sortArgs.size()]));
		}
		else 
		{
			mHandler.handleSortDialog(documentName);
		}
	}
	
	/**
	 * Turns one bracket into a sort key: start column, then either a length or a '#' model name,
	 * then J/N for ascending, then an optional exact 'D' for date sorting; a bad number or flag
	 * throws INVALID_COMMAND.
	 */
	private void readSortArgs(String line, ArrayList sortArgs, String bracket) throws ProcedureInterpretException {
		
		StringBuilder arg = new StringBuilder();
		int p = EditSet.extractNextParameter(bracket, 0, true, arg);
		String argString = arg.toString();
		int startingColumn = getIntParam(line, argString);
		arg.setLength(0);
		p = EditSet.extractNextParameter(bracket, p, true, arg);
		argString = arg.toString();
		String modelName = null;
		int len = 0;
		
		if (argString.startsWith("#")) //$NON-NLS-1$
		{
			modelName = argString;
		}
		else len = getIntParam(line, argString); 
		
		arg.setLength(0);
		p = EditSet.extractNextParameter(bracket, p, true, arg);
		argString = arg.toString();
		checkIsBoolParam(line, argString);
		boolean ascending = getBoolParam(argString);
		arg.setLength(0);
		p = EditSet.extractNextParameter(bracket, p, true, arg);
		argString = arg.toString();
		
		boolean isDate = false;
		if (SORT_IS_DATE_PARAM.equals(argString)) isDate = true;
		
		if (modelName == null) sortArgs.add(new SortDocumentTextLinesParam(startingColumn, ascending, isDate, len));
		else sortArgs.add(new SortDocumentModelLinesParam(startingColumn, ascending, isDate, modelName));
	}
	
	private int getIntParam(String line, String value) throws ProcedureInterpretException {
		try {
			return Integer.parseInt(value);
		} catch(NumberFormatException e) {
			throw syntaxError(line, e);
		}
	}
	
	private void checkIsBoolParam(String line, String value) throws ProcedureInterpretException {
		if (!isBoolParam(value)) throw syntaxError(line);
	}
	
	/**
	 * Only J in any case is true; callers check with isBoolParam first where a bad token must
	 * fail.
	 */
	private boolean getBoolParam(String value)
	{
		return SORT_BOOLEAN_PARAM_TRUE.equalsIgnoreCase(value);
	}
	
	private boolean isBoolParam(String value) {
		if (SORT_BOOLEAN_PARAM_TRUE.equalsIgnoreCase(value) || SORT_BOOLEAN_PARAM_FALSE.equalsIgnoreCase(value)) return true;
		return false;
	}
	
	/**
	 * Returns the text of the next '(...)' group in param and deletes everything through its ')',
	 * or null when no '(' remains. The first ')' in the buffer is used, so groups cannot nest, and
	 * a ')' before the '(' is a syntax error. Example: ' (1 5 J) (3 4 N)' yields '1 5 J' and
	 * leaves ' (3 4 N)'.
	 */
	private String nextBracket(String line, StringBuilder param) throws ProcedureInterpretException {
		int l = param.indexOf("("); //$NON-NLS-1$
		int r = param.indexOf(")"); //$NON-NLS-1$
		if (l < 0) return null;
		if (r < 0 || r < l + 1) throw syntaxError(line);
		
		String bracket = param.substring(l + 1, r);
		
		param.delete(0, r + 1);
		
		return bracket;
	}
	
	private void processSpell(String line, int pos)
		throws ProcedureInterpretException {
		
		mHandler.handleSpell();
	}
	
	private void processTo(String line, int pos)
		throws ProcedureInterpretException {

		mHandler.handleTo(extractFolder(line, pos));		
	}
	
	private void processTop(String line, int pos)
		throws ProcedureInterpretException {
		
		mHandler.handleTop();
	}
	
	/**
	 * U needs a document name, which is passed to handleUpip.
	 */
	private void processUpip(String line, int pos)
		throws ProcedureInterpretException {
		
		StringBuilder param = new StringBuilder();		
		pos = extractNextParameterApos(line, pos, param);
		
		if (param.length() == 0) documentNameMissing(line);
		
		mHandler.handleUpip(param.toString());
	}
	
	/**
	 * These helpers always throw; callers rely on that to stop before using the missing value.
	 */
	private void documentNameMissing(String line) throws ProcedureInterpretException {
		throw mHandler.procedureInterpretException(line,
				"Document name is missing in " + line, "DOCUMENT_NAME_MISSING", line); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private void programNameMissing(String line) throws ProcedureInterpretException {
		throw mHandler.procedureInterpretException(line,
				"Program name is missing in " + line, "PROGRAM_NAME_MISSING", line); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private void requiredParameterMissing(String line) throws ProcedureInterpretException {
		throw mHandler.procedureInterpretException(line,
				"Required parameter is missing in " + line, "REQUIRED_PARAMETER_MISSING", line); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private void fileNameMissing(String line) throws ProcedureInterpretException {
		throw mHandler.procedureInterpretException(line,
				"File name is missing in " + line, "FILE_NAME_MISSING", line); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
