/*
 * Turns one stored text line into line parts and returns font-style bits. parse drops everything
 * up to the ".TXL" marker and one further character. When a state is set, it lets the builder
 * state resolve variables in the rest. It then runs a character state machine that copies plain
 * text, removes recognised "<X>" controls, turns "<A...>" hex sequences into a character and ORs
 * into the result any font controls found before text. A '*' goes to resolveVariable, which
 * flushes the text gathered so far as its own part, creates a variable element at the state's
 * current position and adds it to the line; the remaining text becomes the last part.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.graf.TextObject;

import java.util.List;

public class TextLineParser
{
  /**
   * When null, no variable preprocessing happens and '*' stays literal text.
   */
  private DocumentBuilderState mState;

  /**
   * Optional collector; when it is non-null, each variable element created during parsing is
   * appended to it.
   */
  private List<Variable> mUsedVariables;

  /**
   * Optional; when set, its delayed-variable flag is raised once a created variable is a
   * DelayedVariable, and it is never lowered here.
   */
  private VectorImageData mVectorImageData;

  /**
   * Leaves all three collaborators null, so parse only strips controls and computes style bits.
   */
  public TextLineParser()
  {
  }

  public TextLineParser(DocumentBuilderState state, List<Variable> usedVariables,
                        VectorImageData vectorImageData)
  {
    mState = state;
    mUsedVariables = usedVariables;
    mVectorImageData = vectorImageData;
  }

  public int parse(TextObject.TextLine line, String s)
  {
    final int TEXT          = 0;
    final int BEGIN_CONTROL = 1;
    final int CONTROL_FONT  = 2;
    final int BEGIN_COMMAND = 3;
    final int BEGIN_CHARNR  = 4;

    int state               = TEXT;
    String sHex             = "";
    char lastChar           = ' ';

    // Example: for "X.TXL Hello", indexOf gives 1, from is 5 and the substring starts at 6,
    // leaving "Hello"; Math.min keeps the start within the string when the marker ends it.
    int from = s.indexOf(".TXL") + ".TXL".length();

    s = s.substring(Math.min(from + 1, s.length()));

    int newFontStyle = 0;
    int fontStyleBuffer = 0;

    EditSet.ResolveResult preprocessResult = null;

    // Without a state, preprocessResult stays null and the TEXT case copies '*' as ordinary text.
    if (mState != null)
    {
      preprocessResult = mState.preprocessResolveVariables(s, mState.getCurrentPosition());
      s = preprocessResult.getResolvedLine();
    }

    StringBuffer outString  = new StringBuffer();

    // Set by visible text, by "<A" and by any control written back, so a font control only counts
    // while it still comes before all of them.
    boolean hadChars        = false;

    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);

      switch (state)
      {
        case TEXT:
          // The '<' is not copied yet; if the control turns out unknown or malformed, a later
          // state writes it back.
          if (c == '<')
            state = BEGIN_CONTROL;
          else if (c == '*' && mState != null)
            i = resolveVariable(line, s, outString, i, c, preprocessResult);
          else
          {
            outString.append(c);
            hadChars = true;
          }

          break;

        case BEGIN_CONTROL:
          // Kept so that a rejected control can be written back with its letter.
          lastChar = c;

          switch (c)
          {
            // F, U and K map to the bits 1, 4 and 2, which are applied at the closing '>'.
            case 'F':
              state = CONTROL_FONT;
              newFontStyle = 1;
              break;

            case 'U':
              state = CONTROL_FONT;
              newFontStyle = 4;
              break;

            case 'K':
              state = CONTROL_FONT;
              newFontStyle = 2;
              break;

            // These letters form a control that is removed whole when '>' follows at once.
            case 'S':
            case 'R':
            case 'D':
            case 'G':
            case 'C':
            case 'J':
            case 'N':
              state = BEGIN_COMMAND;
              break;

            // hadChars is set here, so font controls after a "<A" sequence no longer add style
            // bits.
            case 'A':
              state = BEGIN_CHARNR;
              sHex = "";
              hadChars = true;
              break;

            // An unrecognised letter, a second '<' included, is written back with its '<' and
            // parsing continues as text.
            default:
              outString.append('<');
              outString.append(lastChar);
              hadChars = true;
              state = TEXT;
          }

          break;

        case CONTROL_FONT:
          // A closed font control is always removed from the text, but its bit is added only
          // before any text. Example: "<F>Hi" returns 1, while "Hi<F>" returns 0 and outputs "Hi".
          if (c == '>')
          {
            if (! hadChars)
            {
              switch (newFontStyle)
              {
                case 1:
                  fontStyleBuffer |= 1;
                  break;

                case 2:
                  fontStyleBuffer |= 2;
                  break;

                case 4:
                  fontStyleBuffer |= 4;
                  break;

                default:
                  break;
              }
            }

          }
          else
          {
            hadChars = true;

            // A font letter not followed by '>' is kept literally, so "<Fx" stays "<Fx".
            outString.append('<').append(lastChar).append(c);
          }

          newFontStyle = 0;
          state = TEXT;

          break;

        case BEGIN_COMMAND:
          // "<S>" vanishes, while "<Sx" is written back as typed.
          if (c != '>')
          {
            outString.append('<').append(lastChar).append(c);
          }

          state = TEXT;
          break;

        case BEGIN_CHARNR:
          // Hex digits of either case accumulate; any other character ends the sequence.
          if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
            sHex += c;
          else
          {
            switch (c)
            {
              // The pending "<A" and its digits are written back, and this '<' starts a new
              // control.
              case '<':
                outString.append("<A").append(sHex);
                state = BEGIN_CONTROL;
                break;

              case '>':
                // The value returned for the collected digits is appended as a single char.
                int iHex = MGrafDocumentReader.hex2int(sHex);
                outString.append((char)iHex);
                state = TEXT;
                break;

              // Any other terminator keeps the whole sequence, the terminator included, as text.
              default:
                outString.append("<A").append(sHex).append(c);
                state = TEXT;
            }
          }

          break;
      }
    }

    // A control cut off at the end of the line is written back as consumed so far, an unfinished
    // "<A" sequence included.
    switch (state)
    {

      case BEGIN_CONTROL:
        outString.append('<');
        break;

      case BEGIN_CHARNR:
        outString.append("<A").append(sHex);
        break;

      case CONTROL_FONT:
      case BEGIN_COMMAND:
        outString.append('<').append(lastChar);
        break;
    }

    // A null line lets callers get only the style bits; the text is then discarded.
    if (line != null)
      line.addPart(outString.toString());

    // The result is an OR of 1, 2 and 4 for F, K and U controls that came before any text.
    return fontStyleBuffer;
  }

  /**
   * Returns the index the caller's loop continues from. Because that loop increments afterwards, a
   * consumed name yields next - 1, so scanning resumes at next. If no variable is made, i is
   * returned unchanged and '*' is copied.
   */
  private int resolveVariable(TextObject.TextLine line, String s, StringBuffer outString, int i, char c, EditSet.ResolveResult preprocessResult)
  {
    try
    {
      StringBuilder varName = new StringBuilder();
      StringBuilder varIndex = new StringBuilder();
      StringBuilder varDefault = new StringBuilder();

      // Fills name, index and default from the text at i; a result equal to i means no name was
      // read.
      int next = EditSet.resolveVariableName(s, i, varName, varIndex, varDefault);
      boolean invalid = next == i;
      // A variable element is made only when preprocessing did not run or reported this name as
      // unresolved; names it already resolved leave '*' as plain text.
      if (!invalid && (null == preprocessResult ||
                       null != preprocessResult.getUnresolvedVariables() &&
                         preprocessResult.getUnresolvedVariables().contains(varName.toString())))
      {

        // Flushing the pending text first keeps the variable between the text before it and the
        // text after it.
        line.addPart(outString.toString());
        outString.setLength(0);

        i = next - 1;

        VariableName var = VariableName.newVariableName(varName.toString(), varIndex.toString());
        // An empty default falls back to the system delayed-variable default for the name.
        String predefinedValue = varDefault.length() == 0 ?
                                 CommandList.getSystemDelayedVariableDefault(var) :
                                 varDefault.toString();

        Document document = mState.getDocument();
        int currentPosition = mState.getCurrentPosition();
        Variable variable = document.createVariableElement(mState.getCurrentPart(),
                                                           currentPosition,
                                                           var,
                                                           mState.getCurrentFont(),
                                                           predefinedValue);
        // The position is made relative to the current part's start and is used as both ends of
        // the variable's range.
        int offset = mState.getCurrentPosition() - mState.getCurrentPart().getStartOffset();
        variable.updateOffset(offset, offset);
        variable.setParent(mState.getCurrentPart());
        line.addPart(variable);

        if (mUsedVariables != null)
          mUsedVariables.add(variable);

        if (mVectorImageData != null)
          mVectorImageData.setContainsDelayedVariable(mVectorImageData.isContainsDelayedVariable() || (variable instanceof DelayedVariable));
      }
      else
        outString.append(c);

    }
    catch (InvalidVariableNameException e)
    {
      // A name the parser rejects leaves the '*' as ordinary text.
      outString.append(c);
    }

    return i;
  }
}
