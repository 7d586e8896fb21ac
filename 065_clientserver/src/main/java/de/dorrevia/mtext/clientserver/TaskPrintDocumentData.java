/*
 * Carries the parameters of a print request for a document, on top of the document-operation and
 * property fields of its base class. configure copies print settings from a Configuration that
 * implements IPrintConfiguration. writeToStreamParser sends every field to a StreamParser, and
 * readFromStreamParser rebuilds them in exactly the same order, so the two must always change
 * together. setResult passes a TaskResultPrintDocumentOp on to the PrintResultImpl holder set
 * earlier with setPrintResult. The protected constructor lets subclasses pass their own number up
 * the chain while starting from the same print defaults.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.ValidationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * <p>
 * Base task for printing a document
 * </p>
 */

public class TaskPrintDocumentData extends TaskDocumentOpWithPropsData
{
    protected String mPrinterName;
    protected String mOnErrorModelName;
    protected int mPrintAllSwitch;
    protected boolean mOffline;
    protected boolean mIsPrintJobPart;
    /**
     * Sent on the stream as milliseconds, with null written as 0; configure falls back to the
     * document version's creation time when the configuration gives none.
     */
    private Date mResourceTimestamp;
    private PrintResultImpl mPrintResult;
    private ArrayList<String> mAdditionalDestinationNames;
    private String mMfdDestinationName;
    /**
     * Only configure (from DocumentVersion.getVersionId), setDocumentVersion or
     * readFromStreamParser change it from -1.
     */
    private long mDocumentVersion = -1; // the documents version to be used for printing
    private boolean mValidation;
    private ValidationResult mValidationResult;
    private boolean mRegressionTest;
    private Date mFixedDate;

    private String mFormatterDestination;

    // original document name, taken from the configuration
    private String mRealDocumentName;

    public TaskPrintDocumentData()
    {
        // The public constructor passes 6 up the chain; subclasses use the protected constructor
        // to pass their own number.
        super(6);

        // Defaults are printer "OMS", no error model, print-all switch 0, online and not part of a
        // print job; the protected constructor repeats them so both paths start alike.
        mPrinterName = "OMS";
        mOnErrorModelName = null;
        mPrintAllSwitch = 0;
        mOffline = false;
        mIsPrintJobPart = false;
    }

    protected TaskPrintDocumentData(int execId)
    {
        super(execId);

        mPrinterName = "OMS";
        mOnErrorModelName = null;
        mPrintAllSwitch = 0;
        mOffline = false;
        mIsPrintJobPart = false;
    }

    public String getPrinterName()
    {
        return mPrinterName;
    }

    public void setPrinterName(String value)
    {
        mPrinterName = value;
    }

    public String getErrorModelName()
    {
        return mOnErrorModelName;
    }

    public void setErrorModelName(String value)
    {
        mOnErrorModelName = value;
    }

    public int getPrintAllSwitch()
    {
        return mPrintAllSwitch;
    }

    public void setPrintAllSwitch(int printAllSwitch)
    {
        mPrintAllSwitch = printAllSwitch;
    }

    /**
     * Reads the parent's fields first, then this class's in the order writeToStreamParser writes
     * them; a field added to one method must be added at the same place in the other.
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mPrinterName = parser.readStringData();
        mOnErrorModelName = parser.readStringData();
        mPrintAllSwitch = parser.readIntData();
        mOffline = parser.readBooleanData();
        mIsPrintJobPart = parser.readBooleanData();
        // The writer sends 0 for a null timestamp, so any value of 0 or below comes back as null;
        // a Date at the epoch (getTime() 0) therefore also reads back as null.
        long time = parser.readLongData();
        if (time > 0)
            mResourceTimestamp = new Date(time);
        mMfdDestinationName = parser.readStringData();
        mAdditionalDestinationNames = parser.readArrayListData();
        mDocumentVersion = parser.readLongData();
        mValidation = parser.readBooleanData();
        mRegressionTest = parser.readBooleanData();
        // Read as a generic object and cast, matching the writeObjectData call for the fixed date.
        mFixedDate = (Date)parser.readObjectData();
        mFormatterDestination = parser.readStringData();
        mRealDocumentName = parser.readStringData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeStringData(mPrinterName);
        parser.writeStringData(mOnErrorModelName);
        parser.writeIntData(mPrintAllSwitch);
        parser.writeBooleanData(mOffline);
        parser.writeBooleanData(mIsPrintJobPart);
        // Null becomes 0 here, which the reader turns back into null.
        parser.writeLongData(mResourceTimestamp == null ? 0 : mResourceTimestamp.getTime());
        parser.writeStringData(mMfdDestinationName);
        parser.writeArrayListData(mAdditionalDestinationNames);
        parser.writeLongData(mDocumentVersion);
        parser.writeBooleanData(mValidation);
        parser.writeBooleanData(mRegressionTest);
        parser.writeObjectData(mFixedDate);
        parser.writeStringData(mFormatterDestination);
        parser.writeStringData(mRealDocumentName);
    }

    public void configure(Configuration config, boolean offline)
    {
        // Only a configuration implementing IPrintConfiguration supplies print settings; any other
        // can only switch the task offline.
        if (config instanceof IPrintConfiguration)
        {
            IPrintConfiguration printConfig = (IPrintConfiguration) config;
            setErrorModelName(printConfig.getErrorModelName());
            setPrintAllSwitch(printConfig.getPrintAllSwitch());
            // Stores the configuration's variable-90 print value under the print parameter key
            // "*90".
            setPrintParam("*90", printConfig.getVariable90Print());
            // With offline false the current flag is kept; with true the result of
            // isPrintOffline(true) is stored, which may still be false.
            if (offline)
                    setOffline(printConfig.isPrintOffline(offline));
            mIsPrintJobPart = printConfig.isPrintJobPart();
            mResourceTimestamp = printConfig.getResourceTimestamp();
            DocumentVersion version = printConfig.getDocumentVersion();
            if (version != null)
            {
                mDocumentVersion = version.getVersionId();
                // A timestamp given by the configuration wins; the version's creation time fills
                // in only when it is null.
                if (mResourceTimestamp == null)
                    mResourceTimestamp = version.getCreationTimestamp();
            }
            mMfdDestinationName = printConfig.getMfdDestinationName();
            String[] additionalDest = printConfig.getAdditionalDestinationsNames();
            // A null array leaves the current list as it is, while an empty array still replaces
            // it with an empty list, unlike setAdditionalDestinationNames(String[]).
            if (additionalDest != null)
            {
                mAdditionalDestinationNames = new ArrayList<>();
                Collections.addAll(mAdditionalDestinationNames, additionalDest);
            }
            // Sets the fixed date and regression-test flag through the same helper that package
            // callers can use on their own.
            configureCommonOptions(config);

            // The value stored under the key "original" is kept as its toString form; a missing
            // entry gives null.
            Object realDocName = config.get("original");
            mRealDocumentName = realDocName == null ?  null : realDocName.toString();

            mFormatterDestination = printConfig.getFormatterDestination();
        }
        else
        {
            if (offline)
                setOffline(true);
        }
    }

    /**
     * Copies only the fixed date and regression-test flag, and does nothing for a configuration
     * that does not implement IPrintConfiguration.
     */
    void configureCommonOptions(Configuration config)
    {
        if (config instanceof IPrintConfiguration)
        {
            IPrintConfiguration printConfig = (IPrintConfiguration) config;
            mFixedDate = printConfig.getFixedDate();
            mRegressionTest = printConfig.isRegressionTest();
        }
    }

