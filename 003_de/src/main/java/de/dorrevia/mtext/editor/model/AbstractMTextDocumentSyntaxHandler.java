/*
 * Gives every MTextDocumentSyntaxHandler callback a default body, so a concrete handler overrides
 * only the commands it supports. Most defaults call notImplementedError, which gets a
 * NotImplementedException from notImplemented and throws it; that exception carries an English
 * text plus a Localizator message built for getLocale(). A few bodies are empty, handleDeprecated
 * only logs, and handleDscTextHint hands its text on to handleDescription. The package-private
 * checkVariableValue overloads and checkVariableDateFormatValue test a variable value against a
 * check type, a date/time pattern, a list of allowed values or a maximum length, and return an
 * MTextFormatInvalidVariableValue or null. The class holds no fields, so overriding getLocale
 * changes the language of every localized message it builds.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Simplifies the implementation of the syntax handler by throwing a NotImplementedException for
 * unimplemented methods.
 */
public abstract class AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler
{

   /**
    * Default for the three ABS handlers that follow: notImplementedError throws before the method
    * can return, so a subclass that can receive this command must override it. Each of the three
    * passes the same command constant and a different method name, so the exception message tells
    * which overload was reached.
    */
   public void handleAbs(int lineCnt, int lineCntPrev) throws MTextFormatException
   {
      notImplementedError(MTextCommand.ABS, "handleAbs");
   }

   public void handleAbsOnOff(boolean value) throws MTextFormatException
   {
      notImplementedError(MTextCommand.ABS, "handleAbsOnOff");
   }

   public void handleAbsRange(boolean begin, int prevWidows) throws MTextFormatException
   {
      notImplementedError(MTextCommand.ABS, "handleAbsRange");
   }

