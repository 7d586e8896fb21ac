package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.provider.CommonDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.derby.DerbyDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.derby.DerbyEmbeddedDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.derby.DerbyNetworkDocumentDatabase;
import de.dorrevia.mtext.util.Pool;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.File;

/**
 * Derby based implementation of the {@link IDocumentDatabaseProvider} interface.
 */
public class DerbyDocumentDatabaseProvider extends CommonDocumentDatabaseProvider
      implements IDocumentDatabaseProvider {

   /**
    * A borrowed instance is shared by all nested borrows of the same thread until the last of them
    * is returned.
    */
   private Pool<DocumentDatabase> mPool;

   private File mDBFolderLocation;

   private String mClientCachePassword;

   public class DocumentDatabaseInstanceFactory implements Pool.PooledInstanceFactory<DocumentDatabase> {

      @Override
      public DocumentDatabase create() {
         // An empty shared cache means a local embedded database. Otherwise a network database is
         // opened using the shared cache and the database name.
         return StringUtilities.isEmpty(mSharedPersistentCache) ? createEmbeddedDatabase() : DerbyNetworkDocumentDatabase.createDocumentDatabase(mSharedPersistentCache,
                                                                                                                                                 mDatabaseName,
                                                                                                                                                 Debug.getLog());
      }

      @Override
      public void refresh(DocumentDatabase instance) {
      }

      @Override
      public void close(DocumentDatabase instance) {
         try {
            if (instance.isConnected()) {
               instance.disconnect();
            }
         }
         catch (SeriousStorageException e) {
            Debug.reportException(e.getLocalizedMessage(), e);
         }
      }
   }

   /**
    * Keeps the database instance borrowed by a thread together with a counter of its nested uses.
    */
   public static class DerbyDatabaseWrapper {

      // synchronization counter
      private int mCounter = 0;

      private DocumentDatabase mDatabase;

      /**
       * The constructor counts the first borrow, so the counter starts at 1.
       */
      DerbyDatabaseWrapper(DocumentDatabase database) {
         this.mDatabase = database;
         mCounter++;
      }

      public DocumentDatabase getDatabase() {
         mCounter++;
         return mDatabase;
      }

      /**
       * Only the held instance is counted down. Returning a different database leaves the counter,
       * and therefore the thread's binding, unchanged.
       */
      public void closeDatabase(DocumentDatabase database) {
         // check if that's the same connection we have
         if (database.equals(mDatabase)) {
            mCounter--;
         }
      }

      /**
       * Reaches zero once every borrow of this thread has been matched by a return.
       */
      public boolean lastClosed() {
         if (mCounter == 0) {
            return true;
         }
         return false;
      }
   }

   private ThreadLocal<DerbyDatabaseWrapper> mCurrentDatabase = new ThreadLocal<DerbyDatabaseWrapper>();

   private String mSharedPersistentCache;

   private String mDatabaseName;

   /**
    * @param dbFolderLocation folder location where the embedded database is to be used
    * @param clientCachePassword password passed on when the embedded database is created
    */
   public DerbyDocumentDatabaseProvider(File dbFolderLocation,
                                        String clientCachePassword,
                                        String sharedPersistentCache,
                                        String databaseName) {
      this.mDBFolderLocation = dbFolderLocation;
      mClientCachePassword = clientCachePassword;
      mSharedPersistentCache = sharedPersistentCache;
      mDatabaseName = databaseName;
      // The pool size limit is Integer.MAX_VALUE, so borrowing is not bounded by a count.
      mPool = new Pool<DocumentDatabase>(new DocumentDatabaseInstanceFactory(), Integer.MAX_VALUE);
   }

   @Override
   public DocumentDatabase doBorrowDatabaseInstance() {

      // NOTE: nested calls from within one thread will be
      // supported by employing the same (thread-)borrowed database instance!!!
      DerbyDatabaseWrapper wrapper = mCurrentDatabase.get();
      if (wrapper != null) {
         // The thread has already borrowed a connection.
         // We want to use this connection within all of this thread
         // That is why we let him reload his connection from the wrapper
         // Then we will increase the mCounter to know if the database should be pooled back
         return wrapper.getDatabase();
      }
      // Else (if a connection is not used within that thread) we borrow it from the pool
      // and create the wrapper to store it in the thread variable
      // That way we will use the same connection within that thread
      DocumentDatabase db = mPool.borrowInstance();
      // The wrapper is stored before returning, so nested borrows in this thread find it and reuse
      // the instance.
      mCurrentDatabase.set(new DerbyDatabaseWrapper(db));
      return db;
   }

   @Override
   public void doReturnDatabaseInstance(DocumentDatabase database) {

      // Back to the Wrapper from which the initial database was given
      DerbyDatabaseWrapper wrapper = mCurrentDatabase.get();
      if (wrapper != null) {
         // Notify the wrapper that he can close its usage of this database
         wrapper.closeDatabase(database);
         // If the database that asked the closing was only the initial one, we
         // tell the Wrapper that he nows is able to totally close the connection
         if (wrapper.lastClosed()) {
            //Then, the connection is pulled back in the pool
            //I am nulling the thread-local for usage by other threads
            mCurrentDatabase.set(null);
            mPool.returnInstance(database);
         }
      }
      // Else (if for some reason we are not in a synchronization), we return the connection directly
      else {
         // Without a wrapper there is no nesting count to maintain.
         mPool.returnInstance(database);
      }
   }

   /*
    * Housekeeping: Close all database connections.
    */
   public void cleanup() {
      mPool.terminate();
   }

   /**
    * Only instances created later use the new password. Instances already in the pool keep the one
    * they were created with.
    */
   public void setClientCachePassword(String clientCachePassword) {
      this.mClientCachePassword = clientCachePassword;
   }

   /**
    * Reads the folder and password fields at creation time. Overriding this changes how every
    * embedded instance is built.
    */
   protected DerbyDocumentDatabase createEmbeddedDatabase() {
      return DerbyEmbeddedDocumentDatabase.createDocumentDatabase(mDBFolderLocation,
                                                                  Debug.getLog(),
                                                                  mClientCachePassword);
   }

}
