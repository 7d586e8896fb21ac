/*
 * Carries the outcome of an operation: a success flag, optional replacement content held in a
 * character buffer, head-command details, completion options, an error list and
 * irreversible-change and resolution flags. The constructor fixes most values. Caret-update,
 * new-model-line and pending-refresh state can be changed afterwards through setters.
 * resultChanged compares the replacement content with an original text line by line, skipping
 * marker lines and ignoring surrounding whitespace.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

public class ExplainResult {

  private final boolean mResult;
  private final CharArrayReaderWriter mNewContent;
  private final String mHeadCommand;
  private final boolean mHeadCommandConfirmed;
  private final String mDescription;
  private boolean mDataProviderChanged;
  /**
   * Starts false because the constructor does not set it; only setCaretPositionUpdated changes it.
   */
  private boolean mCaretPositionUpdated;
  private String mNewModelLine;
  private final MTextCommand mUnsupportedCommand;
  private final boolean mDoneSave;
  private final DoneOption mDoneValidationWarning;
  private final DoneOption mDoneClose;
  /**
   * Also starts false and is changed only through setPendingRefresh.
   */
  private boolean mPendingRefresh;
  private List<MTextFormatException> mErrors;
  private final boolean mIrreversibleChange;
  private final boolean mHadResolved;

  /**
   * Three-valued so that "no decision" (UNDEFINED) can be told apart from an explicit TRUE or
   * FALSE.
   */
  static public enum DoneOption {
    /**
     * define no done state
     */
    UNDEFINED,
    /**
     * define done
     */
    TRUE,
    /**
     * define not done
     */
    FALSE
  };
  
  /**
   * Arguments are positional, and their order differs from the field order: headCommand comes
   * before headCommandConfirmed and newContent. The errors list is kept as the same reference that
   * was passed in.
   */
  public ExplainResult(boolean result, String headCommand,
      boolean headCommandConfirmed, CharArrayReaderWriter newContent,
      String description, boolean dataProviderChanged,
      String newModelLine, MTextCommand unsupportedCommand,
      boolean doneSave, DoneOption doneValidationWarning,
      DoneOption doneClose, boolean ireversibleChange,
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

  /**
   * Returns null when no new content was supplied; otherwise it returns a reader over the buffer.
   */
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
   * Wraps a reader so that readLine skips lines exactly equal to .XON, .XOF or .XCARET. A marker
   * line with extra spaces around it is not skipped.
   */
  private static class FilterBufferedReader extends BufferedReader {
    public FilterBufferedReader(Reader in) {
      super(in);
    }
    
    public String readLine() throws IOException {
      String line = super.readLine();
      if (line != null) {
	// Loops so that consecutive marker lines are all skipped. At end of stream the line becomes
	// null, and filter(null) is false, which ends the loop.
	while (filter(line)) {
	  line = super.readLine();
	}
      }
      return line;
    }

    private boolean filter(String line) {
      if (".XON".equals(line) || ".XOF".equals(line)
	  || ".XCARET".equals(line)) {
	return true;
      }
      return false;
    }
  }

  /**
   * Returns true when the filtered new content differs from the filtered original. With no new
   * content, any non-null original counts as a change.
   */
  public boolean resultChanged(Reader original) {
    if (mNewContent == null) {
      return original != null;
    }
    BufferedReader currentReader = new FilterBufferedReader(
	mNewContent.toReader());
    BufferedReader originalReader = new FilterBufferedReader(
	original);
    try {
      String lineCurrent;
      String lineOriginal;
      while ((lineCurrent = currentReader.readLine()) != null) {
	lineOriginal = originalReader.readLine();
	// Lines match when they are equal or equal after trimming, so "abc  " against "abc" is no
	// change. An original that ends before the new content counts as a change.
	if (lineOriginal == null
	    || !(lineCurrent.equals(lineOriginal) 
		|| lineCurrent.trim().equals(lineOriginal.trim()))) {
	  return true;
	}
      }
      // Once the new content is exhausted, any remaining non-marker line in the original, such as
      // one extra line, means a change.
      return originalReader.readLine() != null;
    }
    catch (IOException ioex) {
      // a read failure counts as a change
      return true;
    }
  }

  public boolean isDataProviderChanged() {
    return mDataProviderChanged;
  }

  public boolean isCaretPositionUpdated() {
    return mCaretPositionUpdated;
  }

  public void setCaretPositionUpdated(boolean caretPositionUpdated) {
    mCaretPositionUpdated = caretPositionUpdated;
  }

  public String getNewModelLine() {
    return mNewModelLine;
  }

  /**
   * Replaces the value given to the constructor.
   */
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

  /**
   * Returns the same list reference given to the constructor.
   */
  public List<MTextFormatException> getErrors() {
    return mErrors;
  }

}
