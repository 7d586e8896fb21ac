/*
 * Describes an export job on top of the print-task data: target format, destination name, page
 * range, export structure type and editor mode, all sent through a StreamParser. configure copies
 * these settings from an export configuration and derives the structure type from whether a result
 * buffer was supplied. After the task has run, handleResult writes the returned bytes to the
 * caller's OutputStream and appends any returned document structure to the caller's StringBuilder.
 * The target stream and the structure buffer are not part of the stream format; they live only in
 * the instance that calls configure and handleResult.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.editor.model.PageRange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TaskExportDocumentData
    extends TaskPrintDocumentData
{
    public TaskExportDocumentData()
    {
        super(53);
    }

    /**
     * Lets subclasses pass their own task id; the public constructor uses 53.
     */
    protected TaskExportDocumentData(int taskId)
    {
        super(taskId);
    }

    public String getTargetFormat()
    {
        return mTargetFormat;
    }

    public void setTargetFormat(String targetFormat)
    {
        mTargetFormat = targetFormat;
    }

    public String getDestinationName()
    {
        return mDestinationName;
    }

    public void setDestinationName(String destinationName)
    {
        mDestinationName = destinationName;
    }

    public PageRange getPageRange()
    {
        return mPageRange;
    }

    public void setPageRange(PageRange pages)
    {
        mPageRange = pages;
    }

    public ExportStructureType getExportStructureType()
    {
        return mExportStructureType;
    }

    public void setExportStructureType(
        ExportStructureType exportStructure)
    {
        mExportStructureType = exportStructure;
    }

    public OutputStream getTarget()
    {
        return mTarget;
    }

    public void setTarget(OutputStream target)
    {
        mTarget = target;
    }

    public void configure(Configuration config)
    {
        // Only an IExportDocumentConfiguration fills the export fields. Any other Configuration
        // skips this block but still reaches configureCommonOptions below.
        if (config instanceof IExportDocumentConfiguration)
        {
            super.configure(
                    config,
                    false);

            IExportDocumentConfiguration exConfig =
                    (IExportDocumentConfiguration)config;

            mDestinationName = exConfig.getDestinationName();

            mDocumentStructureResult =
                    exConfig.getDocumentStructureResult();

            // No result buffer gives NONE; with a buffer the type is INTERNAL or PUBLIC, depending
            // on isInternalExportDocumentStructure.
            mExportStructureType = (mDocumentStructureResult == null)
                    ? ExportStructureType.NONE
                    : (exConfig.isInternalExportDocumentStructure()
                    ? ExportStructureType.INTERNAL
                    : ExportStructureType.PUBLIC);

            // A null requested page keeps the current range instead of clearing it.
            if (exConfig.getRequestedPage() != null)
            {
                mPageRange = exConfig.getRequestedPage();
            }
            mEditorMode = exConfig.isEditorMode();
        }

        configureCommonOptions(config);
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.readFromStreamParser(parser);

        mTargetFormat = parser.readStringData();

        mDestinationName = parser.readStringData();

        // The page range travels as its string form. Null stays null, and a string that PageRange
        // rejects with IllegalArgumentException also becomes null, so the read continues instead
        // of failing.
        String pageRange = parser.readStringData();
        try
        {
            mPageRange = pageRange == null
                    ? null
                    : new PageRange(pageRange);
        }
        catch (IllegalArgumentException iae)
        {
            mPageRange = null;
        }
        // Enum valueOf throws for an unknown name and throws NullPointerException for null, so the
        // writer must always have a structure type set; the field defaults to NONE for that
        // reason.
        mExportStructureType =
            ExportStructureType.valueOf(parser.readStringData());

        mEditorMode = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeStringData(mTargetFormat);
        parser.writeStringData(mDestinationName);
        // Mirrors the read side: a missing range is written as a null string.
        parser.writeStringData(
            mPageRange == null ? null : mPageRange.toString());
        parser.writeStringData(mExportStructureType.name());
        parser.writeBooleanData(mEditorMode);
    }

    @Override
    public int getStreamParseableId()
    {
        return 1034;
    }

    /**
     * Returns 0 when no result is attached, otherwise the result's return code. The byte array is
     * preferred, and the data stream's bytes are the fallback. A failed write sets code 5012 and
     * the exception message on the result, so the returned code reports that failure. Example:
     * target set, getData null, and the data stream holds 3 bytes, so those 3 bytes are written
     * and the result's own code is returned.
     */
    public int handleResult()
    {
        TaskResultExportDocument result =
                (TaskResultExportDocument)getResult();

        if (result == null)
        {
            return 0;
        }

        if (mTarget != null)
        {
            byte[] data = result.getData();
            if (data == null)
            {
                ByteArrayOutputStream dataStream =
                        result.getDataStream();
                if (dataStream != null)
                {
                    data = dataStream.toByteArray();
                }
            }
            if (data != null)
            {
                try
                {
                    mTarget.write(data);
                }
                catch (IOException except)
                {
                    result.setReturnCode(5012);
                    result.setError(except.getLocalizedMessage());
                }
            }
        }
        // The structure is appended whether or not a target stream was set, and only when both the
        // buffer and the returned structure exist.
        String structure = result.getDocumentStructure();
        if (mDocumentStructureResult != null &&
            structure != null)
        {
            mDocumentStructureResult.append(structure);
        }

        return result.getReturnCode();
    }

    public void setEditorMode(boolean editorMode)
    {
        mEditorMode = editorMode;
    }

    public boolean isEditorMode()
    {
        return mEditorMode;
    }

    /**
     * mTarget and mDocumentStructureResult are never serialized; they only carry output back to
     * the caller through handleResult.
     */
    protected String mTargetFormat = null;
    private String mDestinationName;
    private PageRange mPageRange = null;
    private ExportStructureType mExportStructureType =
            ExportStructureType.NONE;
    private boolean mEditorMode;
    protected OutputStream mTarget = null;
    private StringBuilder mDocumentStructureResult;
}
