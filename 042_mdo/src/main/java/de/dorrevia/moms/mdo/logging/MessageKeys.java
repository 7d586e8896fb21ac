package de.dorrevia.moms.mdo.logging;

/**
 * This class holds the keys of log messages found in resource bundle. The part
 * of a key before the first underscore '_' is looked up in the resource bundle
 * as message prefix.
 */
public class MessageKeys {
	/**
	 * Constant value for log message when starting up a merged distributed
	 * processing runnable task instance (running)
	 */
	public static final String B2B_I_RUNNING = "B2B_I_RUNNING";
	/**
	 * Constant value for log message when finished a distribution merging of
	 * external data (done)
	 */
	public static final String B2B_I_DONE = "B2B_I_DONE";
	/**
	 * Constant value for log message in shipment handling
	 */
	public static final String B2B_I_SHIPMENT = "B2B_I_SHIPMENT";

	/**
	 * Constant value for log message in handling of premiumaddress related
	 * lineitems
	 */
	public static final String B2B_I_LINEITEM_PREMIUMADRESS = "B2B_I_LINEITEM_PREMIUMADRESS";
	/**
	 * Constant value for log message in handling of tariff related lineitems
	 */
	public static final String B2B_I_LINEITEM_TARIFF = "B2B_I_LINEITEM_TARIFF";
	/**
	 * Constant value for log message in handling of service related lineitems
	 */
	public static final String B2B_I_LINEITEM_SERVICE = "B2B_I_LINEITEM_SERVICE";
	/**
	 * Constant value for log message in handling of linetems for other purpose
	 */
	public static final String B2B_I_LINEITEM = "B2B_I_LINEITEM";

	/**
	 * Constant value for log message when account references list is empty.
	 */
	public static final String B2B_W_NO_ACCLIST = "B2B_W_NO_ACCLIST";

	/**
	 * Constant value for log message when loading data
	 */
	public static final String DS_I_LOADING = "DS_I_LOADING";
	/**
	 * Constant value for log message when data loaded
	 */
	public static final String DS_I_LOADING_DONE = "DS_I_LOADING_DONE";
	/**
	 * Constant value for log message when data is inserted into datastore
	 */
	public static final String DS_I_INSERTING = "DS_I_INSERTING";
	/**
	 * Constant value for log message when data inserted into datastore
	 */
	public static final String DS_I_INSERTING_DONE = "DS_I_INSERTING_DONE";
	/**
	 * Constant value for log message when updating is running
	 */
	public static final String DS_I_UPDATING = "DS_I_UPDATING";
	/**
	 * Constant value for log message when updating is finished
	 */
	public static final String DS_I_UPDATING_DONE = "DS_I_UPDATING_DONE";

	// Messages for memory usage statistics
	public static final String MEMORY_USAGE_HEAD = "MEMORY_USAGE_HEAD";
	/**
	 * Prefix is looked up under "MEMORY". Values must match bundle keys, otherwise message()
	 * returns "Key ... not set".
	 */
	public static final String MEMORY_USAGE_DETAIL = "MEMORY_USAGE_DETAIL";
	public static final String MEMORY_USAGE_SUM = "MEMORY_USAGE_SUM";

	/**
	 * Constant value for log message displaying a short summary of all
	 * important runtime message data
	 */
	public static final String G_D_GET_THREAD_ID = "G_D_GET_THREAD_ID";

	/**
	 * Constant value for log message displaying "Missing configuration
	 * repository"
	 */
	public static final String G_E_MISSING_CONFIG_REPO = "G_E_MISSING_CONFIG_REPO";
	/**
	 * Constant value for log message displaying "Missing document data
	 * repository"
	 */
	public static final String G_E_MISSING_DATA_REPO = "G_E_MISSING_DATA_REPO";
	/**
	 * Constant value for log message displaying "Missing fast data save cache"
	 */
	public static final String G_E_MISSING_SAVE_CACHE = "G_E_MISSING_SAVE_CACHE";
	/**
	 * Constant value for log message displaying a short summary processing
	 */
	public static final String G_I_PROCESSED_NO_DOCUMENT = "G_I_PROCESSED_NO_DOCUMENT";
	/**
	 * Constant value for log message for attempted preventable way to
	 * initialize backlog jobs which will have no jobsets
	 */
	public static final String G_I_PREVENT_EMPTY_JOBS = "G_I_PREVENT_EMPTY_JOBS";
	/**
	 * Shares the "G" prefix with the other G_ keys.
	 */
	public static final String G_I_JOBDEF_DETAILS = "G_I_JOBDEF_DETAILS";

	/**
	 * Constant value for log message displaying a general run start repository
	 */
	public static final String G_I_DSC_RUNNING = "G_I_DSC_RUNNING";
	/**
	 * Constant value for log message displaying a general run end repository
	 */
	public static final String G_I_DSC_DONE = "G_I_DSC_DONE";

	/**
	 * The start, end and detail texts are separate bundle keys, all with prefix "G".
	 */
	public static final String G_I_PREPARE_PIECES_OF_EVIDENCE_START = "G_I_PREPARE_PIECES_OF_EVIDENCE_START";
	public static final String G_I_PREPARE_PIECES_OF_EVIDENCE_END = "G_I_PREPARE_PIECES_OF_EVIDENCE_END";
	public static final String G_I_PREPARE_PIECES_OF_EVIDENCE_DETAIL = "G_I_PREPARE_PIECES_OF_EVIDENCE_DETAIL";

	public static final String G_I_DUPLICATE_SPLIT_DOC = "G_I_DUPLICATE_SPLIT_DOC";

