package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.printer.PrintType;

import java.io.Serializable;

/**
 * Validator for printing parameters.
 */
public interface PrintingParameterValidator extends Serializable {

	
	/**
	 * One enum serves both checks. PQ_ constants concern printer queues and PT_ constants concern
	 * print types. validatePrinterQueue may return either group, since it also checks the
	 * referenced print type.
	 */
	public enum ValidationResultPrintingParameter {
		VALIDATION_OK, PQ_ERROR_DUPLICATED_NAME_ID, PQ_ERROR_NOTSET_NAME_ID, PQ_ERROR_NOTSET_PQ_NAME,
		PQ_ERROR_TO_LONG_PQ_NAME, PQ_ERROR_NOTSET_PRINTTYPE_REFERENCE, PQ_ERROR_PRINTTYPE_REFERENCE_NOT_EXIST, 
		PQ_ERROR_VALIDATION_OF_PQ_NOT_POSSIBLE, PQ_ERROR_NOTEXIST_PQ_NAME_ID, PQ_ERROR_IN_REFERENCED_PRINTTYPE,
		PT_ERROR_DUPLICATED_NAME_ID, PT_ERROR_NOTSET_NAME_ID, PT_ERROR_NOTSET_WAY_OF_PRINTING, PT_ERROR_NOTSET_PRINT_DIR_FILE_MODE,
		PT_ERROR_NOTSET_PRINT_COMMAND, PT_WARNING_NOTSET_TIMEOUT_SEC, PT_WARNING_NOTSET_DESC_OF_PT,PT_WARNING_NOTSET_DESC_OF_WAY_OF_PRINTING, PT_WARNING_PT_NEVER_USED,
		PT_ERROR_VALIDATION_OF_PT_NOT_POSSIBLE, PT_ERROR_INVALID_WAY_OF_PRINTING, PT_ERROR_INVALID_PRINT_DIR_FILE_MODE,
		PT_ERROR_NOTEXIST_PT_NAME_ID
	}

    /**
     * Validates a printer queue id and its referenced print type.
     * @param printerQueueId the printer queue id
     * @return validation result
     */
    ValidationResultPrintingParameter validatePrinterQueue(String printerQueueId);

    /**
     * Returns the way of printing of the referenced print type from a printer queue as string.
     * @param printerQueueId the printer queue id
     * @return the way of printing of the referenced print type
     */
    String getWayOfPrintingOfReferencedPrintTypeFromPrinterQueueId(String printerQueueId);

    /**
     * Returns the print type of a printer queue id.
     * @param printerQueueId the printer queue id
     * @return the print type
     */
    PrintType getPrintTypeByPrinterQueueId(String printerQueueId);

}
