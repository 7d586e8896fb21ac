package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentContentNotAvailableException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.InvalidConfigurationSettingException;
import de.dorrevia.mtext.api.InvalidJobInstanceException;
import de.dorrevia.mtext.api.Job;
import de.dorrevia.mtext.api.JobNotInProgressException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MomsMfdDocument;
import de.dorrevia.mtext.api.TextDocument;

import java.io.InputStream;
import java.util.List;

/** 
 * represents a job in the modified form for use inside the 2D Client.
 * 
 * It repeats all the functions of Job with the parameter list extended by the new parameter Configuration provider.
 * 
 **/


public interface ClientJob extends Job 
{
    /**
     * requests the MText client to perform the explain process dialog for the given <tt>doc</tt>.
     * The default behavior, performed by the 2D client, when calling this method is to show the
     * result of the explain operation within a dialog. If no explain result can be retrieved
     * successfully, the dialog is not shown but the corresponding result state is returned instead.
     * 
     * @param doc
     *            the text document that shall be explained
     * @param configuration
     *            (optional) configuration settings that are applied for adjusting the intended
     *            behavior and dialog appearance. If <code>null</code>, default settings are
     *            applied.
     * @return the explained document and the explain result. Even if the <tt>doc</tt> has already
     *         been explained before, the returned document instance is newly created.
     */
    ExplainDocumentResult explainDocument (TextDocument doc, Configuration configuration)
        throws DocumentClosedException, JobNotInProgressException, JobTerminatedException,
            MTextInstanceClosedException, InvalidJobInstanceException, DocumentContentNotAvailableException, DocumentTransportedException;

    /**
     * requests the MText client to perform the explain process dialog for the given <tt>doc</tt>.
     * The default behavior, performed by the 2D client, when calling this method is to show the
     * result of the explain operation within a dialog. If no explain result can be retrieved
     * successfully, the dialog is not shown but the corresponding result state is returned instead.
     * 
     * @param doc
     *            the text document that shall be explained
     * @param configuration
     *            (optional) configuration settings that are applied for adjusting the intended
     *            behavior and dialog appearance. If <code>null</code>, default settings are
     *            applied.
     * @return the explained document and the explain result. Even if the <tt>doc</tt> has already
     *         been explained before, the returned document instance is newly created.
     */
    ExplainDocumentResult explainDocument (TextDocument doc, Configuration configuration, EditDocumentResult result)
        throws DocumentClosedException, JobNotInProgressException, JobTerminatedException,
            MTextInstanceClosedException, InvalidJobInstanceException, DocumentContentNotAvailableException, DocumentTransportedException;

    /**
     * requests the MText client to perform the edit document process dialog for the given
     * <tt>doc</tt>.
     * 
     * @param doc
     *            the text document that shall be edited
     * @param configuration
     *            (optional) configuration settings that are applied for adjusting the intended
     *            behavior and dialog appearance
     */
    void editDocument (TextDocument doc, Configuration configuration)
        throws DocumentClosedException, DocumentTransportedException, JobNotInProgressException, JobTerminatedException, 
        	   MTextInstanceClosedException, InvalidJobInstanceException, DocumentContentNotAvailableException;

    /**
     * requests the MText client to perform the edit document process dialog for the given
     * <tt>doc</tt>.
     * 
     * @param doc
     *            the text document that shall be edited
     * @param configuration
     *            (optional) configuration settings that are applied for adjusting the intended
     *            behavior and dialog appearance
     */
    void editDocument (TextDocument doc, Configuration configuration, EditDocumentResult result)
        throws DocumentClosedException, DocumentTransportedException, JobNotInProgressException, JobTerminatedException, 
        	   MTextInstanceClosedException, InvalidJobInstanceException, DocumentContentNotAvailableException;

    /**
     * requests the MText client to perform the preview process dialog for viewing the given
     * <tt>doc</tt>. This method is similar to the
     * {@link #explainDocument(TextDocument, Configuration)} call but does not provide the explain
     * result but only allows viewing the document content within the preview.
     * 
     * @param doc
     *            the text document that shall be viewed
     * @param configuration
     *            (optional) configuration settings that are applied for adjusting the intended
     *            behavior and dialog appearance
     */
    void showDocumentPreview (TextDocument doc, Configuration configuration)
        throws DocumentClosedException, JobNotInProgressException, JobTerminatedException,
            MTextInstanceClosedException, InvalidJobInstanceException, DocumentTransportedException;