    /**
     * Returns 1016 for this class; the subclasses shown override it with their own number.
     */
    public int getStreamParseableId()
    {
        return 1016;
    }

    public boolean isOffline()
    {
        return mOffline;
    }

    public void setOffline(boolean offline)
    {
        mOffline = offline;
    }

    public boolean isPrintJobPart()
    {
        return mIsPrintJobPart;
    }

    public Date getResourceTimestamp()
    {
        return mResourceTimestamp;
    }

    public void setResourceTimestamp(Date resourceTimestamp)
    {
        mResourceTimestamp = resourceTimestamp;
    }

    public PrintResultImpl getPrintResult()
    {
        return mPrintResult;
    }

    public void setPrintResult(PrintResultImpl printResult)
    {
        mPrintResult = printResult;
    }

    /**
     * The holder is filled only if setPrintResult was called before this and the result is a
     * TaskResultPrintDocumentOp; otherwise only the parent stores the result.
     */
    public void setResult(TaskResult value)
    {
        super.setResult(value);
        if (mPrintResult != null && value instanceof TaskResultPrintDocumentOp)
            ((TaskResultPrintDocumentOp)value).fillPrintResult(mPrintResult);
    }

    /**
     * Stores the caller's list itself, so the caller's later changes show in the task and in what
     * is written to the stream.
     */
    public void setAdditionalDestinationNames(ArrayList<String> additionalDestNames)
    {
        mAdditionalDestinationNames = additionalDestNames;
    }

    /**
     * Copies the array into a new list; a null or empty array returns early and keeps the previous
     * list.
     */
    public void setAdditionalDestinationNames(String[] additionalDestNames)
    {
        if (additionalDestNames == null || additionalDestNames.length <= 0)
            return;
        ArrayList<String> additionDestNamesList = new ArrayList<>();
        Collections.addAll(additionDestNamesList, additionalDestNames);
        mAdditionalDestinationNames = additionDestNamesList;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    public ArrayList<String> getAdditionalDestinationsNames()
    {
        return mAdditionalDestinationNames;
    }

    public boolean hasAdditionalDestinations()
    {
        // A null list and an empty list both count as having no additional destinations.
        return mAdditionalDestinationNames != null && mAdditionalDestinationNames.size() > 0;
    }

    public void setMfdDestinationName(String mfdDestinationName)
    {
        mMfdDestinationName = mfdDestinationName;
    }

    public String getMfdDestinationName()
    {
        return mMfdDestinationName;
    }

    public long getDocumentVersion()
    {
        return mDocumentVersion;
    }

    public void setDocumentVersion(long documentVersion)
    {
        mDocumentVersion = documentVersion;
    }

    public boolean isValidation()
    {
        return mValidation;
    }

    public void setValidation(boolean validation)
    {
        mValidation = validation;
    }

    public ValidationResult getValidationResult()
    {
        return mValidationResult;
    }

    public void setValidationResult(ValidationResult validationResult)
    {
        mValidationResult = validationResult;
    }

    public boolean isRegressionTest()
    {
        return mRegressionTest;
    }

    public Date getFixedDate()
    {
        return mFixedDate;
    }

    public String getFormatterDestination() {
        return mFormatterDestination;
    }

    public void setFormatterDestination(String formatterDestination) {
        this.mFormatterDestination = formatterDestination;
    }

    public String getRealDocumentName() {
        return mRealDocumentName;
    }

    public void setRealDocumentName(String realDocumentName) {
        this.mRealDocumentName = realDocumentName;
    }
}
