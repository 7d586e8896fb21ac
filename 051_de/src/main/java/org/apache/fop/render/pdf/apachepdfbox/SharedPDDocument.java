package org.apache.fop.render.pdf.apachepdfbox;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.fop.render.pdf.apachepdfbox.font.awt.PDFontAWT;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Wraps a {@link PDDocument}, registers it for auto cleanup on shutdown and provides support for shared usage
 * of a single document object still allowing a timely close of the document if it is not longer needed.<br>
 * Contains also font objects that are currently loaded.
 */
public class SharedPDDocument
{
    private static ShutdownCleanupThread CLEANUP_THREAD;

    /** The PDDocument instance that is shared by several potential users */
    private PDDocument mDocument;

    /** Number of references to the PDDocument instance */
    private int mUsageCount;

    /** AWT fonts for the currently registered fonts*/
    private Hashtable<PDFont,PDFontAWT> mAWTFonts = new Hashtable<>();

    /**
     * Constructs a shareable instance of {@link PDDocument} with usage counters.
     *
     * @param aDocument The PDDocument to wrap.
     */
    public SharedPDDocument(PDDocument aDocument)
    {
        mDocument = aDocument;

        // Locking the class object means the one static hook is created and registered at most
        // once, even when several documents are constructed concurrently.
        synchronized (getClass())
        {
        	if (CLEANUP_THREAD == null)
        	{
        		CLEANUP_THREAD = new ShutdownCleanupThread();

        		try
        		{
        			Runtime.getRuntime().addShutdownHook(CLEANUP_THREAD);
        		}
        		catch (RuntimeException exception)
        		{
        			Debug.message("Unable to register shutdown hook for PDF scratch file cleanup: " + exception, 3);
        		}
        	}

        	CLEANUP_THREAD.add(aDocument);
        }
    }

    /**
     * Stores the AWT font for the given font identifier.
     * @param aPDFont the PDFont instance identifying the font.
     * @param anAWTFont the AWT font to store.
     */
    public void addAWTFont(PDFont aPDFont, PDFontAWT anAWTFont)
    {
    	mAWTFonts.put(aPDFont, anAWTFont);
    }

    /**
     * Gets the stored font by identifier.
     * @param aPDFont the PDFont instance identifying the font.
     */
    public PDFontAWT getAWTFont(PDFont aPDFont)
    {
    	return mAWTFonts.get(aPDFont);
    }

    /**
     * Increments the usage counter for this instance.
     */
    public void register()
    {
    	synchronized (this)
    	{
    		mUsageCount++;
    	}
    }

    /**
     * Gets the contained PDDocument. You must register before the first call and unregister when you're done.
     *
     * @return The document or {@code null} if the document was already closed.
     */
    public PDDocument getDocument()
    {
    	return mDocument;
    }

    /**
     * Decrements the usage counter and closes the document if the counter becomes zero.
     */
    public void unregister()
    {
    	PDDocument doClose = null;

    	// The count changes and mDocument is cleared under the lock, so only the caller that
    	// brings the count to zero gets the document to close. Disposing fonts and closing run
    	// outside the lock, so slow I/O does not block register() on this instance.
    	synchronized (this)
    	{
    		mUsageCount--;

    		// Closing happens only on the exact step to zero. From then on getDocument() returns
    		// null.
    		if (mUsageCount == 0)
    		{
    			doClose = mDocument;
    			mDocument = null;
    		}
    	}

    	if (doClose != null)
    	{
    		 try
    		 {
    			 //close all font resources
    			 for (PDFontAWT font : mAWTFonts.values())
    			 {
    				 font.dispose();
    			 }

    			 doClose.close();
    		 }
    		 catch (IOException exception) { /* ignore */ }

    		// This runs even when close() threw. It drops this document's entry and any entries
    		// whose referent was already collected, so the shutdown list does not keep growing.
    		CLEANUP_THREAD.cleanup(doClose);
    	}
    }

	/**
	 * Cleanup-Hook for the JVM to ensure that all documents are closed before the JVM exits.
	 */
	private static class ShutdownCleanupThread extends Thread
	{
		/** The list with all documents that must be closed on shutdown */
		private ArrayList<SoftReference<PDDocument>> mToRemove = new ArrayList<>();

		@Override
		public void run()
		{
			// Soft references keep the hook from holding documents in memory. Entries already
			// collected are skipped.
			synchronized (mToRemove)
			{
				for (SoftReference<PDDocument> docRef : mToRemove)
				{
					PDDocument doc = docRef.get();

					if (doc != null)
					{
						try
						{
							doc.close();
						}
						catch (IOException exception) { /* ignore */ }
					}
				}

				mToRemove.clear();
			}
		}

		/**
		 * Adds the given entry to this list.
		 *
		 * @param aDocument The document to add.
		 */
		void add(PDDocument aDocument)
		{
			synchronized (mToRemove)
			{
				mToRemove.add(new SoftReference<>(aDocument));
			}
		}

		/**
		 * Removes all closed entries.
		 *
		 * @param aClosed An additional document, that was closed immediately. Can be {@code null}.
		 */
		void cleanup(PDDocument aClosed)
		{
			synchronized (mToRemove)
			{
				// Iterating backwards lets remove(index) work without shifting entries not yet
				// visited.
				for (int index = mToRemove.size() - 1; index >= 0; index--)
				{
					SoftReference<PDDocument> docRef = mToRemove.get(index);
					PDDocument doc = docRef.get();

					// This is an identity comparison, so only the exact instance passed in is
					// dropped.
					if ((doc == null) || (doc == aClosed))
					{
						mToRemove.remove(index);
					}
				}
			}
		}
	}
}
