package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextCommandSupportLevel;

public class MTextSourceLineTokenizer
{
  private static final String[] UNIT_NAMES = new String[]
  {
    "cm", "inch", "mm", "mgraf", "mpt", "pt",
  };

  private static final UnitValueRule UNIT_VALUE_RULE;

  /**
   * Pairs the token found at the caret with the index of the matched keyword, which is -1 when
   * none matched.
   */
  private static class KeywordTokenSearchResult
  {
    private final SourceLineToken mToken;
    private final int mKeywordIndex;

    public KeywordTokenSearchResult(SourceLineToken token, int keywordIndex)
    {
      mToken = token;
      mKeywordIndex = keywordIndex;
    }

    public SourceLineToken getToken()
    {
      return mToken;
    }

    public int getKeywordIndex()
    {
      return mKeywordIndex;
    }
  }

  /**
   * getTokenAt returns the token covering the caret position. Null means the caret lies beyond
   * this element, and parsing continues.
   */
  private static abstract class CommandRule
  {
    abstract SourceLineToken getTokenAt(TokenizerState state, int position);
  }

  private static class VariableRule extends CommandRule
  {
    private final String mDelimiter;

    VariableRule(String delimiter)
    {
      mDelimiter = delimiter;
    }

    @Override
    SourceLineToken getTokenAt(TokenizerState state, int position)
    {
      return state.expectTargetVariable(position, MTextSourceToken.VARIABLE,
          mDelimiter);
    }
  }

  private static class UnitValueRule extends CommandRule
  {
    private final KeywordRule mUnitKeywords = new KeywordRule(UNIT_NAMES, "");

    @Override
    SourceLineToken getTokenAt(TokenizerState state, int position)
    {
      boolean appos = false;

      // An optional leading apostrophe quotes the value. Inside quotes a blank before the unit is
      // allowed, as in "'12 mm'", and a closing apostrophe is expected.
      if (state.currentChar() == '\'')
      {
        state.nextPosition();
        appos = true;
      }

      int currentPos = state.getCurrentPosition();

      SourceLineToken result = state.expectInteger(position, true, false, "");
      // If expectInteger consumed nothing, no numeric start is present and the result is UNKNOWN.
      if (currentPos == state.getCurrentPosition())
      {
        return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
            false, "");
      }
      else if (result != null)
      {
        return result;
      }

      // A '.' after the integer part starts a fractional part, as in "12.5cm".
      if (state.currentChar() == '.')
      {
        state.nextPosition();

        result = state.expectInteger(position, true, false, "");
        if (result != null)
        {
          return result;
        }
      }

      // Without a quote, a blank before the caret ends the value, and the caret belongs to
      // whatever comes next.
      if (state.currentChar() == ' ' && state.getCurrentPosition() < position)
      {
        if (!appos)
        {
          return null;
        }
        else
        {
          state.nextPosition();
        }
      }

      result = mUnitKeywords.getTokenAt(state, position);
      if (result != null)
      {
        return result;
      }
      else if (appos)
      {
        return state.expectChar(position, MTextSourceToken.APOSTROPHE, '\'');
      }

