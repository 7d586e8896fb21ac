package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import java.util.ArrayList;

public class MTextDocumentSyntaxParser {

  /**
   * The fallback second value for COL 1, which is 32 mtext units converted to twips.
   */
  public static final int DEFAULT_COLUMN_WIDTH = Constants.mtextToTwipsX(32,
      true);

  private final MTextDocumentSyntaxHandler mHandler;

  protected final CommandParameterParser mParamParser = new CommandParameterParser();

  /**
   * Support level of the last parsed command.
   */
  private MTextCommandSupportLevel mLastSupportLevel;

  private void parseBox(String originalLine) throws MTextFormatException {
    // The expression handed to handleBoxLine is cut from the unresolved line, so variables in it
    // reach the handler unexpanded. Lines of five characters or fewer give an empty expression.
    String expression = "";
    if (originalLine.length() > 5) {
      expression = originalLine.substring(5);
    }
    String line = mHandler.resolveVariables(MTextCommand.BOX, originalLine);
    mParamParser.reset(MTextCommand.BOX, originalLine, line, 5);
    String paramStr = mParamParser.nextParam(false);
    // A missing parameter is treated like a plain box line, not as an error.
    if (paramStr.length() == 0) {
      mHandler.handleBoxLine(expression);
      return;
    }
    final char c = paramStr.charAt(0);
    // A leading digit means a box-drawing line rather than a keyword. The raw expression is passed
    // on and the remaining parameters are not checked.
    if (c >= '0' && c <= '9') {
      mHandler.handleBoxLine(expression);
      return;
    }
    switch (c) {
    case 'A':
      if ("AUTO".equals(paramStr)) {
        mHandler.handleBoxAuto(true);
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    case 'B':
      if ("BOT".equals(paramStr)) {
        mHandler.handleBoxBot();
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    case 'C':
      if ("CHR".equals(paramStr)) {
        String boxChar1 = mParamParser.nextParam(true);
        if (boxChar1.length() != 1) {
          throw invalidParameter(MTextCommand.BOX, originalLine, boxChar1,
              mParamParser.getLastTokenOffset(),
              ParserTokenType.SINGLE_CHARACTER);
        }
        char c1 = boxChar1.charAt(0);
        String boxChar2 = mParamParser.nextParam(false);
        // The second box character is optional, and 0 means it was omitted. An empty first
        // character, or either character longer than one, is rejected.
        char c2 = 0;
        if (boxChar2.length() == 1) {
          c2 = boxChar2.charAt(0);
        } else if (boxChar2.length() != 0) {
          throw invalidParameter(MTextCommand.BOX, originalLine, boxChar2,
              mParamParser.getLastTokenOffset(),
              ParserTokenType.SINGLE_CHARACTER);
        }
        mHandler.handleBoxChr(c1, c2);
        // The limit of 3 covers CHR plus both characters. The other keywords allow only
        // themselves.
        checkTooManyParameters(originalLine, 3);
        return;
      }
      break;
    case 'E':
      if ("END".equals(paramStr)) {
        mHandler.handleBoxEnd();
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    case 'N':
      if ("NOAUTO".equals(paramStr)) {
        mHandler.handleBoxAuto(false);
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    case 'T':
      if ("TOP".equals(paramStr)) {
        mHandler.handleBoxTop();
        checkTooManyParameters(originalLine, 1);
        return;
      }
      break;
    }
    throw invalidParameter(
        MTextCommand.BOX,
        originalLine,
        paramStr,
        mParamParser.getLastTokenOffset(),
        ParserToken.create(ParserTokenType.KEYWORD_OR_INTEGER, new String[] {
            "END", "OUT", "BOT", "TOP",
            "CHR" }));
  }

  private void parseBsm(String originalLine) throws MTextFormatException {
    // format: BSM [<s>] <name> or [#<pt> [BOT] [NOM] [ON|OFF]]
    String line = mHandler.resolveVariables(MTextCommand.BSM, originalLine);
    mParamParser.reset(MTextCommand.BSM, originalLine, line, 5);
    String param = mParamParser.nextAposParam(false);
    String streamParam = null, onOffParam = null;
    boolean noMetadataUpdate = false;
    // An optional leading "S" or "F" stream marker is consumed before the real parameter is read.
    if ("S".equals(param) || "F".equals(param)) {
      streamParam = param;
      param = mParamParser.nextAposParam(false);
    }
    if (param.startsWith("#")) {
      boolean bottom = false;// default when omitted
      // Options after a "#" parameter may appear in any order. Empty tokens are skipped, and if
      // both ON and OFF are given the last one wins.
      while (mParamParser.hasMore()) {
        String optParam = mParamParser.nextParam(false);
        if (optParam.length() > 0) {
          if ("BOT".equals(optParam)) {
            bottom = true;
          } else if ("NOM".equals(optParam)) {
            noMetadataUpdate = true;
          } else if ("ON".equals(optParam) || "OFF".equals(optParam)) {
            onOffParam = optParam;
          } else {
            throw invalidParameter(MTextCommand.BSM, originalLine, optParam,
                mParamParser.getLastTokenOffset(), new String[] { "BOT", "ON",
                    "OFF" });
          }
        }
      }
      mHandler
          .handleBsm(param, bottom, noMetadataUpdate, streamParam, onOffParam);
    } else if (param.length() == 0) {
      // An empty parameter reaches the handler with an empty name and no bottom flag.
      // noMetadataUpdate is always false here, but a stream marker is still passed on.
      mHandler.handleBsm("", false, noMetadataUpdate, streamParam, onOffParam);
    } else {
      // Any other parameter that does not start with "#" is rejected.
      throw invalidParameter(MTextCommand.BSM, originalLine, param,
          mParamParser.getLastTokenOffset(), ParserTokenType.MODEL_NAME);
    }
  }

  private void parseCen(String originalLine) throws MTextFormatException {
    // format: CEN <pos>|<end>
    String line = mHandler.resolveVariables(MTextCommand.CEN, originalLine);
    mParamParser.reset(MTextCommand.CEN, originalLine, line, 5);
    String paramStr = mParamParser.nextParam(false);
    // "0" is accepted as a synonym for END.
    if ("END".equals(paramStr) || "0".equals(paramStr)) {
      mHandler.handleCenEnd();
      checkTooManyParameters(originalLine, 1);
    } else {
      // Integer.MIN_VALUE is handed on when no position is given, so the handler can tell
      // "omitted" apart from any value that was written.
      int centerPosition = Integer.MIN_VALUE;
      if (paramStr.length() > 0) {
        try {
          centerPosition = Integer.parseInt(paramStr);
        } catch (NumberFormatException nfe) {
          throw invalidNumericParameter(MTextCommand.CEN, originalLine,
              paramStr, mParamParser.getLastTokenOffset());
        }
      }
      mHandler.handleCen(centerPosition);
      checkTooManyParameters(originalLine, 1);
    }
  }

  private void parseClm(String originalLine) throws MTextFormatException {
    // Format: CLM 1 <additional columns all optional>|CLM BREAK
    String line = mHandler.resolveVariables(MTextCommand.CLM, originalLine);
    mParamParser.reset(MTextCommand.CLM, originalLine, line, 5);
    String paramStr = mParamParser.nextParam(true);
    // BREAK is matched case-insensitively, while "1" must match exactly.
    if ("BREAK".equalsIgnoreCase(paramStr)) {
      mHandler.handleClmBreak();
      checkTooManyParameters(originalLine, 1);
      return;
    }
    // mark as deprecated
    mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
    if (!"1".equals(paramStr)) {
      throw invalidParameter(MTextCommand.CLM, originalLine, paramStr,
          mParamParser.getLastTokenOffset(), "1");
    }
    ArrayList<Double> columns = new ArrayList<Double>();
    while (mParamParser.hasMore()) {
      // A missing value comes back as Integer.MIN_VALUE. Together with zero and negative values it
      // is dropped, so columnStarts may hold fewer entries than were written, or none.
      double value = mParamParser.nextNumericParam(Integer.MIN_VALUE, false);
      if (value > 0) {
        columns.add(value);
      }
    }
    int[] columnStarts = new int[columns.size()];
    for (int i = 0; i < columnStarts.length; i++) {
      columnStarts[i] = Constants.mtextToTwipsX(columns.get(i).doubleValue(),
          true);
    }
    mHandler.handleClm(columnStarts);
  }

  private void parseCloseTag(String originalLine, String tagName)
      throws MTextFormatException {
    // Tag names are case-sensitive. Unknown tags are ignored without an error.
    if ("T".equals(tagName)) {
      mHandler.handleTableEnd();
    } else if ("TR".equals(tagName)) {
      mHandler.handleTableRowEnd();
    } else if ("TD".equals(tagName)) {
      mHandler.handleTableCellEnd();
    } else if ("TX".equals(tagName)) {
      mHandler.handleTableExtraEnd();
    }
  }

  private void parseCol(String originalLine) throws MTextFormatException {
    // format:
    // COL 1 <pos> <size>
    // COL 2 <pos>
    String line = mHandler.resolveVariables(MTextCommand.COL, originalLine);
    mParamParser.reset(MTextCommand.COL, originalLine, line, 5);
    String paramStr = mParamParser.nextParam(true);
    if ("1".equals(paramStr)) {
      int[] columnStarts = new int[2];
      columnStarts[0] = Constants.mtextToTwipsX(
          mParamParser.nextIntParam(1, true), true);
      int val2 = mParamParser.nextIntParam(Integer.MIN_VALUE, false);
      boolean manualColumnBreak;
      // A missing or non-positive second value falls back to DEFAULT_COLUMN_WIDTH and switches to
      // manual column breaks.
      if (val2 > 0) {
        columnStarts[1] = Constants.mtextToTwipsX(val2, true);
        manualColumnBreak = false;
      } else {
        columnStarts[1] = DEFAULT_COLUMN_WIDTH;
        manualColumnBreak = true;
      }
      mHandler.handleCol(manualColumnBreak, columnStarts);
      checkTooManyParameters(originalLine, 3);
    } else if ("2".equals(paramStr)) {
      int columnStart = Constants.mtextToTwipsX(
          mParamParser.nextIntParam(1, true), true);
      mHandler.handleCol2(columnStart);
      checkTooManyParameters(originalLine, 2);
    } else {
      throw invalidParameter(MTextCommand.COL, originalLine, paramStr,
          mParamParser.getLastTokenOffset(), new String[] { "1", "2" });
    }
  }

  private void parseCom(String originalLine) throws MTextFormatException {
    // Format: COM <ON|OFF>
    String line = mHandler.resolveVariables(MTextCommand.COM, originalLine);
    mParamParser.reset(MTextCommand.COM, originalLine, line, 5);
    String param = mParamParser.nextParam(true);
    if ("OFF".equals(param)) {
      mHandler.handleCom(false);
    } else if ("ON".equals(param)) {
      mHandler.handleCom(true);
    } else {
      throw invalidParameter(MTextCommand.COM, originalLine, param,
          mParamParser.getLastTokenOffset(), new String[] { "ON", "OFF" });
    }
    // Reached only after ON or OFF, since any other value throws first.
    checkTooManyParameters(originalLine, 1);
  }

  private void parseBase(String originalLine) throws MTextFormatException {
    String line = mHandler.resolveVariables(MTextCommand.BASE, originalLine);
    mParamParser.reset(MTextCommand.BASE, originalLine, line, 6);
    // The whole rest of the line, trimmed, is taken as the project name, so it is not split at
    // blanks.
    String paramStr = mParamParser.remaining().trim();
    try {
      FolderName base = FolderName.fromProjectName(paramStr);
      mHandler.handleBase(base);
    } catch (InvalidFolderNameException e) {
      // The error reports the whole resolved line as the offending token.
      throw invalidParameter(MTextCommand.BASE, originalLine, line, mParamParser.getLastTokenOffset(), ParserTokenType.PROJECT_NAME);
    }
  }

  /**
   * -1 marks a plain text line. Codes that have no case here, such as 116, are ignored without an
   * error.
   */
  void parseCommand(int cmd, String line) throws MTextFormatException {
    switch (cmd) {
    case -1:
      parseTextLine(line);
      break;
    case 1:
      parseAbs(line);
      break;
    case 2:
      parseAbstractSet(MTextCommand.ADA, line, false);
      break;
    case 3:
      parseAbstractSet(MTextCommand.ADD, line, true);
      break;
    case 4:
      parseAlias(line);
      break;
    case 5:
      parseCondition(MTextCommand.AND, line);
      break;
    case 6:
      parseCondition(MTextCommand.ANN, line);
      break;
    case 7:
      parseArc(line);
      break;
    case 8:
      parseBot(line);
      break;
    case 9:
      parseBox(line);
      break;
    case 10:
      parseBsm(line);
      break;
    case 11:
      parseCen(line);
      break;
    case 12:
      parseChk(line);
      break;
    case 13:
      parseClm(line);
      break;
    case 14:
      parseCol(line);
      break;
    case 15:
      parseCom(line);
      break;
    case 16:
      parseCon(line);
      break;
    case 17:
      parseCop(line);
      break;
    case 18:
      parseAbstractSet(MTextCommand.COS, line, false);
      break;
    case 19:
      parseAbstractSet(MTextCommand.CVR, line, false);
      break;
    case 20:
      parseDbl(line);
      break;
    case 21:
      parseDec(line);
      break;
    case 22:
      parseAbstractSet(MTextCommand.DIV, line, true);
      break;
    case 23:
      parseDsc(line);
      break;
    case 24:
      parseDup(line);
      break;
    case 25:
      parseEnd(line);
      break;
    case 26:
      parseEck(line);
      break;
    case 27:
      parseEls(line);
      break;
    case 28:
      parseEoj(line);
      break;
    case 29:
      parseEst(line);
      break;
    case 30:
      parseEtx(line);
      break;
    case 31:
      parseAbstractSet(MTextCommand.EXP, line, false);
      break;
    case 32:
      parseDeprecated(MTextCommand.FLG, line);
      break;
    case 33:
      parseFon(line);
      break;
    case 34:
      parseDeprecated(MTextCommand.FNT, line);
      break;
    case 35:
      parseFrm(line);
      break;
    case 36:
      parseFwd(line);
      break;
    case 37:
      parseGet(line);
      break;
    case 38:
      parseGot(line);
      break;
    case 39:
      parseGrf(line);
      break;
    case 40:
      parseHdr(line);
      break;
    case 41:
      parseHyp(line);
      break;
    case 42:
      parseCondition(MTextCommand.IF, line);
      break;
    case 43:
      parseCondition(MTextCommand.IFN, line);
      break;
    case 44:
      parseImg(line);
      break;
    case 45:
      parseInc(line);
      break;
    case 46:
      parseKey(line);
      break;
    case 47:
      parseLab(line);
      break;
    case 48:
      parseAbstractSet(MTextCommand.LEN, line, true);
      break;
    case 49:
      parseDeprecated(MTextCommand.LIB, line);
      break;
    case 50:
      parseLin(line);
      break;
    case 51:
      parseLoc(line);
      break;
    case 52:
      parseAbstractSet(MTextCommand.LOG, line, false);
      break;
    case 53:
      parseAbstractSet(MTextCommand.LOW, line, true);
      break;
    case 54:
      parseMax(line);
      break;
    case 55:
      parseDeprecated(MTextCommand.MNT, line);
      break;
    case 56:
      parseDeprecated(MTextCommand.MOD, line);
      break;
    case 57:
      parseMov(line);
      break;
    case 58:
      parseMsg(line);
      break;
    case 59:
      parseDeprecated(MTextCommand.MSK, line);
      break;
    case 60:
      parseAbstractSet(MTextCommand.MUL, line, true);
      break;
    case 61:
      parseNew(line);
      break;
    case 62:
      parseNgt(line);
      break;
    case 63:
      parseCondition(MTextCommand.NOT, line);
      break;
    case 64:
      parseOcl(line);
      break;
    case 65:
      parseCondition(MTextCommand.OR, line);
      break;
    case 66:
      parseCondition(MTextCommand.ORN, line);
      break;
    case 67:
      parsePag(line);
      break;
    case 68:
      parsePro(line);
      break;
    // These codes share one parser and are told apart by the command that getCommand resolves from
    // cmd.
    case 69:
    case 70:
    case 71:
    case 72:
    case 73:
    case 74:
    case 75:
    case 76:
    case 77:
      parsePan(line, MTextCommand.getCommand(cmd));
      break;
    case 78:
      parsePgm(MTextCommand.PGM, line);
      break;
    // These codes share one parser and are told apart by the command that getCommand resolves from
    // cmd.
    case 79:
    case 80:
    case 81:
    case 82:
    case 83:
    case 84:
    case 85:
    case 86:
    case 87:
      parsePnn(line, MTextCommand.getCommand(cmd));
      break;
    case 88:
      parsePos(line);
      break;
    case 89:
      parsePrt(line);
      break;
    case 90:
      parsePsz(line);
      break;
    case 91:
      parsePut(line);
      break;
    case 92:
      parsePwd(line);
      break;
    case 93:
      parsePwi(line);
      break;
    case 94:
      parseAbstractSet(MTextCommand.SET, line, true);
      break;
    case 95:
      parseAbstractSet(MTextCommand.SIN, line, false);
      break;
    case 96:
      parseSiz(line);
      break;
    case 97:
      parseSpc(line);
      break;
    case 98:
      parseAbstractSet(MTextCommand.SQR, line, false);
      break;
    case 99:
      parseStf(MTextCommand.STF, line);
      break;
    case 100:
      parseAbstractSet(MTextCommand.STG, line, true);
      break;
    case 101:
      parseStk(line);
      break;
    case 102:
      parseStf(MTextCommand.STR, line);
      break;
    case 103:
      parseAbstractSet(MTextCommand.SUB, line, true);
      break;
    case 104:
      parseSyn(line);
      break;
    case 105:
      parseTab(line);
      break;
    case 106:
      parseTop(line);
      break;
    case 107:
      parseTxt(line);
      break;
    case 108:
      parseAbstractSet(MTextCommand.UCT, line, false);
      break;
    case 109:
      parseXof(line);
      break;
    case 110:
      parseXon(line);
      break;
    case 111:
      parseXpl(line);
      break;
    case 112:
      parseDeprecated(MTextCommand.YOU, line);
      break;
    case 113:
      parseAbstractSet(MTextCommand.ZON, line, true);
      break;
    case 114:
      parseNdl(line);
      break;
    case 115:
      parseBase(line);
      break;
    case 117:
      parseTable(line);
      break;
    case 118:
      parseRow(line);
      break;
    case 119:
      parseCell(line);
      break;
    case 120:
      parsePar(line);
      break;
    case 121:
      parseStyle(line);
      break;
    case 122:
      parseDebug(line);
      break;
    case 123:
      parseTableHeaderFooter(line, true);
      break;
    case 124:
      parseFixMe(line);
      break;
    case 125:
      parseToDo(line);
      break;
    case 126:
      parseErr(line);
      break;
    case 127:
      parseGuiVariable(line);
      break;
    case 128:
      parseWhile(line);
      break;
    case 129:
      parseContinue(line);
      break;
    case 130:
      parseBreak(line);
      break;
    case 131:
      parseModel(line);
      break;
    case 132:
      parseForeach(line);
      break;
    case 133:
      parseWith(line);
      break;
    case 134:
      parseUses(line);
      break;
    case 135:
      parseTextFrame(line);
      break;
    case 136:
      parseCompatibility(line);
      break;
    case 137:
      parseWatermark(line);
      break;
    case 138:
      parseSerial(line);
      break;
    case 139:
      parseSection(line);
      break;
    case 140:
      parsePlainText(line);
      break;
    case 141:
      parseInline(line);
      break;
    case 142:
      parseImage(line);
      break;
    case 143:
      parseFieldType(line);
      break;
    case 144:
      parseInsertionPoint(line);
      break;
    case 145:
      parseSplit(line);
      break;
    case 146:
      parseSwitch(line);
      break;
    case 147:
      parseCase(line);
      break;
    case 148:
      parseCaseDefault(line);
      break;
    case 149:
      parseLayout(line);
      break;
    case 150:
      parseTableHeaderFooter(line, false);
      break;
    case 151:
      parseDoneModelOptions(line);
      break;
    case 152:
      parseSetContent(line);
      break;
    case 153:
      parseFormField(line);
      break;
    case 154:
      parseForm(line);
      break;
    case 155:
      parseAssign(line);
      break;
    case 156:
      parseJS(line);
      break;
    case 157:
      parseNote(line);
      break;
    case 158:
      parseFragment(line);
      break;
    case 159:
      parseXCaret(line);
      break;
    }
  }

  private void parseFragment(final String originalLine) {
    // Only system variables and data provider variables are allowed
    EditSet.resolveVariableNames(originalLine, new EditSet.VariableNameAction() {

      public void execute(String name, int linePosition) {
        VariableName varName = VariableName.newVariableName(name, null);
        if (varName.isSystemVariableName() || varName.isDataProviderName()) {
          return;
        }
        throw new MTextFormatException(
            MTextFormattingErrorType.INVALID_USAGE_OF_VARIABLE,
            "Variable used at unsupported place.",
            Localizator.formatMessage("INVALID_USAGE_OF_VARIABLE"));
      }
    });
    String line = mHandler.resolveVariables(MTextCommand.FRAGMENT, originalLine);
    ArrayList<String> fragments = new ArrayList<String>();
    // Parameters start one character past the command keyword, which skips its separating blank.
    mParamParser.reset(MTextCommand.FRAGMENT, originalLine, line, MTextCommand.FRAGMENT.getValue().length()+1);
    // FRAGMENT needs at least one name. Each remaining parameter, quoted or not, becomes one entry
    // in the order given.
    if (!mParamParser.hasMore()) {
      throw mParamParser.missingParameter();
    }
    while (mParamParser.hasMore()) {
      final String param = mParamParser.nextAposParam(false);
      fragments.add(param);
    }
    mHandler.handleFragment(fragments);
  }

  private void parseAssign(final String line) {
    mParamParser.reset(MTextCommand.ASSIGN, line);
    final String originalLine = mParamParser.getOriginalLine();
    VariableName targetVariable = mParamParser.nextTargetVariable();
    String expressionText = mParamParser.remaining();
    AssignExpressionParser parser = new AssignExpressionParser(line);
    int start = getPos();
    Expression exp = parser.parse();
    if (parser.mMulPos != null) {
      // insert a blank after each remembered "*" position
      StringBuilder modified = new StringBuilder(expressionText);
      // Walk the remembered "*" positions from last to first, so that each inserted blank only
      // shifts text after it and the earlier positions stay valid.
      for (int i = parser.mMulPos.size() - 1; i >= 0; i--) {
        // Turns an absolute line position into the index just after the "*" inside expressionText.
        // For example, with start 10 and a "*" at 14, pos is 5.
        int pos = parser.mMulPos.get(i) - start + 1;
        // Positions at or past the end of the text are skipped, and a blank is added only where
        // none is already present.
        if (pos < modified.length()) {
          if (modified.charAt(pos) != ' ') {
            modified.insert(pos, ' ');
          }
        }
      }
      expressionText = modified.toString();
    }
    // The parser works on the full line, but the stored original expression is the text after the
    // target variable, including any inserted blanks.
    exp.setOriginalExpression(expressionText);
    exp.setOriginalCommandLine(originalLine);
    // Anything left after the expression is rejected as an expected end of line.
    if (mParamParser.hasMore()) {
      throw invalidParameter(MTextCommand.ASSIGN, originalLine, mParamParser
          .remaining(), mParamParser.getPos(), ParserTokenType.EOL);
    }
    mHandler.handleAssign(targetVariable, exp);
  }

  private void parseSetContent(final String line) {
    mParamParser.reset(MTextCommand.SETCONTENT, line);
    String param = mParamParser.nextParam(true);
    // END is matched case-insensitively and closes the content block. Any other first parameter
    // opens a block for the variable that follows.
    if ("END".equalsIgnoreCase(param)) {
      mHandler.handleSetContentEnd();
    } else {
      final VariableName variableName = mParamParser.nextVariable();
      mHandler.handleSetContentStart(variableName);
    }
    // Only one parameter is allowed.
    checkTooManyParameters(line, 1);
  }
}
