package de.dorrevia.mtext.fop.render.html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stream generator that generates XHTML documents along with their resources (i.e. images) packed
 * into ZIP files.
 * 
 * This generator will add the generated resources to separate entries of the given ZIP archive.
 * If a resource with a unique key is used more than once it appears only once in the archive.
 */
public class HTMLPackingGenerator extends HTMLGenerator
{
    /** Packed output: temp file with main output and archive with resources. */
    private PackedOutput mPacked = null;

    /**
     * Maps a unique resource key to the ZIP entry name it was first written under.
     */
    private Map<String, String> mWrittenResourceNames = new HashMap<String, String>();
    
    /**
     * Creates a new generator for the given output stream.
     * @param output output stream for generator 
     * @throws IOException 
     */
    public HTMLPackingGenerator(OutputStream output) throws IOException
    {
        // The main text goes to a temp file, not to the archive. The ZIP stream is busy with
        // resource entries while the document is still being written, so index.html can only be
        // added at close.
        super(null);

        mPacked = new PackedOutput(output);
        
        setOutputStream(mPacked.getMainOutput());
    }

    // -------------------------------------------------------------------------------------------
    //
    // Public stuff
    //
    // -------------------------------------------------------------------------------------------    
    
    /**
     * Adds an image resource.
     * 
     * @param resourceProvider image resource
     * @return IRI that refers to the given resource
     * @throws IOException
     */
    @Override
    public String addImageResource(HTMLResourceProvider resourceProvider) throws IOException
    {
        // check for already written resource
        String key = resourceProvider.getUniqueResourceKey();
        // A null key is never looked up or stored, so such resources get a new entry each time.
        String resourceName = (key == null) ? null : mWrittenResourceNames.get(key);

        if (resourceName == null)
        {
            // resource wasn't written yet -> write now
            OutputStream output = mPacked.getResourcesOutput();
            // finishResource runs in the finally block, so the entry is closed even when writing
            // fails. The key is remembered only after a successful write.
            resourceName = mPacked.startNewResource(resourceProvider.getFileExtension());
            try
            {
                resourceProvider.writeResource(output);
            }
            finally
            {
                mPacked.finishResource();
            }
            
            if (key != null)
            {    
                mWrittenResourceNames.put(key, resourceName);
            }
        }
        
        // return iri
        StringBuilder iri = new StringBuilder();
        // Example result: "cid:resource.0.png".
        iri.append("cid:").append(resourceName);
        return iri.toString();
    }

    /**
     * storeMainDocument must come before close, because close finishes the archive and deletes the
     * temp file.
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            // add the temp main document file to the archive resources
            mPacked.storeMainDocument();
        }
        finally
        {
            // finish packed archive output
            mPacked.close();
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // close nulls its fields and can run again, but this path adds no index.html.
        mPacked.close();
        super.finalize();
    }

    // -------------------------------------------------------------------------------------------
    //
    // PackedOutput - streams the resources directly into the archive and allows the addition
    // of the main document into the archive
    //
    // -------------------------------------------------------------------------------------------
    
    /**
     * Output provider for main document text and temporary archive resources.
     */
    private static final class PackedOutput
    {
        /** Transfer buffer size. */
        private static final int DEFAULT_BUFFER_SIZE = 8096;
        
        /** Prefix for temp file creation. */
        private static final String TEMP_FILE_PREFIX = "html_renderer_";

        /** Suffix for temp file creation. */
        private static final String TEMP_FILE_SUFFIX = ".temp";
        
        /** Name prefix for resources. */
        private static final String RESOURCE_PREFIX = "resource.";

        /** ZIP entry name of main document. */
        private static final String MAIN_ENTRY_NAME = "index.html";

        /** Temp file for main XHTML text. */
        private File mDocumentFile = null;
        
        /** Stream for main document (==>Temp file). */
        private OutputStream mDocumentOutput = null;
        
        /** Stream for resource documents, written directly into archive. */
        private ZipOutputStream mZipOutput = null;

        /** A ZIP index for unique resource naming. */
        private int mResourceIndex = 0;
        
        /**
         * Constructor.
         * 
         * @param archiveOutputStream output stream for the ZIP archive
         * @throws IOException
         */
        public PackedOutput(OutputStream archiveOutputStream) throws IOException
        {
            // If a step fails, close releases whatever was already opened. It tolerates fields
            // that are still null.
            try
            {
                mDocumentFile = File.createTempFile(
                    TEMP_FILE_PREFIX,
                    TEMP_FILE_SUFFIX,
                    null /* default temp dir */);
                // This is a backup deletion in case close never runs.
                mDocumentFile.deleteOnExit();
                mDocumentOutput = new FileOutputStream(mDocumentFile);
                
                mZipOutput = new ZipOutputStream(archiveOutputStream);
            }
            catch (IOException except)
            {
                // on exception: clean up
                try
                {
                    close();
                }
                catch (IOException e)
                {
                    // ignore cleanup exceptions to rethrow original  
                }

                throw except;
            }            
        }
        
        /*
         * Finishes the archive and cleans up all temporary files
         */
        public void close() throws IOException
        {
            try
            {
                if (mDocumentOutput != null)
                {
                    mDocumentOutput.close();
                    mDocumentOutput = null;
                }
                
                if (mZipOutput != null)
                {
                    // finish writes the ZIP directory but leaves the caller's archive stream open.
                    mZipOutput.finish();
                    mZipOutput = null;
                }
            }
            finally
            {
                // The temp file is deleted even when closing the streams throws.
                if (mDocumentFile != null)
                {
                    mDocumentFile.delete();
                    mDocumentFile = null;
                }
            }
        }
        
        /**
         * Provides the document output stream.
         * 
         * @return document output stream
         */
        public OutputStream getMainOutput()
        {
            return mDocumentOutput;
        }
        
        /**
         * Provides the output stream for resources.
         * 
         * @return resource output
         */
        public OutputStream getResourcesOutput()
        {
            return mZipOutput;
        }
     
        /**
         * Starts a new resource file with an appropriate unique file name for resource
         * document set. 
         * 
         * @param fileExtesion file extension
         * @return file name
         */
        public String startNewResource(String fileExtesion) throws IOException
        {
            // The counter makes names unique in the archive: resource.0.png, resource.1.png, and
            // so on.
            String fileName = RESOURCE_PREFIX + String.valueOf(mResourceIndex++) + "." +
                fileExtesion;
            ZipEntry zipEntry = new ZipEntry(fileName); 
            mZipOutput.putNextEntry(zipEntry);
            
            return fileName;
        }
        
        /**
         * Finishes a resource document.
         */
        public void finishResource() throws IOException
        {
            mZipOutput.closeEntry();
        }
        
        /**
         * Adds the Main document (means: the written text) to the ZIP archive.
         */
        public void storeMainDocument() throws IOException
        {
            InputStream documentInput = new FileInputStream(mDocumentFile);
            try
            {
                byte[] transferBuffer = new byte[DEFAULT_BUFFER_SIZE];
                
                // This entry is left open here; finish in close ends it.
                mZipOutput.putNextEntry(new ZipEntry(MAIN_ENTRY_NAME));
                
                int count = documentInput.read(transferBuffer);
                // read returns -1 at end of file, which stops the loop.
                while (count > 0)
                {
                    mZipOutput.write(transferBuffer, 0, count);
                    count = documentInput.read(transferBuffer);                    
                }
            }
            finally
            {
                documentInput.close();
            }
        }
    }
}