    /**
     * requests the MText client to perform the preview process dialog for viewing the given
     * <tt>doc</tt>. This method is similar to the
     * {@link #explainDocument(TextDocument, Configuration)} call but does not provide the explain
     * result but only allows viewing the document content within the preview.
     * 
     * @param doc
     *            the text document that shall be viewed
     * @param configuration
     *            (optional) configuration settings that are applied for adjusting the intended
     *            behavior and dialog appearance
     */
    void showDocumentPreview (TextDocument doc, Configuration configuration, PreviewResult result)
        throws DocumentClosedException, JobNotInProgressException, JobTerminatedException,
        MTextInstanceClosedException, InvalidJobInstanceException, DocumentTransportedException;
    
    /**
     * requests the MText client to perform the printing of the given <tt>doc</tt> document on the
     * printer specified with <tt>printerName</tt> using the configuration stored in
     * <tt>configuration</tt>. This method does not perform any user interaction.
     * <p>
     * Printing the text document using the <em>xsl-fo</em> engine requires that the document has
     * already been explained using the <em>xsl-fo</em> engine. Otherwise, the print operation fails
     * by throwing a <em>DocumentFormattingException</em>.
     * 
     * @param doc
     *            the document that shall be printed
     * @param printerName
     *            the name of the dataflowPrinter/queue name selected for performing the print operation,
     *            e.g. <em>"SAP System4 /߾  /߾  (SP401)"</em>
     * @param configuration
     *            (optional) configuration settings that are applied for adjusting the intended
     *            behavior, e.g. for selecting the printer configuration for the selected
     *            dataflowPrinter/queue, like the number of copies and print-mode to be used.
     */
    void printDocumentOnLocalPrinter (TextDocument doc, String printerName, 
                                      Configuration configuration)
        throws DocumentClosedException, JobNotInProgressException, 
           JobTerminatedException, MTextInstanceClosedException, InvalidJobInstanceException, DocumentTransportedException;

    /**
     * requests the MText client to perform the printing of the network spool file <code>xslFo</code>
     * messages referenced by corresponding <em>message data handles</em> <code>handles</code> to the
     * printer specified with <code>printerName</code> using the configuration stored in
     * <code>configuration</code>. This method does not perform any user interaction.
     * 
     * @param xslFo
     *            the input stream used for retrieving the network spool file containing the messages
     *            for the data handles <code>handles</code>, which shall be printed
     * @param handles
     *            the data handles that reference the messages which shall be printed
     * @param printerName
     *            the name of the dataflowPrinter/queue name selected for performing the print operation,
     *            e.g. <em>"SAP System4 /߾  /߾  (SP401)"</em>
     * @param configuration
     *            (optional) configuration settings that are applied for adjusting the intended
     *            behavior, e.g. for selecting the printer configuration for the selected
     *            dataflowPrinter/queue, like the number of copies and print-mode to be used.
     */
    void printDataOnLocalPrinter (InputStream xslFo, List handles, 
                                  String printerName, 
                                  Configuration configuration)
        throws DocumentClosedException, JobNotInProgressException, 
            JobTerminatedException, MTextInstanceClosedException, InvalidJobInstanceException;
    
    
    /**
     * requests the MText client to perform the printing of the document
     * referenced by <code>mfd.getInputStream()</code>/<code>mfd.getSplitID()</code> 
     * to the printer specified with <code>printerName</code> using the 
     * configuration stored in <code>configuration</code>. 
     * This method does not perform any user interaction.
     *
     * @param mfd The mom-file object, containing the document to print
     * @param deviceMapping The name of the dataflowPrinter/queue name selected for performing the print operation,
     *          e.g. <em>"SAP System4 ߾  ߾  (SP401)"</em>
     * @param conf (optional) configuration settings that are applied for adjusting the intended
     *             behavior, e.g. for selecting the printer configuration for the selected
     *             dataflowPrinter/queue, like the number of copies and print-mode to be used.
     *
     * @throws InvalidConfigurationSettingException an exception, if your user-settings for printing are invalid 
     *          e.g. you specified a NumberOfCopies or a ppd-filename  to be empty or null
     * @throws JobNotInProgressException 
     *          an exception, if the state of the job is "not in progress" e.g. 
     *          already closed
     * @throws JobTerminatedException 
     *          an exception, if the state of the job is "terminated"
     * 
     */
    void printDataOnLocalPrinter (MomsMfdDocument mfd, 
                                  String deviceMapping, 
                                  Configuration conf) 
        throws JobNotInProgressException, JobTerminatedException, 
        InvalidConfigurationSettingException;

    
    /**
     * Shows a dialog with a DocDiffViewer-component for comparisons of versions of documents.
     * If document versions have different versionIds that change can be shown in a continuous text-stream
     * under version of selected document version.<br>
     * Changes can be indicated by two methods: <b>use of colours</b> or <b>by formatting</b> (e.g. underline additions). 
     * If the setting for comparison between documents is set to "use of colours" then<br>
     * <ul><li>added parts will be shown in blue</li>
     * <li>deleted parts will be shown in red</li></ul>
     * In order to compare symbol signatures are used in DocDiffViewer and 2D-Client. 
     * If the compared parts are configured to contain symbols, then differences of embedded symbols fields will be shown.
     * 
     * @param oldVersion the first document
     * @param newVersion the second document
     * @param configuration (optional) configuration settings that are applied for adjusting the intended
     *        behavior and dialog appearance.
     *        For using the comparison mode, configuration options in the 
     *        group "mops.generating.mdv" of the client.config file must be set:
     *        <ul> 
     *        <li>DODEMODE.value=variableFormatting or colors</li>
     *        <li>DOCDIFFLAYOUT.value=portrait or landscape</li> 
     *        <li>FORMATTING.value=the name of a formatting package below mops.generating.mdv</li> 
     *        </ul>
     * 
     * If the DocDiffViewer cannot be started with a failure or the deleted part of displayed symbol fields cannot
     * be determined, a dialog message will pop up and the user can decide if <br>
     * <ul>
     * <li> the preview/print should be done, if comparison does not work - then print the comparison and display 
     *      error messages in logfile or as pop-up dialog <b>or</b></li>
     * <li> preview/print can be cancelled, if comparison does not work - then dialog is turned off and 
     *      controls go back to calling programm <b>or</b></li>
     * <li> the deleted part can be set to "empty" - in the MDV-file only the appearance of deleted symbol fields
     *      is modified compared to the first option</li>
     * </ul>
     * 
     * @throws InvalidJobInstanceException
     *             if the job has not been instantiated yet using its container
     * @throws JobNotInProgressException
     * @throws JobTerminatedException
     *             if the job has already been shut down
     * @throws MTextInstanceClosedException
     */
    void showVersionComparisonPreview(DocumentVersion oldVersion, DocumentVersion newVersion, 
        Configuration configuration) throws JobNotInProgressException, ///< if the state is "not in progress"
        JobTerminatedException, ///< if the state is "terminated"
        MTextInstanceClosedException,
        InvalidJobInstanceException;
    
