package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import java.util.ArrayList;
import java.util.List;

public class MTextDocumentSyntaxParser
{
  /**
   * The names are lowercased once, so they can be matched with equals against tokens that have
   * already been lowercased.
   */
  private static final Object PAR_ID_LOWERCASE = "id".toLowerCase();
  private static final String SECTION_PAR_STYLE_LOWERCASE = "parStyle".toLowerCase();
  private static final String PARAM_VALIGN_LOWERCASE = "vAlign".toLowerCase();
  static final String PARAM_ANCHORY_LOWERCASE = "AnchorY".toLowerCase();
  static final String PARAM_ANCHORX_LOWERCASE = "AnchorX".toLowerCase();

  private final MTextDocumentSyntaxHandler mHandler;

  protected final CommandParameterParser mParamParser = new CommandParameterParser();


  private void parseNote(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.NOTE, originalLine);

    // Offsets count from after ".NOTE " (6 characters). The resolved line is parsed, while errors
    // point into the original line.
    mParamParser.reset(MTextCommand.NOTE, originalLine, line, ".NOTE".length()+1);
    String param = mParamParser.nextParam(true);

    if ("END".equalsIgnoreCase(param))
    {
      mHandler.handleNoteEnd();
      return;
    }

    if ("START".equalsIgnoreCase(param))
    {
      // Without parameters, START creates a foot note with automatic numbering and an empty id.
      NoteType type = NoteType.FOOT_NOTE;
      String number = "auto", id = "";

      while (mParamParser.hasMore())
      {
        param = mParamParser.nextEqDelimitedParam(false, true);
        if ("type".equalsIgnoreCase(param))
        {
          String typeString = mParamParser.nextAposParam(true);
          type = NoteType.fromString(typeString);
        }
        else
        if ("number".equalsIgnoreCase(param))
        {
          number = mParamParser.nextAposParam(true);
        }
        else
        if ("id".equalsIgnoreCase(param))
        {
          id = mParamParser.nextAposParam(true);
        }
        else
        {
          throw invalidParameter(MTextCommand.NOTE, originalLine, param, mParamParser.getLastTokenOffset(), new String[]{"type", "number", "id"});
        }
      }

      mHandler.handleNoteStart(type, number, id);
      return;
    }

