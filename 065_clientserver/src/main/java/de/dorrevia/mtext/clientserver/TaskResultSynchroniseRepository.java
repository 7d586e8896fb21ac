/*
 * Task result of a repository synchronisation. It holds activated document names, a sync-state
 * database id, and an optional failure captured as class name, message and stack trace lines.
 * setException flattens a Throwable into those three fields so they can travel through the
 * StreamParser. The StreamParser reads and writes them in one fixed order after the base
 * TaskResult fields. printResults logs each document name after the base output.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamField;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskResultSynchroniseRepository extends TaskResult {

  /**
   * Returns the live list, not a copy, and returns null after setDocuments(null).
   */
  public ArrayList<ActivatedDocumentName> getDocumentNames() {
    return mDocumentNames;
  }

  private String mRepositorySyncStateDbId;
  private ArrayList<ActivatedDocumentName> mDocumentNames = new ArrayList<>();
  private String mExceptionClass;
  private String mExceptionMsg;
  private List<String> mExceptionStackTrace;

  public String getExceptionClass() {
    return mExceptionClass;
  }

  public String getExceptionMsg() {
    return mExceptionMsg;
  }

  public List<String> getExceptionStackTrace() {
    return mExceptionStackTrace;
  }

  /**
   * The printed stack trace is split on StringUtilities.getLineSeparator(), giving one list entry
   * per line. The message is null when the throwable has none.
   */
  @SuppressFBWarnings("ERRMSG")
  public void setException(Throwable throwable) {
    mExceptionMsg = throwable.getLocalizedMessage();
    StringWriter writer = new StringWriter();
    PrintWriter out = new PrintWriter(writer);
    throwable.printStackTrace(out);
    mExceptionStackTrace = Arrays.asList(writer.toString().split(StringUtilities.getLineSeparator()));
    mExceptionClass = throwable.getClass().getName();
  }

  /**
   * Java serialisation persists only the document name list. The id and exception fields are
   * carried only by the StreamParser format.
   */
  private static final ObjectStreamField[] serialPersistentFields = {
      new ObjectStreamField("mDocumentNames", ArrayList.class)
  };

  public TaskResultSynchroniseRepository(String sTaskId) {
    super(sTaskId);
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException {
    super.readFromStreamParser(parser);
    mDocumentNames = parser.readArrayListData();
    mRepositorySyncStateDbId = parser.readStringData();
    mExceptionClass = parser.readStringData();
    mExceptionMsg = parser.readStringData();
    mExceptionStackTrace = parser.readArrayListData();
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException {
    super.writeToStreamParser(parser);
    // The document name list is written with element id 3070, while the stack trace list below is
    // written without one.
    parser.writeArrayListData(mDocumentNames, 3070);
    parser.writeStringData(mRepositorySyncStateDbId);
    parser.writeStringData(mExceptionClass);
    parser.writeStringData(mExceptionMsg);
    parser.writeArrayListData(mExceptionStackTrace);
  }

  public int getStreamParseableId() {
    return 3069;
  }

  public void printResults(String prefix, int logLevel) {
    super.printResults(prefix, logLevel);
    // A null list is skipped, so logging also works after setDocuments(null).
    if (mDocumentNames != null) {
      for (ActivatedDocumentName documentName : mDocumentNames) {
        Debug.message(prefix + documentName.toString(), logLevel);
      }
    }
  }

  /**
   * null clears the reference. Otherwise the existing list (created if absent) is cleared and
   * refilled, so passing the list returned by getDocumentNames leaves it empty.
   */
  public void setDocuments(List<ActivatedDocumentName> documents) {
    if (documents == null)
      mDocumentNames = null;
    else {
      if (mDocumentNames == null)
        mDocumentNames = new ArrayList<>();
      mDocumentNames.clear();
      mDocumentNames.addAll(documents);
    }
  }

  public void setRepositorySyncStateDbId(String mRepositorySyncStateDbId) {
    this.mRepositorySyncStateDbId = mRepositorySyncStateDbId;
  }

  public String getRepositorySyncStateDbId() {
    return mRepositorySyncStateDbId;
  }
}
