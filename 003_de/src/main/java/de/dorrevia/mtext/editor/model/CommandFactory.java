/*
 * Creates command fields, local variables and system fields for a document and places them at a
 * document offset. The command creators look up the part at the offset with getPart, build the
 * command, pass it to insertCommand (createWithProvider does this only on request), and then copy
 * the factory's temporary and ignore-in-output flags onto it. Local variables take a similar path
 * but never receive those flags, and system fields skip the part lookup and go straight into the
 * command list. setDocument or setCommandList must run before any create method, because every
 * path reads the document or list they set.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.runtime.SystemEnvironment;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

public class CommandFactory {
	/**
	 * Offsets are resolved against this document, so a create method called before it is set fails
	 * on a null reference.
	 */
	protected Document mDocument;
	/**
	 * System fields are added straight to this list. Both setDocument and setCommandList fill it.
	 */
	protected CommandList mCommandList;
	/**
	 * Only setDocument and setConfiguration assign this; setCommandList leaves the previous value
	 * in place.
	 */
	protected MTextConfiguration mConfiguration;
	/**
	 * Copied onto each command when it is created, so changing it affects only commands built
	 * afterwards.
	 */
	protected boolean mTemporaryCommands = false;
	protected boolean mIgnoreCommandsInOutput = false;
	/**
	 * Will the next inserted #SET Command be marked as already evaluated?
	 */
	private boolean mNextSetCommandEvaluated;

	public Document getDocument() {
		return mDocument;
	}

	public void setDocument(Document document) {
		mDocument = document;
		// The list and configuration are read from the document, so all three fields refer to the
		// same document.
		mCommandList = document.getCommands();
		mConfiguration = document.getMTextConfiguration();
	}

	public void setCommandList(CommandList commandList) {
		// The document is taken from the list itself, which keeps the two consistent.
		mDocument = commandList.getDocument();
		mCommandList = commandList;
	}

	public CommandList getCommandList() {
		return mCommandList;
	}

	public MTextConfiguration getConfiguration() {
		return mConfiguration;
	}

	public void setConfiguration(MTextConfiguration configuration) {
		mConfiguration = configuration;
	}
	
	/**
	 * An offset that falls in no part fails with IllegalArgumentException before any command
	 * object is built.
	 */
	private AbstractDocumentPart getPart(int position) {
		AbstractDocumentPart part = mDocument.getPartAtPosition(position);
		if (part == null) {
			throw new IllegalArgumentException("No part found at position "+Integer.valueOf(position));
		}
		return part;
	}

	/**
	 * Returns true only when the command is really stored in the part, which happens in insert
	 * mode or when the command requires storing. Otherwise the command is kept out of the list and
	 * the result is false.
	 */
	private boolean insertCommand(int position, FontData font, AbstractDocumentPart part, Command command) {
		command.setDocument(mDocument);
		if (mDocument.isInsertCommands() || command.isAlwaysStoreInList()) {
			part.insertCommand(position, command, font);
			return true;
		} else {
			if (command instanceof AbstractSetCommand
					|| command instanceof CommandWith
					|| command instanceof ConfigurationChangeCommand) {
				// Outside insert mode, set, with and configuration-change commands are still bound
				// to the part. Their offset becomes relative to the part start (offset 120 in a
				// part starting at 100 gives 20), and the part becomes their parent.
				command.updateOffset(part.getLastChange(), position - part.getStartOffset());
				command.setParent(part);
			} else {
				// Any other command is only reported to the document and is not placed in the
				// part.
				mDocument.commandInserted(command);
			}
			return false;
		}
	}

	public boolean isInsertCommands() {
		return mDocument.isInsertCommands();
	}

	/**
	 * @param position Offset in document, at which the command field is to be inserted.
	 */
	private void insertLocalVariable(int position, AbstractDocumentPart part, LocalVariableValue localVariable) {
		// Follows the insert-mode rule of insertCommand, but with no always-store exception and
		// with a null font.
		if (mDocument.isInsertCommands()) {
			part.insertCommand(position, localVariable, null);
		} else {
			localVariable.setDocument(mDocument);
			mDocument.localVariableInserted(localVariable);
		}
	}
	
	/**
	 * @param position Offset in document, at which the command field is to be inserted.
	 */
	protected void insertSystemField(int position, SystemField field) {
		// System fields go into the list whatever the document's insert mode is, unlike commands
		// and local variables.
		mCommandList.add(field, true);
	}
	
    public Command createCommandField(int position, FontData font, MTextCommand commandType, VariableName targetVariable, String optionalExpression, String optionalExpression2) {
    	// Passes null for the parsed Expression, which only the assign case reads.
    	return createCommandField(position, font, commandType, targetVariable, optionalExpression, optionalExpression2, null);
    }

    public Command createCommandField(int position, FontData font, MTextCommand commandType, VariableName targetVariable, String optionalExpression, String optionalExpression2, Expression optionalExpression3) {
    	
		// Looked up before the switch, so a position without a part fails even for an ident that
		// is not supported.
		final AbstractDocumentPart part = getPart(position);
    	Command result;
		// Dispatches on the command type's numeric ident, and where several idents share one
		// class, that class also receives commandType. An ident not listed throws
		// RuntimeException, and nothing is inserted.
		switch (commandType.getIdent()) {
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
			result = new CommandParagraphNumbering(part, font, commandType, targetVariable, optionalExpression);
			break;
		case 48:
		    result = new CommandLen(part, font, targetVariable, optionalExpression);
			break;
		case 145:
		    // The first string is passed as the delimiter set and the second as the value
		    // expression.
		    result = new CommandSplit(part, font, targetVariable, optionalExpression, optionalExpression2);
			break;
		case 100:
			result = new CommandStg(part, font, targetVariable, optionalExpression);
			break;
		case 113:
			result = new CommandZon(part, font, targetVariable, optionalExpression);
			break;
		case 94:
			result = new CommandSet(part, font, targetVariable, optionalExpression);
			// The flag is used up by the first SET built after setNextSetCommandEvaluated(true)
			// and then reset, so only that command takes its rtrimmed expression as its value
			// without being evaluated.
			if (mNextSetCommandEvaluated) {
				((CommandSet) result).markEvaluated();
				mNextSetCommandEvaluated = false;
			}
			break;
		case 155:
		    // The only case that reads the pre-parsed Expression; both string expressions are
		    // ignored.
		    result = new CommandAssign(part, font, commandType, targetVariable, optionalExpression3);
			break;
		case 23:
			result = new CommandDsc(part, font, optionalExpression);
			break;
		case 127:
			result = new CommandDscVariable(part, font, commandType, targetVariable, optionalExpression);
			break;
		case 116:
			result = new CommandDscExplainMode(part, font, optionalExpression);
			break;
		case 21:
			result = new CommandChangeDecimalSeparator(part, font, optionalExpression);
			break;
		case 64:
			result = new CommandOcl(part, font, optionalExpression);
			break;
		case 41:
			result = new CommandHyp(part, font, optionalExpression);
			break;
		case 141:
			result = new CommandInline(part, font, optionalExpression);
			break;
		case 140:
			result = new CommandPlainText(part, font, optionalExpression, optionalExpression2);
			break;
    	case -1:
    		result = new CommandUnknown(part, font, optionalExpression);
    		break;
    	case 2:
    	case 18:
    	case 19:
    	case 31:
    	case 52:
    	case 53:
    	case 95:
    	case 98:
        case 108:
			result = new CommandAritmNoOperand(part, font, commandType, targetVariable, optionalExpression);
			break;
        case 3:
        case 22:
        case 60:
        case 103:
			result = new CommandAritmWithOperand(part, font, commandType, targetVariable, optionalExpression);
			break;
        case 33:
            result = new CommandFon(part, font, optionalExpression);
			break;
		default:
			throw new RuntimeException("Unexpected command type");
		}
		// The insertion result is dropped here: the command is returned whether or not it landed
		// in the part's list.
		insertCommand(position, font, part, result);
		result.setTemporary(mTemporaryCommands);
		result.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return result;
	}
	
	/**
	 * Unlike the other creators, this returns whether the definition was stored in the part, not
	 * the command itself.
	 */
	boolean createInlineBarcodeDefinition(int documentPosition, FontData font, BarcodeImageData barcode) {
		final AbstractDocumentPart part = getPart(documentPosition);
		CommandBarcodeDefinition result = new CommandBarcodeDefinition(part, font, barcode);
		boolean inserted = insertCommand(documentPosition, font, part, result);
		result.setTemporary(mTemporaryCommands);
		result.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return inserted;
	}

	/**
	 * @param font The font in effect at the specified position.
	 * @param parentProvider The parent data provider (if any).
	 * @param insert If specified then a command field with the provided values is inserted into the document.
	 */
	public DataProvider createWithProvider(int documentPosition, FontData font, DataProvider parentProvider, DataProvider provider, 
			final VariableName withExpression, final VariableName providerName, final VariableName asVariable, CommandWith.Foreach fromForeach, boolean insert) {
		final AbstractDocumentPart part = getPart(documentPosition);
		CommandWith result = new CommandWith(part, font, parentProvider, provider, withExpression, providerName, asVariable, fromForeach);
		// When insert is false the command is only built, flagged and returned as a data provider,
		// and the document is left unchanged.
		if (insert) {
			insertCommand(documentPosition, font, part, result);
		}
		result.setTemporary(mTemporaryCommands);
		result.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return result;
	}

	public CommandUses createUsesCommand(int documentPosition, FontData font, UsesDef usesDef) {
		final AbstractDocumentPart part = getPart(documentPosition);
		CommandUses result = new CommandUses(part, font, usesDef);
		insertCommand(documentPosition, font, part, result);
		result.setTemporary(mTemporaryCommands);
		result.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return result;
	}

	public CommandScript createScriptCommand(int documentPosition, FontData font, ScriptDef scriptDef) {
		final AbstractDocumentPart part = getPart(documentPosition);
		CommandScript result = new CommandScript(part, font, scriptDef);
		insertCommand(documentPosition, font, part, result);
		result.setTemporary(mTemporaryCommands);
		result.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return result;
	}

	/**
	 * @param position Offset in document, at which the local variable is to be inserted.
	 * @return The created local variable.
	 */
	public LocalVariableValue createLocalVariable(int position, FontData font, VariableName varName, String value, boolean defaultLocalVariable) {
		final AbstractDocumentPart part = getPart(position);
		final LocalVariableValue result = new LocalVariableValue(part, font, varName, value, defaultLocalVariable);
		// Local variables receive neither the temporary nor the ignore-in-output flag.
		insertLocalVariable(position, part, result);
		return result;
	}

	public SystemField createSystemField(int position, VariableName variable, String name, String value) {
		// A system field carries its own offset, so no document part is looked up.
		final SystemField result = new SystemField(position, variable, name, value);
		insertSystemField(position, result);
		return result;
	}

	/**
	 * @param fixedDate If specified then instead of the current date the specified one is used
	 */
	public DateSystemField createDateSystemField(int position, VariableName variable, String name, Date fixedDate) {
		return createDateSystemField(position, variable, name, null, fixedDate);
	}

	/**
	 * @param fixedDate If specified then instead of the current date the specified one is used
	 */
	public DateSystemField createDateSystemField(int position, VariableName variable, String name, DateFormat dateFormat, Date fixedDate) {
		// Uses no first-usage definition and no mtextString.
		return createDateSystemField(position, variable, name, dateFormat, false, null, fixedDate);
	}

	public DateSystemField createDateSystemField(int position, VariableName variable, String name, DateFormat dateFormat, boolean defineOnFirstUsage, String mtextString, Date fixedDate) {
		final DateSystemField result = new DateSystemField(position, variable, name, dateFormat, defineOnFirstUsage, mtextString, fixedDate);
		insertSystemField(position, result);
		return result;
	}

	SystemField createPageSystemField(int position, int value, boolean emptyBackPage, boolean is99) {
		final PageSystemField result;
		
		// is99 selects the alternative page-number variable and name. The number is stored as
		// decimal text, so 12 becomes "12".
		if (is99) {
			result = new PageSystemField(position, CommandList.PAGE_NUM99_VARIABLE, "SysPageNum99", String.valueOf(value), emptyBackPage);
		} else {
			result = new PageSystemField(position, CommandList.PAGE_NUM_VARIABLE, "SysPageNum", String.valueOf(value), emptyBackPage);
		}
		insertSystemField(position, result);
		return result;
	}

	SystemField createNumberingSystemField(int position, String value) {
		final SystemField result = new NumberingSystemField(position, CommandList.BULLETVALUE_VARIABLE, "SysBulletValue", String.valueOf(value));
		insertSystemField(position, result);
		return result;
	}

	SystemField createModelNameSystemField(int position, String value) {
		final SystemField result = new ModelNameSystemField(position, CommandList.VAR_MODELNAME, "SysModelName", String.valueOf(value));
		insertSystemField(position, result);
		return result;
	}

	public SystemField createPageCountSystemField(int position, String value) {
		final SystemField result = new SystemField(position, CommandList.VAR_PAGECOUNT, "SysPageCount", value);
		insertSystemField(position, result);
		return result;
	}

	/**
	 * Truncates or right-pads the value with blanks to the given length.
	 */
	private static String fill(String value, int length) {
		// Pads or cuts to an exact width: fill("LINUX", 6) gives "LINUX" plus one blank, and
		// fill("ABCDEFG", 2) gives "AB". The value must not be null.
		if (value.length() > length) {
			return value.substring(0, length);
		}
		final StringBuffer result = new StringBuffer(value);
		for (int i = value.length(); i < length; i++) {
			result.append(' ');
		}
		return result.toString();
	}

	/**
	 * @param login May be <code>null</code>.
	 * @param mode Mode as known by the Java MTextEngine.
	 * @param fixedDate Instead of using the current date the specified one is used.
	 */
	private static String formatSysInfoField(DocumentUserInformation login, int eoj, String pfKey, String printerName, String mode, Date fixedDate) {
		// A null login yields an empty name, which fill later pads to 16 blanks.
		final String name = login == null ? "" : login.getLoginName();
		return formatSysInfoField(name, eoj, pfKey, mode, fixedDate);
	}

	/**
	 * @param fixedDate Instead of using the current date the specified one is used.
	 */
	public static String formatSysInfoField(String name, int eoj, String pfKey, String mode, Date fixedDate) {
		// Without a fixed date, the current time goes into the HH:mm:ss slot.
		if (fixedDate == null) {
			fixedDate = new Date();
		}
		String sysName = "";
		String win = "";
		
		// An OS type not listed leaves sysName empty, so its six-character slot is all blanks.
		switch (SystemEnvironment.getOSType()) {
		case LINUX:
			sysName = "LINUX";
			break;
		case AIX:
			sysName = "AIX";
			break;
		case SOLARIS:
			sysName = "SOL";
			break;
		case HPUX:
			sysName = "HP-UX";
			break;
		case WINDOWS:
			sysName = "WIN32";
			win = "W";
			break;
		default:
			break;
		}
		
		// Cloning gives each call its own MessageFormat, because the shared static instance is not
		// synchronized. For name "abc", 10:05:03, Linux, mode "B", eoj 7 and pfKey "12" the result
		// is "abc" plus 13 blanks, "10:05:03", "LINUX ", "B", "007", 8 blanks, "12", 4 blanks, a
		// blank and an empty win.
		final String result = ((MessageFormat) SYS_INFO_FMT.clone()).format(new Object[] {
				fill(name, 16), fixedDate, fill(sysName, 6), fill(mode, 1), Integer.valueOf(eoj), 
				fill("", 8), fill(pfKey, 2), fill("", 4), win
		});
		return result;
	}
	
	/**
	 * Fixed-width layout of 16+8+6+1+3+8+2+4+1 = 49 characters plus "W" on Windows. An eoj above
	 * 999 widens its slot, for example 1234 stays "1234".
	 */
	private static final MessageFormat SYS_INFO_FMT = new MessageFormat("{0}{1,Date,HH:mm:ss}{2}{3}{4,number,000}{5}{6}{7} {8}");

	/**
	 * @param login May be <code>null</code>.
	 * @param printerName Additional destinations, if any, are appended comma-separated.
	 * @param fixedDate Instead of using the current date the specified one is used.
	 */
	public void createSystemInfoFields(int position, DocumentUserInformation login, int eoj, String pfKey, String printerName, String[] additionDestinationsNames, String mode, Date fixedDate) {
		// Creates four system fields at the same offset, in the order info, pf key, printer name,
		// execution mode.
		createSystemField(position, CommandList.VAR_SYS_INFO, "SysInfo", formatSysInfoField(login, eoj, pfKey, printerName, mode, fixedDate));
		createSystemField(position, CommandList.VAR_PFKEY, "SysPfKey", pfKey);
		if (additionDestinationsNames != null && additionDestinationsNames.length > 0) {
			// Joins the names, so "P1" with {"P2","P3"} becomes "P1,P2,P3". A null printerName
			// fails here when extra destinations are given.
			StringBuilder concat = new StringBuilder(printerName);
			for (String additionalDestination : additionDestinationsNames) {
				concat.append(",").append(additionalDestination);
			}
			printerName = concat.toString();
		}
		createSystemField(position, CommandList.VAR_PRINTER, "SysPrinterName", printerName);
		createSystemField(position, CommandList.VAR_MODE, "SysExecutionMode", mode);
	}

	/**
	 * Only commands built after this call pick up the new value.
	 */
	void setInTemporaryCommands(boolean inTemporaryCommands) {
		mTemporaryCommands = inTemporaryCommands;
	}

	boolean isInTemporaryCommands() {
		return mTemporaryCommands;
	}

	/**
	 * Sets a flag that any command inserted afterwards should be ignored later
	 * in the output conversion (but otherwise will behave like it actually was
	 * inserted).
	 * @param ignoreCommandsInOutput true = ignore created commands later in the output conversion
	 */
	public void setIgnoreCommandsInOutput(boolean ignoreCommandsInOutput) {
		mIgnoreCommandsInOutput = ignoreCommandsInOutput;
	}

	public boolean isIgnoreCommandsInOutput() {
		return mIgnoreCommandsInOutput;
	}

	/**
	 * Affects only the next SET that createCommandField builds, which then clears it.
	 */
	public void setNextSetCommandEvaluated(boolean value) {
		mNextSetCommandEvaluated = value;
	}
}
