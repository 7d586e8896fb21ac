package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.runtime.SystemEnvironment;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Factory class for creating commands, local variables and system fields.
 */
public class CommandFactory
{
	/**
	 * setDocument or setCommandList must be called first. The creators need mDocument, and
	 * insertSystemField needs mCommandList.
	 */
	protected Document mDocument;
	protected CommandList mCommandList;
	protected MTextConfiguration mConfiguration;
	
	/**
	 * These flags are copied onto every command created afterwards. Changing them does not touch
	 * commands already created.
	 */
	protected boolean mTemporaryCommands = false;
	protected boolean mIgnoreCommandsInOutput = false;

	/**
	 * This is a one-shot flag. It is consumed and cleared by the next set command created, and
	 * other command types leave it pending.
	 */
	private boolean mNextSetCommandEvaluated; 

	/**
	 * Returns the document this factory is working on.
	 * @return Returns the document, may be null if not set.
	 */
	public Document getDocument()
	{
		return mDocument;
	}

	/**
	 * Sets the document for this factory. 
	 * See {@link #setCommandList}
	 * and {@link #setConfiguration}. 
	 * @param document The document.
	 */
	public void setDocument(Document document)
	{
		// document must not be null. All three fields are taken from it, whereas setCommandList
		// leaves the configuration unchanged.
		mDocument = document;
		mCommandList = document.getCommands();
		mConfiguration = document.getMTextConfiguration();
	}

	/**
	 * Sets the command list for this factory. 
	 * See also
	 * {@link #setDocument}. 
	 * @param commandList The command list.
	 */
	public void setCommandList(CommandList commandList)
	{
		// The document is taken from the list, so both stay consistent. The configuration keeps
		// its previous value.
		mDocument = commandList.getDocument();
		mCommandList = commandList;
	}

	/**
	 * Returns the command list this factory is working on.
	 * @return Returns the command list, may be null if not set.
	 */
	public CommandList getCommandList()
	{
		return mCommandList;
	}

	/**
	 * Returns the configuration used by this factory.
	 * @return The configuration.
	 */
	public MTextConfiguration getConfiguration()
	{
		return mConfiguration;
	}

	/**
	 * Sets the configuration to be used by this factory.
	 * @param configuration The MText configuration.
	 */
	public void setConfiguration(MTextConfiguration configuration)
	{
		mConfiguration = configuration;
	}
	
	/**
	 * Every command and local variable creator calls this first, so an unknown position throws
	 * before anything is created or inserted.
	 */
	private AbstractDocumentPart getPart(int position)
	{
		AbstractDocumentPart part = mDocument.getPartAtPosition(position);
		if (part == null)
		{
			throw new IllegalArgumentException("No part found at position "
				+ Integer.valueOf(position));
		}
		return part;
	}

