package de.dorrevia.mtext.workbench.datamapping.editors;

/**
 * The data mapping that a selection entry names, read from and written to the entry's text.
 * The text holds the mapping file's workspace path; an empty text names none.
 */
public class DataMappingDialogData
{
    private String mFilename;

    public DataMappingDialogData(String text)
    {
        mFilename = text == null || text.length() == 0 ? null : text;
    }

    public String getFilename()
    {
        return mFilename;
    }

    public void setFilename(String filename)
    {
        mFilename = filename;
    }

    public String toText()
    {
        return mFilename == null ? "" : mFilename;
    }
}
