/*
 * Keeps a whole tree of option storages in a single ZIP archive, one entry per storage, with the
 * root storage owning the archive. On load, the root reads every entry into an in-memory map keyed
 * by entry name. Each sub-storage then reads its own entry by walking up to the root and looking
 * up its storage name there. On store, the root opens one ZipOutputStream. Every storage in the
 * tree, depth first, then writes its values as an entry of that stream through the root, and the
 * root closes the archive when the walk finishes.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.mtext.util.options.OptionStorage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * An option storage that stores all its contents recursively into one ZIP file.
 */
@SuppressWarnings("javadoc")
public class ZipFileOptionStorage extends SharedPropertyFileOptionStorage
{

    /**
     * Set only on the root and only while store() runs; every other storage reaches it through
     * closeEntry and createPropertyFileOutputStream on the root.
     */
    private ZipOutputStream mOutput;
    /**
     * Filled only on the root by load(); null means no archive is loaded, which makes reads fall
     * back to the superclass.
     */
    private HashMap<String, ByteArrayInputOutputStream> mZipContents;

    @SuppressWarnings("hiding")
    public ZipFileOptionStorage(final boolean root, final OptionStorage parent, final IContext context, final String name, final File rootFolder)
    {
        super(root, parent, context, name, rootFolder);
    }

    protected ZipFileOptionStorage(final boolean root, final OptionStorage parent, final IContext context, final String name,
        final File rootFolder, final boolean lockable)
    {
        super(root, parent, context, name, rootFolder, lockable);
    }

    @Override
    public OptionStorage getSubStorage(final boolean root, final String name)
    {
        OptionStorage result = findSubStorage(name);
        if (result != null)
        {
            return result;
        }
        // Sub-storages get a null context, are not lockable and share the root folder, so all of
        // them resolve to the same archive.
        return new ZipFileOptionStorage(root, this, null, name, mRootFolder, false);
    }

    @SuppressWarnings("resource")
    @Override
    @SuppressFBWarnings(value = "SECPTI")
    protected void load()
    {
        if (isRoot())
        {
            // The archive lives beside the root's own file, with ".zip" appended to that path.
            File zipFile = new File(getFile() + ".zip");
            try
            {
                if (checkExists(zipFile))
                {
                    FileInputStream fileIn = new FileInputStream(zipFile);
                    try
                    {
                        ZipInputStream in = new ZipInputStream(new BufferedInputStream(fileIn));
                        mZipContents = new HashMap<String, ByteArrayInputOutputStream>();
                        ZipEntry entry;
                        while ((entry = in.getNextEntry()) != null)
                        {
                            ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
                            // ZipInputStream reports end of data at the end of the current entry,
                            // so each buffer receives only that entry's bytes.
                            data.readFrom(in);
                            mZipContents.put(entry.getName(), data);
                        }
                    }
                    finally
                    {
                        // Closing the file stream in finally releases the archive even when
                        // reading an entry throws.
                        fileIn.close();
                    }
                }
            }
            catch (IOException e)
            {
                Debug.message("Error reading options from " + zipFile, 3);
                Debug.message(e.toString(), 3);
            }
        }
        // Runs for root and sub-storages alike, after the root's map is ready, so property reads
        // can be served from it.
        super.load();
    }

    @SuppressWarnings("resource")
    private boolean checkExists(File zipFile)
    {
        if (zipFile.exists())
        {
            return true;
        }
        else
        {
            // Only paths containing "favourites" get the wait-and-retry below; any other missing
            // archive is reported absent at once.
            if (zipFile.toString().indexOf("favourites") < 0)
            {
                return false;
            }
            Debug.message("Shared option storage file " + zipFile + " does not exist.", 3);
            try
            {
                Thread.sleep(999);
            }
            catch (InterruptedException e)
            {
                // Nothing we can do
            }
            if (zipFile.exists())
            {
                Debug.message("Found " + zipFile + " after waiting a second.", 3);
                return true;
            }
            try
            {
                // If opening succeeds although exists() said no, the archive counts as present.
                FileInputStream fileIn = new FileInputStream(zipFile);
                Debug.message("Attempt to open " + zipFile + " succeeded, although exists() returns false.", 3);
                fileIn.close();
                return true;
            }
            catch (IOException e)
            {
                Debug.message(e.getMessage(), 3);
            }
        }
        return false;
    }

