package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.xmlgraphics.util.io.MultiFileOutputStream;

/**
 * The ExportFileInformation class contains information for exporting an M/TEXT document.
 * <p>
 * A file for export is either represented by a File object, or an output stream. The property {@link #isMultiStreamOutput()}
 * tells whether the resulting (renderered) document contains several files - if this property is
 * <code>true</code> more than one file (stream) might be output by the export process (internallly), and
 * instances of this class must then be constructed with an output stream.
 * 
 */
public class ExportFileInformation
{
    /**
     * Not final: openStream replaces it with the escaped name actually written.
     */
    private File mFile;
    
    private final OutputStream mOutputStream;

    private final ExportFileFormat mFormat;

    private final PageRange mPages;
    
    private Destination mTestDocumentFontMetricsDestination;

    private boolean mOpen;

	private String mDestination;


    /**
     * Exports all pages (1 to Integer.MAX_VALUE) to the given file in the raw M/TEXT format.
     */
    public ExportFileInformation(File file) {
        this(file, null, ExportFileFormat.MTEXT_RAW_DOCUMENT, new PageRange(1, Integer.MAX_VALUE), null, false);
    }
    
    public ExportFileInformation(File file, ExportFileFormat format, PageRange pages) {
        this(file, null, format, pages, null, false);
    }

    public ExportFileInformation(File file, ExportFileFormat format, PageRange pages, boolean open) {
        this(file, null, format, pages, null, open);
    }
    
    public ExportFileInformation(File file, ExportFileFormat format, PageRange pages, String destination, boolean open) {
        this(file, null, format, pages, destination, open);
    }

    /**
     * Creates a new instance that will use the given output stream as its output.
     * 
     * @param output the stream to write to
     * @param format the desired format for the output
     * @param pages the pages
     */
    public ExportFileInformation(OutputStream output, ExportFileFormat format, PageRange pages) {
        this(null, output, format, pages, null, false);
    }
    
    /**
     * Public constructors pass either a file or a stream and leave the other null. Format is
     * checked here, so a missing format fails at construction rather than during export.
     */
    private ExportFileInformation(File file, OutputStream outputStream, ExportFileFormat format, PageRange pages, String destination, boolean open) {
        
        if (format == null) {
            throw new NullPointerException("Target format must not be null");
        }
        mFile = file;
        mOutputStream = outputStream;
        mFormat = format;
        mPages = pages;
        mDestination = destination;
        mOpen = open;
    }

    /**
     * Whether the output stream given at construction is a multi-file stream that outputs several streams.
     * 
     * @return <code>true</code> if the output is written to several streams
     */
     public boolean isMultiStreamOutput() {
	// A file-based instance has no stream and always reports false.
	if (mOutputStream instanceof MultiFileOutputStream
	&& ((MultiFileOutputStream)mOutputStream).isMultiStreamOutput()) {
	    return true;
	}
	return false;
    }
    
    
    /**
     * The file that corresponds to this instance (if instances are created for file export.
     * 
     * @return the file, or <code>null</code> if an output stream was specified at construction
     */
    public File getFile() {
        return mFile;
    }


    public ExportFileFormat getFormat() {
        return mFormat;
    }

    public PageRange getPages() {
        return mPages;
    }
    

    public boolean isOpen() {
		return mOpen;
	}

    /**
     * Opens a stream. Can be called more than once, if {@link #isMultiStreamOutput()} is <code>true</code>.
     *  
     * @return the stream
     * 
     * @throws FileNotFoundException
     */
    @SuppressFBWarnings("SECPTI")
    public OutputStream openStream() throws FileNotFoundException {
        // A supplied stream is returned as is on every call, so repeated calls share it.
        if (mOutputStream != null) {
            return mOutputStream;
        }

        File file = getFile();
        File folder = file.getAbsoluteFile().getParentFile();
        // Creates missing parent folders so the file can be opened in a folder that does not exist
        // yet.
        folder.mkdirs();
        folder.canRead();
        folder.canWrite();
        
        // Escape the last segment of the file name (only)
        String name = file.getName();   
        name = FilenameEscaper.escape(name);
        file = new File(file.getParentFile(), name);
        // Stored so that getFile returns the name actually written, which can differ from the one
        // passed in.
        this.mFile = file;
        return new BufferedOutputStream(new FileOutputStream(file));
    }

	public void setTestDocumentFontMetricsDestination(
			Destination metricsDestination) {
		mTestDocumentFontMetricsDestination = metricsDestination;
	}
	
	public Destination getTestDocumentFontMetricsDestination() {
		return mTestDocumentFontMetricsDestination;
	}

	public String getDestination() {
		return mDestination;
	}

}
