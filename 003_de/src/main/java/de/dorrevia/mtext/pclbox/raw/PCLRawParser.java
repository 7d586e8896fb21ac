/*
 * Splits a printer job byte stream into PJL lines, PCL escape sequences and text, and HPGL
 * commands, and reports each unit to a handler callback. Each parseNext call handles one unit. It
 * first tests for the universal exit language sequence, then dispatches on the mode held by a raw
 * state manager, whose updater is given to the handler wrapper that every event passes through.
 * Three inner mode parsers share one input wrapper with pushback; they read ahead and push bytes
 * back when a lookahead does not match. With macro expansion enabled, events pass through a macro
 * manager that reaches this parser's state and input through an environment object. Malformed
 * input raises a PCLRawException, or for recoverable cases goes to a replaceable problem listener
 * as a warning.
 */
package de.dorrevia.mtext.pclbox.raw;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.exceptions.PCLRawException;
import de.dorrevia.mtext.pclbox.internal.common.FormatUtil;
import de.dorrevia.mtext.pclbox.raw.handlers.PCLMacroManager;
import de.dorrevia.mtext.pclbox.util.PCLCharsets;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one unit per parseNext call and implements PCLStateful by combining the state of the user
 * handler, the raw state manager and the macro manager.
 */
public final class PCLRawParser implements Closeable, PCLStateful {
  private static final Log mLog = LogFactory.getLog(PCLRawParser.class);

  private static final int FF = 0x0c;
  private static final int LF = 0x0a;
  private static final int CR = 0x0d;
  private static final int ESC = 0x1b;
  private static final int COMMA = 0x2c;
  private static final int SEMICOLON = 0x3b;
  private static final int QUOTES = 0x22;

  /**
   * ESC followed by "%-12345X"; it is matched in every mode before the mode-specific parsers run.
   */
  private static final byte[] UNIVERSAL_EXIT_LANGUAGE
      = "\u001b%-12345X".getBytes(StandardCharsets.US_ASCII);

  private final PCLInputStreamWrapper mIn;
  private final PCLRawHandler mHandler;
  private final PCLRawParserConfig mConfig;
  /**
   * Holds the current mode, the macro definition flag and the HPGL label settings that steer the
   * mode parsers; its updater is handed to the handler wrapper.
   */
  private final PCLRawStateManager mRawStateManager = new PCLRawStateManager();
  /**
   * Every event from the mode parsers goes through this wrapper, which also receives the state
   * manager's updater and the debug position of the unit being parsed.
   */
  private final PCLRawHandlerWrapper mHandlerWrapper;

  private PCLProblemListener mProblemListener = new PCLProblemListener.WriteToLog(mLog);

  /**
   * Null when macro expansion is disabled.
   */
  private final PCLMacroManager mMacroManager;

  /**
   * The mode parsers are inner classes sharing mIn, mHandlerWrapper and the state manager; apart
   * from constants they keep no state of their own.
   */
  private PJLModeRawParser mPJLModeRawParser = new PJLModeRawParser();
  private PCLModeRawParser mPCLModeRawParser = new PCLModeRawParser();
  private HPGLModeRawParser mHPGLModeRawParser = new HPGLModeRawParser();

  public PCLRawParser(InputStream in, PCLRawHandler handler, PCLRawParserConfig config)
      throws IOException {
    mIn = new PCLInputStreamWrapper(in);
    mHandler = handler;
    mConfig = config;

    // With expansion on, events go to the macro manager's raw handler instead of straight to
    // mHandler; the macro manager is built with mHandler, the ROM macro definitions and an
    // environment giving it access to this parser's state and input.
    if (mConfig.mIsMacroExpanding) {
      PCLMacroManager.PCLMacroEnvironment macroEnvironment = new PCLMacroEnvironmentImpl();
      mMacroManager = new PCLMacroManager(macroEnvironment, mHandler,
          mConfig.mROMMacroDefinitions);
      mHandlerWrapper = new PCLRawHandlerWrapper(mMacroManager.mRawHandler, mRawStateManager
          .mUpdater);
    } else {
      mMacroManager = null;
      mHandlerWrapper = new PCLRawHandlerWrapper(mHandler, mRawStateManager.mUpdater);
    }
  }

  /**
   * A null listener restores the default of writing warnings to this class's log.
   */
  public void setProblemListener(PCLProblemListener problemListener) {
    mProblemListener = problemListener != null ? problemListener
        : new PCLProblemListener.WriteToLog(mLog);
  }

  @Override
  public Map<String, Object> getState(PCLStateType stateType) {
    // The macro manager in this list is null when macro expansion is off.
    return PCLStateUtil
        .getStateMapByClasses(Arrays.asList(mHandler, mRawStateManager, mMacroManager), stateType);
  }

  @Override
  public void setState(Map<String, Object> state) throws IOException {
    PCLStateUtil.setStateMapByClasses(Arrays.asList(mHandler, mRawStateManager, mMacroManager),
        state);
  }

  /**
   * Runs parseNext until it reports end of stream, so the handler's eof callback is the last
   * event.
   */
  public void parseAll() throws IOException {
    while (parseNext()) {}
  }

