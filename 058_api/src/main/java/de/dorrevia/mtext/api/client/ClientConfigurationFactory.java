package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;

/**
 * Fields in an interface are implicitly public static final, so these strings are shared key
 * names, and renaming a value changes the key callers must use. Each newXxx method returns a
 * separate Configuration meant for one kind of client call. Explain and edit configurations are
 * preset so that their dialog hides once a result exists. Reusing one of them across calls lets
 * the next result overwrite the previous one. Version comparison preview shares the preview
 * settings. Printing a comparison needs its own print configuration, whose orientation takes the
 * ClientInfraFactory portrait or landscape constants. That print configuration ignores a landscape
 * diff mode set in a device mapping.
 */
public interface ClientConfigurationFactory extends ConfigurationFactory
{
    /**
     * Local print keys: whether to show the printer dialog, whether to show progress info, and the
     * name of the print job.
     */
    String LOCAL_PRINT_SHOW_PRINTER_DIALOG = "localPrintShowPrinterDialog";
    String LOCAL_PRINT_SHOW_PROGRESS_INFO = "localPrintShowProgressInfo";
    String LOCAL_PRINT_JOB_NAME = "localPrintJobName";
    /**
     * Template selection keys, shared by the panel configuration and the modal dialog
     * configuration.
     */
    String TEMPLATE_SELECTION_PANEL_TITLE = "templateSelectionPanelTitle";
    String TEMPLATE_SELECTION_PANEL_ICON = "templateSelectionPanelIcon";
    String TEMPLATE_SELECTION_SHOW_USE_FILTER = "templateSelectionShowUseFilter";
    String TEMPLATE_SELECTION_USE_FILTER_CAPTION = "templateSelectionUseFilterCaption";
    String TEMPLATE_SELECTION_SHOW_QUICK_SEARCH = "templateSelectionShowQuickSearch";
    String TEMPLATE_SELECTION_SHOW_METADATA = "templateSelectionShowMetadata";
    String TEMPLATE_SELECTION_SHOW_PREVIEW = "templateSelectionShowPreview";
    String TEMPLATE_SELECTION_FILTER = "templateSelectionFilter";
    String TEMPLATE_SELECTION_ROOT_FOLDER = "templateSelectionRootFolder";
    String TEMPLATE_SELECTION_INITIAL_FOLDER = "templateSelectionInitialFolder";
    /**
     * Keys for the template dialog window: its parent, a window listener and its caption.
     */
    String TEMPLATE_DIALOG_PARENT = "templateDialogParent";
    String TEMPLATE_DIALOG_WINDOW_LISTENER = "templateDialogWindowListener";
    String TEMPLATE_DIALOG_CAPTION = "templateDialogCaption";
    /**
     * INITIAL_FOLDER is a camel-case key like those above. The four constants after it hold short
     * lowercase words, and INITIAL_FOLDER_DOCUMENTTREE's value differs from its name.
     */
    String INITIAL_FOLDER = "initialFolder";
    String INITIAL_FOLDER_HOME = "home";
    String INITIAL_FOLDER_POSTBOX = "postbox";
    String INITIAL_FOLDER_GROUPBOX = "groupbox";
    String INITIAL_FOLDER_DOCUMENTTREE = "documentsearchtree";

    /**
     * A configuration containing default settings&nbsp;that adjust the job's
     * {@link ClientJob#explainDocument(TextDocument,Configuration)} method.
     * Opposed to the job's standard behavior, the returned configuration is adjusted such that the
     * dialog window shown during explaining the text document is hidden if the document's explain
     * result is available.
     * <p>
     * Note: If this configuration is reused for more than one invocation of
     * {@link ClientJob#explainDocument} calls, the result of the next &nbsp;explain action overwrites the
     * previously retrieved result.
     * 
     * @return the requested configuration
     */
    Configuration newExplainDocumentConfiguration ();

    /**
     * A configuration that can be used for setting up default configuration settings for printing
     * text documents or xsl-fo data on a local printer, see methods
     * {@link ClientJob#printDataOnLocalPrinter(java.io.InputStream, java.util.List, String, Configuration)}
     * or
     * {@link ClientJob#printDocumentOnLocalPrinter(TextDocument, String, Configuration)}.
     * 
     * @return the new (uninitialized) printer configuration
     */
    Configuration newPrintDocumentOnLocalPrinterConfiguration ();

