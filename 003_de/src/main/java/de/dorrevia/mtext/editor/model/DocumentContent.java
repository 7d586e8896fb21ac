/*
 * Holds a whole text resource in memory as a char array and hands it out line by line, keeping a
 * read position and a line count. Named labels store positions that gotoLabel jumps back to, and a
 * per-label jump count is capped by mMaxIterationCount so that repeated jumps end in
 * InfiniteGotoLoopException. rewind, replaceUntilCurrentPosition and rewindToPreviousModel move
 * the read position and line number together, so both stay consistent. A private syntax handler
 * lets rewindToPreviousModel re-parse earlier command lines to find out whether dialogs were
 * enabled at each model line.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.util.streamio.UTF8InputStreamReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class DocumentContent {
    /**
     * Has the same value as the default of mMaxIterationCount, but gotoLabel checks the field, not
     * this constant.
     */
    public static final int MAX_GOTO_LOOP_COUNT = 65000;

    /**
     * A jump target: the offset of a line start, the line number readLine counts on from after the
     * jump, and how many jumps have used it.
     */
    private static final class LabelData {
        private final int mDocumentPosition;
        private final int mLineNumber;
        private int mAccessCount;

        public LabelData(int documentPosition, int accessCounter, int lineNr) {
            mDocumentPosition = documentPosition;
            mAccessCount = accessCounter;
            mLineNumber = lineNr;
        }

        /**
         * Only the access count and the position take part; the line number is ignored, and the
         * hash changes whenever incAccessCount runs.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mAccessCount;
            result = prime * result + mDocumentPosition;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            LabelData other = (LabelData) obj;
            if (mAccessCount != other.mAccessCount) {
                return false;
            }
            if (mDocumentPosition != other.mDocumentPosition) {
                return false;
            }
            return true;
        }

        public int getDocumentPosition() {
            return mDocumentPosition;
        }

        public int getAccessCount() {
            return mAccessCount;
        }

        public void incAccessCount() {
            mAccessCount++;
        }

        public int getLineNumber() {
            return mLineNumber;
        }

        public void resetAccessCount() {
            mAccessCount = 0;
        }
    }

    /**
     * The whole resource; close sets it to null, after which reading methods fail on mData.length.
     */
    private char[] mData;

    private final HashMap<String, LabelData> mLabels;

    /**
     * Offset of the next char readLine will read.
     */
    private int mCurrentPosition;

    /**
     * Offset where the line last returned by readLine starts; setPreviousLineLabel stores it.
     */
    private int mPreviousLinePosition;

    private int mCurrentLineNumber;

    /**
     * A label may be jumped to while its count is at most this value; the jump after that throws.
     */
    private int mMaxIterationCount = 65000;

    private int mParentContentStartingLineNr = 0;

    private String mCurrentLine;

    private final String mResourceName;

    private Date mValidSince;

    /**
     * The reader is drained into a growing buffer and then trimmed to its exact length, so
     * mData.length is the number of chars read.
     */
    DocumentContent(String resourceName, Reader data) throws IOException {
        mResourceName = resourceName;
        int bufLen = 8192;
        if (data instanceof UTF8InputStreamReader) {
            InputStream stream = ((UTF8InputStreamReader) data).getInputStream();
            if (stream instanceof ByteArrayInputStream) {
                // One more than the byte count, so a read that returns every byte as a char leaves
                // the buffer one short of full and skips a doubling.
                bufLen = ((ByteArrayInputStream) stream).available() + 1;
            }
        }
        char[] buf = new char[bufLen];
        int len = 0;
        // A read that fills the buffer exactly doubles it. Reading goes on until end of stream.
        int read;
        while ((read = readBuffer(data, buf, len)) > 0) {
            len += read;
            if (len == buf.length) {
                char[] tmp = new char[2 * buf.length];
                System.arraycopy(buf, 0, tmp, 0, buf.length);
                buf = tmp;
            }
        }
        mData = new char[len];
        System.arraycopy(buf, 0, mData, 0, len);
        mLabels = new HashMap<>();
    }

    DocumentContent(String resourceName, Reader data, int maxIterationCount) throws IOException {
        this(resourceName, data);
        mMaxIterationCount = maxIterationCount;
    }

    /**
     * Maps both end of stream (-1) and an empty read to 0, which ends the constructor's read loop.
     */
    private int readBuffer(Reader data, char[] buf, int len) throws IOException {
        int read = data.read(buf, len, buf.length - len);
        return read > 0
            ? read
            : 0;
    }

    DocumentContent(String resourceName, char[] data) {
        mData = data;
        mLabels = new HashMap<>();
        mResourceName = resourceName;
    }

    /**
     * Replaces any label of the same name and starts its count at 0; the stored line number is the
     * line just read, so after a jump readLine numbers the next line one higher.
     */
    void setLabel(String label) {
        mLabels.put(label, new LabelData(mCurrentPosition, 0, mCurrentLineNumber));
    }

    /**
     * Marks the start of the line just read, so jumping here reads that line again under the same
     * number; an existing label of that name is kept.
     */
    void setPreviousLineLabel(String label) {
        LabelData labelData = mLabels.get(label);
        if (labelData == null) {
            mLabels.put(label, new LabelData(mPreviousLinePosition, 0, mCurrentLineNumber - 1));
        }
    }
    
    /**
     * Like setLabel, but the first definition of a name wins.
     */
    void setCurrentLineLabel(String label) {
        LabelData labelData = mLabels.get(label);
        if (labelData == null) {
            mLabels.put(label, new LabelData(mCurrentPosition, 0, mCurrentLineNumber));
        }
    }
    
    /**
     * The count is checked before it is incremented: with a limit of 65000, jumps are allowed
     * while the count is 0 to 65000, so the 65002nd jump throws; returns false for an unknown
     * label.
     */
    boolean gotoLabel(String label) throws IOException, MTextFormatException {
        LabelData labelData = mLabels.get(label);
        if (labelData == null) {
            return false;
        }
        if (labelData.getAccessCount() > mMaxIterationCount) {
            throw new InfiniteGotoLoopException();
        }
        mCurrentPosition = labelData.getDocumentPosition();
        mPreviousLinePosition = mCurrentPosition;
        mCurrentLineNumber = labelData.getLineNumber();
        labelData.incAccessCount();

        return true;
    }

    void close() {
        mData = null;
    }

    /**
     * The line number goes up even when null is returned at the end of data.
     */
    String readLine() throws IOException {
        int c;
        mPreviousLinePosition = mCurrentPosition;
        int end = mCurrentPosition;
        mCurrentLineNumber++;
        do {
            // At the end, text without a trailing newline is still returned; null comes only when
            // no chars remained at all.
            if (mCurrentPosition >= mData.length) {
                mCurrentLine = mCurrentPosition > mPreviousLinePosition
                    ? new String(mData, mPreviousLinePosition, end - mPreviousLinePosition)
                    : null;
                return mCurrentLine;
            }
            c = mData[mCurrentPosition];
            mCurrentPosition++;

            switch (c) {
            // The char is consumed but not counted, so for "ab\r\n" the substring length is 2 and
            // "ab" is returned.
            case '\r':
                // ignore
                break;
            case '\n':
                mCurrentLine = new String(mData, mPreviousLinePosition, end - mPreviousLinePosition);
                return mCurrentLine;
            default:
                end++;
            }
        } while (true);

    }

    /**
     * Same scan as readLine on a local position, leaving position, line number and current line
     * untouched; null when no counted chars remain.
     */
    String peekLine() {
        int c;
        int currentPosition = mCurrentPosition;
        int start = mCurrentPosition;
        int end = mCurrentPosition;
        do {
            if (currentPosition >= mData.length) {
                return end > start
                    ? new String(mData, start, end - start)
                    : null;
            }
            c = mData[currentPosition];
            currentPosition++;

            switch (c) {
            case '\r':
                // ignore
                break;
            case '\n':
                return new String(mData, start, end - start);
            default:
                end++;
            }
        } while (true);

    }

    /**
     * Label positions survive, but their jump counts start again at zero.
     */
    void rewind() throws IOException {
        mCurrentPosition = 0;
        mCurrentLineNumber = 0;

        Iterator<LabelData> labels = mLabels.values().iterator();
        while (labels.hasNext()) {
            LabelData label = labels.next();
            label.resetAccessCount();
        }
    }

    /**
     * Sets the position to the end so the next readLine returns null.
     */
    void fastForward() {
        mCurrentPosition = mData.length;
    }

    int getCurrentLineNumber() {
        return mCurrentLineNumber;
    }

    /**
     * Drops everything up to and including the first tab: "a\tb" gives "b".
     */
    public String getResourceName() {
        int idx = mResourceName.indexOf('\t');
        return idx > -1
            ? mResourceName.substring(idx + 1)
            : mResourceName;
    }

    public String getCurrentLine() {
        return mCurrentLine;
    }

    /**
     * The new text replaces everything already read and the unread rest is appended; lines are
     * then read again until the position reaches the end of the new text, so the line number
     * matches it.
     */
    public void replaceUntilCurrentPosition(Reader data) throws IOException {
        CharArrayReaderWriter result = new CharArrayReaderWriter();
        result.loadFrom(data);
        int pos = result.size();
        result.write(mData, mCurrentPosition, mData.length - mCurrentPosition);
        rewind();
        mData = result.toCharArray();
        // With a new text "x\ny\n", two readLine calls reach position 4 and the line number
        // becomes 2.
        while (mCurrentPosition < pos) {
            if (readLine() == null) {
                break;
            }
        }
    }

    /**
     * A parser callback that keeps no lines and only tracks whether protection currently
     * suppresses dialogs.
     */
    private static class RewindHandler extends AbstractMTextDocumentSyntaxHandler {
        private boolean mInterpretDialogs = true;

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            return line;
        }

        @Override
        public NotImplementedException notImplemented(MTextCommand command, String method) {
            return null;
        }

        /**
         * Dialogs stay enabled unless protection is on and EXPLAIN is not among the allowed
         * operations.
         */
        @Override
        public void handlePro(boolean protection, AllowedOperation[] allowedOperations) throws MTextFormatException {
            protection = protection && !Arrays.asList(allowedOperations).contains(AllowedOperation.EXPLAIN);
            mInterpretDialogs = !protection;
        }

        public boolean isInterpretDialogs() {
            return mInterpretDialogs;
        }
    }

    /**
     * Re-reads the text up to the current position to find the last model line ('#' start) whose
     * dialog applies, writes everything before it to previousContent and leaves the position at
     * that line's start; with no such line it writes all of the data, leaves the position at 0 and
     * returns false.
     */
    public boolean rewindToPreviousModel(Writer previousContent, Set<String> noDialogModels) throws IOException {
        int pos = mCurrentPosition;
        rewind();
        int modelPosition = -1;

        RewindHandler handler = new RewindHandler();
        MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
        while (mCurrentPosition < pos) {
            int prev = mCurrentPosition;
            String line = readLine();
            // The line that reaches or passes the old position is not examined, so the model
            // currently being read does not count.
            if (line == null || mCurrentPosition >= pos) {
                break;
            }
            // Command lines are parsed only so the handler sees protection changes; parse errors
            // are ignored.
            if (line.length() > 3 && line.charAt(0) == '.') {
                MTextCommand cmd = MTextCommand.getCommand(line);
                try {
                    parser.parseCommand(cmd, line);
                } catch (MTextFormatException e) {
                    // ignore
                }
            }
            // The model name is the text before the first ';', e.g. "#m;x" gives "#m".
            if (handler.isInterpretDialogs() && line.startsWith("#")) {
                int param = line.indexOf(';');
                String modelName = param > -1
                    ? line.substring(0, param)
                    : line;
                if (!noDialogModels.contains(modelName)) {
                    modelPosition = prev;
                }
            }
        }
        rewind();
        if (modelPosition < 0) {
            previousContent.write(mData);
            return false;
        }
        previousContent.write(mData, 0, modelPosition);
        // readLine is used rather than setting the position directly, so the line number matches
        // modelPosition.
        do {
            if (mCurrentPosition >= modelPosition) {
                return true;
            }
        } while (readLine() != null);

        return false;
    }

    public void setMaxIterationCount(int maxIterationCount) {
        mMaxIterationCount = maxIterationCount;
    }

    @Override
    public String toString() {
        // Shows at most the first 120 chars followed by "...".
        StringBuffer result = new StringBuffer();
        result.append(new String(mData, 0, Math.min(mData.length, 120)));
        result.append("...");
        return result.toString();
    }

    Date getValidSince() {
        return mValidSince;
    }

    void setValidSince(Date validSince) {
        mValidSince = validSince;
    }

    public int getParentContentStartingLineNr() {
        return mParentContentStartingLineNr;
    }

    public void setParentContentStartingLineNr(int startingLineNr) {
        mParentContentStartingLineNr = startingLineNr;
    }

}