      return null;
    }
  }

  /**
   * Parses a bracketed, comma-separated list of unit values such as "(1cm, 2mm)". Blanks are
   * skipped around each element.
   */
  private static class UnitValueArrayRule extends CommandRule
  {
    @Override
    SourceLineToken getTokenAt(TokenizerState state, int position)
    {
      char c = state.currentChar();

      if (c == '(')
      {
        state.nextPosition();

        for (;;)
        {
          if (!state.hasMore())
          {
            if (!state.hasMore())
            {
              return new SourceLineToken(MTextSourceToken.INTEGER, position, 0,
                  false, ")");
            }
            else
            {
              return state.expectChar(position, MTextSourceToken.LEFT_BRACKET,
                  '(');
            }
          }

          state.skipBlanks();

          SourceLineToken result = UNIT_VALUE_RULE.getTokenAt(state, position);
          if (result != null)
          {
            return result;
          }

          state.skipBlanks();

          // A consumed comma makes expectChar return null, and the loop then reads the next
          // element.
          result = state.expectChar(position, MTextSourceToken.COMMA, ',');
          if (result != null)
          {
            // When no comma is present, the list may instead be closed with ')'.
            if (MTextSourceToken.UNKNOWN.equals(result.getType()))
            {
              result = state.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
            }
            else if (MTextSourceToken.COMMA.equals(result.getType()) && !state.hasMore())
            {
              result = new SourceLineTokenKeywords(MTextSourceToken.KEYWORD,
                  result.getStartPosition(), result.getLength(), false, "",
                  new String[] { ",", ")" }, null);
            }

            return result;
          }
        }
      }
      else
      {
        return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
      }
    }
  }

  /**
   * Mutable cursor over one line. mEndPosition starts at the line length and can be lowered, which
   * limits hasMore and charAt but not getLine.
   */
  private static class TokenizerState
  {
    private static final String EMPTY_DELIMITER = "";

    private static final String COMMA_DELIMITER = ",";

    private static final String BLANK_DELIMITER = " ";

    private final String mLine;

    private int mEndPosition;

    private MTextCommand mCurrentCommand;

    private int mCurrentPosition;

    public TokenizerState(String line)
    {
      mLine = line;
      mEndPosition = line.length();
    }

    public MTextCommand getCurrentCommand()
    {
      return mCurrentCommand;
    }

    public void setCurrentCommand(MTextCommand currentCommand)
    {
      mCurrentCommand = currentCommand;
    }

    public int getCurrentPosition()
    {
      return mCurrentPosition;
    }

    public void setCurrentPosition(int currentPosition)
    {
      mCurrentPosition = currentPosition;
    }

    /**
     * Sets the next position.
     *
     * @return The next position.
     */
    int nextPosition()
    {
      mCurrentPosition++;
      return mCurrentPosition;
    }

    /**
     * Gets the character at the current position.
     *
     * @return The character at the current position.
     */
    char currentChar()
    {
      return charAt(mCurrentPosition);
    }

    /**
     * Gets the character at the specified position.
     *
     * @return The character at the specified position.
     */
    char charAt(int position)
    {
      // Past the end position, the character 0 is returned instead of throwing. It matches none of
      // the characters the rules test for.
      return position >= mEndPosition ? 0 : mLine.charAt(position);
    }

    public String getLine()
    {
      return mLine;
    }

    /**
     * Checks whether more characters are available.
     *
     * @return True if characters are available.
     */
    public boolean hasMore()
    {
      if (mCurrentPosition < mEndPosition)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    public void setEndPosition(int endPosition)
    {
      mEndPosition = endPosition;
    }

    /**
     * Skip blanks at the current position.
     */
    public void skipBlanks()
    {
      // Only the space character counts as a blank here.
      while (hasMore() && currentChar() == ' ')
      {
        nextPosition();
      }
    }

    /**
     * Classifies the whole line with MTextCommand.getCommand and stores the result, so later rules
     * can see which command they are parsing.
     */
    private SourceLineToken expectCommand(int position)
    {
      String line = getLine();
      MTextCommand command = MTextCommand.getCommand(line);
      setCurrentCommand(command);

      if (MTextCommand.UNKNOWN.equals(command))
      {
        // Blank lines and lines starting with '.' get a command token up to the first blank, or
        // the whole line if it has none.
        if (line.trim().length() == 0 || line.charAt(0) == '.')
        {
          int pos = line.indexOf(' ');

          if (pos < 0)
          {
            pos = line.length();
          }

            if (position <= pos)
            {
              return new SourceLineToken(MTextSourceToken.COMMAND, 0, pos, false, BLANK_DELIMITER);
            }
          }

          return null;
        }
        else
        {
          int cmdLen = command.getValue().length();

          // The caret still counts as inside the command name when it sits right at the end of an
          // ambiguous command. This keeps completion open for longer or not fully supported
          // commands.
          if (position < cmdLen || (position == cmdLen && isAmbiguous(command)))
          {
            return new SourceLineToken(MTextSourceToken.COMMAND, 0, cmdLen, true, BLANK_DELIMITER);
          }
          else
          {
          // Only when the caret is past the command name does scanning resume right after it.
          setCurrentPosition(cmdLen);
        }
      }

      return null;
    }

    /**
     * A command is ambiguous if it is not SUPPORTED or another command's value starts with its
     * value. For example, "AB" is ambiguous when "ABC" also exists.
     */
    private boolean isAmbiguous(MTextCommand command)
    {
      if (!MTextCommandSupportLevel.SUPPORTED.equals(command.getSupportLevel()))
      {
        return true;
      }

      for (MTextCommand cmd : MTextCommand.ALL_COMMANDS)
      {
        if (!cmd.equals(command))
        {
          if (cmd.getValue().startsWith(command.getValue()))
          {
            return true;
          }
        }
      }

      return false;
    }

    private SourceLineToken expectBlank(int position)
    {
      return expectChar(position, MTextSourceToken.BLANK, ' ');
    }

    private SourceLineToken expectEquals(int position)
    {
      return expectChar(position, MTextSourceToken.EQUALS, '=');
    }

    private SourceLineToken expectChar(int position, MTextSourceToken token,
        char character)
    {
      return expectChar(position, token, new char[]
      { character });
    }

    private boolean checkChar(char c, char[] expected)
    {
      for (int i = 0; i < expected.length; i++)
      {
        if (c == expected[i])
        {
          return true;
        }
      }

      return false;
    }

    /**
     * A caret at end of input gives a zero-length, invalid token of the expected type. A caret on
     * the current character gives a one-character token whose validity says whether it matched.
     * Null means the caret lies beyond the consumed run of expected characters, or inside it after
     * its first character.
     */
    private SourceLineToken expectChar(int position, MTextSourceToken token,
        char[] expected)
    {
      if (!hasMore())
      {
        return new SourceLineToken(token, position, 0, false, EMPTY_DELIMITER);
      }

      if (position == getCurrentPosition())
      {
        return new SourceLineToken(token, position, 1, checkChar(
            charAt(position), expected), EMPTY_DELIMITER);
      }

      boolean found = false;
      while (hasMore() && checkChar(currentChar(), expected))
      {
        if (position == getCurrentPosition())
        {
          return null;
        }

        found = true;
        nextPosition();
      }

      // With no expected character at all, the result is a zero-length UNKNOWN token at the caret.
      if (!found)
      {
        return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
            false, EMPTY_DELIMITER);
      }

      return null;
    }

    private SourceLineToken expectKeyword(int position, String[] keywords,
        String[] keywordHints, String defaultDelimiter,  String[] nextDelimiters,
        boolean partialMatch)
    {
      KeywordTokenSearchResult result = expectKeywordEx(position, keywords,
          keywordHints, defaultDelimiter, nextDelimiters, partialMatch);

      return result.getToken();
    }

    /**
     * Keyword matching ignores case, and every keyword must be non-empty because its first
     * character is read. The index is -1 at end of input or when no keyword matches.
     */
    private KeywordTokenSearchResult expectKeywordEx(int position,
        String[] keywords, String[] keywordHints, String defaultDelimiter,
        String[] nextDelimiters, boolean checkPartialMatch)
    {
      if (!hasMore())
      {
        if (nextDelimiters == null)
        {
          return new KeywordTokenSearchResult(new SourceLineTokenKeywords(
              MTextSourceToken.KEYWORD, position, 0, false, defaultDelimiter,
              keywords, keywordHints), -1);
        }
        else
        {
          return new KeywordTokenSearchResult(new SourceLineTokenKeywords(
              MTextSourceToken.KEYWORD, position, 0, false, keywords,
              keywordHints, nextDelimiters), -1);
        }
      }

      int pos = getCurrentPosition();

      bigLoop: while (hasMore())
      {
        char c = currentChar();

        // A separator that starts a keyword belongs to the word
        if (isParameterSeparator(c))
        {
          boolean keywordChar = false;

          for (int i = 0; i < keywords.length; i++)
          {
            if (c == keywords[i].charAt(0))
            {
              keywordChar = true;
              break;
            }
          }

          if (!keywordChar)
          {
            break bigLoop;
          }
        }

        nextPosition();
      }

      String line = getLine();
      String word = line.substring(pos, getCurrentPosition());

      int found = -1;

      boolean partialMatch = false;
      for (int i = 0; i < keywords.length; i++)
      {
        if (keywords[i].equalsIgnoreCase(word))
        {
          found = i;
          if (!checkPartialMatch)
          {
            break;
          }
        }
        else if (checkPartialMatch
            && keywords[i].toLowerCase().startsWith(word.toLowerCase()))
        {
          partialMatch = true;
        }
      }

      if (position <= getCurrentPosition())
      {
        // A caret exactly at the end of a complete, unambiguous keyword yields no token, only the
        // index, so the caller can go on with what follows that keyword.
        if (!partialMatch && found > -1 && position == getCurrentPosition())
        {
          return new KeywordTokenSearchResult(null, found);
        }
        else
        {
          if (nextDelimiters == null)
          {
            defaultDelimiter = checkDelimiter(position, pos, defaultDelimiter);

            return new KeywordTokenSearchResult(new SourceLineTokenKeywords(
                MTextSourceToken.KEYWORD, pos, getCurrentPosition() - pos,
                found > -1, defaultDelimiter, keywords, keywordHints), found);
          }
          else
          {
            boolean modified = false;
            for (int i = 0; i < nextDelimiters.length; i++)
            {
              if (modified)
              {
                nextDelimiters[i] = checkDelimiter(position, pos,
                    nextDelimiters[i]);
              }
              else
              {
                String checked = nextDelimiters[i];
                if (EMPTY_DELIMITER.equals(checked)
                    && !nextDelimiters[i].equals(checked))
                {
                  nextDelimiters = nextDelimiters.clone();
                  nextDelimiters[i] = checked;
                }
              }
            }

            return new KeywordTokenSearchResult(new SourceLineTokenKeywords(
                MTextSourceToken.KEYWORD, pos, getCurrentPosition() - pos,
                found > -1, keywords, keywordHints, nextDelimiters), found);
          }
        }
      }
      else
      {
        return new KeywordTokenSearchResult(null, found);
      }
    }

    /**
     * Drops the delimiter when the text after the token already starts with it, so it is not
     * offered twice. For example, "," becomes "" when the rest of the line is ", 5".
     */
    private String checkDelimiter(int caretPosition, int tokenPosition,
        String nextDelimiter)
    {
      if (nextDelimiter.length() > 0)
      {
        String line = getLine();
        // This tests the full line length, not mEndPosition.
        if (tokenPosition <= caretPosition && line.length() > getCurrentPosition())
        {
          String remains = line.substring(getCurrentPosition());
          if (remains.startsWith(nextDelimiter))
          {
            nextDelimiter = EMPTY_DELIMITER;
          }
        }
      }

      return nextDelimiter;
    }

    /**
     * A target variable must start with '*'. It is valid only when more than that one character is
     * present.
     */
    private SourceLineToken expectTargetVariable(int position,
        MTextSourceToken token, String delimiter)
    {
      if (!hasMore())
      {
        return new SourceLineToken(token, position, 0, false, delimiter);
      }

      if (currentChar() != '*')
      {
        return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
            false, EMPTY_DELIMITER);
      }

      int pos = getCurrentPosition();

      while (hasMore())
      {
        char c = currentChar();

        if (isParameterSeparator(c))
        {
          break;
        }

        nextPosition();
      }

      if (position <= getCurrentPosition())
      {
        String word = getLine().substring(pos, getCurrentPosition());

        return new SourceLineToken(token, pos, getCurrentPosition() - pos,
            word.length() > 1, checkDelimiter(position, pos, delimiter));
      }
      else
      {
        return null;
      }
    }

    /**
     * A local variable is '*' followed only by digits, 2 to 3 characters in all. "*1" and "*12"
     * are valid, while "*123" and "*a" are not.
     */
    private SourceLineToken expectLocalVariable(int position, String delimiter)
    {
      if (!hasMore())
      {
        return new SourceLineToken(MTextSourceToken.LOCAL_VARIABLE, position,
            0, false, delimiter);
      }

      if (currentChar() != '*')
      {
        return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
            false, EMPTY_DELIMITER);
      }

      int pos = getCurrentPosition();

      nextPosition();

      boolean correct = true;

      while (hasMore())
      {
        char c = currentChar();

        if (isParameterSeparator(c))
        {
          break;
        }

        if (c < '0' || c > '9')
        {
          correct = false;
        }

        nextPosition();
      }

      if (position <= getCurrentPosition())
      {
        String word = getLine().substring(pos, getCurrentPosition());
        correct &= word.length() > 1 && word.length() < 4;

        return new SourceLineToken(MTextSourceToken.LOCAL_VARIABLE, pos, getCurrentPosition()
            - pos, correct, checkDelimiter(position, pos, delimiter));
      }
      else
      {
        return null;
      }
    }

    private boolean isFontNameLetter(char c)
    {
      if (c >= 'A' && c <= 'Z')
      {
        return true;
      }
      else if (c >= 'a' && c <= 'z')
      {
        return true;
      }
      else if (c == '_')
      {
        return true;
      }

      return false;
    }

    /**
     * Only ASCII letters and '_' are allowed. Any other character before a separator makes the
     * whole token UNKNOWN.
     */
    private SourceLineToken expectFontName(int position)
    {
      if (!hasMore())
      {
        return new SourceLineToken(MTextSourceToken.FONT_NAME, position, 0,
            false, COMMA_DELIMITER);
      }

      int pos = getCurrentPosition();

      while (hasMore())
      {
        char c = currentChar();

        if (isParameterSeparator(c))
        {
          break;
        }

        if (!isFontNameLetter(c))
        {
          return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
              false, EMPTY_DELIMITER);
        }

        nextPosition();
      }

      if (position <= getCurrentPosition())
      {
        String word = getLine().substring(pos, getCurrentPosition());

        return new SourceLineToken(MTextSourceToken.FONT_NAME, pos, getCurrentPosition()
            - pos, word.length() > 1, checkDelimiter(position, pos, COMMA_DELIMITER));
      }
      else
      {
        return null;
      }
    }

    private SourceLineToken expectInteger(int position,
        boolean stopAtNonDigit, boolean allowDecimal, String nextDelimiter)
    {
      if (!hasMore())
      {
        return new SourceLineToken(MTextSourceToken.INTEGER, position, 0,
            false, nextDelimiter);
      }

      int pos = getCurrentPosition();

      boolean hadDigit = false;
      while (hasMore())
      {
        char c = currentChar();

        if (isParameterSeparator(c))
        {
          break;
        }

        // A '*' anywhere in the word rewinds to the word start and re-parses the word as an
        // expression.
        if (c == '*')
        {
          setCurrentPosition(pos);
          return expectExpression(position, MTextSourceToken.EXPRESSION);
        }

        if ((c >= '0' && c <= '9') || (c == '.' && allowDecimal))
        {
          hadDigit = true;
        }
        else if (hadDigit && stopAtNonDigit)
        {
          break;
        }
        else
        {
          return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
              false, EMPTY_DELIMITER);
        }

        nextPosition();
      }

      if (position <= getCurrentPosition())
      {
        // A caret right where the number stopped returns null, so a following unit or fraction
        // rule can claim it.
        if (hadDigit && stopAtNonDigit && position == getCurrentPosition())
        {
          return null;
        }

        String word = getLine().substring(pos, getCurrentPosition());

        return new SourceLineToken(MTextSourceToken.INTEGER, pos, getCurrentPosition()
            - pos, word.length() > 1, checkDelimiter(position, pos, nextDelimiter));
      }
      else
      {
        return null;
      }
    }

    private SourceLineToken expectModel(int position, String delimiter, boolean allowNone,
        MTextSourceToken token)
    {
      // With allowNone, a value starting with 'n' or 'N' is read with no prefix character. Any
      // other start is read with the '#' prefix.
      if (allowNone && Character.toLowerCase(currentChar()) == 'n')
      {
        return expectResourceName(token, (char) 0, position, delimiter);
      }
      else
      {
        return expectResourceName(token, '#', position, delimiter);
      }
    }

  }

}
