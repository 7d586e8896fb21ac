package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for parsing metadata of model files.
 */
public class ModelMetadataParser {

    //---------- CONSTANTS: DSC parsing parameters

    // constant for optional parameter of MODEL command
    private static final String MODEL_TYPE_PARAMETER = "TYPE=";

    private static final String DSC_TEXT_BEGIN = ".DSC TEXT BEGIN";

    private static final String DSC_TEXT_END = ".DSC TEXT END";

    private static final String DSC_TEXT_HINT = ".DSC TEXT HINT";

    private static final String DSC_TEXT = ".DSC TEXT ";

    private static final String DSC_KEY = ".DSC KEY ";

    private static final String PWD = ".PWD ";

    private static final String MODEL_COMMAND = ".MODEL";

    /**
     * This word used in addition to {@link #MODEL_TYPE_PARAMETER} indicates that a model is
     * a "plain text" model whose content will be used as preview if there is no
     * explicit preview defined by a DSC TEXT BEGIN ... DSC TEXT END block.
     */
    private static final String PLAIN_TEXT_TYPE = "PLAIN";

    //---------- PUBLIC enums

    public enum ParsingOption
    {
        /**
         * Parse whole stream. Collect metadata as well as preview and keys (if defined).
         */
        FULL,

        /**
         * Parse stream. Collect only metadata and preview, but no keys. Ends after
         * first TEXT END found.
         */
        FULL_PREVIEW,

        /**
         * Parse stream as if it started inside a preview block.
         * Collect only metadata and preview, but no keys. Ends after
         * first TEXT END found.
         */
        PARTIAL_PREVIEW
    }

    //---------- PRIVATE members

    private StringBuilder mHint;

    private StringBuilder mPreviewText;

    private StringBuilder mPlainPreviewText;

    private String mDescription;

    private boolean mDescriptionParsed;

    private List<String> mKeys;

    private String mPassword;

    private boolean mInsidePreview;

    private boolean mHasPreviewDefined;

    private boolean mParsingFinished;

    private final boolean mParsePreviewOnly;

    private final ModelMetadataParser.ParsingOption mParsingOption;

    private boolean mPlainTextModel;

    //---------- ctor etc.

    public ModelMetadataParser()
    {
        this(ParsingOption.FULL);
    }

    public ModelMetadataParser(ParsingOption option)
    {
        // FULL_PREVIEW and PARTIAL_PREVIEW both count as preview-only. They skip key collection
        // and stop at the first preview end.
        mParsePreviewOnly = !ParsingOption.FULL.equals(option);
        mParsingOption = option;
        reset(option);
    }

    //---------- parsing

    private void parse(LineSource document)
    {
        // Every parse starts from scratch, so data from an earlier parse or from earlier parseLine
        // calls is discarded.
        reset(mParsingOption);
        String line;
        while ((line = document.readLine()) != null)
        {
            parseLine(line);
            if (mParsingFinished)
            {
                break;
            }
        }
    }

    /**
     * Resets all data collected so far. Applies option used while instantiation.
     * Sub-classes may override this method to reset additional data. In that case they
     * must also call super.reset() to make sure all internal data will be finally reset.
     */
    public void reset()  {
        reset(mParsingOption);
    }

    private void reset(ParsingOption option) {
        // PARTIAL_PREVIEW treats the input as already inside a preview block, so lines are
        // collected as preview text before any TEXT BEGIN.
        mInsidePreview = ModelMetadataParser.ParsingOption.PARTIAL_PREVIEW.equals(option);
        mHint = new StringBuilder();
        mPreviewText = new StringBuilder();
        mPlainPreviewText = new StringBuilder();
        mKeys = new ArrayList<>();
        mPassword = null;
        mParsingFinished = false;
        mDescription = "";
        mDescriptionParsed = false;
        mPlainTextModel = false;
        mHasPreviewDefined = false;
    }