   /**
    * Both model names are ignored by the default; the call throws, so an ALI command reaching a
    * handler without an override stops the caller with a NotImplementedException.
    */
   public void handleAli(String originalModel, String replacementModel)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.ALI, "handleAli");
   }

   public void handleArc(String description) throws MTextFormatException
   {
      notImplementedError(MTextCommand.ARC, "handleArc");
   }

   /**
    * The default never evaluates the expression or touches the target variable; it throws straight
    * away with ASSIGN and "handleAssign" in the message.
    */
   public void handleAssign(VariableName targetVariable, Expression expression)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.ASSIGN, "handleAssign");
   }

   /**
    * Unlike most stubs, this one passes the caller's command into the message instead of a fixed
    * constant. A parser that routes several set-style commands here therefore gets an exception
    * that names the command it actually handed in.
    */
   public void handleAstractSet(MTextCommand command, VariableName targetVariable,
         String expression) throws MTextFormatException
   {
      notImplementedError(command, "handleAstractSet");
   }

   /**
    * The BOT handlers for the inline, model and exit forms throw independently. A subclass that
    * supports only one form still gets a NotImplementedException for the other two.
    */
   public void handleBotInline(boolean start) throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOT, "handleBotInline");
   }

   public void handleBotModel(String modelName) throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOT, "handleBotModel");
   }

   public void handleBotExit(String modelName) throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOT, "handleBotExit");
   }

   /**
    * The six BOX handlers from here down to handleBoxTop all throw with BOX as the command.
    * Overriding handleBoxTop without handleBoxEnd leaves the end handler throwing, so related
    * handlers need to be overridden together.
    */
   public void handleBoxAuto(boolean value) throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOX, "handleBoxAuto");
   }

   public void handleBoxBot() throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOX, "handleBoxBot");
   }

   public void handleBoxEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOX, "handleBoxEnd");
   }

   /**
    * The two characters are not read by the default; only the command BOX and the name
    * "handleBoxChr" reach the exception.
    */
   public void handleBoxChr(char c1, char c2) throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOX, "handleBoxChr");
   }

   public void handleBoxLine(String expression) throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOX, "handleBoxLine");
   }

   public void handleBoxTop() throws MTextFormatException
   {
      notImplementedError(MTextCommand.BOX, "handleBoxTop");
   }

   /**
    * The default ignores every BSM argument, including the two optional string parameters, and
    * throws.
    */
   public void handleBsm(String modelName, boolean bottom, boolean noMetadataUpdate,
         String streamParam, String onOffParam) throws MTextFormatException
   {
      notImplementedError(MTextCommand.BSM, "handleBsm");
   }

   /**
    * handleCen and handleCenEnd throw separately. Overriding one of them does not change the
    * other's default.
    */
   public void handleCen(int position) throws MTextFormatException
   {
      notImplementedError(MTextCommand.CEN, "handleCen");
   }

   public void handleCenEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.CEN, "handleCenEnd");
   }

   /**
    * The column handlers report two different commands: handleClm and handleClmBreak name CLM,
    * while handleCol and handleCol2 name COL. That choice decides which command appears in the
    * exception text.
    */
   public void handleClm(int[] columnStarts) throws MTextFormatException
   {
      notImplementedError(MTextCommand.CLM, "handleClm");
   }

   public void handleCol(boolean manualColumnBreak, int[] columnStarts)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.COL, "handleCol");
   }

   public void handleCol2(int columnStart)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.COL, "handleCol2");
   }

   public void handleClmBreak() throws MTextFormatException
   {
      notImplementedError(MTextCommand.CLM, "handleClmBreak");
   }

   /**
    * The boolean flag is ignored; the default always throws with COM.
    */
   public void handleCom(boolean value) throws MTextFormatException
   {
      notImplementedError(MTextCommand.COM, "handleCom");
   }

   /**
    * As in handleAstractSet, the command comes from the caller, so one stub can report any of the
    * condition commands the parser sends here. The variable, comparison and value are not read.
    */
   public void handleCondition(MTextCommand command, VariableName variable,
         ComparisionType comparision, String value) throws MTextFormatException
   {
      notImplementedError(command, "handleCondition");
   }

   /**
    * handleIf and handleWhile take a Condition and throw without evaluating it. A subclass that
    * supports control flow has to override both of them.
    */
   public void handleIf(Condition condition) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IF, "handleIf");
   }

   public void handleWhile(Condition condition) throws MTextFormatException
   {
      notImplementedError(MTextCommand.WHILE, "handleWhile");
   }

   /**
    * This method and the two loop handlers below declare no checked exception, yet they call
    * notImplementedError. That compiles only because NotImplementedException is unchecked, and the
    * exception still propagates to whoever invoked the handler.
    */
   public void handleWith(VariableName provider, VariableName loopVariable) {
      notImplementedError(MTextCommand.WITH, "handleWith");
   }

   public void handleForeach(VariableName provider, VariableName loopVariable)
   {
      notImplementedError(MTextCommand.FOREACH, "handleForeach");
   }

   public void handleSerial(VariableName provider, VariableName loopVariable)
   {
      notImplementedError(MTextCommand.SERIAL, "handleSerial");
   }

   /**
    * An empty body: unlike the loop handlers above, a USES command reaching a handler that does
    * not override this is dropped without any error, and all five arguments are discarded.
    */
   public void handleUses(String modelResourceName, String modelPath, VariableName provider,
         UsesInstance usesKind, List<WithAlias> withAliases)
   {
   }

   /**
    * handleContinue and handleBreak both throw. A handler that implements loops but not these two
    * aborts on the first CONTINUE or BREAK it meets.
    */
   public void handleContinue() throws MTextFormatException
   {
      notImplementedError(MTextCommand.CONTINUE, "handleContinue");
   }

   public void handleBreak() throws MTextFormatException
   {
      notImplementedError(MTextCommand.BREAK, "handleBreak");
   }

   /**
    * The section index and flag are unused; both CON handlers throw with CON as the command.
    */
   public void handleConInclude(int section, boolean include) throws MTextFormatException
   {
      notImplementedError(MTextCommand.CON, "handleConInclude");
   }

   public void handleConSection(int section, boolean start) throws MTextFormatException
   {
      notImplementedError(MTextCommand.CON, "handleConSection");
   }

   /**
    * The copy count is not checked or stored; the default throws regardless of its value,
    * including zero or negative counts.
    */
   public void handleCop(int copies) throws MTextFormatException
   {
      notImplementedError(MTextCommand.COP, "handleCop");
   }

   public void handleDbl(int dbl) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DBL, "handleDbl");
   }

   /**
    * The expression string is not parsed by the default; the exception is raised before any
    * parsing could fail.
    */
   public void handleDec(String expression) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DEC, "handleDec");
   }

   /**
    * The only default that neither throws nor ignores silently: it logs the raw command line
    * through Debug.message at level 3 and returns, so parsing continues. The command argument is
    * not used.
    */
   public void handleDeprecated(MTextCommand command, String commandLine)
      throws MTextFormatException
   {
      // this command is ignored in M/TEXT 6.0
      Debug.message("Command " + commandLine + " is ignored in M/TEXT 6.0", 3);
   }

   /**
    * The DSC handlers from here through handleDscText throw with DSC as the command.
    * handleDscTextHint below depends on this one, so overriding handleDescription changes both.
    */
   public void handleDescription(String description) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDescription");
   }

   public void handleDscDpy(String description) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscDpy");
   }

   public void handleDscForce() throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscForce");
   }

   /**
    * The showDialogs flag is not read; the exception names DSC and "handleDscExplainMode".
    */
   public void handleDscExplainMode(boolean showDialogs) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscExplainMode");
   }

   public void handleDscGuiHide() throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscGuiHide");
   }

   /**
    * The Color argument may be anything, including null, because the default never reads it before
    * throwing.
    */
   public void handleDscGuiModelInfoColor(Color color) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscGuiModelInfoColor");
   }

   public void handleDscGuiModelInfoIcon(String iconName) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscGuiModelInfoIcon");
   }

   public void handleDscGuiModelInfoShortcut(String shortcut) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscGuiModelInfoShortcut");
   }

   public void handleDscGuiWrap(int value) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscGuiWrap");
   }

   /**
    * The default stores nothing about the variable or its description; a subclass that collects
    * variable descriptions must override this and the neighbouring handleDscVarDsc, which both
    * throw.
    */
   public void handleDscGuiVariable(VariableName variableName, String variableDescription)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscGuiVariable");
   }

   public void handleDscLib(String description) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscLib");
   }

   public void handleDscSet(VariableName targetVariable, String value) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscSet");
   }

   public void handleDscStg(VariableName targetVariable, String value) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscStg");
   }

   public void handleDscVarDsc(VariableName targetVariable, String value)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscVarDsc");
   }

   public void handleDscCur(VariableName targetVariable) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscCur");
   }

   public void handleDscKey(String key) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleDscKey");
   }

   /**
    * Declares no checked exception, so this relies on NotImplementedException being unchecked, as
    * handleWith does.
    */
   public void handleDscText(boolean begin)
   {
      notImplementedError(MTextCommand.DSC, "handleDscText");
   }

   /**
    * Rewrites the hint as a description by prefixing "TEXT HINT ". For example, value "Name"
    * becomes handleDescription("TEXT HINT Name"). With no override of handleDescription this
    * throws with DSC and "handleDescription", not "handleDscTextHint".
    */
   public void handleDscTextHint(String value)
   {
      handleDescription("TEXT HINT " + value);
   }

   /**
    * No exception is raised, so DSC key/value properties are lost unless a subclass overrides this
    * method.
    */
   public void handleDscProperty(String key, String value)
   {
      // ignored
   }
   
   /**
    * The label argument is not read by the default; the call throws with DUP.
    */
   public void handleDup(String label) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DUP, "handleDup");
   }

   public void handleEck() throws MTextFormatException
   {
      notImplementedError(MTextCommand.ECK, "handleEck");
   }

   /**
    * handleEls and handleEnd throw independently of handleIf. A subclass that overrides handleIf
    * without these fails at the first ELS or END.
    */
   public void handleEls() throws MTextFormatException
   {
      notImplementedError(MTextCommand.ELS, "handleEls");
   }

   public void handleEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.END, "handleEnd");
   }

   /**
    * Five EOJ handlers follow, with different parameters, and all of them throw with EOJ. The
    * method-name argument tells them apart in the message: the two-flag overload passes
    * "handleEojN".
    */
   public void handleEoj() throws MTextFormatException
   {
      notImplementedError(MTextCommand.EOJ, "handleEoj");
   }

   public void handleEoj(boolean keepVariables, boolean keepPrintResult)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.EOJ, "handleEojN");
   }

   public void handleEojAll() throws MTextFormatException
   {
      notImplementedError(MTextCommand.EOJ, "handleEojAll");
   }

   public void handleEojExplain() throws MTextFormatException
   {
      notImplementedError(MTextCommand.EOJ, "handleEojExplain");
   }

   public void handleEojPrint(boolean printError) throws MTextFormatException
   {
      notImplementedError(MTextCommand.EOJ, "handleEojPrint");
   }

   /**
    * The indent value is not checked; the default throws before using it.
    */
   public void handleEst(int leftIndent) throws MTextFormatException
   {
      notImplementedError(MTextCommand.EST, "handleEst");
   }

   public void handleEtx() throws MTextFormatException
   {
      notImplementedError(MTextCommand.ETX, "handleEtx");
   }

   /**
    * None of the six font parameters are read, so a null name or a zero point size never causes a
    * different error than the NotImplementedException.
    */
   public void handleFon(String mtextName, double pointSize, FontCommandOption fontOption, int fill,
         int dbl, int fontNr) throws MTextFormatException
   {
      notImplementedError(MTextCommand.FON, "handleFon");
   }

   /**
    * The five FRM handlers through handleFrmOut all throw with FRM. handleFrmAtt and handleFrmInt
    * take the same parameters but pass different method names, which is the only difference in
    * their messages.
    */
   public void handleFrmAtt(String modelName, boolean hasParams) throws MTextFormatException
   {
      notImplementedError(MTextCommand.FRM, "handleFrmAtt");
   }

   public void handleFrmInt(String modelName, boolean hasParams) throws MTextFormatException
   {
      notImplementedError(MTextCommand.FRM, "handleFrmInt");
   }

   public void handleFrmModel(boolean modelStart) throws MTextFormatException
   {
      notImplementedError(MTextCommand.FRM, "handleFrmModel");
   }

   public void handleFrmNgt() throws MTextFormatException
   {
      notImplementedError(MTextCommand.FRM, "handleFrmNgt");
   }

   public void handleFrmOut() throws MTextFormatException
   {
      notImplementedError(MTextCommand.FRM, "handleFrmOut");
   }

   /**
    * handleFwdOn and handleFwdVariable throw separately; the target variable is not read.
    */
   public void handleFwdOn() throws MTextFormatException
   {
      notImplementedError(MTextCommand.FWD, "handleFwdOn");
   }

   public void handleFwdVariable(VariableName targetVariable) throws MTextFormatException
   {
      notImplementedError(MTextCommand.FWD, "handleFwdVariable");
   }

   public void handleGet() throws MTextFormatException
   {
      notImplementedError(MTextCommand.GET, "handleGet");
   }

   /**
    * The jump label is not looked up; a GOT command aborts with NotImplementedException unless
    * overridden.
    */
   public void handleGot(String label) throws MTextFormatException
   {
      notImplementedError(MTextCommand.GOT, "handleGot");
   }

   /**
    * The parser object and the original line are handed in but unused by the default; a subclass
    * needs them to process the rest of the GRF parameters.
    */
   public void handleGrf(MGrafCommand command, String remainingParams, String originalLine,
         CommandParameterParser parameterParser) throws MTextFormatException
   {
      notImplementedError(MTextCommand.GRF, "handleGrf");
   }

   /**
    * handleGrfFile and handleGrfMgraf both report GRF, the same command as handleGrf, so only the
    * method name separates the three in a message.
    */
   public void handleGrfFile(String fileName, ImagePropertyMap bitmapProps, String id)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.GRF, "handleGrfFile");
   }

   public void handleGrfMgraf(ImagePropertyMap props) throws MTextFormatException
   {
      notImplementedError(MTextCommand.GRF, "handleGrfMgraf");
   }

   /**
    * The confirmed flag and the command string are not read before the exception is thrown.
    */
   public void handleHdr(boolean confirmed, String command) throws MTextFormatException
   {
      notImplementedError(MTextCommand.HDR, "handleHdr");
   }

   public void handleHyp(String value) throws MTextFormatException
   {
      notImplementedError(MTextCommand.HYP, "handleHyp");
   }

   /**
    * The four CHK handlers throw with CHK. They are separate from the checkVariableValue and
    * checkVariableDateFormatValue helpers below, which never call them, so a subclass can use the
    * helpers only after overriding these.
    */
   public void handleChk(VariableName variable, ModelErrorType checkType)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.CHK, "handleChk");
   }

   public void handleChkDateFormat(VariableName variable, String format) throws MTextFormatException
   {
      notImplementedError(MTextCommand.CHK, "handleChkDateFormat");
   }

   public void handleChkValues(VariableName variable, String[] values)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.CHK, "handleChkValues");
   }

   public void handleChkLength(VariableName variable, int maxLen)
   {
      notImplementedError(MTextCommand.CHK, "handleChkLength");
   }

   /**
    * The two handleImgBackground overloads pass the same method name, so the message alone does
    * not show whether the color or the file variant was reached.
    */
   public void handleImgBackground(Color color) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgBackground");
   }

   public void handleImgBackground(String filename, ImagePosition imagePosition)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgBackground");
   }

   public void handleImgBevel(DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
         DialogUnitValue height, boolean lowered, String fieldType) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgBevel");
   }

   /**
    * None of the thirteen combobox parameters are validated by the default; the exception is
    * thrown first, whatever their values.
    */
   public void handleImgCombobox(VariableName var, DialogUnitValue lin, DialogUnitValue col,
         DialogUnitValue width, int dropCount, String dataSource, boolean sorted, boolean editable,
         int maxLength, String fieldType, VariableName valueNode, VariableName displayTextNode,
         String bookmark) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgCombobox");
   }

   /**
    * Every IMG handler from here through handleImgRadiogroup throws with IMG as the command, and
    * only the method name distinguishes them in the message.
    */
   public void handleImgComboitem(String item, String displayText) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgComboitem");
   }

   public void handleImgCur(VariableName var) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgCur");
   }

   public void handleImgDate(VariableName var, DialogUnitValue lin, DialogUnitValue col,
         ImgEditFieldAttributes attr, DialogUnitValue len, String dateFormat, String fieldType,
         String bookmark) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgDate");
   }

   public void handleImgDefaultOrder(boolean defaultOrder) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgDefaultOrder");
   }

   public void handleImgEdit(VariableName var, DialogUnitValue lin, DialogUnitValue col,
         ImgEditFieldAttributes attr, DialogUnitValue len, String fieldType, int maxLength,
         String bookmark) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgEdit");
   }

   public void handleImgFont(int fontNr, String fontFace, int size, int attrs, Color color)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgFont");
   }

   public void handleImgCheckbox(VariableName targetVariable, DialogUnitValue lin,
         DialogUnitValue col, DialogUnitValue len, String caption, String trueText,
         String falseText, int fontIndex, String fieldType, String bookmark)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgCheckbox");
   }

   public void handleImgImage(DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
         DialogUnitValue height, String fileName, ImagePosition position, String fieldType)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgImage");
   }

   public void handleImgLabel(DialogUnitValue lin, DialogUnitValue col, String attr, int len,
         String label, int fontNumber, int rotation, String fieldType, VariableName focusControl)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgLabel");
   }

   public void handleImgListbox(VariableName var, DialogUnitValue lin, DialogUnitValue col,
         DialogUnitValue width, DialogUnitValue height, String dataSource, boolean sorted,
         String fieldType, VariableName valueNode, VariableName displayTextNode, String bookmark)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgListbox");
   }

   /**
    * handleImgListbox, handleImgListitem and handleImgListend throw independently, so overriding
    * the box alone still fails on the first item.
    */
   public void handleImgListend() throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgListend");
   }

   public void handleImgListitem(String item, String displayText) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgListitem");
   }

   public void handleImgMessage(String message, String soundfile) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgMessage");
   }

   public void handleImgMle(VariableName var, DialogUnitValue lin, DialogUnitValue col,
         ImgEditFieldAttributes attr, DialogUnitValue width, DialogUnitValue height, int rows,
         String fieldType, Boolean variablePerLine, String bookmark) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgMle");
   }

   /**
    * The four IMG program handlers (plain, host, Java, remote) and handleImgDbBrowser each throw
    * with their own method name. The program and argument strings are not read.
    */
   public void handleImgPgm(String program, String arguments, boolean defaultArgs,
         boolean truncateVariables) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgPgm");
   }

   public void handleImgPgmHost(String program, String arguments) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgPgmHost");
   }

   public void handleImgPgmJava(String program, String arguments) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgPgmJava");
   }

   public void handleImgDbBrowser(boolean truncateVariables) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgDbBrowser");
   }

   public void handleImgPgmRemote(String program, String arguments, boolean truncateVariables)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgPgmRemote");
   }

   public void handleImgPushbutton(int key, DialogUnitValue lin, DialogUnitValue col,
         DialogUnitValue width, DialogUnitValue height, String text, String fieldType)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgPushbutton");
   }

   /**
    * handleImgRadiogroup, handleImgRadioButton and handleImgRadioEnd are separate stubs and must
    * each be overridden for radio groups to be handled.
    */
   public void handleImgRadioButton(String label) throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgRadioButton");
   }

   public void handleImgRadiogroup(VariableName var, DialogUnitValue lin, DialogUnitValue col,
         DialogUnitValue width, DialogUnitValue height, String title, int colNr,
         boolean returnIndex, int fontNumber, String fieldType, String bookmark)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgRadiogroup");
   }

   /**
    * The Boolean resolve flag may be null; the default does not read it or the document name.
    */
   public void handleInc(String documentName, Boolean resolve) throws MTextFormatException
   {
      notImplementedError(MTextCommand.INC, "handleInc");
   }

   /**
    * The scope argument is not inspected, so every key scope takes the same throwing path.
    */
   public void handleKey(String aspect, String descriptor, KeyValuePair.KeyScope scope)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.KEY, "handleKey");
   }

   public void handleLab(String label) throws MTextFormatException
   {
      notImplementedError(MTextCommand.LAB, "handleLab");
   }

   /**
    * The line count is not checked; zero or negative values reach the same exception as any other.
    */
   public void handleLin(int numberOfLines) throws MTextFormatException
   {
      notImplementedError(MTextCommand.LIN, "handleLin");
   }

   public void handleLoc(VariableName loc) throws MTextFormatException
   {
      notImplementedError(MTextCommand.LOC, "handleLoc");
   }

   public void handleMax(VariableName max) throws MTextFormatException
   {
      notImplementedError(MTextCommand.MAX, "handleMax");
   }

   /**
    * Both coordinates and their absolute/relative flags are ignored; handleMov and handleMovEnd
    * throw separately.
    */
   public void handleMov(boolean absX, int x, boolean absY, int y, String id)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.MOV, "handleMov");
   }

   public void handleMovEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.MOV, "handleMovEnd");
   }

   /**
    * handleTextFrame and handleTextFrameEnd report TEXTFRAME; the property values and id are not
    * read.
    */
   public void handleTextFrame(PropertyValues properties, String id) throws MTextFormatException
   {
      notImplementedError(MTextCommand.TEXTFRAME, "handleTextFrame");
   }

   public void handleTextFrameEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.TEXTFRAME, "handleTextFrameEnd");
   }

   public void handleMsg(VariableName targetVariable, String message) throws MTextFormatException
   {
      notImplementedError(MTextCommand.MSG, "handleMsg");
   }

   /**
    * The clear and noMetadataUpdate flags and the insert option are ignored by the default.
    */
   public void handleNew(String modelName, boolean clear, boolean noMetadataUpdate,
         CommandNewInsertPositionOption insertOption) throws MTextFormatException
   {
      notImplementedError(MTextCommand.NEW, "handleNew");
   }

   public void handleNgt() throws MTextFormatException
   {
      notImplementedError(MTextCommand.NGT, "handleNgt");
   }

   public void handleNdl() throws MTextFormatException
   {
      notImplementedError(MTextCommand.NDL, "handleNdl");
   }

   /**
    * The OCL handlers from here through handleOclPageControlTextOffsetY all throw with OCL as the
    * command. The method-name string tells them apart, and handleOclPageControlPageCopy passes
    * "handleOclPageControlCopy".
    */
   public void handleOcl(String params) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOcl");
   }

   public void handleOclBar(String barcode) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclBar");
   }

   public void handleOclDbl(int dbl) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclDbl");
   }

   public void handleOclLandscape(boolean landscape) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclLandscape");
   }

   /**
    * handleOclOvl and handleOclIps share a name-and-position signature; only the method name
    * passed to notImplementedError differs.
    */
   public void handleOclOvl(String name, int posX, int posY) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclOvl");
   }

   public void handleOclIps(String name, int posX, int posY) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclIps");
   }

   public void handleOclImm(String name) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclImm");
   }

   public void handleOclPageControlPageSize(String pageSizeDefName) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlPageSize");
   }

   public void handleOclPageControlCollate(boolean collate) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlCollate");
   }

   public void handleOclPageControlPageCopy(int numCopies) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlCopy");
   }

   /**
    * The DuplexMode and PageSide values are not read, so a null enum argument behaves the same as
    * a valid one here.
    */
   public void handleOclPageControlDuplexMode(DuplexMode duplexMode) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlDuplexMode");
   }

   public void handleOclPageControlOutputTray(String outputTray) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlOutputTray");
   }

   public void handleOclPageControlPageSide(PageSide pageSide) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlPageSide");
   }

   public void handleOclPageControlPaperSource(String paperSource) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlPaperSource");
   }

   public void handleOclPageControlTextOffsetX(int offsetX) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlTextOffsetX");
   }

   public void handleOclPageControlTextOffsetY(int offsetY) throws MTextFormatException
   {
      notImplementedError(MTextCommand.OCL, "handleOclPageControlTextOffsetY");
   }

   /**
    * The page size and break type are ignored; handlePag and handlePagForce throw separately.
    */
   public void handlePag(int pageSize, BreakType pageBreakType) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PAG, "handlePag");
   }

   public void handlePagForce() throws MTextFormatException
   {
      notImplementedError(MTextCommand.PAG, "handlePagForce");
   }

   /**
    * The command is passed through from the caller, so the message names whichever command was
    * routed here. handlePnn below works the same way.
    */
   public void handlePan(MTextCommand command) throws MTextFormatException
   {
      notImplementedError(command, "handlePan");
   }

   /**
    * The style, alignment, tab list and property map are not read by the default; a null list or
    * map does not change the outcome.
    */
   public void handlePar(String style, ParagraphAlign align, List<TabStop> tabs,
         Map<String, Object> properties) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PAR, "handlePar");
   }

   /**
    * The PGM handlers, from handleModelBrowser through handlePgmRemote, throw with PGM. They
    * parallel the IMG program handlers above, which report IMG instead.
    */
   public void handleModelBrowser() throws MTextFormatException
   {
      notImplementedError(MTextCommand.PGM, "handleModelBrowser");
   }

   public void handleDbBrowser(boolean truncateVariables) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PGM, "handleDbBrowser");
   }

   public void handlePgm(String program, String arguments, boolean defaultArguments,
         boolean truncateVariables) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PGM, "handlePgm");
   }

   public void handlePgmHost(String program, String arguments) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PGM, "handlePgmHost");
   }

   public void handlePgmJava(String program, String arguments) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PGM, "handlePgmJava");
   }

   public void handlePgmRemote(String program, String args, boolean truncateVariables)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.PGM, "handlePgmRemote");
   }

   public void handlePnn(MTextCommand command) throws MTextFormatException
   {
      notImplementedError(command, "handlePnn");
   }

   public void handlePos(int leftInset) throws MTextFormatException
   {
      notImplementedError(MTextCommand.POS, "handlePos");
   }

   /**
    * The protection flag and the allowed-operations array are not read; an empty or null array
    * reaches the same exception.
    */
   public void handlePro(boolean protection, AllowedOperation[] allowedOperations)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.PRO, "handlePro");
   }

   public void handlePsz(int pageSize) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PSZ, "handlePsz");
   }

   public void handlePut(int stackNr, boolean clean) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PUT, "handlePut");
   }

   /**
    * handlePwd and handlePwi never look at the password string; each throws with its own command
    * constant.
    */
   public void handlePwd(String password) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PWD, "handlePwd");
   }

   public void handlePwi(String password) throws MTextFormatException
   {
      notImplementedError(MTextCommand.PWI, "handlePwi");
   }

   public void handleImgRadioEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.IMG, "handleImgRadioEnd");
   }

   public void handleSiz(int pageSize) throws MTextFormatException
   {
      notImplementedError(MTextCommand.SIZ, "handleSiz");
   }

   /**
    * Reports DSC as the command, so a space-before message reads as a DSC failure.
    */
   public void handleSpaceBefore() throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleSpaceBefore");
   }

   /**
    * The blank-line count is not range-checked; the default throws for any value.
    */
   public void handleSpc(int blankLines) throws MTextFormatException
   {
      notImplementedError(MTextCommand.SPC, "handleSpc");
   }

   /**
    * handleStf and handleStr take int arrays that are never read, so an empty array throws exactly
    * like a full one.
    */
   public void handleStf(int[] values) throws MTextFormatException
   {
      notImplementedError(MTextCommand.STF, "handleStf");
   }

   /**
    * handleStk, handleStkClr and handleStkEnd all report STK and must be overridden together for
    * stack handling to work.
    */
   public void handleStk(int stackNr) throws MTextFormatException
   {
      notImplementedError(MTextCommand.STK, "handleStk");
   }

   public void handleStkClr() throws MTextFormatException
   {
      notImplementedError(MTextCommand.STK, "handleStkClr");
   }

   public void handleStkEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.STK, "handleStkEnd");
   }

   public void handleStr(int[] values) throws MTextFormatException
   {
      notImplementedError(MTextCommand.STR, "handleStr");
   }

   /**
    * The style definition is not recorded; the parent style name, alignment, tabs and properties
    * are all dropped before the exception.
    */
   public void handleStyle(String styleName, String parentStyle, ParagraphAlign align,
         List<TabStop> tabs, HashMap<String, Object> properties) throws MTextFormatException
   {
      notImplementedError(MTextCommand.STYLE, "handleStyle");
   }

   public void handleSyn() throws MTextFormatException
   {
      notImplementedError(MTextCommand.SYN, "handleSyn");
   }

   /**
    * Both handleTab overloads pass the same method name, so the message does not show whether the
    * no-argument or the TabStop[] form was called.
    */
   public void handleTab() throws MTextFormatException
   {
      notImplementedError(MTextCommand.TAB, "handleTab");
   }

   public void handleTab(TabStop[] stops) throws MTextFormatException
   {
      notImplementedError(MTextCommand.TAB, "handleTab");
   }

   /**
    * The table cell, row and extra handlers through handleTableRowStart report DSC as the command,
    * while handleTableStart reports TABLE. That decides which command a NotImplementedException
    * names.
    */
   public void handleTableCellEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleTableCellEnd");
   }

   public void handleTableCellStart(TableBorderStyle style, int outerWidth, Border left, Border top,
         Border right, Border bottom, Color backgroundColor, String parStyle,
         VerticalAlignment valign, Integer span, ElementRoleType role, String id)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleTableCellStart");
   }

   public void handleTableEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleTableEnd");
   }

   public void handleTableExtraEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleTableExtraEnd");
   }

   public void handleTableExtraStart() throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleTableExtraStart");
   }

   public void handleTableRowEnd() throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleTableRowEnd");
   }

   public void handleTableRowStart(TableBorderStyle style, int cols, Color backgroundColor,
         String parStyle, Boolean keepWithPrevious, Boolean keepWithNext, VerticalAlignment valign,
         ElementRoleType role, String id) throws MTextFormatException
   {
      notImplementedError(MTextCommand.DSC, "handleTableRowStart");
   }

   /**
    * None of the twenty table parameters are read. Nullable values such as keep, widows and
    * orphans therefore cannot cause a NullPointerException in the default.
    */
   public void handleTableStart(TableBorderStyle style, int left, int before, int after, int cols,
         int rows, int[] colWidths, Color backgroundColor, Color[] columnColors,
         String paragraphStyle, String[] columnStyles, Boolean keepWithPrevious,
         Boolean keepWithNext, VerticalAlignment valign, int minSpace,
         ElementRoleType elementRole, String id, Boolean keep, Integer widows, Integer orphans)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.TABLE, "handleTableStart");
   }

   /**
    * The type number is not validated; the default throws with TAB.
    */
   public void handleTabTyp(int typ) throws MTextFormatException
   {
      notImplementedError(MTextCommand.TAB, "handleTabTyp");
   }

   /**
    * A text line belongs to no command, so the message names MTextCommand.UNKNOWN. A handler that
    * does not override this aborts on the first plain text line.
    */
   public void handleTextLine(String line) throws MTextFormatException
   {
      notImplementedError(MTextCommand.UNKNOWN, "handleTextLine");
   }

   /**
    * The three TOP handlers throw independently, mirroring the BOT handlers above.
    */
   public void handleTopInline(boolean start) throws MTextFormatException
   {
      notImplementedError(MTextCommand.TOP, "handleTopInline");
   }

   public void handleTopModel(String modelName) throws MTextFormatException
   {
      notImplementedError(MTextCommand.TOP, "handleTopModel");
   }

   public void handleTopExit(String modelName) throws MTextFormatException
   {
      notImplementedError(MTextCommand.TOP, "handleTopExit");
   }

   /**
    * The length and description are not read; the variable may be null without changing the
    * result.
    */
   public void handleTxt(VariableName var, int length, String description)
      throws MTextFormatException
   {
      notImplementedError(MTextCommand.TXT, "handleTxt");
   }

   /**
    * handleXOnOff, handleXCaret and handleXpl each throw with their own command constant.
    */
   public void handleXOnOff(XOnOffValue xon) throws MTextFormatException
   {
      notImplementedError(MTextCommand.XON, "handleXOnOff");
   }

   public void handleXCaret() throws MTextFormatException
   {
      notImplementedError(MTextCommand.XCARET, "handleXCaret");
   }

   public void handleXpl() throws MTextFormatException
   {
      notImplementedError(MTextCommand.XPL, "handleXpl");
   }

   /**
    * The folder name is not inspected; a BASE command aborts unless overridden.
    */
   public void handleBase(FolderName base) throws MTextFormatException
   {
      notImplementedError(MTextCommand.BASE, "handleBase");
   }

   /**
    * The fragment list is neither read nor modified by the default.
    */
   public void handleFragment(ArrayList<String> fragments) throws MTextFormatException
   {
      notImplementedError(MTextCommand.FRAGMENT, "handleFragment");
   }

   /**
    * Picks command and method name from isHeader: true gives TABLEHEADER with
    * "handleTableHeaderStart", false gives TABLEFOOTER with "handleTableFooterStart". The
    * onFirstLastPage flag does not affect the message.
    */
   public void handleTableHeaderFooterStart(boolean isHeader, boolean onFirstLastPage)
      throws MTextFormatException
   {
      notImplementedError(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER,
         isHeader ? "handleTableHeaderStart" : "handleTableFooterStart");
   }

   /**
    * Uses the same isHeader choice as the start handler, for example false gives TABLEFOOTER and
    * "handleTableFooterEnd".
    */
   public void handleTableHeaderFooterEnd(boolean isHeader) throws MTextFormatException
   {
      notImplementedError(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER,
         isHeader ? "handleTableHeaderEnd" : "handleTableFooterEnd");
   }

   /**
    * Creates a special unchecked NotImplementedException with a localized error message, specifying
    * the command.
    * 
    * @param command the command
    * @param method name of the method in the implementation that raised the exception
    */
   public NotImplementedException notImplemented(MTextCommand command, String method)
   {
      // Builds, and does not throw, the exception: the English text uses command.toString(), and
      // the localized text formats key ERROR_NOT_IMPLEMENTED with {command, method} for
      // getLocale(). For method "handleBoxTop" the English text ends "is not implemented in method
      // handleBoxTop". A null command throws NullPointerException from toString() before the
      // exception exists.
      return new NotImplementedException("Handling of command " + command.toString()
         + " is not implemented in method " + method, Localizator.formatMessage(getLocale(),
         "ERROR_NOT_IMPLEMENTED", new Object[] { command, method }));
   }

   /**
    * Throws a NotImplementedException with a localized error message, specifying the
    * command.
    * 
    * @param command the command
    * @param method name of the method in the implementation that raised the exception
    */
   void notImplementedError(MTextCommand command, String method)
      throws NotImplementedException
   {
      // Throws only what notImplemented returns. Because notImplemented is public and overridable,
      // a subclass that returns null there turns every throwing default in this class into a
      // silent no-op.
      NotImplementedException exception = notImplemented(command, method);
      if (exception != null)
         throw exception;
   }

   /**
    * Returns a check message when a value is detected as invalid.
    * 
    * @param variable the variable
    * @param value the value
    * @param checkType how the value has been checked
    * @return the check message or <code>null</code> when no error was detected
    */
   MTextFormatInvalidVariableValue checkVariableValue(VariableName variable, String value,
         ModelErrorType checkType, int documentPosition,
         MTextDocumentReaderConfiguration configuration)
   {

      // The three results stay null unless a case below detects a bad value; a failing case sets
      // all three together.
      String error = null;
      String localizedError = null;
      MTextFormattingErrorType errorId = null;

      // Only idents 3, 4, 5, 6, 7, 9 and 10 have cases. Any other ident skips the switch, leaves
      // the results null and makes the method return null, meaning no error.
      switch (checkType.getIdent())
      {
      case 3: // mandatory value
         // Uses length() without trim, so a value of only spaces counts as set. A null value
         // throws NullPointerException here and in every case below.
         if (value.length() == 0)
         {
            Object[] msgParams = new Object[] { variable.toMTextString() };
            error = MessageFormat.format("Variable {0} must be set.", msgParams);
            localizedError = Localizator.formatMessage(getLocale(), "CHK_MANDATORY_ERROR",
               msgParams);
            errorId = MTextFormattingErrorType.INVALID_VARIABLE_VALUE_MANDATORY;
         }
         break;

      case 4: // date in the configured date format
         // Blank or whitespace-only values skip the date test and pass. Only the mandatory case
         // rejects an empty value, so a check needs both to require a valid date.
         if (value.trim().length() > 0)
         {
            try
            {
               // Converts the configured global date format on each call. Only ParseException is
               // caught, so any other failure from the conversion or parse reaches the caller.
               MTextDateFormat df = MTextDateFormat.fromDateFormat(configuration.getGlobalSettings()
                  .getDateFormat());
               df.parseDate(value);
            }
            catch (ParseException e)
            {
               Object[] msgParams = new Object[] { variable.toMTextString(), value };
               error = MessageFormat.format("Variable {0} is not a valid date ({1})", msgParams);
               localizedError = Localizator.formatMessage(getLocale(), "CHK_DATE_ERROR", msgParams);
               errorId = MTextFormattingErrorType.INVALID_VARIABLE_VALUE_DATE;
            }
         }
         break;

      case 5: // ISO date
         if (value.trim().length() > 0)
         {
            try
            {
               // Uses the fixed MTextDateFormat.ISO pattern, so this case does not depend on the
               // configuration's date format.
               MTextDateFormat.ISO.parseDate(value);
            }
            catch (ParseException e)
            {
               Object[] msgParams = new Object[] { variable.toMTextString(), value };
               error = MessageFormat.format("Variable {0} is not a valid date in iso format ({1})",
                  msgParams);
               localizedError = Localizator.formatMessage(getLocale(), "CHK_EURODATE_ERROR",
                  msgParams);
               errorId = MTextFormattingErrorType.INVALID_VARIABLE_VALUE_EURO_DATE;
            }
         }
         break;

      case 6: // numeric without decimals
         if (value.trim().length() > 0)
         {
            try
            {
               // Parses with the document position and configuration. A value that parses but has
               // decimals is turned into a NumberFormatException, so it lands in the same catch as
               // an unparsable value and yields INVALID_VARIABLE_VALUE_NUMERIC.
               MTextNumber number = MTextNumber.fromString(value, documentPosition, configuration);
               // numbers with decimals are rejected
               if (number.decimals() > 0)
                  throw new NumberFormatException();
            }
            catch (NumberFormatException e)
            {
               Object[] msgParams = new Object[] { variable.toMTextString(), value };
               error = MessageFormat.format("Variable {0} is not numeric ({1})", msgParams);
               localizedError = Localizator.formatMessage(getLocale(), "CHK_NUMERIC_ERROR",
                  msgParams);
               errorId = MTextFormattingErrorType.INVALID_VARIABLE_VALUE_NUMERIC;
            }
         }
         break;

      case 7: // arithmetic
         if (value.trim().length() > 0)
         {
            try
            {
               // Unlike the numeric case, decimals are allowed here; only a NumberFormatException
               // from parsing marks the value as invalid.
               MTextNumber.fromString(value, documentPosition, configuration);
            }
            catch (NumberFormatException e)
            {
               Object[] msgParams = new Object[] { variable.toMTextString(), value };
               error = MessageFormat.format("Variable {0} is not arithmetic ({1})", msgParams);
               localizedError = Localizator.formatMessage(getLocale(), "CHK_ARITHMETIC_ERROR",
                  msgParams);
               errorId = MTextFormattingErrorType.INVALID_VARIABLE_VALUE_ARITHMETIC;
            }
         }
         break;

      case 9: // destination name
         // There is no blank-value skip in this case, so every value, including an empty one, is
         // tested against getAvailableDestinationNames() by exact contains().
         if (!configuration.getAvailableDestinationNames().contains(value))
         {
            Object[] msgParams = new Object[] { variable.toMTextString(), value };
            error = MessageFormat.format("Variable {0} is not a valid destination name ({1})",
               msgParams);
            localizedError = Localizator.formatMessage(getLocale(), "CHK_PRINTER_NAME_ERROR",
               msgParams);
            errorId = MTextFormattingErrorType.INVALID_VARIABLE_VALUE_PRINTER;
         }
         break;

      case 10: // time in the configured date format
         if (value.trim().length() > 0)
         {
            try
            {
               MTextDateFormat df = MTextDateFormat.fromDateFormat(configuration.getGlobalSettings()
                  .getDateFormat());
               // Uses the same configured date format as the date case but calls parseTime, so a
               // value has to match the format's time part.
               df.parseTime(value);
            }
            catch (ParseException e)
            {
               Object[] msgParams = new Object[] { variable.toMTextString(), value };
               error = MessageFormat.format("Variable {0} is not a valid time ({1})", msgParams);
               localizedError = Localizator.formatMessage(getLocale(), "CHK_TIME_ERROR", msgParams);
               errorId = MTextFormattingErrorType.INVALID_VARIABLE_VALUE_TIME;
            }
         }
         break;
      }

      // Requires both localizedError and errorId. If Localizator.formatMessage returned null, a
      // failed check would still yield null here, which callers read as a valid value.
      if (localizedError != null && errorId != null)
      {
         return new MTextFormatInvalidVariableValue(errorId, variable, error,
            localizedError);
      }
      else
         return null;
   }

   /**
    * Returns true at the first SimpleDateFormat time pattern letter it finds, scanning plain
    * characters without regard to quotes. "HH:mm" is true at index 0 and "dd.MM.yyyy" is false.
    * Letters inside quoted literal text also count, so the 'a' of "'at'" makes a pattern a time
    * format.
    */
   public static boolean isTimeFormat(String format)
   {
      for (int i = 0; i < format.length(); i++)
      {
         switch (format.charAt(i))
         {
         case 'a':
         case 'k':
         case 'K':
         case 'h':
         case 'H':
         case 'm':
         case 's':
         case 'S':
         case 'z':
         case 'Z':
         case 'X':
            return true;
         }
      }
      return false;
   }

   /**
    * Same scan with the date pattern letters: "dd.MM.yyyy" is true at index 0, "HH:mm" is false,
    * and "dd.MM.yyyy HH:mm" is true for both this and isTimeFormat.
    */
   public static boolean isDateFormat(String format)
   {
      for (int i = 0; i < format.length(); i++)
      {
         switch (format.charAt(i))
         {
         case 'G':
         case 'y':
         case 'W':
         case 'w':
         case 'D':
         case 'd':
         case 'F':
         case 'E':
         case 'u':
         case 'L':
         case 'M':
         case 'Y':
            return true;
         }
      }
      return false;
   }

   MTextFormatInvalidVariableValue checkVariableDateFormatValue(VariableName variable,
         String value, String dateFormat, int documentPosition,
         MTextDocumentReaderConfiguration configuration)
   {

      // Blank or whitespace-only values pass without parsing, as in the type-based checks.
      if (value.trim().length() > 0)
      {
         // A new SimpleDateFormat is built for each call with the default locale and lenient
         // parsing, so an out-of-range day rolls over instead of failing. An invalid pattern
         // throws IllegalArgumentException, which is not caught here.
         SimpleDateFormat df = new SimpleDateFormat(dateFormat);
         ParsePosition pos = new ParsePosition(0);
         Date result = df.parse(value, pos);
         // parse(String, ParsePosition) returns null and sets the error index on failure. The
         // index test also rejects trailing text: with "HH:mm", the value "12:30xyz" stops at
         // index 5 while its length is 8, so it fails.
         if (result == null || pos.getErrorIndex() > -1 || pos.getIndex() < value.length())
         {
            Object[] msgParams = new Object[] { variable.toMTextString(), dateFormat, value };
            // check for date or time format
            boolean time = isTimeFormat(dateFormat);
            boolean date = isDateFormat(dateFormat);

            // Picks the message key by pattern letters: time and date letters give
            // CHK_DATETIME_FORMAT_ERROR, time only gives CHK_TIME_FORMAT_ERROR, and anything else,
            // including a pattern with neither, gives CHK_DATE_FORMAT_ERROR. "HH:mm" yields the
            // time key.
            String message = time ? date ? "CHK_DATETIME_FORMAT_ERROR" : "CHK_TIME_FORMAT_ERROR"
               : "CHK_DATE_FORMAT_ERROR";

            String error = MessageFormat.format(
               "Variable {0} is not in the expected date/time format \"{1}\". Current value is \"{2}\".",
               msgParams);
            String localizedError = Localizator.formatMessage(getLocale(), message, msgParams);
            // The error type is INVALID_VARIABLE_VALUE_DATE for every pattern; only the localized
            // key above tells date, time and date-time failures apart.
            return new MTextFormatInvalidVariableValue(
               MTextFormattingErrorType.INVALID_VARIABLE_VALUE_DATE, variable, error,
               localizedError);
         }
      }
      return null;
   }

   /**
    * Returns a check message when a value is detected as invalid.
    * 
    * @param variable the variable
    * @param value the value
    * @param allowedValues list of allowed values
    * @return the check message or <code>null</code> when no error was detected
    */
   MTextFormatInvalidVariableValue checkVariableValue(VariableName variable, String value,
         String[] allowedValues)
   {

      // An empty value is accepted without looking at the list. Matching below uses equals, so it
      // is exact and case-sensitive and does not trim the value.
      if (value.length() == 0)
         return null;

      for (int i = 0; i < allowedValues.length; i++)
      {
         if (value.equals(allowedValues[i]))
            return null;
      }

      // Joins the allowed values with commas and no spaces: {"A","B"} becomes "A,B". This runs
      // only after no entry matched.
      StringBuffer allowed = new StringBuffer();
      for (int i = 0; i < allowedValues.length; i++)
      {
         if (i > 0)
            allowed.append(',');
         allowed.append(allowedValues[i]);
      }
      // The StringBuffer itself is a message argument; MessageFormat formats it through
      // toString().
      Object[] msgParams = new Object[] { variable.toMTextString(), allowed, value };
      String localizedError = Localizator.formatMessage(getLocale(), "CHK_VALUES_ERROR", msgParams);
      String error = MessageFormat.format(
         "Invalid value of variable {0}, allowed values: {1}, " + "current value \"{2}\"",
         msgParams);

      return new MTextFormatInvalidVariableValue(MTextFormattingErrorType.INVALID_VARIABLE_VALUE_LIST,
         variable, error, localizedError);
   }

   /**
    * Returns a check message when a value is detected as invalid.
    * 
    * @param variable the variable
    * @param value the value
    * @param maxLength maximum length that is allowed for the variable value
    * @return the check message or <code>null</code> when no error was detected
    */
   MTextFormatInvalidVariableValue checkVariableValue(VariableName variable, String value,
         int maxLength)
   {

      // Compares String.length(), which counts UTF-16 units. With maxLength 5, "abcde" passes and
      // "abcdef" fails.
      if (value.length() <= maxLength)
         return null;

      // maxLength is boxed to an Integer, so MessageFormat formats it as a number using the
      // default locale's grouping: 1000 may print as "1,000".
      Object[] msgParams = new Object[] { variable.toMTextString(), maxLength, value };
      String localizedError = Localizator.formatMessage(getLocale(), "CHK_MAXLEN_ERROR", msgParams);
      String error = MessageFormat.format(
         "Variable {0} may contain only up to {1} characters. Current value is \"{2}\"", msgParams);

      return new MTextFormatInvalidVariableValue(MTextFormattingErrorType.INVALID_VARIABLE_LENGTH, variable, error,
         localizedError);
   }