  // returns false if end of stream is reached, returns true otherwise
  public boolean parseNext() throws IOException {
    // Records where this unit begins so the wrapper can tag the coming events with that position.
    mHandlerWrapper.setDebugPosition(mIn.getPosition());
    int firstByte = mIn.peek();
    if (firstByte < 0) {
      mHandlerWrapper.eof();
      return false;
    }

    // test for universal exit language sequence
    if (tryReadSequence(UNIVERSAL_EXIT_LANGUAGE)) {
      mHandlerWrapper.universalExitLanguage();
      return true;
    }

    // After an exit sequence the stream may continue with PJL or with PCL; only a literal "@PJL"
    // ahead selects PJL, and anything else is read as PCL.
    if (mRawStateManager.mCurrentMode == PCLRawStateManager.PCLRawMode.AFTER_EXIT) {
      if (mPJLModeRawParser.tryPeekPJLIntroducer()) {
        mPJLModeRawParser.parsePJL();
      } else {
        mPCLModeRawParser.parsePCL();
      }
      return true;
    }
    switch (mRawStateManager.mCurrentMode) {
      case PJL:
        mPJLModeRawParser.parsePJL();
        break;
      case PCL:
        mPCLModeRawParser.parsePCL();
        break;
      case HPGL:
        mHPGLModeRawParser.parseHPGL();
        break;
      default:
        // Any other mode value reaching here is treated as an internal error.
        throw new IllegalStateException("Corrupted code.");
    }
    return true;
  }

  public long getPosition() {
    return mIn.getPosition();
  }

  @Override
  public void close() throws IOException {
    mIn.close();
  }

  // --- Util -------------------------------------------------------------------------------------

  private boolean tryReadSequence(byte[] sequence) throws IOException {
    // Compares byte by byte. On the first mismatch the mismatched byte is pushed back before the
    // matched prefix, so with last-in first-out pushback the prefix is read again first. Example:
    // "@PJL" against input "@PX" fails at i = 2, pushing back 'X' and then "@P".
    for (int i = 0; i < sequence.length; i++) {
      int currentByte = mIn.read();
      if (currentByte != (sequence[i] & 0xff)) {
        mIn.unread(currentByte);
        mIn.unread(sequence, 0, i);
        return false;
      }
    }
    return true;
  }

  /**
   * Null when no number starts here; otherwise the ASCII text of the number, with any sign and
   * decimal point included.
   */
  private String readRawNumberAsString() throws IOException {
    byte[] rawNumber = readRawNumber();
    if (rawNumber == null) {
      return null;
    }
    return new String(rawNumber, StandardCharsets.US_ASCII);
  }

