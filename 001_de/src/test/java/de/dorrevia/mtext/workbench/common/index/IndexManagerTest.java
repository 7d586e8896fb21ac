/*
 * Checks that IndexManager keeps an old reader open while a user still holds it, even after
 * indexing has produced a newer reader. Two users acquire readers, a document is pushed, and the
 * indexingStopped callback counts down a latch so the test can wait for the work to end. After the
 * first release the second user must still be able to search the old reader.
 */
package de.dorrevia.mtext.workbench.common.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexManagerTest {

    @TempDir
    Path mDir;

    @Test
    void oldReaderStaysOpenUntilItsLastUserReleasesIt() throws Exception {
        // Each string becomes one document with a stored, unanalyzed id field holding the string;
        // getId returns the term that finds that document again.
        IndexManager<String> manager = new IndexManager<String>(new File(mDir.toFile(), "index"),
                new WhitespaceAnalyzer(), new IndexManager.DocumentBuilder<String>() {
                    public List<Document> buildDocument(String data) {
                        Document doc = new Document();
                        doc.add(new Field("id", data, Field.Store.YES, Field.Index.NOT_ANALYZED));
                        return Collections.singletonList(doc);
                    }

                    public Term getId(String data) {
                        return new Term("id", data);
                    }
                }, false, null);
        // The test waits on this latch so the fresh reader is taken only after the pushed document
        // has been indexed.
        final CountDownLatch stopped = new CountDownLatch(1);
        manager.addIndexStateListener(new IndexManager.ProjectIndexStateListener() {
            public void indexingStarted() {
            }

            public void indexingStopped() {
                stopped.countDown();
            }
        });
        try {
            IndexReader first = manager.acquireReader();
            IndexReader second = manager.acquireReader();
            manager.push(new IndexManager.AddDocWork<String>("x"));
            assertTrue(stopped.await(30, TimeUnit.SECONDS));
            // Acquired after indexing ended, so it sees the added document, unlike the two older
            // readers.
            IndexReader fresh = manager.acquireReader();

            manager.releaseReader(first);
            // The second user still searches the old reader.
            assertEquals(0, second.docFreq(new Term("id", "x")));
            assertEquals(1, fresh.docFreq(new Term("id", "x")));
            manager.releaseReader(second);
            manager.releaseReader(fresh);
        }
        finally {
            // Stops the manager even when an assertion fails.
            manager.stop();
        }
    }
}
