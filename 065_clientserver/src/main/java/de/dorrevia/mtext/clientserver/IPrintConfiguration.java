package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.DocumentVersion;

import java.util.Date;

/**
 * Encapsulates various mutual parameters to send to the server while printing documents.<br>
 * <br>
 */
public interface IPrintConfiguration {

    /**
     * Setter paired with getErrorModelName.
     */
    void setErrorModelName(String errorModelName);

    String getErrorModelName();

    /**
     * Setter paired with getPrintAllSwitch. The value is a plain int with no range enforced by
     * this interface.
     */
    void setPrintAllSwitch(int printAllSwitch);

    int getPrintAllSwitch();

    /**
     * Setter paired with getVariable90Print.
     */
    void setVariable90Print(String variable90Print);

    String getVariable90Print();

    /**
     * Should the database operations be executed in an offline transaction, that does not block
     * any server resources, nor is visible to other clients (e.g. to avoid blocking ressources,
     * while printing a large amount of documents).
     *
     * @param allowDelete true: allow collections to be made private, to release resources and thus
     *                    avoid blocking the server (in a multiuser system) while printing a large number of
     *                    documents. false: don't allow this.
     *                    <p/>
     *                    Note that this flag has no effect for digitally signed documents: for those, collections
     *                    are always made private while printing.
     * @return <code>true</code> if print should be private
     */
    boolean isPrintOffline(boolean allowDelete);

    /**
     * Has no setter in this interface; implementations decide how it is set.
     */
    boolean isPrintJobPart();

    /**
     * Has no setter in this interface. It may be null where implementations allow.
     */
    Date getResourceTimestamp();

    /**
     * Gets print version.
     */
    public DocumentVersion getDocumentVersion();

    /**
     * Setter paired with getDocumentVersion.
     */
    public void setDocumentVersion(DocumentVersion documentVersion);

    /**
     * Name of the main MFD destination. Additional destinations come from
     * getAdditionalDestinationsNames.
     */
    public String getMfdDestinationName();

    public void setMfdDestinationName(String mfdDestinationName);

    /**
     * Returns names of MFD destinations (keys) to be printed additionally to the main result.
     *
     * @return the additional destinations names
     */
    public String[] getAdditionalDestinationsNames();

    /**
     * Sets the MFD destination names to be printed in addition to the main result, as returned by
     * getAdditionalDestinationsNames.
     */
    public void setAdditionDestinationsNames(String[] additionalDestinationsNames);

    /**
     * Regression test flag with its setter below.
     */
    public boolean isRegressionTest();

    public void setRegressionTest(boolean regressionTest);

    /**
     * Returns the fixed date set at the end.
     *
     * @return the fixed date set at the end.
     */
    public Date getFixedDate();

    /**
     * Sets the fixed date to be set at the end
     *
     * @param fixedDate Set the fixed date, fixed at the end
     */
    public void setFixedDate(Date fixedDate);

    /**
     * Returns name of MTextLocalServer's log file used to format the PDF.<br>
     * N.B. used only if installServerVersion() is called with local parameter.<br>
     * If empty, the auto-generate name is used.
     *
     * @return formatter destination (without extension)
     */
    public String getFormatterDestination();
}
