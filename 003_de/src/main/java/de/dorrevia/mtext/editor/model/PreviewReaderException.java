package de.dorrevia.mtext.editor.model;

import java.io.File;

/**
 * Exception type which is thrown when any problems occur while reading
 * a preview file or the runtime input or output files in the particular runtime
 * 
 */
public class PreviewReaderException extends Exception
{
    /**
     * Generated serial version id
     */
    private static final long serialVersionUID = -7651766776832732416L;

    /* The fully qualified path to a error log file if a structured input 
     * error shall be reported. 
     */
    File mErrorLogFile = null;
    
    public PreviewReaderException()
    {
        // Every constructor leaves the error log file null.
        super();
    }

    public PreviewReaderException(String message)
    {
        super(message);
    }

    public PreviewReaderException(Throwable cause)
    {
        super(cause);
    }

    public PreviewReaderException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Return the file location of the error log file.
     * @return file location
     */
    public File getErrorLogFile()
    {
        // Null unless package code has set a log file through setErrorLogFile.
        return mErrorLogFile;
    }
    
    /**
     * Set the file location of the error log file to be presented 
     * to the user.
     * @param errorLogFile Full path to error log file
     */
    void setErrorLogFile(File errorLogFile)
    {
        mErrorLogFile = errorLogFile;
    }
}
