package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.charset.CharsetHelper;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DocumentContentBuilder
{

    private MTextDocumentReaderConfiguration mConfiguration;

    private AbstractDocumentBuilderState mState;

    /** Whether the last appended character was a blank */
    private boolean mLineEndsWithBlank = false;

    public static int checkImgTag(FontParserState state, int position, String line,
        int[] parseFontResult)
    {
        int end = line.indexOf('>', position);
        // indexOf returns -1 when no '>' follows, which is also below position, so the unchanged
        // position means that no tag was consumed.
        if (end < position)
            return position;

        CommandParameterParser parser = new CommandParameterParser();
        // From here on, position is the offset of the parameter text after the four tag
        // characters, and error offsets are measured from it.
        position += 4;
        line = line.substring(position, end);

        String resolved = state.resolveVariables(line);
        parser.reset(MTextCommand.UNKNOWN, line, resolved, 0);
        InlineImageProperties props = new InlineImageProperties();

        List<MTextFormatException> problems = null;
        while (parser.hasMore())
        {
            try
            {
                String key = parser.nextEqDelimitedParam(false, true);
                InlineImageProperties.deconvertPropertyValue(key, parser, props, position);
            }
            catch (MTextFormatException ex)
            {
                if (problems == null)
                    problems = new ArrayList<>();

                problems.add(ex);
                // Skipping the rest of the bad parameter lets parsing go on with the next one, so
                // all problems are reported together.
                parser.skipRightEqPart();
            }
            catch (ParseException ex)
            {
                if (problems == null)
                    problems = new ArrayList<>();

                problems.add(parser.invalidParameter(MTextCommand.UNKNOWN, line,
                    parser.previousParam(), position + parser.getLastTokenOffset(),
                    ParserToken.create(ParserTokenType.UNIT_VALUE)));
                parser.skipRightEqPart();
            }
        }

        // The image is inserted before any collected problem is thrown, so a tag with bad
        // parameters still adds an image, but the result code is then left unset.
        state.insertInlineImage(props);
        if (problems != null)
        {
            if (problems.size() == 1)
                throw problems.get(0);
            else
                throw new MultipleFormatExceptions(problems);
        }

        parseFontResult[0] = 7;
        return end + 1;
    }

    public static int parseStyleTag(InlineStyleParserState state, int position, String line)
    {
        // The result code is written into a scratch array and thrown away.
        return checkStyleTag(state, position, line, new int[1]);
    }

    /**
     * Returns the index of the closing '>', not the index after it, or -1 when the text is not a
     * complete style tag. For example, "<Style='x'>" at 0 gives 10.
     */
    static int findStyleTagEnd(CharSequence line, int position)
    {
        int idx = position + 1;
        for (int i = 0; i < "style".length(); i++)
        {
            if (idx >= line.length())
                return -1;
            if ("style".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return -1;
            idx++;
        }

        if (idx >= line.length())
            return -1;
        char c = line.charAt(idx);
        if (c == '>')
            return idx;
        else if (c == ' ' || c == '=')
            idx++;
        else
            return -1;


        for (int i = idx; i < line.length(); i++)
        {
            c = line.charAt(i);
            if (c == '>')
            {
                return i;
            }
        }

        return -1;
    }


    /**
     * Returns the index after the tag, or the unchanged position when the text is not a complete
     * style tag. The tag name is matched case-insensitively, and a blank or '=' may follow it.
     */
    private static int checkStyleTag(InlineStyleParserState state, int position, String line,
        int[] parseFontResult)
    {
        int idx = position + 1;
        for (int i = 0; i < "style".length(); i++)
        {
            if (idx >= line.length())
                return position;

            if ("style".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return position;
            idx++;
        }

        if (idx >= line.length())
            return position;

        char c = line.charAt(idx);
        if (c == '>')
        {
            state.changeStyle(null);
            parseFontResult[0] = 4;
            return idx + 1;
        }
        else if (c == ' ' || c == '=')
            idx++;
        else
            return position;

        for (int i = idx; i < line.length(); i++)
        {
            c = line.charAt(i);

            if (c == '>')
            {
                String style = line.substring(idx, i).trim();

                int end = style.length() - 1;
                // Single quotes are removed only when the value has both of them; a lone "'" has
                // end 0 and is kept. For example, "'bold'" becomes "bold".
                if (end > 0 && style.charAt(0) == '\'' && style.charAt(style.length() - 1) == '\'')
                    style = style.substring(1, end);
                // An empty value, like the bare tag, resets to no style.
                state.changeStyle(style.length() > 0 ? style : null);
                parseFontResult[0] = 4;
                return i + 1;
            }
        }

        return position;
    }

    private static int checkNoteTag(FontParserState state, int position, String line,
        int[] parseFontResult)
    {
        int idx = position + 1;
        for (int i = 0; i < "note".length(); i++)
        {
            if (idx >= line.length())
                return position;
            if ("note".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return position;
            idx++;
        }

        if (idx >= line.length())
            return position;

        char c = line.charAt(idx);
        if (c == '>')
        {
            state.changeStyle(null);
            parseFontResult[0] = 5;
            return idx + 1;
        }
        else if (c == ' ' || c == '=')
            idx++;
        else
            return position;

        for (int i = idx; i < line.length(); i++)
        {
            c = line.charAt(i);

            if (c == '>')
            {
                // The reference is trimmed but may be empty, and it is passed on as it stands.
                String noteRef = line.substring(idx, i).trim();
                state.insertNoteReference(noteRef);
                parseFontResult[0] = 5;
                return i + 1;
            }
        }

        return position;
    }

    /**
     * Only a blank may separate the tag name from the link, unlike the style and note tags, which
     * also accept '='. Returns the unchanged position when no closing '>' is found outside quotes.
     */
    public static int checkHyperlinkTag(
        FontParserState state,
        int position,
        String line,
        int[] parseFontResult)
    {
        // Holds the opening quote character, or '\0' while the link is unquoted.
        char quote;
        int idx = position + 1;
        int length = line.length();
        for (int i = 0; i < "link".length(); i++)
        {
            if (idx >= length)
                return position;
            if ("link".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return position;
            idx++;
        }

        if (idx >= length)
            return position;

        char c = line.charAt(idx);
        if (c == '>')
        {
            state.insertHyperlink(null);
            parseFontResult[0] = 6;
            return idx + 1;
        }
        else if (c == ' ')
            idx++;
        else
            return position;

        StringBuilder linkBuilder = new StringBuilder();
        quote = '\0';
        boolean foundEnd = false;
        boolean fullyParsed = false;
        int i;
        for (i = idx; i < length; i++)
        {
            c = line.charAt(i);

            if (foundEnd)
            {
                if (c == ' ')
                    continue;

                if (c == '>')
                {
                    fullyParsed = true;
                    break;
                }

                // After the closing quote only blanks may come before the closing '>'; any other
                // character makes the whole link tag invalid instead of being ignored.
                throw new InvalidParameterValueException(
                    MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                    MTextCommand.UNKNOWN,
                    "url",
                    position,
                    Localizator.getMessage("WRONG_FORMAT_LINK"),
                    Localizator.getMessage("WRONG_FORMAT_LINK"),
                    line,
                    ParserToken.create(ParserTokenType.VALUE));
            }

            if (c == '\'' || c == '"')
            {
                if (quote == '\0')
                {
                    // an opening quote is only allowed directly at the start of the link
                    if (i != idx)
                    {
                        throw new InvalidParameterValueException(
                            MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                            MTextCommand.UNKNOWN,
                            "url",
                            position,
                            Localizator.getMessage("WRONG_FORMAT_LINK"),
                            Localizator.getMessage("WRONG_FORMAT_LINK"),
                            line,
                            ParserToken.create(ParserTokenType.VALUE));
                    }

                    quote = c;
                }
                else
                    foundEnd = true;

            }
            else if (c == '>' && quote == '\0')
            {
                fullyParsed = true;
                break;
            }
            else if (c == '<' && i + 2 < length
                && isSpecialChar(line.charAt(i + 1), line.charAt(i + 2)))
            {
                SimpleSpecialCharsParserState cps =
                    new SimpleSpecialCharsParserState("UTF-8", linkBuilder);
                int next =
                    parseSpecialChar(line.charAt(i + 1), line.charAt(i + 2), i + 2, i, length, line,
                        cps);

                if (next > i)
                {
                    // Minus one because the loop increment moves i onto the index that the special
                    // character parser returned.
                    i = next - 1;
                    continue;
                }
                else
                {
                    // The special character parser did not move past i, so the '<' is kept as a
                    // literal character of the link.
                    linkBuilder.append(c);
                }
            }
            else
            {
                linkBuilder.append(c);
            }
        }

        if (!fullyParsed)
            return position;
        // The quote characters themselves are never appended, so only the link text is checked.
        String link = linkBuilder.toString().trim();
        if (link.length() == 0)
            throw new InvalidParameterValueException(
                MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                MTextCommand.UNKNOWN,
                "url",
                position,
                Localizator.getMessage("EMPTY_LINK"),
                Localizator.getMessage("EMPTY_LINK"),
                line,
                ParserToken.create(ParserTokenType.VALUE));

        if (!isValisValidLink(link))
            throw new InvalidParameterValueException(
                MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                MTextCommand.UNKNOWN,
                "url",
                position,
                Localizator.getMessage("INVALID_LINK"),
                Localizator.getMessage("INVALID_LINK"),
                line,
                ParserToken.create(ParserTokenType.VALUE));

        state.insertHyperlink(link);
        parseFontResult[0] = 6;
        return i + 1;
    }


    public static int findHyperlinkTagEnd(CharSequence line, int position)
    {
        int idx = position + 1;
        for (int i = 0; i < "link".length(); i++)
        {
            if (idx >= line.length())
                return -1;
            if ("link".charAt(i) != Character.toLowerCase(line.charAt(idx)))
                return -1;
            idx++;
        }

        if (idx >= line.length())
            return -1;

        char c = line.charAt(idx);
        if (c == '>')
            return idx;
        else if (c == ' ')
            idx++;
        else
            return -1;

        for (int i = idx; i < line.length(); i++)
        {
            c = line.charAt(i);
            if (c == '>')
                return i;
        }

        return -1;
    }

    /**
     * Links starting with '#', '*' or '$' are accepted without further checks. For all others, any
     * exception from normalizing counts as invalid.
     */
    private static boolean isValisValidLink(String hyperlink)
    {
        if (hyperlink.startsWith("#") || hyperlink.startsWith("*") || hyperlink.startsWith("$"))
            return true;

        try
        {
            if (org.apache.fop.render.intermediate.extensions.Hyperlink.normalize(hyperlink) != null)
                return true;
        }
        catch (Exception ex)
        {
            return false;
        }

        return false;
    }


    /**
     * Maps '0' to '9' onto 0 to 9 and 'D' or 'd' onto 10; every other character gives -1.
     */
    static int getFontNr(char c)
    {
        if (c >= '0' && c <= '9')
            return c - '0';
        else if (c == 'D' || c == 'd')
            return 10;
        else
            return -1;
    }

    static boolean isF(char attrChar)
    {
        if (attrChar == 'F' || attrChar == 'f')
            return true;
        else
            return false;
    }

    private Paragraph checkInParagraph()
    {
        return mState.getCurrentParagraph();
    }

    private void checkNextSectionNeeded()
    {
        mState.checkNextSectionNeeded();
    }

    private void appendChar(StringBuffer text, char c, boolean append,
        FontData lineStartFont)
    {
        if (append)
        {
            checkPrependBlank(text, c, lineStartFont);

            text.append(c);
            // Updated only when a character is actually appended.
            mLineEndsWithBlank = (c == ' ');
        }

        // This check also runs when nothing was appended.
        if (mState.getLetterEndClearAttr() != 0)
            mState.closeLetterFontAttributes(text);
    }

    private void checkPrependBlank(StringBuffer text, char c,
        FontData lineStartFont)
    {
        // A pending blank is written only before a non-blank character, so repeated blanks don't
        // double it.
        if (this.mState.isNeedPrependBlank() && c != ' ')
        {
            text.append(' ');

            if (lineStartFont != null
                && lineStartFont != this.mState.getCurrentFont())
                this.mState.insertString(text, lineStartFont, false);

            this.mState.setNeedPrependBlank(false);
        }
    }

    public Paragraph autoStartParagraph(ParagraphAlign align, boolean forceNew,
        KeepIndents keepMargins)
    {
        return autoStartParagraph(align, forceNew, keepMargins, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public Paragraph autoStartParagraph(ParagraphAlign align, boolean forceNew,
        KeepIndents keepMargins, int forceLeftIndent, int forceRightIndent)
    {
        return mState.autoStartParagraph(align, forceNew, keepMargins, forceLeftIndent, forceRightIndent);
    }

    String resolveVariables(MTextCommand command, String line,
        int position) throws MTextFormatException
    {
        return mState.resolveVariables(command, line, position);
    }

    public EditSet.ResolveResult preprocessResolveVariables(MTextCommand command, String line)
    {
        return mState.preprocessResolveVariables(line,  mState.getCurrentPosition(),
            EditSet.needFormatDataProviders(command));
    }

    
    String resolveLocalVariables(MTextCommand command, String line, int position,
        AbstractDocumentPart parent, boolean highlight) throws MTextFormatException
    {
        return mState.resolveLocalVariables(command, line, position, parent, highlight);
    }

    String resolveVariables(MTextCommand command, String line)
        throws MTextFormatException
    {
        return mState.resolveVariables(command, line);
    }

    String resolveVariable(VariableName variable) throws MTextFormatException
    {
        return mState.resolveVariable(variable);
    }


    MTextNumber resolveNumber(String value) throws NumberFormatException
    {
        return MTextNumber.fromString(value, mState.getCurrentPosition(), mConfiguration);
    }

    private List<MTextFormatException> addException(List<MTextFormatException> list,
        MTextFormatException e)
    {
        if (list == null)
            list = new ArrayList<>();
        list.add(e);

        return list;
    }

    /**
     * The nearest preceding sibling paragraph wins. Without one, the document is walked in order,
     * and the last paragraph seen before current is used.
     */
    private CaseCorrectionType findCaseCorrection(Paragraph current)
    {
        AbstractDocumentPart parent = current.getParent();
        int childIndex = parent.getChildIndex(current);
        while (childIndex > 0)
        {
            --childIndex;
            final Element child = parent.getChild(childIndex);
            if (child instanceof Paragraph)
                return ((Paragraph) child).getNextCaseCorrection();
        }

        DocumentTreeWalker walker = new DocumentTreeWalker(current.getDocument());
        CaseCorrectionType result = null;
        while (walker.next())
        {
            Element currentParent = walker.getCurrentParent();
            if (currentParent instanceof Paragraph)
            {
                if (currentParent == current)
                    return result;

                result = ((Paragraph) currentParent).getNextCaseCorrection();
            }

            if (walker.getCurrentChild() == current)
                return result;
        }

        // Returns null when the walk never reaches current.
        return null;
    }

    /**
     * Only the first letter of the paragraph is changed, and a NoCaseCorrectionMarker that comes
     * before any letter turns the correction off.
     */
    private void applyCaseCorrection(Paragraph paragraph, CaseCorrectionType caseCorrection)
    {
        if (caseCorrection == null || CaseCorrectionType.NONE.equals(caseCorrection))
            return;

        for (int i = 0; i < paragraph.getChildCount(); i++)
        {
            final Element child = paragraph.getChild(i);
            if (child instanceof NoCaseCorrectionMarker)
                return;
            else if (child instanceof Letter)
            {
                char found = ((Letter) child).getCharacter();
                char replace = caseCorrection.switchCase(found);
                if (found != replace)
                {
                    LetterCache lc = paragraph.getDocument().getLetterCache();
                    // The replacement comes from the letter cache with the same font, so only the
                    // case of the character changes.
                    paragraph.replaceElement(i,
                        lc.getLetter(replace, child.getFont()));
                }

                return;
            }
        }
    }

    /**
     * Special characters found inside a link are collected into the given builder. Bytes are
     * decoded with the encoding given at construction.
     */
    private static class SimpleSpecialCharsParserState implements SpecialCharsParserState
    {
        private final String mLocalEncoding;

        private final StringBuilder mString;

        SimpleSpecialCharsParserState(String localEncoding, StringBuilder string)
        {
            this.mLocalEncoding = localEncoding;
            this.mString = string;
        }

        @Override
        public char[] bytesToChars(byte[] value) throws UnsupportedEncodingException
        {
            return CharsetHelper.decodeString(value, this.mLocalEncoding);
        }

        @Override
        public void insertSpecialChar(char c)
        {
            this.mString.append(c);
        }
    }
}