    throw invalidParameter(MTextCommand.NOTE, originalLine, param, mParamParser.getLastTokenOffset(), new String[]{"START", "END"});
  }

  private void parseDoneModelOptions(String originalLine) {
    String line = mHandler.resolveVariables(MTextCommand.IP, originalLine);
    mParamParser.reset(MTextCommand.DONEMODELOPTIONS, originalLine, line, MTextCommand.DONEMODELOPTIONS.getValue().length()+1);
    // A null value means the option was not given. The handler gets true or false only for the
    // options that were actually present.
    Boolean performSave = null;
    Boolean performClose = null;
    Boolean validationWarning = null;
    while (mParamParser.hasMore()) {
      String param = mParamParser.nextEqDelimitedParam(false, true);
      if ("save".equalsIgnoreCase(param)) {
        performSave = mParamParser.nextBooleanParam(true, true);
      } else if ("close".equalsIgnoreCase(param)) {
        performClose = mParamParser.nextBooleanParam(true, true);
      } else if ("validationWarning".equalsIgnoreCase(param)) {
        validationWarning = mParamParser.nextBooleanParam(true, true);
      } else {
        throw invalidParameter(MTextCommand.DONEMODELOPTIONS, originalLine, param, mParamParser.getLastTokenOffset(), new String[]{"save", "close", "validationWarning"});
      }
    }
    mHandler.handleDoneModelOptions(performSave, performClose, validationWarning);
  }

  private void parseSplit(String line) {
    mParamParser.reset(MTextCommand.SPLIT, line, line, MTextCommand.SPLIT.getValue().length()+1);
    VariableName target = mParamParser.nextTargetVariable();
    String splitOn = mParamParser.nextAposParam(true);
    // No variables are resolved for SPLIT. Everything after the separator is passed on unchanged
    // as the value to split, spaces included.
    String value = mParamParser.remaining();
    mHandler.handleSplit(target, splitOn, value);
  }

  private void parseInsertionPoint(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.IP, originalLine);

    mParamParser.reset(MTextCommand.IP, originalLine, line, MTextCommand.IP.getValue().length()+1);
    String start = mParamParser.nextParam(true);

    if ("START".equalsIgnoreCase(start))
    {
      String definition = mParamParser.nextAposParam(true);
      // The handler receives the line after variables have been resolved, not the original line.
      mHandler.handleInsertionPointStart(definition, line);
      checkTooManyParameters(originalLine, 2);
    }
    else if ("END".equalsIgnoreCase(start))
    {
      mHandler.handleInsertionPointEnd();
      checkTooManyParameters(originalLine, 1);
    }
    else
    {
      throw invalidParameter(MTextCommand.IP, originalLine, start, mParamParser.getLastTokenOffset(), new String[]{"START", "END"});
    }
  }

  private void parseFieldType(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.FIELDTYPE, originalLine);

    mParamParser.reset(MTextCommand.FIELDTYPE, originalLine, line, MTextCommand.FIELDTYPE.getValue().length()+1);

    String fieldName = mParamParser.nextAposParam(true);

    List<String> readGroups = new ArrayList<String>();
    List<String> writeGroups = new ArrayList<String>();
    List<String> denyReadGroups = new ArrayList<String>();
    List<String> denyWriteGroups = new ArrayList<String>();

    while (mParamParser.hasMore())
    {
      String right = mParamParser.nextEqDelimitedParam(true, true); // e.g. "allowRead"...

      List<String> groups;
      if ("allowRead".equalsIgnoreCase(right))
      {
        groups = readGroups;
      }
      else if ("allowWrite".equalsIgnoreCase(right))
      {
        groups = writeGroups;
      }
      else if ("denyRead".equalsIgnoreCase(right))
      {
        groups = denyReadGroups;
      }
      else if ("denyWrite".equalsIgnoreCase(right))
      {
        groups = denyWriteGroups;
      }
      else
      {
        throw mParamParser.invalidToken(MTextCommand.FIELDTYPE, originalLine, right, new String[]{"allowRead", "allowWrite", "denyRead", "denyWrite"}, mParamParser.getLastTokenOffset());
      }

      // Each access clause must be followed by a parenthesised group list, such as allowRead(a b).
      if (mParamParser.nextChar() != '(')
      {
        throw invalidParameter(MTextCommand.FIELDTYPE, originalLine, mParamParser.nextParam(false), mParamParser.getLastTokenOffset(), "(");
      }

      mParamParser.skip();

      // Groups are read up to the closing bracket. The hasMore check ends the loop with an error
      // when the line runs out before a ')'.
      while (mParamParser.nextChar() != ')')
      {
        if (!mParamParser.hasMore())
        {
          throw invalidParameter(MTextCommand.FIELDTYPE, originalLine, mParamParser.nextParam(false), mParamParser.getLastTokenOffset(), ")");
        }

        String group = mParamParser.nextParamToRightBracket(true, true, true);
        // Repeating a clause adds more groups to the same list. An empty "()" leaves that list
        // empty, and the handler then gets a zero-length array.
        groups.add(group);
      }

      mParamParser.skip();
    }

    mHandler.handleFieldType(fieldName,
                             readGroups.toArray(new String[readGroups.size()]),
                             writeGroups.toArray(new String[writeGroups.size()]),
                             denyReadGroups.toArray(new String[denyReadGroups.size()]),
                             denyWriteGroups.toArray(new String[denyWriteGroups.size()]));
  }

  private void parseInline(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.INLINE, originalLine);

    mParamParser.reset(MTextCommand.INLINE, originalLine, line, MTextCommand.INLINE.getValue().length()+1);
    String param = mParamParser.nextParam(true);

    // START and END are matched case-sensitively here.
    if ("START".equals(param))
    {
      String values = null;
      String modelName = null;
      while (mParamParser.hasMore()) {
        param = mParamParser.nextEqDelimitedParam(false, true);
        if ("values".equalsIgnoreCase(param)) {
          // "values" takes the rest of the line verbatim and ends the loop, so it has to come
          // last. Parameters other than "values" and "name" are skipped without an error.
          values = mParamParser.remaining();
          break;
        }
        else if ("name".equals(param)) {
          modelName = mParamParser.nextAposParam(true);
        }
      }
      mHandler.handleInlineStart(modelName, values);
    }
    else if ("END".equals(param))
    {
      mHandler.handleInlineEnd();
    }
    else
    {
      throw invalidParameter(MTextCommand.INLINE, line, param, mParamParser.getLastTokenOffset(), new String[]{"START", "END"});
    }
  }

  TextFramePropertiesParseResult parseTextFrameProperties(String line) {
    TextFramePropertiesParseResult result = new TextFramePropertiesParseResult();

    Anchor.Horizontal anchorX = Anchor.Horizontal.ABSOLUTE;
    Anchor.Vertical anchorY = Anchor.Vertical.ABSOLUTE;
    int top = 0;
    int left = 0;
    // -1: automatic width, 0: width of the parent
    int width = -1;
    // Integer.MIN_VALUE: no height given
    int height = Integer.MIN_VALUE;
    VerticalAlignment valign = null;

    // Only the very first parameter can mark the command as a frame end. An "end" in any later
    // position falls through to the normal name checks.
    boolean first=true;
    if (!mParamParser.hasMore()) {
      // no params
    } else {
      while (mParamParser.hasMore()) {
        try {
          // The name is lowercased here, which is why the lowercase constants below can be
          // compared with equals.
          String next = mParamParser.nextEqDelimitedParam(true, false).toLowerCase();
          if (first && "end".equals(next)) {
            result.setFrameEnd(true);
            first = false;
            continue;
          }
          first = false;
          boolean accepted = false;
          // After "end", no parameter is accepted. Each one falls through to the error below that
          // expects end of line.
          if (result.isFrameEnd()) {
            // ignore
          } else {
            mParamParser.checkPassedEqualSign(next);
            // The switch on the first letter only narrows down the candidates. An unknown name, or
            // one that starts with a listed letter but matches no branch, leaves accepted false.
            switch (next.charAt(0)) {
              case 'w':
                if (CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE.equalsIgnoreCase(next)) {
                  // The offset of the parameter name is taken before its value is read, so a bad
                  // unit value is reported at the name.
                  int ofs = mParamParser.getLastTokenOffset();
                  String value = mParamParser.nextAposParam(true);
                  if ("auto".equalsIgnoreCase(value)) {
                    // The width is -1 for "auto" and 0 for "parent". Any other value is a measured
                    // width in MGRAF units.
                    width = -1;
                  } else if ("parent".equalsIgnoreCase(value)) {
                    width = 0;
                  } else {
                    width = mParamParser.parseUnitValue(line, next, ofs, value, Constants.MTextUnit.MGRAF);
                  }
                  accepted = true;
                }
                break;
              case 'h':
                if (CommandParameterParser.PARAM_FRAME_HEIGHT_LOWERCASE.equalsIgnoreCase(next)) {
                  height = mParamParser.parseUnitValue(line, next);
                  accepted = true;
                } else if ("horizontaloverflow".equalsIgnoreCase(next)) {
                  OverflowType overflowType = OverflowType.fromString(mParamParser.nextParam(true));
                  result.set(DocumentSectionProperty.TEXTFRAME_HORIZONTAL_OVERFLOW, overflowType);
                  accepted = true;
                }
                break;
              case 'v':
                if (PARAM_VALIGN_LOWERCASE.equals(next)) {
                  String value = mParamParser.nextParam(true);
                  valign = parseVAlign(line, value);
                  accepted = true;
                } else if ("verticaloverflow".equalsIgnoreCase(next)) {
                  OverflowType overflowType = OverflowType.fromString(mParamParser.nextParam(true));
                  result.set(DocumentSectionProperty.TEXTFRAME_VERTICAL_OVERFLOW, overflowType);
                  accepted = true;
                }
                break;
              case 'r':
                if ("Role".equalsIgnoreCase(next)) {
                  ElementRoleType role = getElementRoleParam(line, mParamParser);
                  result.set(DocumentSectionProperty.ROLE, role);
                  accepted = true;
                }
                break;
              case 't':
                if (CommandParameterParser.PARAM_TOP_LOWERCASE.equalsIgnoreCase(next)) {
                  top = mParamParser.parseUnitValue(line, next);
                  accepted = true;
                }
                break;
              case 'l':
                if (CommandParameterParser.PARAM_LEFT_LOWERCASE.equalsIgnoreCase(next)) {
                  left = mParamParser.parseUnitValue(line, next);
                  accepted = true;
                }
                break;
              case 'a':
                if (PARAM_ANCHORX_LOWERCASE.equals(next)) {
                  anchorX = parseHorizontalAnchor(line, mParamParser);
                  accepted = true;
                } else if (PARAM_ANCHORY_LOWERCASE.equals(next)) {
                  anchorY = parseVerticalAnchor(line, mParamParser);
                  accepted = true;
                }
                break;
              case 'p':
                if (SECTION_PAR_STYLE_LOWERCASE.equals(next)) {
                  result.set(DocumentSectionProperty.PARAGRAPH_STYLE, mParamParser.nextAposParam(true));
                  accepted = true;
                }
                break;
              case 'i':
                if (PAR_ID_LOWERCASE.equals(next)) {
                  result.set(DocumentSectionProperty.ID, mParamParser.nextAposParam(true));
                  accepted = true;
                }
                break;
              case 'f':
                if ("frameleft".equals(next)) {
                  Border frameLeft = mParamParser.parseBorder(line);
                  result.set(DocumentSectionProperty.FRAME_LEFT, frameLeft);
                  accepted = true;
                } else if ("frameright".equals(next)) {
                  Border frameRight = mParamParser.parseBorder(line);
                  result.set(DocumentSectionProperty.FRAME_RIGHT, frameRight);
                  accepted = true;
                } else if ("frametop".equals(next)) {
                  Border frameTop = mParamParser.parseBorder(line);
                  result.set(DocumentSectionProperty.FRAME_TOP, frameTop);
                  accepted = true;
                } else if ("framebottom".equals(next)) {
                  Border frameBottom = mParamParser.parseBorder(line);
                  result.set(DocumentSectionProperty.FRAME_BOTTOM, frameBottom);
                  accepted = true;
                } else if ("framebackgroundcolor".equals(next)) {
                  Color frameBackground = mParamParser.parseColor(MTextCommand.PAR, line, false);
                  result.set(DocumentSectionProperty.FRAME_BACKGROUND_COLOR, frameBackground);
                  accepted = true;
                }
                break;
            }
          }

          if (!accepted) {
            // The offset is captured before the value is skipped. The skip moves the parser to the
            // next parameter name, so parsing can go on after the error.
            int offset = mParamParser.getLastTokenOffset();
            mParamParser.skipRightEqPart();
            if (result.isFrameEnd()) {
              throw invalidParameter(mParamParser.getCommand(), line, next, offset, ParserTokenType.EOL);
            }
            else {
              throw invalidParameter(mParamParser.getCommand(), line, next, offset, new String[]{PARAM_ANCHORX_LOWERCASE, PARAM_ANCHORY_LOWERCASE, CommandParameterParser.PARAM_LEFT_LOWERCASE, CommandParameterParser.PARAM_TOP_LOWERCASE, CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE});
            }
          }

        } catch (MTextFormatException e) {
          result.addError(e);
        }
      }
    }

    // For a frame end, no anchor, position, width or alignment is set. Only properties set inside
    // the loop, which is none, would be present.
    if (result.isFrameEnd()) {
      // ignore all frame parameters for end command
    } else {
      result.set(DocumentSectionProperty.TEXTFRAME_ANCHOR, new Anchor(anchorX, anchorY));
      result.set(DocumentSectionProperty.TEXTFRAME_POSITION, new Point(left, top));
      result.set(DocumentSectionProperty.TEXTFRAME_WIDTH, width);
      // The height is stored only when one was given. The width, anchor, position and vertical
      // alignment are always stored, with their defaults if absent; the alignment may be null.
      if (height > Integer.MIN_VALUE) {
        result.set(DocumentSectionProperty.TEXTFRAME_HEIGHT, height);
      }
      result.set(DocumentSectionProperty.TEXTFRAME_VERTICAL_ALIGNMENT, valign);
    }

    return result;
  }

  private void parseTextFrame(String originalLine)
  {
    String line = mHandler.resolveVariables(MTextCommand.TEXTFRAME, originalLine);

    ParseIdResult res = parseId(line);

    // The reset comes after parseId, so parameter parsing starts just past ".TEXTFRAME " (offset
    // 11) on the resolved line, and error offsets refer to the original line.
    mParamParser.reset(MTextCommand.TEXTFRAME, originalLine, line, ".TEXTFRAME".length()+1);

    TextFramePropertiesParseResult props = parseTextFrameProperties(line);

    if (props.isFrameEnd()) {
      mHandler.handleTextFrameEnd();
    } else {
      // The handler runs before any collected error is rethrown, so a frame start or end is still
      // recorded even when some parameters were invalid.
      mHandler.handleTextFrame(props.getProperties(), res.mId);
    }

    // A single error is rethrown as it is. Several errors are wrapped together, so the caller sees
    // every bad parameter of the line at once.
    props.rethrow();
  }

  /**
   * This collects the frame properties, the end flag and any format errors from one line, so they
   * can be handled after the whole line has been parsed.
   */
  private static class TextFramePropertiesParseResult {
    private final PropertyValues mProperties = new PropertyValues();
    List<MTextFormatException> mErrors = new ArrayList<>();
    private boolean mFrameEnd;

    TextFramePropertiesParseResult() {
    }

    void rethrow() {
      if (mErrors.size() > 0) {
        if (mErrors.size() == 1) {
          throw mErrors.get(0);
        } else {
          throw new MultipleFormatExceptions(mErrors);
        }
      }
    }

    void addError(MTextFormatException e) {
      mErrors.add(e);
    }

    <T> void set(Property<T> property, T value) {
      mProperties.setValue(property, value, true);
    }

    PropertyValues getProperties() {
      return mProperties;
    }

    boolean isFrameEnd() {
      return mFrameEnd;
    }

    void setFrameEnd(boolean frameEnd) {
      mFrameEnd = frameEnd;
    }
  }

  private void parseWith(String originalLine)
  {
    mParamParser.reset(MTextCommand.WITH, originalLine, originalLine, ".WITH".length()+1);

    VariableName provider = parseProviderName(MTextCommand.WITH);
    String as = mParamParser.nextParam(false);

    final VariableName loopVariable;
    if (as.length() > 0)
    {
      if (!"AS".equalsIgnoreCase(as))
      {
        throw invalidParameter(MTextCommand.WITH, originalLine, as, mParamParser.getLastTokenOffset(), "AS");
      }

      loopVariable = parseProviderName(MTextCommand.WITH);
    }
    else
    {
      // Without "AS name", the loop variable defaults to $current.
      loopVariable = VariableName.newDataProviderName("$current");
    }

    mHandler.handleWith(provider, loopVariable);
    checkTooManyParameters(originalLine, 3);
  }

  private void parsePlainText(String line) {
    mParamParser.reset(MTextCommand.PLAINTEXT, line, line, ".PLAINTEXT".length()+1);
    String param = mParamParser.nextParam(false);

    // A missing parameter counts as START.
    if ("".equals(param) || "START".equals(param))
    {
      mHandler.handlePlainText(true);
    }
    else if ("END".equals(param))
    {
      mHandler.handlePlainText(false);
    }
    else
    {
      throw invalidParameter(MTextCommand.PLAINTEXT, line, param, mParamParser.getLastTokenOffset(), new String[]{"START", "END"});
    }
  }

  private VariableName parseProviderName(MTextCommand command) throws MTextFormatException {
    // A provider reference must start with '$'. Otherwise the next token is reported as the wrong
    // parameter.
    if (mParamParser.nextChar() != '$')
    {
      throw invalidParameter(command, mParamParser.getOriginalLine(), mParamParser.nextParam(false), mParamParser.getLastTokenOffset(), "$");
    }

    String result;
    try
    {
      result = mParamParser.nextDataProvider();
    }
    catch (CommandParameterParser.MissingRightBracketException e)
    {
      throw invalidParameter(command, mParamParser.getOriginalLine(), mParamParser.remaining(), mParamParser.getLastTokenOffset(), ")");
    }

    // A result of length 1 is the '$' alone, with no provider name after it.
    if (result.length() == 1)
    {
      throw invalidParameter(command, mParamParser.getOriginalLine(), mParamParser.remaining(), mParamParser.getLastTokenOffset(), ParserTokenType.DATA_PROVIDER_NAME);
    }

    // The part after the leading '$' is resolved only when it contains a '*'. Provider names
    // without one are kept verbatim.
    if (result.indexOf('*') > 0)
    {
      // resolve variables in data provider
      result = "$" + mHandler.resolveVariables(command, result.substring(1));
    }
    return VariableName.newDataProviderName(result);
  }

  private void parseForeach(String originalLine)
  {
    mParamParser.reset(MTextCommand.FOREACH, originalLine, originalLine, ".FOREACH".length()+1);

    VariableName provider = parseProviderName(MTextCommand.FOREACH);

    String as = mParamParser.nextParam(false);

    final VariableName loopVariable;
    if (as.length() > 0)
    {
      if (!"AS".equalsIgnoreCase(as))
      {
        throw invalidParameter(MTextCommand.FOREACH, originalLine, as, mParamParser.getLastTokenOffset(), "AS");
      }

      loopVariable = parseProviderName(MTextCommand.FOREACH);
    }
    else
    {
      loopVariable = VariableName.newDataProviderName("$current");
    }

    mHandler.handleForeach(provider, loopVariable);
    checkTooManyParameters(originalLine, 1);
  }

  private void parseSerial(String line) {
    mParamParser.reset(MTextCommand.SERIAL, line);

    VariableName provider = parseProviderName(MTextCommand.SERIAL);

    String as = mParamParser.nextParam(false);

    final VariableName loopVariable;
    if (as.length() > 0)
    {
      if (!"AS".equalsIgnoreCase(as))
      {
        throw invalidParameter(MTextCommand.SERIAL, line, as, mParamParser.getLastTokenOffset(), "AS");
      }

      loopVariable = parseProviderName(MTextCommand.SERIAL);
    }
    else
    {
      loopVariable = VariableName.newDataProviderName("$current");
    }

    mHandler.handleSerial(provider, loopVariable);
  }

  private UsesInstance parseUsesKind(String line) {
    // The kind is lowercased first, because the matching below only compares against lowercase
    // words.
    String usesKind = mParamParser.nextParam(true).toLowerCase();
    UsesInstance result = parseUsesInstanceKindFromString(usesKind);
    // A null result becomes a format error that lists the accepted kinds.
    if (result == null) {
      throw invalidParameter(mParamParser.getCommand(), line, usesKind, mParamParser.getLastTokenOffset(), new String[]{ "required", "optional", "owned" });
    } else {
      return result;
    }
  }

  /**
   * Returns null for anything other than "required", "optional" or "owned". The input must be a
   * non-empty lowercase string, since its first character is read straight away.
   */
  private static UsesInstance parseUsesInstanceKindFromString(String usesInstanceKind) {
    UsesInstance result = null;
    switch (usesInstanceKind.charAt(0)) {
      case 'r':
        if ("required".equals(usesInstanceKind)) {
          result = UsesInstance.REQUIRED;
        }
        break;
      case 'o':
        if ("optional".equals(usesInstanceKind)) {
          result = UsesInstance.OPTIONAL;
        } else if ("owned".equals(usesInstanceKind)) {
          result = UsesInstance.OWNED;
        }
        break;
    }
    return result;
  }

  /**
   * mId stays null when no id was given.
   */
  public static class ParseIdResult {
    String mId = null;
    String mRemainingParams;
  }
}