/**
 * The two page position handlers throw with OCL, like the page-control handlers above, and their
 * offsets are not read.
 */
@Override
public void handleOclPageControlPagePosX(int offsetX) throws MTextFormatException {
	notImplementedError(MTextCommand.OCL, "handleOclPageControlTextOffsetX");
	
}

@Override
public void handleOclPageControlPagePosY(int offsetY) throws MTextFormatException {
	notImplementedError(MTextCommand.OCL, "handleOclPageControlTextOffsetX");
	
}

	/**
	 * An empty body, so debug messages at every level are dropped unless a subclass overrides it.
	 */
	public void handleDebug(IDebugger.MessageLevel level, String message) throws MTextFormatException {
		
	}

	/**
	 * Throws, so an ERR command reaching a handler without an override raises a
	 * NotImplementedException instead of reporting the given message.
	 */
	public void handleErr(String message) throws MTextFormatException {
		notImplementedError(MTextCommand.TOP, "handleTopInline");
	}
	
	/**
	 * handleFixMe and handleToDo have empty bodies, so both message kinds are discarded by
	 * default.
	 */
	public void handleFixMe(String message) {
	}
	public void handleToDo(String message) {	
	}

	/**
	 * Returns null rather than an empty map; code using this result must test for null before
	 * looking up an alias.
	 */
	public Map<String, String> getDestinationFontNameAliases()
	{
		return null;
	}

	/**
	 * handleModel and handleWatermark do nothing by default, so their arguments are dropped
	 * without error.
	 */
	public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType,
			String title, boolean staticModel)
	{
	}

	public void handleWatermark(String model, int top, int left, WatermarkLayerType layer)
			throws MTextFormatException
	{
	}

	/**
	 * Throws with SECTION; the property values are not read.
	 */
	public void handleSection(PropertyValues props)
	{
		notImplementedError(MTextCommand.SECTION, "handleSection");
	}

	/**
	 * The plain-text, inline start/end, style-info and field-type handlers from here through
	 * handleFieldType have empty bodies, so these commands pass through a default handler without
	 * effect.
	 */
	public void handlePlainText(boolean start)
	{
		
	}

	public void handleInlineStart(String modelName, String params)
	{
		
	}

	public void handleInlineEnd()
	{
		
	}

	public void handleDscGuiStyleInfo(String styleName, StyleDisplayInfo displayInfo, boolean visible) throws MTextFormatException
	{
		
	}

	/**
	 * Throws with IMAGE; the name, properties and id are not read.
	 */
	public void handleImage(String name, ImagePropertyMap props, String id) throws MTextFormatException
	{
		notImplementedError(MTextCommand.IMAGE, "handleImage");
		
	}

	public void handleFieldType(String fieldTypeName, String[] readerGroups, String[] writerGroups, String[] denyReadGroups, String[] denyWriteGroups)
	{
		
	}

	/**
	 * handleInsertionPointStart and handleInsertionPointEnd both report IP and must be overridden
	 * together.
	 */
	public void handleInsertionPointStart(String insertionPointSource, String command)
	{
		notImplementedError(MTextCommand.IP, "handleInsertionPointStart");
		
	}

	public void handleInsertionPointEnd()
	{
		notImplementedError(MTextCommand.IP, "handleInsertionPointEnd");
	}

	/**
	 * The separator and expression are not evaluated; nothing is assigned to the target.
	 */
	public void handleSplit(VariableName target, String separator, String expression)
	{
		notImplementedError(MTextCommand.SPLIT, "handleSplit");
	}

	/**
	 * handleSwitch, handleCase and handleCaseDefault each throw, so a subclass that supports
	 * switch blocks has to override all three.
	 */
	public void handleCase(String[] value) throws MTextFormatException
	{
		notImplementedError(MTextCommand.CASE, "handleCase");
	}

	public void handleCaseDefault() throws MTextFormatException
	{
		notImplementedError(MTextCommand.CASE_DEFAULT, "handleCaseDefault");
	}

	public void handleSwitch(SwitchCondition condition) throws MTextFormatException
	{
		notImplementedError(MTextCommand.SWITCH, "handleSwitch");
	}

	/**
	 * The layout and parent names and the properties are ignored before the exception.
	 */
	public void handleLayout(String layoutName, String parentLayoutName, PropertyValues properties)
	{
		notImplementedError(MTextCommand.LAYOUT, "handleLayout");
	}

	/**
	 * handleSetContentStart and handleSetContentEnd throw separately with SETCONTENT.
	 */
	public void handleSetContentStart(VariableName targetVar)
	{
		notImplementedError(MTextCommand.SETCONTENT, "handleSetContentStart");
	}

	public void handleSetContentEnd()
	{
		notImplementedError(MTextCommand.SETCONTENT, "handleSetContentEnd");
	}
	
	/**
	 * Wraps the string from resolveVariables(command, commandLine) in an EditSet.ResolveResult,
	 * with null as the second argument and true as the third. Any MTextFormatException from
	 * resolveVariables propagates unchanged.
	 */
	public EditSet.ResolveResult preprocessResolveVariables(MTextCommand command, String commandLine)
			throws MTextFormatException
	{
		// default implementation
		EditSet.ResolveResult result = new EditSet.ResolveResult(resolveVariables(command, commandLine), null, true);
		return result;
	}

	/**
	 * All three Boolean options may be null; none is read.
	 */
	public void handleDoneModelOptions(Boolean saveFormatEditor, Boolean closeFormatEditor, Boolean performValidation)
	{
		// This command is simply ignored
	}

	/**
	 * Returns the currently active locale. Default implementation uses
	 * {@link Localizator#getLocale()}.
	 * 
	 * @return the locale
	 */
	protected Locale getLocale() {
		// notImplemented and every check method ask for this locale when formatting, so an
		// override switches all localized messages from this class at once.
		return Localizator.getLocale();
	}

	/**
	 * handleFormField and handleForm both throw; the property maps are not read, so null maps
	 * behave the same as filled ones.
	 */
	public void handleFormField(FormFieldControlType controlType, Map<FormFieldProperty, Object> properties) 
	{
		notImplementedError(MTextCommand.FORMFIELD, "handleFormField");
		
	}

	public void handleForm(Map<FormFieldProperty, Object> properties) 
	{
		notImplementedError(MTextCommand.FORM, "handleForm");
		
	}

	/**
	 * handleNoteStart and handleNoteEnd report NOTE and must be overridden together for notes to
	 * be handled.
	 */
	public void handleNoteStart(NoteType type, String name, String groupName)
	{
		notImplementedError(MTextCommand.NOTE, "handleNoteStart");
	}

	public void handleNoteEnd()
	{
		notImplementedError(MTextCommand.NOTE, "handleNoteEnd");
	}

	/**
	 * The script resource and provider are dropped without error by default.
	 */
	public void handleJS(String scriptResourceName, VariableName scriptProvider)
	{
		// ignored
	}

	/**
	 * The Boolean flag may be null; the default throws with IMG before reading it.
	 */
	public void handleImgProcessCancel(Boolean processCancel) throws MTextFormatException 
	{
		notImplementedError(MTextCommand.IMG, "handleImgProcessCancel");
	}

}
