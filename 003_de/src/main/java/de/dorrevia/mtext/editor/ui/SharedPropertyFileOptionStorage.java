/*
 * Adds a lock shared across processes, and a change signal, to property-file option storage.
 * Locking takes a file-channel lock on "<full name>.lock" in the root folder and writes the
 * holder's name into "<full name>.lockuser". Repeated tryLock calls only count up, and releaseLock
 * frees the file lock when the count returns to zero. The user file's modification time serves as
 * the change marker: setChanged touches it, and isChanged compares it with the time remembered at
 * the last write or refresh. Sub-storages share the root folder but are created non-lockable.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.mtext.util.options.OptionStorage;
import de.dorrevia.mtext.util.options.PropertyFileOptionStorage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

public class SharedPropertyFileOptionStorage extends PropertyFileOptionStorage
    implements ISharedOptionStorage {
  private static final String LOCK_EXTENSION = ".lock";

  private static final String USER_EXTENSION = ".lockuser";

  /**
   * Held lock. Its channel stays open until the count returns to zero.
   */
  private FileLock mLock;

  /**
   * User file's modification time as last seen by this instance; it is 0 until the first write or
   * refresh.
   */
  private long mLockTimestamp = 0;

  private String mLockUser;

  /**
   * Reentrancy depth, 0 while this instance holds no lock.
   */
  private int mLockCount = 0;

  private boolean mLockable;

  public SharedPropertyFileOptionStorage(boolean root, OptionStorage parent, IContext context,
      String name, File rootFolder) {
    this(root, parent, context, name, rootFolder, true);
  }

  protected SharedPropertyFileOptionStorage(boolean root, OptionStorage parent, IContext context,
      String name, File rootFolder, boolean lockable) {
    super(root, parent, context, name, rootFolder);
    setLockable(lockable);
  }

  /**
   * Reuses an existing child of that name. Otherwise it creates a non-lockable child under this
   * storage with the same root folder and a null context.
   */
  public OptionStorage getSubStorage(boolean root, String name) {
    OptionStorage result = findSubStorage(name);
    if (result != null) {
      return result;
    }
    return new SharedPropertyFileOptionStorage(root, this, null, name, mRootFolder, false);
  }

  /**
   * Both files are null when no root folder is set.
   */
  @SuppressFBWarnings("SECPTI")
  private File getLockFile() {
    return mRootFolder == null ? null : new File(mRootFolder, getFullName() + LOCK_EXTENSION);
  }

  @SuppressFBWarnings("SECPTI")
  private File getUserFile() {
    return mRootFolder == null ? null : new File(mRootFolder, getFullName() + USER_EXTENSION);
  }

  /**
   * Remembers the new modification time after writing, so this instance's own write is not
   * reported by isChanged.
   */
  private void writeUser(String name) throws IOException {
    File userFile = initFile(getUserFile(), true);
    if (userFile != null) {
      Writer writer = new FileWriter(userFile, StandardCharsets.UTF_8, false);
      writer.write(name);
      writer.close();
      resetLockTimestamp();
    }
  }

  /**
   * Read the name of the user who holds the lock
   * 
   * @return the user name as string
   */
  private String readUser() {
    // The result stays "" when the file is absent or any exception occurs. An empty file yields
    // null from readLine.
    String result = "";
    BufferedReader reader = null;
    try {
      File userFile = getUserFile();
      if (userFile.exists()) {
        reader = new BufferedReader(new FileReader(userFile, StandardCharsets.UTF_8));
        result = reader.readLine();
        reader.close();
      }
    }
    catch (Exception e) {
      Debug.message("Cannot obtain lock user information.", 3);
    }
    return result;
  }

  /**
   * Creates the given file on the file system (if it does not exist) and returns the File object
   * 
   * @param aFile the file to create
   * @param create indicates if file have to be really created on the file system
   * @return a file object or null if file cannot be created
   */
  protected File initFile(File aFile, boolean create) {
    // With create false, the File is returned even if it does not exist.
    File file = aFile;
    try {
      if (file != null && !file.exists() && create) {
        file.createNewFile();
      }
    }
    catch (IOException e) {
      Debug.reportException("Cannot create file " + aFile.getName(), e);
      file = null;
    }
    return file;
  }

  public boolean tryLock(DocumentUserInformation documentUser) {
    // Already held here, so only the depth rises. A second call makes it 2 and then needs two
    // releaseLock calls.
    if (mLockCount > 0) {
      mLockCount++;
      return true;
    }

    try {
      File lockFile = initFile(getLockFile(), true);
      if (lockFile == null) {
        return false;
      }

      RandomAccessFile rwFile = new RandomAccessFile(lockFile, "rw");
      FileChannel rwChannel = rwFile.getChannel();
      // Non-blocking; null means another process holds the lock.
      mLock = rwChannel.tryLock();

      // cannot get lock -> read user and return false
      if (mLock == null) {
        rwFile.close();
        mLockUser = readUser();
        return false;
      }

      // Without a document user, the JVM's user.name property is recorded.
      String userName =
          documentUser == null ? System.getProperty("user.name") : documentUser
              .getPresentationName();
      mLockUser = userName;
      writeUser(userName);
      mLockCount++;
    }
    catch (IOException e) {
      Debug.reportException("Cannot create a lock file.", e);
      return false;
    }
    return true;
  }

  public boolean isLockValid() {
    if (mLock != null) {
      return mLock.isValid();
    }
    return false;
  }

  public void releaseLock() {
    try {
      // Does nothing when no lock is held.
      if (mLock != null) {
        if (mLockCount > 0) {
          mLockCount--;
        }
        if (mLockCount == 0) {
          // The user file is blanked before the lock is released, so while the lock exists the
          // file names its holder.
          writeUser("");
          mLock.release();
          mLock.channel().close();
          mLock = null;
          mLockUser = null;
        }
      }
    }
    catch (IOException e) {
      Debug.reportException("Error releasing the lock.", e);
    }
  }

  public String getLockUser() {
    return mLockUser;
  }

  protected void eraseStorage() {
    // Only lockable storages delete their lock and holder files.
    if (isLockable()) {
      getLockFile().delete();
      getUserFile().delete();
    }
    super.eraseStorage();
  }

  public boolean isChanged() {
    // A missing file reports modification time 0, which matches the initial timestamp, so it reads
    // as unchanged.
    File file = initFile(getUserFile(), false);
    if (file != null) {
      long lastModified = file.lastModified();
      if (lastModified != mLockTimestamp) {
        return true;
      }
    }
    return false;
  }

  public void setChanged() {
    File file = initFile(getUserFile(), true);
    if (file != null) {
      // Touching the file makes every instance whose remembered time differs, this one included,
      // report a change until it refreshes.
      file.setLastModified(System.currentTimeMillis());
    }
  }

  private void resetLockTimestamp() {
    File file = initFile(getUserFile(), false);
    if (file != null) {
      mLockTimestamp = file.lastModified();
    }
  }

  protected void refreshStorage() {
    super.refreshStorage();
    // Adopting the current time after reloading stops changes that were just read from being
    // reported again.
    if (isLockable()) {
      resetLockTimestamp();
    }
  }

  protected boolean isLockable() {
    return mLockable;
  }

  protected void setLockable(boolean lockable) {
    mLockable = lockable;
  }
}