    public void parseLine(String line)
    {
        if(mParsingFinished) {
            return;
        }

        // Only the first .PWD line is kept. It is checked in every state, so a .PWD line inside a
        // preview block also lands in the preview text.
        if (line.startsWith(PWD) && mPassword == null) {
            mPassword = line.substring(PWD.length());
        }

        // An empty line is never a DSC line. The first-character test is a cheap filter before the
        // prefix comparison.
        boolean isDsc = line.length()>0 && line.charAt(0) == '.' && line.startsWith(".DSC ");
        // Keys are collected both inside and outside the preview block, but only with FULL.
        if (isDsc && !mParsePreviewOnly && line.startsWith(DSC_KEY)) {
            mKeys.add(line.substring(DSC_KEY.length()));
        }

        if (mInsidePreview) {
            // The order of these tests matters. DSC_TEXT is a prefix of both ".DSC TEXT END" and
            // ".DSC TEXT HINT", so END and HINT must be tested before the generic TEXT case.
            if (isDsc && line.startsWith(DSC_TEXT_END)) {
                mInsidePreview = false;
                // In FULL mode parsing continues after the block, and a later preview block
                // appends to the same text.
                if (mParsePreviewOnly) {
                    mParsingFinished = true;
                }
            } else if (isDsc && line.startsWith(DSC_TEXT_HINT)) {
                // The +1 skips the separator after HINT. For ".DSC TEXT HINT abc" the prefix has
                // 14 characters and the hint is "abc". A bare HINT line still adds an empty hint
                // line.
                int dsclen = DSC_TEXT_HINT.length() + 1;
                String dsc = dsclen < line.length() ? line.substring(dsclen).trim() : "";
                mHint.append(dsc);
                mHint.append("\n");
            } else if (isDsc && line.startsWith(DSC_TEXT)) {
                // The text after ".DSC TEXT " is kept untrimmed. ".DSC TEXT" without a trailing
                // blank falls to the else branch and is stored whole.
                mPreviewText.append(line.substring(DSC_TEXT.length()));
                mPreviewText.append("\n");
            } else {
                // append line even when not starting with the tokens above
                mPreviewText.append(line);
                mPreviewText.append("\n");
            }
        }
        else if (isDsc) {
            if (line.startsWith(DSC_TEXT_BEGIN)) {
                mInsidePreview = true;
                mHasPreviewDefined = true;
            } else if(!mDescriptionParsed) {
                // isDsc guarantees a blank at index 4, so indexOf never returns -1 here. For ".DSC
                // My model" the description is "My model". Only the first such line counts.
                mDescription = line.substring(line.indexOf(" ")).trim();
                mDescriptionParsed = true;
            }
        }
        else {
            // check if it is a plain text model
            boolean isModelType = line.length()>0 && line.charAt(0) == '.'
                    && line.startsWith(MODEL_COMMAND);
            if(isModelType)
            {
                // The rest of the line is upper-cased, so TYPE= and PLAIN match in any case.
                line = line.substring(MODEL_COMMAND.length()).toUpperCase();
                int idx = line.indexOf(MODEL_TYPE_PARAMETER);
                // idx > 0 requires at least one character between .MODEL and TYPE=.
                // ".MODELTYPE=PLAIN" yields 0 and is ignored.
                if(idx > 0)
                {
                    idx = idx + MODEL_TYPE_PARAMETER.length();
                    int blank = line.indexOf(' ', idx);
                    // blank < idx means no blank follows, so the value runs to the end of the
                    // line. For ".MODEL type=plain x" the text is " TYPE=PLAIN X", the value
                    // starts at 6 and ends at the blank at 11, giving "PLAIN".
                    String modelTypeValue = blank < idx ?
                            line.substring(idx) : line.substring(idx, blank);
                    if(PLAIN_TEXT_TYPE.equals(modelTypeValue)) {
                        mPlainTextModel = true;
                    }
                }
            }
            else if(line.length()>0 && line.charAt(0) != '.')
            {
                // Non-empty lines without a leading dot are collected whether or not .MODEL
                // appears, even before it. They are used only by getPreviewText for a plain model.
                mPlainPreviewText.append(line);
                mPlainPreviewText.append("\n");
            }
        }
    }


