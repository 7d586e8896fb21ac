/*
 * Returns per-folder results as three parallel lists: folder name, a TaskResultContent and a hash
 * string. Entry i of each list belongs together, and add appends to all three at once to keep them
 * aligned. On the stream the data is laid out column by column rather than entry by entry. A count
 * comes first, then all folder names, then all contents, then all hashes. Two folders A and B, for
 * example, give 2, A, B, contentA, contentB, hashA, hashB. Reading rebuilds the lists in that
 * order.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;

public class TaskResultFolderHash extends TaskResult {

  /**
   * All three lists must stay the same length; the write loops index mContents and mHashes using
   * mFolders.size().
   */
  private final ArrayList<FolderName> mFolders;
  private final ArrayList<TaskResultContent> mContents;
  private final ArrayList<String> mHashes;

  public TaskResultFolderHash(final String taskId) {
    super(taskId);
    mFolders = new ArrayList<FolderName>();
    mContents = new ArrayList<TaskResultContent>();
    mHashes = new ArrayList<String>();
  }

  @Override
  public void writeToStreamParser(final StreamParser parser) throws StreamParserException {
    super.writeToStreamParser(parser);
    parser.writeIntData(mFolders.size());
    for (int i = 0; i < mFolders.size(); i++) {
      final FolderName name = mFolders.get(i);
      parser.writeStringData(name.getName());
    }
    for (int i = 0; i < mFolders.size(); i++) {
      final TaskResultContent result = mContents.get(i);
      // Each content is written as an object together with 3001, and readObjectData casts it back.
      parser.writeObjectData(result, 3001);
    }
    for (int i = 0; i < mFolders.size(); i++) {
      final String hash = mHashes.get(i);
      parser.writeStringData(hash);
    }
  }

  @Override
  public void readFromStreamParser(final StreamParser parser) throws StreamParserException {
    super.readFromStreamParser(parser);
    // The single count drives all three read loops, so the writer's three sections must each hold
    // exactly this many items.
    final int cnt = parser.readIntData();
    for (int i = 0; i < cnt; i++) {
      final String path = parser.readStringData();
      // Names are written with getName and rebuilt here with FolderName.fromPath.
      mFolders.add(FolderName.fromPath(path));
    }
    for (int i = 0; i < cnt; i++) {
      mContents.add((TaskResultContent) parser.readObjectData());
    }
    for (int i = 0; i < cnt; i++) {
      mHashes.add(parser.readStringData());
    }
  }

  public int size() {
    return mFolders.size();
  }

  public void add(final FolderName folderName, final TaskResultContent hashContent, final String hash) {
    mFolders.add(folderName);
    mContents.add(hashContent);
    mHashes.add(hash);
  }

  public FolderName getFolder(final int idx) {
    return mFolders.get(idx);
  }

  @Override
  public TaskResultContent getContent(final int idx) {
    return mContents.get(idx);
  }

  public String getHash(final int idx) {
    return mHashes.get(idx);
  }

  @Override
  public int getContentCount() {
    return mContents.size();
  }

  @Override
  public int getStreamParseableId() {
    return 3075;
  }

  @Override
  public void printResults(final String prefix, final int debugLevel) {
    Debug.message(prefix + Debug.getSimpleClassName(this.getClass()) + " RC: " + getReturnCode(), debugLevel);
    final String error = getError();
    if (error != null && !error.isEmpty())
      Debug.message(prefix + "error:" + error, debugLevel);
    for (int i = 0; i < size(); i++) {
      Debug.message(prefix +"Folder " + getFolder(i), debugLevel);
      getContent(i).printResults(prefix + "     ", debugLevel);
    }
  }
}