    @Override
    protected InputStream createPropertyFileInputStream(final String storageName)
    {
        ZipFileOptionStorage root = this;
        while (!root.isRoot())
        {
            OptionStorage parent = root.getParent();
            if (!(parent instanceof ZipFileOptionStorage))
            {
                // A non-ZIP ancestor breaks the chain, so this storage reads its property file
                // through the superclass.
                root = null;
                break;
            }
            else
            {
                root = (ZipFileOptionStorage) parent;
            }
        }
        if (root == null || root.mZipContents == null)
        {
            return super.createPropertyFileInputStream(storageName);
        }
        else
        {
            ByteArrayInputOutputStream result = root.mZipContents.get(storageName);
            // An entry absent from a loaded archive yields null and does not fall back to the
            // superclass.
            return result == null ? null : result.toInputStream();
        }
    }

    @Override
    public void refresh()
    {
        // Dropping the cached archive makes the next load reread it from disk.
        mZipContents = null;
        super.refresh();
    }

    @Override
    @SuppressFBWarnings(value = "SECPTI")
    public void store()
    {
        // Only the root writes; store() on a sub-storage does nothing, because its values are
        // written during the root's walk.
        if (isRoot())
        {
            File zipFile = new File(getFile() + ".zip");
            try
            {
                // FileOutputStream replaces any existing archive, so the new file holds only what
                // this store writes.
                mOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            }
            catch (IOException e)
            {
                Debug.message("Error writing options to " + zipFile, 3);
                Debug.message(e.toString(), 3);
                return;
            }
            try
            {
                storeValues();
            }
            finally
            {
                // Closing the ZipOutputStream finishes the archive, and clearing mOutput
                // afterwards keeps it non-null only during store().
                if (isRoot() && mOutput != null)
                {
                    try
                    {
                        mOutput.close();
                    }
                    catch (IOException e)
                    {
                        // Cannot do anything in this situation except report it
                        Debug.message("Error writing options to " + zipFile, 3);
                        Debug.message(e.toString(), 3);
                    }
                    mOutput = null;
                }
            }
        }
    }

    @Override
    public void storeValues()
    {
        // Own values first, then the open entry is closed before each child adds its own entry.
        // For a root with children A and B this gives the entries root, A, A's children, then B.
        super.storeValues();
        closeEntry();
        for (Iterator it = getChildrenIterator(); it.hasNext();)
        {
            ((OptionStorage) it.next()).storeValues();
        }
    }

    private void closeEntry()
    {
        // Sub-storages forward up the parent chain until they reach the root, which holds the
        // stream.
        if (isRoot())
        {
            try
            {
                mOutput.closeEntry();
            }
            catch (IOException e)
            {
                // Nothing we can do
            }
        }
        else
        {
            ((ZipFileOptionStorage) getParent()).closeEntry();
        }
    }

    @Override
    protected OutputStream createPropertyFileOutputStream(final String storageName)
    {
        if (isRoot())
        {
            // The entry name is the storage name, the same key that load() puts into the map.
            ZipEntry entry = new ZipEntry(storageName);
            try
            {
                // If opening the entry fails, the error is only logged and a wrapper is still
                // returned.
                mOutput.putNextEntry(entry);
            }
            catch (IOException e)
            {
                Debug.message("Error writing options to " + getFile() + ".zip", 3);
                Debug.message(e.toString(), 3);
            }
            // The wrapper ignores close, so a storage closing its stream does not close the
            // archive shared with later entries.
            return new SingleEntryStream(mOutput);
        }
        else
        {
            return ((ZipFileOptionStorage) getParent()).createPropertyFileOutputStream(storageName);
        }
    }

    /**
     * Wrapper for output streams that delegates all write and flush calls to the
     * stream but never closes the stream.
     */
    private static class SingleEntryStream extends OutputStream
    {

        private final OutputStream mOutput;

        public SingleEntryStream(final OutputStream output)
        {
            mOutput = output;
        }

        @Override
        public void close() throws IOException
        {
            // do nothing
        }

        /**
         * equals and hashCode compare and hash the wrapped stream, not the wrapper.
         */
        @Override
        public boolean equals(final Object obj)
        {
            return mOutput.equals(obj);
        }

        @Override
        public void flush() throws IOException
        {
            mOutput.flush();
        }

        @Override
        public int hashCode()
        {
            return mOutput.hashCode();
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException
        {
            mOutput.write(b, off, len);
        }

        @Override
        public void write(final byte[] b) throws IOException
        {
            mOutput.write(b);
        }

        @Override
        public void write(final int b) throws IOException
        {
            mOutput.write(b);
        }
    }

    /**
     * Does nothing, so no stored options are removed.
     */
    @Override
    public void erase()
    {
    }

}