    public void parse(Reader document) {
        parse(new ReaderLineSourceAdapter(document));
    }

    public void parse(Iterator<String> document) {
        parse(new StringIteratorLineSourceAdapter(document));
    }

    //---------- public methods in context of already parsed document

    /**
     * @return Any text collected in .DSC TEXT HINT instances.
     */
    public String getHint() {
        // Trimming drops the newline appended after the last hint.
        return mHint.toString().trim();
    }

    /**
     * @return Any text collected in the preview block, or the plain text of a
     *   plain text model without preview block.
     */
    public String getPreviewText() {
        // An explicit TEXT BEGIN block wins over plain text, even when that block is empty.
        if(mPlainTextModel && !mHasPreviewDefined) {
            return mPlainPreviewText.toString();
        }
        return mPreviewText.toString();
    }

    /**
     * @return Previously collected preview text preceded by previously
     *   collected hint data - if any - as .DSC TEXT HINT instances.
     */
    public String getExtendedPreview() {

        StringBuilder result = new StringBuilder();
        String hint=getHint();

        // The hint was trimmed, so leading and trailing empty hint lines are gone. Hint lines are
        // re-emitted with CRLF, while preview text keeps its "\n" endings.
        if(hint.length() > 0)
        {
            BufferedReader hintText =
                    new BufferedReader(
                            new StringReader(hint));
            String line;
            try {
                while ((line = hintText.readLine()) != null) {
                    result.append(DSC_TEXT_HINT);
                    result.append(" ");
                    result.append(line);
                    result.append("\r\n");
                }
                hintText.close();
            } catch (IOException e) { /* ignore */ }

        }
        result.append(getPreviewText());
        return result.toString();
    }


    /**
     * @return A list of keys defined as DSC KEYs. Never null.
     */
    public List<String> getKeys()
    {
        // This is the live list. A reset or parse replaces it, so a list obtained earlier keeps
        // the old keys.
        return mKeys;
    }

    /**
     * @return The password defined by the first .PWD line, or null if none is defined.
     */
    public String getPassword() {
        return mPassword;
    }

    public boolean isParsePreviewOnly() {
        return mParsePreviewOnly;
    }

    public boolean isParsingFinished() {
        return mParsingFinished;
    }

    //---------- internal classes // inner classes

    /**
     * Abstraction layer for line sources.
     */
    private interface LineSource
    {
        String readLine();
    }

    private static class ReaderLineSourceAdapter implements LineSource
    {
        private final BufferedReader mReader;

        ReaderLineSourceAdapter(Reader reader)
        {
            // Reusing an existing BufferedReader avoids stacking a second buffer on top of it.
            if(reader instanceof BufferedReader)
            {
                mReader = (BufferedReader)reader;
            }
            else
            {
                mReader = new BufferedReader(reader);
            }
        }

        @Override
        public String readLine()
        {
            try
            {
                return mReader.readLine();
            }
            catch(IOException e)
            {
                // A read error ends the input. Parsing stops silently with whatever was collected
                // so far.
                Debug.message("Error reading model meta data. " + e.toString(), 3);
            }
            return null;
        }
    }

    private static class StringIteratorLineSourceAdapter implements LineSource
    {
        private final Iterator<String> mIterator;

        public StringIteratorLineSourceAdapter(Iterator<String> iterator)
        {
            mIterator = iterator;
        }

        @Override
        public String readLine()
        {
            if(mIterator.hasNext())
            {
                return mIterator.next();
            }

            return null;
        }
    }

    /**
     * @return The text of the first .DSC line outside the preview block that is not
     *   handled otherwise, or an empty string.
     */
    public String getDescription() {
        return mDescription;
    }

}