	/**
	 * Returns true only when the command ends up inside the part. The document is set on the
	 * command in every path.
	 */
	private boolean insertCommand(int position, FontData font,
		AbstractDocumentPart part, Command command)
	{
		command.setDocument(mDocument);
		// Commands that are always stored in the list go into the part even when the document does
		// not insert commands.
		if (mDocument.isInsertCommands() || command.isAlwaysStoreInList())
		{
			// the command is inserted into the part here
			part.insertCommand(position, command, font);
			return true;
		}

		// These kinds are not put into the part, but still get an offset relative to the part
		// start and a parent. For example, position 120 in a part starting at 100 gives 20.
		if ((command instanceof AbstractSetCommand)
			|| (command instanceof CommandWith)
			|| (command instanceof ConfigurationChangeCommand))
		{
			// align the command offset with its position in the part
			command.updateOffset(part.getLastChange(), position
				- part.getStartOffset());
			// always have a parent to allow e.g. evaluation of variables
			command.setParent(part);
		}
		else
		{
			// All other kinds are only reported to the document.
			mDocument.commandInserted(command);
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the created commands will be inserted into the document parts,
	 * <code>false</code> otherwise.
	 * Commands which are always stored in the list are inserted in any case.
	 * @return <code>true</code> if commands are inserted into the document parts,
	 * <code>false</code> otherwise
	 */
	public boolean isInsertCommands()
	{
		return mDocument.isInsertCommands();
	}
	
	/**
	 * Local variables go into the part without a font. Otherwise the variable gets the document
	 * and is recorded by it.
	 */
	private void insertLocalVariable(int position, AbstractDocumentPart part,
		LocalVariableValue localVariable)
	{
		if (mDocument.isInsertCommands())
		{
			// insert into the part
			part.insertCommand(position, localVariable, null);
		}
		else
		{
			localVariable.setDocument(mDocument);
			// insert in command list
			mDocument.localVariableInserted(localVariable);
		}
	}

	/**
	 * The position is not used here. The command list must be set, or this call fails.
	 */
	protected void insertSystemField(int position, SystemField field)
	{
		mCommandList.add(field, true);
	}
	
	/**
	 * Creates a command object with the given command parameters and inserts it at the given
	 * position.
	 * @param position The position where the command should be inserted.
	 * @param font The font set at that position.
	 * @param commandType The MText command to be executed.
	 * @param targetVariable The optional target variable if this command needs to set a variable,
	 * may be <code>null</code>.
	 * @param optionalExpression An optional expression specific to the command, may be null.
	 * @param optionalExpression2 A second optional expression, used by split and plain text
	 * commands, may be null.
	 * @return The newly created command object
	 * @see #isInsertCommands()
	 * @see #createCommandField(int, FontData, MTextCommand, VariableName, String, String, Expression)
	 */
	public Command createCommandField(int position, FontData font,
		MTextCommand commandType, VariableName targetVariable, String optionalExpression,
		String optionalExpression2)
	{
		return createCommandField(position, font, commandType, targetVariable,
			optionalExpression, optionalExpression2, null);
	}

	/**
	 * Creates a command object with the given command parameters and inserts it at the given
	 * position.
	 * @param position The position where the command should be inserted.
	 * @param font The font set at the position.
	 * @param commandType The MText command to be executed.
	 * @param targetVariable The optional target variable if this command needs to set a variable,
	 * may be <code>null</code>.
	 * @param optionalExpression An optional expression specific to the command, may be null.
	 * @param optionalExpression2 A second optional expression, used by split and plain text
	 * commands, may be null.
	 * @param optionalExpression3 The optional expression used by assignment commands,
	 * may be <code>null</code>. 
	 * @return The newly created command object
	 * @see #isInsertCommands()
	 * @see #createCommandField(int, FontData, MTextCommand, VariableName, String, String)
	 */
	public Command createCommandField(int position, FontData font,
		MTextCommand commandType, VariableName targetVariable, String optionalExpression,
		String optionalExpression2, Expression optionalExpression3)
	{
		// An ident not listed below throws a RuntimeException after the part lookup, so nothing is
		// inserted for it.
		AbstractDocumentPart part = getPart(position);
		Command command;
		switch (commandType.getIdent())
		{
		case 155:
			command = new CommandAssign(part, font, commandType, targetVariable,
				optionalExpression3);
			break;
		case 48:
		{
			command = new CommandLen(part, font, targetVariable, optionalExpression);
			break;
		}
		case 94:
		{
			command = new CommandSet(part, font, targetVariable, optionalExpression);
			// Marking happens before insertion. Clearing the flag limits the effect to this one
			// set command.
			if (mNextSetCommandEvaluated)
			{
				((CommandSet)command).markEvaluated(); // prevent evaluating again
				mNextSetCommandEvaluated = false;
			}
			break;
		}
		case 100:
		{
			command = new CommandStg(part, font, targetVariable, optionalExpression);
			break;
		}
		case 113:
		{
			command = new CommandZon(part, font, targetVariable, optionalExpression);
			break;
		}
		case 145:
		{
			command = new CommandSplit(part, font, targetVariable, optionalExpression,
				optionalExpression2);
			break;
		}
		case 2:
		case 18:
		case 19:
		case 31:
		case 52:
		case 53:
		case 95:
		case 98:
		case 108:
		{
			command = new CommandAritmNoOperand(part, font, commandType,
				targetVariable, optionalExpression);
			break;
		}
		case 3:
		case 22:
		case 60:
		case 103:
		{
			command = new CommandAritmWithOperand(part, font, commandType,
				targetVariable, optionalExpression);
			break;
		}
		case 127:
		{
			command = new CommandDscVariable(part, font, commandType,
				targetVariable, optionalExpression);
			break;
		}
		case 33:
		{
			command = new CommandFon(part, font, optionalExpression);
			break;
		}
		case 23:
		{
			command = new CommandDsc(part, font, optionalExpression);
			break;
		}
		case 41:
		{
			command = new CommandHyp(part, font, optionalExpression);
			break;
		}
		case 116:
		{
			command = new CommandDscExplainMode(part, font, optionalExpression);
			break;
		}
		case 140:
		{
			command = new CommandPlainText(part, font, optionalExpression, optionalExpression2);
			break;
		}
		case 21:
		{
			command = new CommandChangeDecimalSeparator(part, font, optionalExpression);
			break;
		}
		case 141:
		{
			command = new CommandInline(part, font, optionalExpression);
			break;
		}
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
		{
			command = new CommandParagraphNumbering(part, font, commandType,
				targetVariable, optionalExpression);
			break;
		}
		// Ident -1 keeps an unrecognised command as CommandUnknown with the optional expression.
		case -1:
			command = new CommandUnknown(part, font, optionalExpression);
			break;
		default: throw new RuntimeException("Unexpected command type");
		}
		// The return value is not used here. The factory flags are applied after insertion,
		// whether or not the command went into the part.
		insertCommand(position, font, part, command);
		command.setTemporary(mTemporaryCommands);
		command.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return command;
	}
	
	/**
	 * Creates an inline barcode definition at the given position.
	 * @param documentPosition The document position.
	 * @param font The font set at the position.
	 * @param data The image data to use for the barcode.
	 * @return <code>true</code> if the command was inserted into the document part,
	 * <code>false</code> otherwise
	 */
	boolean createInlineBarcodeDefinition(int documentPosition, FontData font, BarcodeImageData data)
	{
		AbstractDocumentPart part = getPart(documentPosition);
		CommandBarcodeDefinition barcode = new CommandBarcodeDefinition(part, font, data);
		// Unlike the other creators, this one tells the caller whether the definition went into
		// the part.
		boolean inserted = insertCommand(documentPosition, font, part, barcode);
		barcode.setTemporary(mTemporaryCommands);
		barcode.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return inserted;
	}
	
	public DataProvider createWithProvider(int documentPosition, FontData font,
		DataProvider parentProvider, DataProvider provider, VariableName withExpression,
		VariableName providerName, VariableName asVariable, CommandWith.Foreach fromForeach, boolean insert)
	{
		AbstractDocumentPart part = getPart(documentPosition);
		CommandWith withCommand = new CommandWith(part, font, parentProvider,
			provider, withExpression, providerName, asVariable, fromForeach);
		// With insert false, the command is created and flagged but is neither placed in a part
		// nor reported to the document.
		if (insert)
		{
			insertCommand(documentPosition, font, part, withCommand);
		}
		withCommand.setTemporary(mTemporaryCommands);
		withCommand.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return withCommand;
	}

	public CommandUses createUsesCommand(int documentPosition, FontData font, UsesDef usesDef)
	{
		AbstractDocumentPart part = getPart(documentPosition);
		CommandUses command = new CommandUses(part, font, usesDef);
		insertCommand(documentPosition, font, part, command);
		command.setTemporary(mTemporaryCommands);
		command.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return command;
	}

	public CommandScript createScriptCommand(int documentPosition, FontData font, ScriptDef scriptDef)
	{
		AbstractDocumentPart part = getPart(documentPosition);
		CommandScript command = new CommandScript(part, font, scriptDef);
		insertCommand(documentPosition, font, part, command);
		command.setTemporary(mTemporaryCommands);
		command.setIgnoredInOutput(mIgnoreCommandsInOutput);
		return command;
	}
	
	public LocalVariableValue createLocalVariable(int position, FontData font,
		VariableName varName, String value, boolean defaultLocalVariable)
	{
		AbstractDocumentPart part = getPart(position);
		LocalVariableValue variable = new LocalVariableValue(part, font, varName, value,
			defaultLocalVariable);
		insertLocalVariable(position, part, variable);
		return variable;
	}

	/**
	 * System field creators do not look up a part, so any position is accepted.
	 */
	public SystemField createSystemField(int position, VariableName variable, String name,
		String value)
	{
		SystemField field = new SystemField(position, variable, name, value);
		insertSystemField(position, field);
		return field;
	}

	public DateSystemField createDateSystemField(int position, VariableName variable, String name,
		Date fixedDate)
	{
		// Delegates with no date format.
		return createDateSystemField(position, variable, name, null, fixedDate);
	}
	
	public DateSystemField createDateSystemField(int position, VariableName variable, String name,
		DateFormat dateFormat, Date fixedDate)
	{
		// Defaults: not defined on first usage, and no MText string.
		return createDateSystemField(position, variable, name, dateFormat, false, null, fixedDate);
	}

	public DateSystemField createDateSystemField(int position, VariableName variable, String name,
		DateFormat dateFormat, boolean defineOnFirstUsage, String mtextString, Date fixedDate)
	{
		DateSystemField sysField = new DateSystemField(position, variable, name,
			dateFormat, defineOnFirstUsage, mtextString, fixedDate);
		insertSystemField(position, sysField);
		return sysField;
	}
	
	SystemField createPageSystemField(int position, int value, boolean emptyBackPage, boolean use99Variable)
	{
		PageSystemField sysField;
		// use99Variable selects between the two page-number variables. The value is stored as its
		// decimal text, e.g. 7 gives "7".
		if (use99Variable)
		{
			sysField = new PageSystemField(position, CommandList.PAGE_NUM99_VARIABLE, "SysPageNum99", String.valueOf(value), emptyBackPage);
		}
		else
		{
			sysField = new PageSystemField(position, CommandList.PAGE_NUM_VARIABLE, "SysPageNum", String.valueOf(value), emptyBackPage);
		}
		insertSystemField(position, sysField);
		return sysField;
	}

	SystemField createNumberingSystemField(int position, String value)
	{
		// String.valueOf turns a null value into the text "null".
		SystemField sysField = new NumberingSystemField(position, CommandList.BULLETVALUE_VARIABLE, "SysBulletValue", String.valueOf(value));
		insertSystemField(position, sysField);
		return sysField;
	}

	SystemField createModelNameSystemField(int position, String value)
	{
		// As above, a null value becomes the text "null".
		SystemField sysField = new ModelNameSystemField(position, CommandList.VAR_MODELNAME, "SysModelName", String.valueOf(value));
		insertSystemField(position, sysField);
		return sysField;
	}

	public SystemField createPageCountSystemField(int position, String value)
	{
		// Unlike the other page and model fields, the value is stored as given, null included.
		SystemField sysField = new  SystemField(position, CommandList.VAR_PAGECOUNT, "SysPageCount", value);
		insertSystemField(position, sysField);
		return sysField;
	}

	/**
	 * Layout: user name 16 characters, time as HH:mm:ss, OS name 6, mode 1, a three-digit number,
	 * 8 blanks, key 2, 4 blanks, a blank, then W on Windows. The result is 49 characters, or 50 on
	 * Windows, and numbers above 999 widen it.
	 */
	private static final MessageFormat SYS_INFO_FMT = new MessageFormat(
		"{0}{1,Date,HH:mm:ss}{2}{3}{4,number,000}{5}{6}{7} {8}");

	/**
	 * Pads with blanks or truncates to exactly length. For example, fill("AB", 4) gives "AB  " and
	 * fill("ABCDEF", 4) gives "ABCD". value must not be null.
	 */
	private static String fill(String value, int length)
	{
		if (value.length() > length)
		{
			return value.substring(0, length);
		}
		StringBuffer result = new StringBuffer(value);
		for (int i = value.length(); i < length; i++)
		{
			result.append(' ');
		}
		return result.toString();
	}

	private static String formatSysInfoField(DocumentUserInformation login, int eoj, String lastKey, String printerName, String mode, Date fixedDate)
	{
		// A missing login gives a user name field of 16 blanks.
		String userName = login == null ? "" : login.getLoginName();
		return formatSysInfoField(userName, eoj, lastKey, mode, fixedDate);
	}

	/**
	 * Creates a SysInfo field string with the given date or, if none is given, the current time.
	 * @param userName The user name, padded or truncated to 16 characters.
	 * @param eoj The number formatted with three digits.
	 * @param lastKey The last key, padded or truncated to 2 characters.
	 * @param mode The execution mode, padded or truncated to 1 character.
	 * @param fixedDate The date to use, may be <code>null</code> for the current time.
	 * @return The formatted SysInfo string.
	 */
	public static String formatSysInfoField(String userName, int eoj, String lastKey, String mode, Date fixedDate)
	{
		// Without a fixed date the current time is used, so repeated calls can differ.
		if (fixedDate == null)
		{
			fixedDate = new Date();
		}
		String osName = "";
		String win = "";
		// Operating systems not listed leave the OS field blank and omit the W.
		switch (SystemEnvironment.getOSType())
		{
			case AIX:
				osName = "AIX";
				break;
			case HPUX:
				osName = "HP-UX";
				break;
			case LINUX:
				osName = "LINUX";
				break;
			case SOLARIS:
				osName = "SOL";
				break;
			case WINDOWS:
				osName = "WIN32";
				win = "W";
				break;
		}
		return ((MessageFormat) SYS_INFO_FMT.clone()).format(new Object[] {
			fill(userName, 16), fixedDate, fill(osName, 6), fill(mode, 1),
			Integer.valueOf(eoj), fill("", 8), fill(lastKey, 2), fill("", 4), win});
	}

	public void createSystemInfoFields(int position, DocumentUserInformation login, int eoj, String pfKey, String printerName, String[] additionDestinationsNames, String mode, Date fixedDate)
	{
		// All four fields are created at the same position, in this order.
		createSystemField(position, CommandList.VAR_SYS_INFO, "SysInfo", formatSysInfoField(login, eoj, pfKey, printerName, mode, fixedDate));
		createSystemField(position, CommandList.VAR_PFKEY, "SysPfKey", pfKey);

		// add the printer name followed by the additional destination names
		if (additionDestinationsNames != null && additionDestinationsNames.length > 0)
		{
			// For example, printer "P1" with destinations {"P2", "P3"} gives "P1,P2,P3".
			// printerName must not be null when destinations are given.
			StringBuilder concat = new StringBuilder(printerName);
			for (String additionalDestination : additionDestinationsNames)
			{
				concat.append(",");
				concat.append(additionalDestination);
			}
			printerName = concat.toString();
		}
		createSystemField(position, CommandList.VAR_PRINTER, "SysPrinterName", printerName);

		createSystemField(position, CommandList.VAR_MODE, "SysExecutionMode", mode);
	}

	/**
	 * Sets whether created commands are marked as temporary.
	 * @param inTemporaryCommands <code>true</code> if created commands are temporary,
	 * <code>false</code> otherwise (default)
	 */
	void setInTemporaryCommands(boolean inTemporaryCommands)
	{
		mTemporaryCommands = inTemporaryCommands;
	}

	/**
	 * Returns whether created commands are marked as temporary.
	 * @return <code>true</code> if created commands are temporary, <code>false</code> otherwise
	 */
	boolean isInTemporaryCommands()
	{
		return mTemporaryCommands;
	}	

	/**
	 * Sets whether any created commands should be ignored for the preview or for the final
	 * document output.
	 * @param ignoreCommandsInOutput If <code>true</code> all commands are ignored in final output, e.g.
	 * for printing
	 */
	public void setIgnoreCommandsInOutput(boolean ignoreCommandsInOutput)
	{
		mIgnoreCommandsInOutput = ignoreCommandsInOutput;
	}

	/**
	 * Returns whether any created commands should be ignored for the preview or for the final
	 * document output.
	 * @return <code>true</code> if ignored in output, <code>false</code> otherwise
	 */
	public boolean isIgnoreCommandsInOutput()
	{
		return mIgnoreCommandsInOutput;
	}
	
	/**
	 * This affects only the next set command created through createCommandField.
	 */
	public void setNextSetCommandEvaluated(boolean next)
	{
		mNextSetCommandEvaluated = next;
	}
}