	public static final String G_I_SAVE_RESULT_START = "G_I_SAVE_RESULT_START";
	public static final String G_I_SAVE_RESULT_END = "G_I_SAVE_RESULT_END";

	public static final String G_W_NO_DEFAULT_DOCTYPE = "G_W_NO_DEFAULT_DOCTYPE";

	/**
	 * The prefix lookup uses "NO", the text before the first underscore.
	 */
	public static final String NO_MATCHING_ENVELOPE = "NO_MATCHING_ENVELOPE";

	/**
	 * All DOCSET_INFO keys share the prefix "DOCSET".
	 */
	public static final String DOCSET_INFO_TARIFF = "DOCSET_INFO_TARIFF";
	public static final String DOCSET_INFO_DETAIL = "DOCSET_INFO_DETAIL";
	public static final String DOCSET_INFO_ENVELOPE = "DOCSET_INFO_ENVELOPE";
	public static final String DOCSET_INFO_PAPER = "DOCSET_INFO_PAPER";
	public static final String DOCSET_INFO_ENCLOSURE = "DOCSET_INFO_ENCLOSURE";

	// Infos from BOX mode

	/**
	 * Constant value for log message Box count starting on (x) at workbasket
	 */
	public static final String DIS_I_BOX_INFO = "DIS_I_BOX_INFO";
	/**
	 * Constant value for log message Palletcount starting on (x) at workbasket
	 */
	public static final String DIS_I_PALLET_INFO = "DIS_I_PALLET_INFO";
	/**
	 * Constant value for log message number of conatiners to transport created
	 */
	public static final String DIS_I_CONTAINER_INFO_DETAIL = "DIS_I_CONTAINER_INFO_DETAIL";

	/**
	 * Constant value for log message sum of volumes of non-exhausted letter
	 * center containers in Box/Pallet mode
	 */
	public static final String BZE_I_USABLE_LETTERCENTER = "BZE_I_USABLE_LETTERCENTER";
	/**
	 * Prefix comes from "BZE", like BZE_I_USABLE_LETTERCENTER.
	 */
	public static final String BZE_I_USABLE_LETTERCENTER_DETAIL = "BZE_I_USABLE_LETTERCENTER_DETAIL";

	/**
	 * Constant value for log message fby service completed
	 */
	public static final String DVF_I_SERVICE = "DVF_I_SERVICE";
	/**
	 * Constant value for log message fby service detail infos
	 */
	public static final String DVF_I_SERVICE_DETAIL = "DVF_I_SERVICE_DETAIL";
	/**
	 * Constant value for log message fby service not made
	 */
	public static final String DVF_I_SERVICE_NOT_MADE = "DVF_I_SERVICE_NOT_MADE";

	/**
	 * WC keys share one prefix entry under "WC". Info and error keys differ only after it.
	 */
	public static final String WC_I_RUNNING = "WC_I_RUNNING";
	public static final String WC_I_DONE = "WC_I_DONE";
	public static final String WC_I_CREATEDOCUMENT = "WC_I_CREATEDOCUMENT";
	public static final String WC_I_SPLITDOCUMENT = "WC_I_SPLITDOCUMENT";
	/**
	 * Constant value for log message displaying error when splitting a document
	 */
	public static final String WC_E_SPLITDOCUMENT = "WC_E_SPLITDOCUMENT";
	/**
	 * Constant value for log message displaying error when splittingposition
	 * out of range
	 */
	public static final String WC_E_SPLITPOS_OUT_OF_RANGE = "WC_E_SPLITPOS_OUT_OF_RANGE";
	/**
	 * Prefix "WC" as well. The E marks these as error texts in the same family.
	 */
	public static final String WC_E_PAPER_NOT_FOUND = "WC_E_PAPER_NOT_FOUND";
	public static final String WC_E_ENC_NOT_FIT = "WC_E_ENC_NOT_FIT";

	/**
	 * Constant value for common message displaying a short summary messages
	 */
	public static final String RENDER_ACCOUNTING_DOCUMENTS_I_START = "MTEXT_I_START";
	/**
	 * Lookup uses the value "MTEXT_I_END", not the constant name, so the prefix comes from
	 * "MTEXT". The numeric keys below have no underscore and get no prefix.
	 */
	public static final String RENDER_ACCOUNTING_DOCUMENTS_I_END = "MTEXT_I_END";

	/**
	 * Constant value for log message displaying category of error
	 */
	public static final String BOX_E_MAX_LESS_MIN = "302";

	/**
	 * Constant value for error establishing configuration of price list
	 * document service errors
	 */
	public static final String G_E_FAILED_PRICE_LIST_CONFIG = "501";
	/**
	 * Constant value for error retrieving document for price list configuration
	 */
	public static final String G_E_MISSING_PRICE_LIST_CONFIG = "502";
	/**
	 * Constant value for error reading settings from price list configuration
	 * document
	 */
	public static final String G_E_READING_PRICE_LIST_CONFIG = "503";
	/**
	 * Constant value for error when looking up paper descriptions by resource
	 * ID (paper ID)
	 */
	public static final String G_E_RESOURCE_NOT_FOUND = "701";

	/**
	 * Constant value for error when a group provided for paged rendering
	 * requires a sort to exist
	 */
	public static final String G_E_GROUP_WITHOUT_SORT = "801";
	/**
	 * Constant value for error in case a sort is found but does not contain the
	 * given group
	 */
	public static final String G_E_GROUP_NOT_CONTAINED_IN_SORT = "802";
}
