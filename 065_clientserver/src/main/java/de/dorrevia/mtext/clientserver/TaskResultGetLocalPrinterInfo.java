/*
 * Carries a String-to-String map of paper-source mappings. It is written after the base fields as
 * a mixed hash map and read back as a hash map.
 */
package de.dorrevia.mtext.clientserver;

import java.util.HashMap;
import java.util.Map;

/**
 * TaskResult, das verschiedene lokale Drucker-Informationen
 * transportiert
 */
public class TaskResultGetLocalPrinterInfo extends TaskResult {
  private Map<String, String> mPaperSourceMappings;

  public TaskResultGetLocalPrinterInfo(String sIdent) {
    super(sIdent);
    // Starts empty, so getPaperSourceMappings is non-null before any read.
    mPaperSourceMappings = new HashMap<String, String>();
  }

  @Override
  public void readFromStreamParser(StreamParser parser) throws StreamParserException {
    super.readFromStreamParser(parser);
    // Reading replaces the map instead of merging into it.
    mPaperSourceMappings = parser.readHashMapData();
  }

  @Override
  public void writeToStreamParser(StreamParser parser) throws StreamParserException {
    super.writeToStreamParser(parser);
    parser.writeMixedHashMapData(mPaperSourceMappings);
  }

  @Override
  public int getStreamParseableId() {
    return 3062;
  }

  public Map<String, String> getPaperSourceMappings() {
    // Returns the field itself; changes made by callers show up in the next write.
    return mPaperSourceMappings;
  }
}
