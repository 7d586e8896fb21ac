/*
 * Carries the outcome of one run: a success flag, the rewritten content, head command,
 * description, errors, and flags for follow-up steps such as save, close, validation warning and
 * refresh. Most values are fixed by the constructor, while caret update, new model line and
 * pending refresh can be changed later by whoever holds the result. resultChanged compares the
 * stored new content with a reader over the original text. During that comparison it skips .XON,
 * .XOF and .XCARET lines and treats lines that differ only in leading or trailing whitespace as
 * equal.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

public class ExplainResult {
    /**
     * With three values, a caller can tell UNDEFINED apart from an explicit TRUE or FALSE, which a
     * plain boolean could not express.
     */
    public enum DoneOption {
        UNDEFINED,
        TRUE,
        FALSE
    }

    private final boolean mResult;
    /**
     * May be null; getNewContent then returns null and resultChanged treats the content as changed
     * whenever an original is given.
     */
    private final CharArrayReaderWriter mNewContent;
    private final String mHeadCommand;
    private final boolean mHeadCommandConfirmed;
    private final String mDescription;
    private boolean mDataProviderChanged;
    private boolean mCaretPositionUpdated;
    private String mNewModelLine;
    private final MTextCommand mUnsupportedCommand;
    private final boolean mDoneSave;
    private final DoneOption mDoneValidationWarning;
    private final DoneOption mDoneClose;
    private boolean mPendingRefresh;
    /**
     * Holds the list passed to the constructor by reference, so later changes to that list show
     * through getErrors.
     */
    private List<MTextFormatException> mErrors;
    private final boolean mIrreversibleChange;
    private final boolean mHadResolved;

    /**
     * Many booleans and DoneOptions are positional and adjacent, so swapping two of them still
     * compiles; note that headCommand comes before headCommandConfirmed and newContent is fourth.
     */
    public ExplainResult(boolean result, String headCommand, boolean headCommandConfirmed, CharArrayReaderWriter newContent,
            String description, boolean dataProviderChanged, String newModelLine, MTextCommand unsupportedCommand,
            boolean doneSave, DoneOption doneValidationWarning, DoneOption doneClose, boolean ireversibleChange,
            boolean hadResolved, List<MTextFormatException> errors) {
        mResult = result;
        mHeadCommandConfirmed = headCommandConfirmed;
        mHeadCommand = headCommand;
        mNewContent = newContent;
        mDescription = description;
        mDataProviderChanged = dataProviderChanged;
        mNewModelLine = newModelLine;
        mUnsupportedCommand = unsupportedCommand;
        mDoneSave = doneSave;
        mDoneValidationWarning = doneValidationWarning;
        mDoneClose = doneClose;
        mIrreversibleChange = ireversibleChange;
        mHadResolved = hadResolved;
        mErrors = errors;
    }

    public Reader getNewContent() {
        return mNewContent == null ? null : mNewContent.toReader();
    }

    public boolean isResult() {
        return mResult;
    }

    public String getHeadCommand() {
        return mHeadCommand;
    }

    public boolean isHeadCommandConfirmed() {
        return mHeadCommandConfirmed;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The end-of-stream null is not filtered because equals on null returns false, so the skip
     * loop stops there; the lines A, .XCARET, B read back as A and B.
     */
    private static class FilterBufferedReader extends BufferedReader {
        public FilterBufferedReader(Reader in) {
            super(in);
        }

        @Override
        public String readLine() throws IOException {
            String line;
            while (filter(line = super.readLine()))
                ;
            return line;
        }

        private boolean filter(String line) {
            return ".XON".equals(line) || ".XOF".equals(line) || ".XCARET".equals(line);
        }
    }

    /**
     * Compares filtered line by line and returns at the first difference; new content "  foo"
     * against original "foo" is unchanged, but new "foo" against original "foo", "bar" is changed.
     */
    public boolean resultChanged(Reader original) {
        if (mNewContent == null)
            return original != null;
        BufferedReader currentReader = new FilterBufferedReader(mNewContent.toReader());
        BufferedReader originalReader = new FilterBufferedReader(original);
        try {
            String lineCurrent;
            while ((lineCurrent = currentReader.readLine()) != null) {
                String lineOriginal;
                if ((lineOriginal = originalReader.readLine()) == null) {
                    return true;
                } else if (!lineCurrent.equals(lineOriginal) && !lineCurrent.trim().equals(lineOriginal.trim())) {
                    return true;
                }
            }
            // The new content has run out, so any further original line means the original was
            // longer.
            if (originalReader.readLine() != null) {
                return true;
            }
            return false;
        } catch (IOException e) {
            // Consider as changed
            return true;
        }
    }

    public boolean isDataProviderChanged() {
        return mDataProviderChanged;
    }

    /**
     * Caret position, new model line and pending refresh are the only values with setters, so they
     * can be updated after construction.
     */
    public boolean isCaretPositionUpdated() {
        return mCaretPositionUpdated;
    }

    public void setCaretPositionUpdated(boolean caretPositionUpdated) {
        mCaretPositionUpdated = caretPositionUpdated;
    }

    public String getNewModelLine() {
        return mNewModelLine;
    }

    public void setNewModelLine(String newModelLine) {
        mNewModelLine = newModelLine;
    }

    public MTextCommand getUnsupportedCommand() {
        return mUnsupportedCommand;
    }

    public boolean isDoneSave() {
        return mDoneSave;
    }

    public DoneOption getDoneClose() {
        return mDoneClose;
    }

    public DoneOption getDoneValidationWarning() {
        return mDoneValidationWarning;
    }

    public boolean isPendingRefresh() {
        return mPendingRefresh;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        mPendingRefresh = pendingRefresh;
    }

    public boolean isIrreversibleChange() {
        return mIrreversibleChange;
    }

    public boolean hadResolved() {
        return mHadResolved;
    }

    public List<MTextFormatException> getErrors() {
        return mErrors;
    }
}