    /**
     * A configuration containing default settings&nbsp;that adjust the job's
     * {@link ClientJob#editDocument(TextDocument, Configuration)} method with regard to the edit preload
     * mechanism. Opposed to the job's standard behavior, the returned configuration is adjusted such
     * that the dialog window shown during editing the text document is hidden if a valid result is
     * returned, i.e. either a fully loaded editor or a document that includes an error.
     * <p>
     * Note: If this configuration is reused for more than one invocation of
     * {@link ClientJob#editDocument} calls, the result of the next &nbsp;edit action overwrites the
     * previously retrieved result.
     * 
     * @return the new (uninitialized) configuration
     */
    Configuration newEditDocumentConfiguration ();

    /**
     * A configuration that allows to explicitly set the dialog title when calling the job's
     * {@link ClientJob#showDocumentPreview(TextDocument, Configuration)} method.
     * 
     * @return the new (uninitialized) configuration
     */
    Configuration newShowDocumentPreviewConfiguration ();
    
    /**
     * The result of the performed preview action.
     * The result can be used to control the progress of the preview 
     * dialog using its <code>startPreview()</code>
     * or <code>closePreview()</code> methods.
     */ 
    PreviewResult newPreviewResult ();

    /**
     * The result of the performed edit action.
     * The result can be used to control the progress of the editing session
     * using its <code>saveDocument()</code> method.
     */ 
    EditDocumentResult newEditDocumentResult ();


    /**
     * A configuration that can be used to parametrize the template selection panel&nbsp;
     * that is available for reuse&nbsp;in special client applications.
     */ 
	Configuration newTemplateSelectionPanelConfiguration ();
	
    
    /**
     * A configuration that can be used to parametrize the template selection dialog
     * that is provided by the MText client and which can be used in client applications for modal 
     * template selection. <br>
     * The template selection dialog allows selecting templates arranged in a hierarchical folder
     * and file organization. The selection can be done based on the folder and file names. The 
     * file names are typically based on the caption of the corresponding template. The 
     * mechanism also allows applying a simple comparator in order to filter those templates
     * that fulfill additional preconditions such as being assigned to a specific document family
     * or dataflow entry
     */
	Configuration newTemplateSelectionDialogConfiguration ();


    /**
     * Returns a configuration instance that is able to hold all configuration settings relevant
     * for displaying the document list UI.
     * @return The requested configuration
     */
    Configuration newShowDocumentListUIConfiguration ();


    /**
     * Returns a configuration instance that is able to hold all configuration settings relevant
     * for printing features of local mom-files on client-side. The mom-file is testet for it's metadata
     * cartridge-properties using it's devicemapping 
     * 
     * @return The newly created configuration object
     */
	Configuration newPrintLocalMomsMfdDocumentConfiguration ();
	
	/**
	* showVersionComparisonPreview-call uses the same settings as the newShowDocumentPreviewConfiguration-setting.
	* regarding the print-mode you MUST use the  newPrintVersionComparisonOnLocalPrinterConfiguration-setting!
     * 
     * @return The newly created configuration object
     */
	Configuration newShowVersionComparisonPreviewConfiguration ();
	
	/**
     * <b>Print-Mode ONLY</b> uses the newPrintVersionComparisonOnLocalPrinterConfiguration for selecting devicemapping, orientation and duplex settings
     * in order the compared versions. Compared to version-printing there are some hints regarding portrait/landscape:
     * <ul>
     * <li>For orientation use the following constants:
     * <ul>
     * <li>ClientInfraFactory.CONFIG_PRINTER_ORIENTATION_PORTRAIT</li>
     * <li>ClientInfraFactory.CONFIG_PRINTER_ORIENTATION_LANDSCAPE</li>
     * </ul>
     * </li>
     * <li>If your MText-Version is able to print ZPL-Devices without deviceSetName, just omit this parameter or set it to null.</li>
     * <li>DOCDIFFMODE=landscape in a deviceMapping will be ignored.</li>
     * </ul>
     * 
     * @return The newly created configuration object
     */
	Configuration newPrintVersionComparisonOnLocalPrinterConfiguration ();
    
}