  /**
   * Takes a sign, digit or point as the first byte, then digits and one decimal point, and stops
   * before the first other byte, which is pushed back. Example: "+12.5X" yields "+12.5" and leaves
   * 'X' unread; "3.4.5" yields "3.4". A lone sign gives a one-byte array, since no digit is
   * required after it.
   */
  private byte[] readRawNumber() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int currentByte = mIn.read();
    if (!isNumberStart(currentByte)) {
      mIn.unread(currentByte);
      return null;
    }
    boolean hasDecimalPoint = false;
    baos.write(currentByte);
    while (true) {
      currentByte = mIn.read();
      boolean isCurrentByteDigit = isDigit(currentByte);
      // After the first byte, a point is taken only while none has been seen yet.
      if (isCurrentByteDigit || !hasDecimalPoint && (currentByte == '.')) {
        baos.write(currentByte);
        hasDecimalPoint |= (currentByte == '.');
      } else {
        mIn.unread(currentByte);
        return baos.toByteArray();
      }
    }
  }

  /**
   * Consumes the byte when it matches; otherwise pushes it back and throws with the position
   * before the read.
   */
  private void readExpectedByte(int expectedByte) throws IOException {
    int debugPosition = mIn.getPosition();
    int currentByte = mIn.read();
    if (currentByte != expectedByte) {
      mIn.unread(currentByte);
      throw makeRawExceptionUnexpectedInput(FormatUtil.formatByte(expectedByte), FormatUtil
          .formatByte(currentByte), debugPosition);
    }
  }

  /**
   * Non-throwing variant: returns false and pushes the byte back on a mismatch.
   */
  private boolean tryReadExpectedByte(int expectedByte) throws IOException {
    int currentByte = mIn.read();
    if (currentByte != expectedByte) {
      mIn.unread(currentByte);
      return false;
    }
    return true;
  }

  private static PCLException makeRawExceptionWithPosition(String severity, String message,
      int debugPosition) {
    return new PCLRawException(String
        .format("%s at position %s: %s", severity, debugPosition, message));
  }

  private static PCLException makeRawExceptionUnexpectedInput(String expectedString,
      String actualString, int debugPosition) {
    return new PCLRawException(String
        .format("Error at position %s: Expected %s but %s found.",
            debugPosition, expectedString, actualString));
  }

  /**
   * Bytes that may open a number in PCL values and HPGL parameters: a sign, a digit or a decimal
   * point.
   */
  private static boolean isNumberStart(int code) {
    return (code == '+') || (code == '-') || isDigit(code) || (code == '.');
  }

  /**
   * ASCII letters only; EOF (-1) and all bytes outside A-Z and a-z are rejected.
   */
  private static boolean isLetter(int code) {
    return (code >= 'A') && (code <= 'Z') || (code >= 'a') && (code <= 'z');
  }

  private static boolean isDigit(int code) {
    return (code >= '0') && (code <= '9');
  }

  // --- PJL mode ---------------------------------------------------------------------------------

  private class PJLModeRawParser {

    public boolean tryPeekPJLIntroducer() throws IOException {
      if (tryReadSequence(PJLPatterns.PJL_INTRODUCER_BYTES)) {
        mIn.unread(PJLPatterns.PJL_INTRODUCER_BYTES);
        return true;
      } else {
        return false;
      }
    }

    /**
     * Consumes the introducer and one line, then tries the three formats from the most specific to
     * the most general. A line matching none is reported as a warning and not passed to the
     * handler, so parsing continues.
     */
    public void parsePJL() throws IOException {
      int debugPosition = mIn.getPosition();
      // In PJL mode every unit must start with the introducer; anything else is a hard error
      // rather than a warning.
      if (!tryReadSequence(PJLPatterns.PJL_INTRODUCER_BYTES)) {
        throw makeRawExceptionWithPosition("Error", "Expected PJL command.", debugPosition);
      }
      String line = readPJLLine();

      // Format 2: "@PJL "
      if (tryParseFormat2(line)) {
        return;
      }

      // Format 3: free-text commands, only those listed in COMMANDS_FORMAT_3
      if (tryParseFormat3(line)) {
        return;
      }

      // Format 4: Normal PJL commands with options
      if (tryParseFormat4(line)) {
        return;
      }

      // otherwise fail (warning)
      mProblemListener.warning(makeRawExceptionWithPosition("Warning",
          String.format("Invalid PJL command format: %s", line), debugPosition));
    }

    private String readPJLLine() throws IOException {
      StringBuilder sb = new StringBuilder(PJLPatterns.PJL_INTRODUCER_STRING);
      while (true) {
        int currentByte = mIn.read();
        if (currentByte < 0) {
          return sb.toString();
        }
        if (currentByte == CR) {
          break;
        }
        if (currentByte == LF) {
          return sb.toString();
        }
        sb.append((char) currentByte);
      }
      // found CR
      while (tryReadExpectedByte(CR)) {
        // step over additional CRs
      }
      readExpectedByte(LF);
      return sb.toString();
    }

    private boolean tryParseFormat2(String line) throws IOException {
      Matcher format2Matcher = PJLPatterns.PATTERN_COMMAND_FORMAT2.matcher(line);
      if (!format2Matcher.matches()) {
        return false;
      }
      mHandlerWrapper.pjlCommand(null, null, null, null, null);
      return true;
    }

    private boolean tryParseFormat3(String line) throws IOException {
      Matcher format3Matcher = PJLPatterns.PATTERN_COMMAND_FORMAT3.matcher(line);
      if (!format3Matcher.matches()) {
        return false;
      }
      String command = PJLPatterns.toUpperCase(format3Matcher.group(PJLPatterns.KEY_COMMAND));
      if (!PJLPatterns.COMMANDS_FORMAT_3.contains(command)) {
        return false;
      }
      String words = format3Matcher.group(PJLPatterns.KEY_WORDS);
      mHandlerWrapper.pjlCommand(command, words, null, null, null);
      return true;
    }

    private boolean tryParseFormat4(String line) throws IOException {
      Matcher format4Matcher = PJLPatterns.PATTERN_COMMAND_FORMAT4.matcher(line);
      if (!format4Matcher.matches()) {
        return false;
      }

      String command = PJLPatterns.toUpperCase(format4Matcher.group(PJLPatterns.KEY_COMMAND));
      String modifier = PJLPatterns.toUpperCase(format4Matcher.group(PJLPatterns.KEY_MODIFIER));
      String modifierValue =
          PJLPatterns.toUpperCaseIfAlphanumeric(format4Matcher.group(PJLPatterns
              .KEY_MODIFIER_VALUE));
      // The options group holds the whole repeated option text; it is split again because a
      // repeated regex group keeps only its last match.
      String optionsString = format4Matcher.group(PJLPatterns.KEY_OPTIONS);
      Map<String, String> options = PJLPatterns.extractOptionsFromString(optionsString);
      mHandlerWrapper.pjlCommand(command, null, modifier, modifierValue, options);
      return true;
    }
  }

  /**
   * Regex building blocks for PJL lines. Most quantifiers are possessive (*+, ++, ?+), so matched
   * text is never given back to later parts of a pattern.
   */
  static class PJLPatterns {
    public static final String KEY_COMMAND = "command";
    public static final String KEY_WORDS = "words";
    public static final String KEY_MODIFIER = "modifier";
    public static final String KEY_MODIFIER_VALUE = "modifierValue";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_OPTION = "option";
    public static final String KEY_OPTION_VALUE = "optionValue";

    static final String PJL_INTRODUCER_STRING = "@PJL";
    static final byte[] PJL_INTRODUCER_BYTES = PJL_INTRODUCER_STRING
        .getBytes(StandardCharsets.US_ASCII);

    static final String SINGLE_SPACE = "[ \\t]";
    static final String SPACE_OPTIONAL = "[ \\t]*+";
    static final String SPACE_MANDATORY = "[ \\t]++";
    static final String ANYTHING = ".*+";
    static final String WORD = "[A-Za-z]++";
    static final String ALPHANUMERIC = "[A-Za-z][A-Za-z0-9]*+";
    /**
     * A sign, at least one digit, then an optional point and fraction; "5." matches but ".5" does
     * not.
     */
    static final String NUMERIC = "[+-]?[0-9]++\\.?[0-9]*+";
    /**
     * A double-quoted string whose content may be tab, space, '!' or any char from '#' up to
     * U+00FF; the double quote itself is excluded, so a string cannot contain one.
     */
    static final String STRING = "\"[\\t -!#-\u00ff]*+\"";
    /**
     * A value is a name, a number or a quoted string, tried in that order.
     */
    static final String VALUE = anyOf(ALPHANUMERIC, NUMERIC, STRING);

    static final String CAPTURE_MODIFIER_VALUE_PAIR = capture(KEY_MODIFIER, WORD) +
        SPACE_OPTIONAL + ":" + SPACE_OPTIONAL +
        capture(KEY_MODIFIER_VALUE, VALUE);

    /**
     * An option name, optionally followed by "= value"; without a value the optionValue group is
     * null.
     */
    static final String CAPTURE_OPTION_VALUE_PAIR = capture(KEY_OPTION, ALPHANUMERIC) +
        optional(SPACE_OPTIONAL + "=" + SPACE_OPTIONAL + capture(KEY_OPTION_VALUE, VALUE));

    public static final Pattern PATTERN_OPTION_VALUE_PAIR = Pattern.compile
        (CAPTURE_OPTION_VALUE_PAIR);

    static final Pattern PATTERN_COMMAND_FORMAT2 = Pattern.compile("@PJL" + SPACE_OPTIONAL);

    /**
     * Exactly one blank or tab separates the command from the free text; any further blanks stay
     * part of the words.
     */
    public static final Pattern PATTERN_COMMAND_FORMAT3 = Pattern.compile("@PJL" +
        SPACE_MANDATORY +
        capture(KEY_COMMAND, WORD) +
        optional(SINGLE_SPACE + capture(KEY_WORDS, ANYTHING)));

    public static final Set<String> COMMANDS_FORMAT_3 = new HashSet<>(Arrays.asList(
        "COMMENT",
        "ECHO",
        "XCPT"));

    /**
     * Trailing blanks are allowed; any other leftover text makes matches() fail, and the line is
     * then reported as invalid.
     */
    public static final Pattern PATTERN_COMMAND_FORMAT4 = Pattern.compile(
        "@PJL" +
            SPACE_MANDATORY +
            capture(KEY_COMMAND, WORD) +
            optional(SPACE_MANDATORY + CAPTURE_MODIFIER_VALUE_PAIR) +
            capture(KEY_OPTIONS, zeroOrMoreTimes(
                SPACE_MANDATORY + CAPTURE_OPTION_VALUE_PAIR)
            ) +
            SPACE_OPTIONAL);

    /**
     * Scans the options text with find(), uppercasing names and alphabetic values. The
     * LinkedHashMap keeps the order of first appearance, a repeated option keeps its last value,
     * and an option without a value maps to null. An empty string gives an empty map.
     */
    public static Map<String, String> extractOptionsFromString(String optionsString) {
      Matcher optionMatcher = PATTERN_OPTION_VALUE_PAIR.matcher(optionsString);
      Map<String, String> options = new LinkedHashMap<>();
      while (optionMatcher.find()) {
        String option = toUpperCase(optionMatcher.group(KEY_OPTION));
        String value = toUpperCaseIfAlphanumeric(optionMatcher.group(KEY_OPTION_VALUE));
        options.put(option, value);
      }
      return options;
    }

    public static String toUpperCase(String value) {
      // Locale.ENGLISH keeps case mapping independent of the default locale, so an 'i' never
      // becomes a dotted capital I.
      return value != null ? value.toUpperCase(Locale.ENGLISH) : null;
    }

    /**
     * Uppercases only when the first char is alphabetic, so names are normalised while numbers and
     * quoted strings keep their exact text; null and empty values pass through.
     */
    public static String toUpperCaseIfAlphanumeric(String value) {
      if ((value != null) && !value.isEmpty()) {
        if (Character.isAlphabetic(value.charAt(0))) {
          return value.toUpperCase(Locale.ENGLISH);
        } else {
          return value;
        }
      } else {
        return value;
      }
    }

    private PJLPatterns() {
    }

    /**
     * Builds a non-capturing alternation and wraps each branch in its own group so its operators
     * stay inside it; anyOf("a", "b|c") gives "(?:(?:a)|(?:b|c))".
     */
    private static String anyOf(String... regexs) {
      StringBuilder stringBuilder = new StringBuilder("(?:");
      for (int i = 0; i < regexs.length; i++) {
        if (i != 0) {
          stringBuilder.append('|');
        }
        stringBuilder.append("(?:").append(regexs[i]).append(")");
      }
      stringBuilder.append(")");
      return stringBuilder.toString();
    }

    private static String capture(String groupName, String regex) {
      return "(?<" + groupName + ">" + regex + ")";
    }

    private static String optional(String regex) {
      // Once the group has matched it is never backtracked to the empty case.
      return "(?:" + regex + ")?+";
    }

    private static String zeroOrMoreTimes(String regex) {
      return "(?:" + regex + ")*+";
    }
  }

  /**
   * Public mutable options, read by the constructor and by the HPGL parser; the two factory
   * methods differ only in mIsMacroExpanding.
   */
  public static final class PCLRawParserConfig {
    public boolean mIsMacroExpanding = true;
    /**
     * Passed to the macro manager; used only when macro expansion is on.
     */
    public Map<Integer, byte[]> mROMMacroDefinitions = new LinkedHashMap<>();
    /**
     * When false, HPGL inside a macro definition is not parsed but passed on as chunks of raw
     * bytes.
     */
    public boolean mIsHPGLParsedInsideMacroDefinitions = false;

    public static PCLRawParserConfig defaultWithMacroExpandingDisabled() {
      PCLRawParserConfig config = new PCLRawParserConfig();
      config.mIsMacroExpanding = false;
      return config;
    }

    public static PCLRawParserConfig defaultWithMacroExpandingEnabled() {
      PCLRawParserConfig config = new PCLRawParserConfig();
      config.mIsMacroExpanding = true;
      return config;
    }
  }

  private class PCLModeRawParser {
    private static final int DATA_CHUNK_SIZE = 8192;

    /**
     * ESC starts a command; any other byte begins text that runs up to the next ESC or line end.
     */
    public void parsePCL() throws IOException {
      int firstByte = mIn.read();
      if (firstByte == ESC) {
        parsePCLCommand();
      } else {
        mIn.unread(firstByte);
        parsePCLRawText();
      }
    }

    private void parsePCLCommand() throws IOException {
      int debugPosition = mIn.getPosition();

      // read first letter after a possible sequence of ESC characters (probably error)
      int operationCharacter = mIn.read();
      // Repeated ESCs are skipped with one warning each, and the command is read from the first
      // non-ESC byte.
      while (operationCharacter == ESC) {
        notifyProblemListenerUnexpectedCharacter(operationCharacter);
        operationCharacter = mIn.read();
      }
      // Only printable ASCII is accepted; EOF right after ESC also fails here.
      if ((operationCharacter < 0x21) || (operationCharacter > 0x7e)) {
        throw makeRawExceptionUnexpectedInput("operation character ('!'..'~')",
            FormatUtil.formatByte(operationCharacter), debugPosition);
      }
      // '0'..'~' form a two-character command such as ESC E; '!'..'/' introduce a parameterized
      // command such as ESC &l1O.
      if (operationCharacter >= '0') { // 2 character command
        parseTwoCharacterPCLCommand(operationCharacter);
      } else { // parameterized character command
        parseParameterizedPCLCommand(operationCharacter);
      }
    }

    /**
     * Reported with the operation character as the group, no value, termination char 0 and no
     * data.
     */
    private void parseTwoCharacterPCLCommand(int operationCharacter) throws IOException {
      String group = new String(new char[]{(char) operationCharacter});
      mHandlerWrapper.pclCommand(group, null, (char) 0, null);
    }

    /**
     * The group is the parameterized character plus an optional group character in '`'..'~'.
     * Otherwise that byte is pushed back and the group has one character, as "%" in ESC%0B, which
     * gives value "0" and parameter 'B'.
     */
    private void parseParameterizedPCLCommand(int parameterizedCharacter) throws IOException {
      int groupCharacter = mIn.read();
      if ((groupCharacter >= 0x60) && (groupCharacter <= 0x7e)) {
        // group character is valid, keep it
      } else {
        mIn.unread(groupCharacter);
        groupCharacter = -1;
      }
      byte[] groupBytes = (groupCharacter >= 0)
          ? new byte[]{(byte) parameterizedCharacter, (byte) groupCharacter}
          : new byte[]{(byte) parameterizedCharacter};
      String group = new String(groupBytes, StandardCharsets.US_ASCII);

      int debugPosition = mIn.getPosition();
      // A value starting with '<' is EditPCL text read up to '>'; otherwise it is a number, or
      // null when no number is present.
      boolean isEditPCLMetadataValue = mIn.peek() == '<';
      String value
          = isEditPCLMetadataValue ? readEditPCLValue() : readRawNumberAsString();
      int debugPositionParameterCharacter = mIn.getPosition();
      int parameterCharacter = mIn.read();
      // Valid parameter characters are '@'..'~' except '_': uppercase ends the command, lowercase
      // chains another parameter.
      if ((parameterCharacter < 0x40) || (parameterCharacter == '_') || (parameterCharacter
          > 0x7e)) {
        throw makeRawExceptionUnexpectedInput(
            "parameter character ('`'..'~') or termination character ('@'..'^')",
            FormatUtil.formatByte(parameterCharacter), debugPositionParameterCharacter);
      }

      // EditPCL metadata (ESC&p...A) is reported; <...> values are only allowed there
      boolean isEditPCLMetadata = Objects.equals(group, "&p") && (parameterCharacter == 'A');
      if (isEditPCLMetadata) {
        // warning about "EditPCL metadata" used at all
        notifyProblemListenerUnexpectedInput("EditPCL metadata");
        if (!isEditPCLMetadataValue) {
          // EditPCL metadata requires a <...> value
          throw makeRawExceptionUnexpectedInput("EditPCL data", value, debugPosition);
        }
      } else if (isEditPCLMetadataValue) {
        throw makeRawExceptionWithPosition("Error", String
            .format("Invalid value format <%s>.", value), debugPosition);
      }

      byte[] data = null;
      // Commands carrying binary data: any 'W' parameter, ESC&p...X and ESC*b...V. The value is
      // the byte count; a missing or fractional value fails because Integer.parseInt throws on
      // null and on a point. Example: ESC*b3W takes the next three bytes as data.
      if ((parameterCharacter == 'W') || Objects.equals(group, "&p") && (parameterCharacter ==
          'X') || Objects.equals(group, "*b") && (parameterCharacter == 'V')) {
        try {
          int dataLength = Integer.parseInt(value, 10);
          if (dataLength < 0) {
            throw makeRawExceptionUnexpectedInput("integer (data length)", value, debugPosition);
          }
          data = readDataBlock(dataLength);
        } catch (NumberFormatException e) {
          throw makeRawExceptionUnexpectedInput("integer (data length)", value, debugPosition);
        }
      }

      // Enter HPGL mode must end with a termination character
      if ("%".equals(group) && (parameterCharacter == 'b')) {
        throw makeRawExceptionWithPosition("Error",
            "Enter HPGL mode does not end with termination character.", mIn.getPosition());
      }

      // a parameter character directly followed by ESC ends the command here and is reported
      boolean isTermination = parameterCharacter < 0x60;
      // Lowercase parameters are reported as uppercase by subtracting 0x20: 'o' (0x6f) becomes 'O'
      // (0x4f).
      char terminationCharacter = isTermination
          ? (char) parameterCharacter : (char) (parameterCharacter - 0x20);
      boolean isUnexpectedEsc = !isTermination && (mIn.peek() == ESC);

      // Example: ESC&l1o2A reports ("&l", "1", 'O') on this call; the group and ESC are pushed
      // back, so the next call reads ESC&l2A and reports ("&l", "2", 'A').
      if (isTermination || isUnexpectedEsc) {
        // command ends here
      } else {
        // combined command: push back ESC and group so the next parameter is parsed as a
        // command of its own
        mIn.unread(groupBytes);
        // ESC is pushed back last so that it is read before the group bytes.
        mIn.unread('\u001b');
      }

      mHandlerWrapper.pclCommand(group, value, terminationCharacter, data);

      // The warning is sent after the command has been delivered, so the handler sees the command
      // first.
      if (isUnexpectedEsc) {
        notifyProblemListenerUnexpectedCharacter(ESC);
      }
    }

    /**
     * Allocates per chunk of at most 8192 bytes, so a large declared length costs memory only as
     * bytes actually arrive, and a short read throws. Example: 20000 bytes are read as 8192, 8192
     * and 3616. A length of zero gives an empty array.
     */
    private byte[] readDataBlock(int dataLength) throws IOException {
      ByteArrayOutputStream baos
          = new ByteArrayOutputStream(Math.min(dataLength, DATA_CHUNK_SIZE));
      int remaining = dataLength;
      while (remaining > 0) {
        byte[] chunk = new byte[Math.min(remaining, DATA_CHUNK_SIZE)];
        int bytesRead = mIn.read(chunk);
        if (bytesRead < chunk.length) {
          throw makeRawExceptionUnexpectedInput(String.format("%s bytes of data", dataLength),
              "<EOF>", mIn.getPosition());
        }
        baos.write(chunk, 0, bytesRead);
        remaining -= bytesRead;
      }
      return baos.toByteArray();
    }

    /**
     * Reads from '<' through the closing '>', keeping both, and decodes with the EditPCL charset;
     * EOF or ESC before '>' is an error.
     */
    private String readEditPCLValue() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while (true) {
        int currentByte = mIn.read();
        if ((currentByte < 0) || (currentByte == ESC)) {
          throw makeRawExceptionUnexpectedInput("EditPCL value", FormatUtil
              .formatByte(currentByte), mIn.getPosition());
        }
        baos.write(currentByte);
        if (currentByte == '>') {
          break;
        }
      }
      return new String(baos.toByteArray(), PCLCharsets.EDIT_PCL_CHARSET);
    }

    /**
     * The position in the message is where reading stopped, not where the command began.
     */
    private void notifyProblemListenerUnexpectedCharacter(int parameterCharacter)
        throws IOException {
      mProblemListener.warning(new PCLRawException(String
          .format("Warning at position %s: Unexpected %s found.",
              mIn.getPosition(), FormatUtil.formatByte(parameterCharacter))));
    }

    private void notifyProblemListenerUnexpectedInput(String feature)
        throws IOException {
      mProblemListener.warning(new PCLRawException(String
          .format("Warning at position %s: Unexpected %s found.",
              mIn.getPosition(), feature)));
    }

    /**
     * Text is cut after each LF or FF, which is kept, and before ESC, which is pushed back for the
     * command parser, so "ab\ncd" arrives as two text events.
     */
    private void parsePCLRawText() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while (true) {
        int currentByte = mIn.read();
        if (currentByte < 0) {
          break;
        }
        if (currentByte == ESC) {
          mIn.unread(currentByte);
          break;
        }
        baos.write(currentByte);
        if ((currentByte == LF) || (currentByte == FF)) {
          break;
        }
      }
      byte[] data = baos.toByteArray();
      mHandlerWrapper.pclRawText(data);
    }
  }

  /**
   * Bridges the macro manager to this parser: state calls go to the parser's own getState and
   * setState, inserted bytes go into the shared input, and warnings reach the problem listener
   * with the current position.
   */
  private final class PCLMacroEnvironmentImpl implements PCLMacroManager.PCLMacroEnvironment {

    @Override
    public Map<String, Object> getState(PCLStateType stateType) {
      return PCLRawParser.this.getState(stateType);
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException {
      PCLRawParser.this.setState(state);
    }

    @Override
    public void insertInputBytes(byte[] data) throws IOException {
      mIn.insert(data);
    }

    @Override
    public void warning(IOException e) throws IOException {
      mProblemListener.warning(new PCLRawException(String
          .format("Warning at position %s: %s", mIn.getPosition(), e.getMessage()), e));
    }
  }

  private class HPGLModeRawParser {
    private static final int MAX_RAW_DATA_SIZE = 4096;

    /**
     * When parsing, leading whitespace and NUL bytes are skipped; if that reaches EOF nothing is
     * reported, and the next parseNext reports eof.
     */
    public void parseHPGL() throws IOException {
      if (shouldParseHPGL()) {
        skipWhitespacesIfPresent();
        if (mIn.peek() < 0) {
          return;
        }
      }
      // ESC switches to a PCL escape; any other byte starts an HPGL command or, inside a macro
      // definition kept raw, a raw chunk.
      int firstByte = mIn.read();
      if (firstByte == ESC) {
        parseEscapeSequenceInHPGLMode();
      } else {
        mIn.unread(firstByte);
        if (shouldParseHPGL()) {
          parseHPGLCommand();
        } else {
          parseHPGLAsRawBytes();
        }
      }
    }

    /**
     * HPGL is parsed unless a macro definition is being recorded and the config keeps such
     * definitions raw.
     */
    private boolean shouldParseHPGL() {
      return mConfig.mIsHPGLParsedInsideMacroDefinitions || !mRawStateManager.mIsInsideMacroDefinition;
    }

    /**
     * Only ESC% (enter PCL mode) and ESC E (reset) are accepted in this mode; any other escape
     * throws.
     */
    private void parseEscapeSequenceInHPGLMode() throws IOException {
      int debugPosition = mIn.getPosition();
      int firstByte = mIn.read();
      if (firstByte == '%') {
        parseEnterPCLMode();
      } else if (firstByte == 'E') {
        parseLanguageReset();
      } else {
        throw makeRawExceptionUnexpectedInput("enter PCL mode or language reset", FormatUtil
            .formatByte(firstByte), debugPosition);
      }
    }

    /**
     * Reads an optional number and requires 'A': ESC%1A reports group "%", value "1" and
     * termination 'A', while ESC%A gives a null value.
     */
    private void parseEnterPCLMode() throws IOException {
      String value = readRawNumberAsString();
      readExpectedByte('A');
      mHandlerWrapper.pclCommand("%", value, 'A', null);
    }

    /**
     * Reported the same way as the PCL two-character command E.
     */
    private void parseLanguageReset() throws IOException {
      mHandlerWrapper.pclCommand("E", null, (char) 0, null);
    }

    /**
     * Most mnemonics take numeric parameters; CO and MG take a quoted string, PE encoded polyline
     * bytes, DT a terminator, SM a symbol character and LB label text, each with its own reader.
     */
    private void parseHPGLCommand() throws IOException {
      String mnemonic = readHPGLMnemonic();
      switch (mnemonic) {
        case "CO":
        case "MG":
          parseWithQuotedStringParameter(mnemonic);
          break;
        case "PE":
          parsePolylineEncoded();
          break;
        case "DT":
          parseDefineLabelTerminator();
          break;
        case "SM":
          parseSymbolMode();
          break;
        case "LB":
          parseLabel();
          break;
        default:
          parseDefaultHPGLCommand(mnemonic);
          break;
      }
    }

    /**
     * Two ASCII letters, uppercased, so "pa" and "PA" both give "PA"; no whitespace is allowed
     * between them.
     */
    private String readHPGLMnemonic() throws IOException {
      char[] mnemonic = new char[2];
      for (int i = 0; i < mnemonic.length; i++) {
        int debugPosition = mIn.getPosition();
        int currentByte = mIn.read();
        if (isLetter(currentByte)) {
          mnemonic[i] = (char) Character.toUpperCase(currentByte);
        } else {
          throw makeRawExceptionUnexpectedInput("HPGL mnemonic", FormatUtil
              .formatByte(currentByte), debugPosition);
        }
      }
      return new String(mnemonic);
    }

    /**
     * Collects raw bytes up to ';', which is consumed, or up to ESC, which is pushed back;
     * whitespace is kept as data. EOF before either is an error, and the bytes form a single
     * parameter.
     */
    private void parsePolylineEncoded() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while (true) {
        int debugPosition = mIn.getPosition();
        int current = mIn.read();
        if (current < 0) {
          throw makeRawExceptionUnexpectedInput("polyline data", FormatUtil
              .formatByte(current), debugPosition);
        }
        if (current == ';') {
          break;
        }
        if (current == ESC) {
          mIn.unread(ESC);
          break;
        }
        baos.write(current);
      }
      byte[] polylineEncodedParameter = baos.toByteArray();
      mHandlerWrapper.hpglCommand("PE", Collections.singletonList(polylineEncodedParameter));
    }

    /**
     * The symbol is the very next byte, with no whitespace skipped, so "SM*;" gives '*'; ';' or
     * ESC right after SM means no symbol and an empty list.
     */
    private void parseSymbolMode() throws IOException {
      int symbolCharacter = mIn.read();
      if (symbolCharacter == ';') {
        mHandlerWrapper.hpglCommand("SM", Collections.emptyList());
        return;
      }
      if (symbolCharacter == ESC) {
        mIn.unread(ESC);
        mHandlerWrapper.hpglCommand("SM", Collections.emptyList());
        return;
      }
      skipWhitespacesIfPresent();
      readTerminatorIfPresent();
      mHandlerWrapper.hpglCommand("SM", Collections.singletonList(new byte[]{(byte) symbolCharacter}));
    }

    /**
     * The first byte is the label terminator, followed by an optional comma and number. Example:
     * "DT@,1;" gives parameters "@" and "1". EOF, ';' or ESC right after DT give an empty list.
     */
    private void parseDefineLabelTerminator() throws IOException {
      int terminatorCharacter = mIn.read();
      if (terminatorCharacter < 0) {
        mHandlerWrapper.hpglCommand("DT", Collections.emptyList());
        return;
      }
      if (terminatorCharacter == ';') {
        mHandlerWrapper.hpglCommand("DT", Collections.emptyList());
        return;
      }
      if (terminatorCharacter == ESC) {
        mIn.unread(ESC);
        mHandlerWrapper.hpglCommand("DT", Collections.emptyList());
        return;
      }
      List<byte[]> parameters = new ArrayList<>();
      parameters.add(new byte[]{(byte) terminatorCharacter});

      skipWhitespacesIfPresent();
      if (tryReadSeparator()) {
        // A comma must be followed by a number; otherwise the next byte is read only to name it in
        // the error.
        int debugPosition = mIn.getPosition();
        byte[] parameter = readRawNumber();
        if (parameter == null) {
          throw makeRawExceptionUnexpectedInput("number", FormatUtil.formatByte(mIn.read()),
              debugPosition);
        }
        parameters.add(parameter);
        skipWhitespacesIfPresent();
      }
      readTerminatorIfPresent();
      mHandlerWrapper.hpglCommand("DT", parameters);
    }

    /**
     * Label text runs to the terminator held by the state manager, and the terminator is kept in
     * the text only when its include flag is set. ESC ends the label only in NORMAL transparent
     * data mode; otherwise it is kept as text. EOF before the terminator is an error.
     */
    private void parseLabel() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while (true) {
        int debugPosition = mIn.getPosition();
        int current = mIn.read();
        if (current < 0) {
          throw makeRawExceptionUnexpectedInput("label data", FormatUtil
              .formatByte(current), debugPosition);
        }
        if (current == mRawStateManager.mLabelTerminator) {
          if (mRawStateManager.mIsIncludeLabelTerminator) {
            baos.write(current);
          }
          break;
        }
        if ((current == ESC) && (mRawStateManager.mTransparentDataMode == PCLRawStateManager
            .HPGLTransparentDataMode.NORMAL)) {
          mIn.unread(ESC);
          break;
        }
        baos.write(current);
      }
      readTerminatorIfPresent();
      byte[] label = baos.toByteArray();
      mHandlerWrapper.hpglCommand("LB", Collections.singletonList(label));
    }

    /**
     * Used for CO and MG. An opening double quote is required; a doubled quote inside stands for
     * one quote, and a lone double quote ends the string. Example: CO"a""b"; gives the parameter
     * a"b.
     */
    private void parseWithQuotedStringParameter(String mnemonic) throws IOException {
      skipWhitespacesIfPresent();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int debugPosition = mIn.getPosition();
      int current = mIn.read();
      if (current != QUOTES) {
        throw makeRawExceptionUnexpectedInput(FormatUtil
            .formatByte(QUOTES), FormatUtil.formatByte(current), debugPosition);
      }
      while (true) {
        debugPosition = mIn.getPosition();
        current = mIn.read();
        if (current < 0) {
          throw makeRawExceptionUnexpectedInput("quoted string", FormatUtil
              .formatByte(current), debugPosition);
        }
        // After a quote, one more byte is read: another quote is written as data, and anything
        // else is pushed back and ends the string.
        if (current == QUOTES) {
          current = mIn.read();
          if (current != QUOTES) {
            mIn.unread(current);
            break;
          }
        }
        baos.write(current);
      }
      skipWhitespacesIfPresent();
      readTerminatorIfPresent();
      byte[] parameter = baos.toByteArray();
      mHandlerWrapper.hpglCommand(mnemonic, Collections.singletonList(parameter));
    }

    private void parseDefaultHPGLCommand(String mnemonic) throws IOException {
      List<byte[]> parameters = readNumberParameterList();
      mHandlerWrapper.hpglCommand(mnemonic, parameters);
    }

    /**
     * Each pass skips blanks, skips any commas and reads a number; the loop stops at the first
     * position without a number, then consumes an optional ';'. Example: "10, 20;" gives "10" and
     * "20"; "1,,2" gives "1" and "2", since empty fields are dropped; ";" gives an empty list.
     */
    private List<byte[]> readNumberParameterList() throws IOException {
      List<byte[]> parameters = new ArrayList<>();
      while (true) {
        skipWhitespacesIfPresent();
        while (tryReadSeparator()) {}
        byte[] parameter = readRawNumber();
        if (parameter == null) {
          break;
        }
        parameters.add(parameter);
      }
      readTerminatorIfPresent();
      return parameters;
    }

    /**
     * Consumes a comma and the blanks after it.
     */
    private boolean tryReadSeparator() throws IOException {
      int separatorCandidate = mIn.read();
      if (separatorCandidate != ',') {
        mIn.unread(separatorCandidate);
        return false;
      } else {
        skipWhitespacesIfPresent();
        return true;
      }
    }

    /**
     * Consumes ';' if it comes next; any other byte is left for the next unit.
     */
    private void readTerminatorIfPresent() throws IOException {
      int terminatorCandidate = mIn.read();
      if (terminatorCandidate != ';') {
        mIn.unread(terminatorCandidate);
      }
    }

    /**
     * Skips NUL bytes as well as whitespace; EOF is neither, so it is pushed back and ends the
     * loop.
     */
    private void skipWhitespacesIfPresent() throws IOException {
      while (true) {
        int spaceCandidate = mIn.read();
        if ((spaceCandidate != 0) && !Character.isWhitespace(spaceCandidate)) {
          mIn.unread(spaceCandidate);
          return;
        }
      }
    }

    /**
     * Copies bytes unparsed, at most 4096 per event, stopping before ESC or at EOF, so a longer
     * run arrives as several rawBytes events.
     */
    private void parseHPGLAsRawBytes() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(MAX_RAW_DATA_SIZE);
      while (baos.size() < MAX_RAW_DATA_SIZE) {
        int value = mIn.read();
        if (value < 0) {
          break;
        }
        if (value == ESC) {
          mIn.unread(value);
          break;
        }
        baos.write(value);
      }
      mHandlerWrapper.rawBytes(baos.toByteArray());
    }
  }
}
