/*
 * Receives parsed MText control-flow and structure commands, each with its arguments already
 * extracted into typed values. HANDLED_COMMANDS lists the 37 command constants this contract
 * covers. Most methods may throw MTextFormatException. handleChkLength, handleForeach, handleWith,
 * handleUses, handleSerial, both insertion-point methods, both set-content methods and handleJS
 * declare no checked exception.
 */
package de.dorrevia.mtext.editor.model;

import java.util.List;

public interface ControlFlowCommandHandler {
	/**
	 * Several listed commands, such as AND, OR, IFN and NOT, have no method of their own.
	 * handleCondition takes the command as a parameter, so one method can receive several of them.
	 */
	static final MTextCommand[] HANDLED_COMMANDS = new MTextCommand[] {
		MTextCommand.ALI, MTextCommand.AND, MTextCommand.ANN, MTextCommand.BSM, MTextCommand.CHK,
		MTextCommand.CON, MTextCommand.ECK, MTextCommand.ELS, MTextCommand.END, MTextCommand.EOJ,
		MTextCommand.GET, MTextCommand.GOT, MTextCommand.HDR, MTextCommand.IF, MTextCommand.IFN,
		MTextCommand.INC, MTextCommand.LAB, MTextCommand.MSG, MTextCommand.NEW, MTextCommand.NOT,
		MTextCommand.OR, MTextCommand.ORN, MTextCommand.PWI, MTextCommand.PRO, MTextCommand.XON,
		MTextCommand.XOF, MTextCommand.WHILE, MTextCommand.BREAK, MTextCommand.CONTINUE,
		MTextCommand.FOREACH, MTextCommand.WITH, MTextCommand.IP, MTextCommand.USES,
		MTextCommand.SWITCH, MTextCommand.CASE, MTextCommand.CASE_DEFAULT, MTextCommand.SETCONTENT
	};

	/**
	 * The two flags and the optional prefix and suffix come from the BSM command's options; the
	 * value name identifies the field being set up.
	 */
	void handleBsm(String valueName, boolean initAlwaysFlag, boolean primedaysFlag,
			String valuePrefix, String valueSuffix) throws MTextFormatException;

	/**
	 * Carries a simple condition: the command that introduced it, the variable tested, the
	 * operator and the raw comparison value as text.
	 */
	void handleCondition(MTextCommand command, VariableName variable, ComparisionType comparisionType, String value) throws MTextFormatException;
	
	void handleEck() throws MTextFormatException;
	
	void handleEls() throws MTextFormatException;
	
	void handleEnd() throws MTextFormatException;
	
	void handleEoj() throws MTextFormatException;
	
	/**
	 * Three forms exist besides the plain one: explicit print and explain flags here, and the
	 * separate all, explain and print-toggle methods below.
	 */
	void handleEoj(boolean print, boolean explain) throws MTextFormatException;
	
	void handleEojAll() throws MTextFormatException;

	void handleEojExplain() throws MTextFormatException;

	void handleEojPrint(boolean enabled) throws MTextFormatException;
	
	void handleGot(String label) throws MTextFormatException;

	void handleChk(VariableName value, ModelErrorType type) throws MTextFormatException;

	void handleChkValues(VariableName value, String[] values) throws MTextFormatException;

	void handleChkDateFormat(VariableName chkValue, String format) throws MTextFormatException;
	
	/**
	 * Unlike the other check methods, it cannot signal a format error through a checked exception.
	 */
	void handleChkLength(VariableName chkValue, int length);

	void handleInc(String resourceName, Boolean headerFooterFlag) throws MTextFormatException;

	void handleLab(String label) throws MTextFormatException;
	
	void handleMsg(VariableName value, String msg) throws MTextFormatException;
	
	/**
	 * Receives the NEW command's name, its two switches and where the insertion goes.
	 */
	void handleNew(String name, boolean suppressEmptyInsertion, boolean conditionalPageBreak, CommandNewInsertPositionOption position) throws MTextFormatException;
	
	void handlePwi(String value) throws MTextFormatException;
	
	void handleXOnOff(XOnOffValue value) throws MTextFormatException;

	void handleHdr(boolean primary, String usedPage) throws MTextFormatException;
	
	void handleAli(String tag, String contentTag) throws MTextFormatException;

	/**
	 * Both CON variants receive a count and whether the AND mode was chosen; one covers includes
	 * and the other covers sections.
	 */
	void handleConInclude(int count, boolean andMode) throws MTextFormatException;

	void handleConSection(int count, boolean andMode) throws MTextFormatException;

	void handlePro(boolean enable, AllowedOperation[] operations) throws MTextFormatException;

	void handleGet() throws MTextFormatException;
	
	void handleIf(Condition condition) throws MTextFormatException;

	void handleWhile(Condition condition) throws MTextFormatException;
	
	void handleBreak() throws MTextFormatException;
	
	void handleContinue() throws MTextFormatException;
	
	void handleForeach(VariableName variable, VariableName replacementValueList);
	
	void handleWith(VariableName variable, VariableName replacementValueList);
	
	/**
	 * Receives a USES command's name, the include it refers to, the source data variable, the data
	 * instance and zero or more WITH aliases.
	 */
	void handleUses(String name, String includeName, VariableName sourceDataVariable, UsesInstance dataInstance,
			List<WithAlias> withAliases);

	void handleSerial(VariableName attribute, VariableName stringVariableName);

	/**
	 * It pairs with handleInsertionPointEnd to bracket an insertion point's content.
	 */
	void handleInsertionPointStart(String valueName, String valuePrefix);
	
	void handleInsertionPointEnd();

	/**
	 * A switch opens with handleSwitch, followed by handleCase calls for each branch's values and
	 * optionally handleCaseDefault.
	 */
	void handleSwitch(SwitchCondition condition) throws MTextFormatException;
	
	void handleCase(String[] values) throws MTextFormatException;
	
	void handleCaseDefault() throws MTextFormatException;

	/**
	 * It pairs with handleSetContentEnd to bracket content assigned to the given variable.
	 */
	void handleSetContentStart(VariableName value);
	
	void handleSetContentEnd();
	
	void handleJS(String resourceName, VariableName varName);
}