    /**
     * Starts a print and shows a dialog with a DocDiffViewer-component for comparisons of versions of documents.
     * If document versions have different versionIds that change can be shown in a continuous text-stream
     * under version of selected document version.<br>
     * Changes can be indicated by two methods: <b>use of colours</b> or <b>by formatting</b> (e.g. underline additions). 
     * If the setting for comparison between documents is set to "use of colours" then<br>
     * <ul><li>added parts will be shown in black</li>
     * <li>deleted parts will be shown in grey and struckthrough (overline)</li></ul>
     * In order to compare symbol signatures are used in DocDiffViewer and 2D-Client. 
     * If the compared parts are configured to contain symbols, then differences of embedded symbols fields will be shown.
     * 
     * @param oldVersion the first document
     * @param newVersion the second document
     * @param printerName a printer name as in printing a single document, see description of printDocumentOnLocalPrinter for details.
     * @param configuration (optional) configuration settings like
     *        those for printing a single document are applied.
     *        For using the comparison mode, configuration options in the 
     *        group "mops.generating.mdv" of the client.config file must be set:
     *        <ul> 
     *        <li>DODEMODE.value=variableFormatting or colors</li>
     *        <li>DOCDIFFLAYOUT.value=portrait or landscape</li> 
     *        <li>FORMATTING.value=the name of a formatting package below mops.generating.mdv</li> 
     *        </ul>
     * 
     * If the DocDiffViewer cannot be started with a failure or the deleted part of displayed symbol fields cannot
     * be determined, a dialog message will pop up and the user can decide if <br>
     * <ul>
     * <li> the preview/print should be done, if comparison does not work - then print the comparison and display 
     *      error messages in logfile or as pop-up dialog <b>or</b></li>
     * <li> preview/print can be cancelled, if comparison does not work - then dialog is turned off and 
     *      controls go back to calling programm <b>or</b></li>
     * <li> the deleted part can be set to "empty" - in the MDV-file only the appearance of deleted symbol fields
     *      is modified compared to the first option</li>
     * </ul>
     * 
     * @throws JobNotInProgressException
     * @throws JobTerminatedException
     *             if the job has already been shut down
     * @throws MTextInstanceClosedException
     */
    void printVersionComparisonOnLocalPrinter(DocumentVersion oldVersion, DocumentVersion newVersion, 
       String printerName, Configuration configuration) throws JobNotInProgressException, ///< if the state is "not in progress"
        JobTerminatedException, ///< if the state is "terminated"
        MTextInstanceClosedException;
    
    
    
    
}
