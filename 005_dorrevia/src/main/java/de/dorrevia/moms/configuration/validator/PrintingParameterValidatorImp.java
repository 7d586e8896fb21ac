package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.printer.PrintType;
import de.dorrevia.moms.configuration.model.printer.PrinterQueue;
import de.dorrevia.moms.configuration.model.printer.PrintingParameters;

/**
 * <p>
 * Validates the printing parameters.
 * </p>
 */
public class PrintingParameterValidatorImp implements PrintingParameterValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are passed to the node resolver so that each error points at the matching
	 * attribute of the element.
	 */
	private static String ELEMENT_PRINTINGPARAMETERS = "PrintingParameters";
	private static String ATTR_PARAMETER_PRINTERQUEUE_NAME_ID = "nameId";
	private static String ATTR_PARAMETER_PRINTERQUEUE_NAME = "nameOfPrinterQueue";
	private static String ATTR_PARAMETER_PRINTERQUEUE_DESC = "descriptionOfPrinterQueue";
	private static String ATTR_PARAMETER_PRINTERQUEUE_LOCATION = "locationOfPrinterQueue";
	private static String ATTR_PARAMETER_PRINTERQUEUE_PRINTTYPE_REFERENCE = "printTypeId";
	private static String ATTR_PARAMETER_PRINTTYPE_NAME_ID = "nameId";
	private static String ATTR_PARAMETER_PRINTTYPE_DESC = "descriptionOfPrintType";
	private static String ATTR_PARAMETER_PRINTTYPE_WAY_OF_PRINTING = "wayOfPrinting";
	private static String ATTR_PARAMETER_PRINTTYPE_DESC_OF_WAY_OF_PRINTING = "descriptionOfWayOfPrinting";
	private static String ATTR_PARAMETER_PRINTTYPE_PRINT_DIR_FILE_MODE = "printDirFileMode";
	private static String ATTR_PARAMETER_PRINTTYPE_PRINT_COMMAND = "printCommand";
	private static String ATTR_PARAMETER_PRINTTYPE_PRINT_TIMEOUT = "printTimeOutSec";

	/**
	 * Max length o the name of the printer queue.
	 */
	private static int LENGTH_OF_COLUMN_4_NAME_OF_PRINTERQUEUE = 100;

	/**
	 * Transient fields are not written if this object is serialized. Only the two maps and
	 * printingParameters would survive.
	 */
	private transient Configuration configuration;
	private transient java.util.Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	private transient NodeResolver nodeResolver;

	/**
	 * hash map with printer queue objects with key of printer queue name id
	 */
	private java.util.Map<String, PrinterQueue> mapOfPrinterQueues = new java.util.HashMap<String, PrinterQueue>();

	/**
	 * hash map with printtype objects with key of printtype name id
	 */
	private java.util.Map<String, PrintType> mapOfPrintTypes = new java.util.HashMap<String, PrintType>();

	private PrintingParameters printingParameters;

	/**
	 * Create a new printing parameter validation.
	 */
	public PrintingParameterValidatorImp(Configuration _configuration, java.util.Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
			NodeResolver _nodeResolver) {

		// All validation runs inside the constructor and appends to the given collection. The
		// public methods afterwards only read the maps filled here, so they see nothing if the
		// constructor returned early.
		this.configuration = _configuration;
		this.invalidConfigurationInfos = _invalidConfigurationInfos;
		this.nodeResolver = _nodeResolver;

		// These flags count a list as present only when it is non-null and holds at least one
		// entry.
		boolean existListPrinterQueue = false;
		boolean existListPrintTypes = false;
		boolean statePrinterQueues = false;
		boolean statePrintTypes = false;

		// check if a PrintingParameters object are available
		if (_configuration.getPrintingParameters() != null) {
			// get PrintingParameters into a object to reference it more easier
			this.printingParameters = _configuration.getPrintingParameters();
		} else {
			// no printing parameters exist
			return;
		}

		// check if a PrinterQueue Object exist
		if (this.printingParameters.getPrinterQueues() != null && this.printingParameters.getPrinterQueues().size() > 0) {
			existListPrinterQueue = true;
		} else {
			// no PrinterQueue objects exist
			existListPrinterQueue = false;
		}

		// check if a PrintTypes Object exist
		if (this.printingParameters.getPrintTypes() != null && this.printingParameters.getPrintTypes().size() > 0) {
			existListPrintTypes = true;
		} else {
			// no PrintTypes objects exist
			existListPrintTypes = false;
		}

		try {
			// return if no PrinterQueue and no PrintType entry exist
			if (!existListPrinterQueue && !existListPrintTypes) {
				// no printerqueues and no printtypes exist
				return;
			} else if (existListPrinterQueue && !existListPrintTypes) {
				// With queues but no print types, the queues get only the name id check. The
				// missing-print-types error is added only when that check found no duplicate and
				// no failure; otherwise the duplicate errors stand alone.
				statePrinterQueues = checkUniquenessAndInitHashMapOfPrinterQueues();
				if (statePrinterQueues) {
					// This error is reported against the configuration node, not the printing
					// parameters node.
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
							InvalidConfigurationInfo.Severity.ERROR, // severity
							Messages.getString("PrintingParameterValidator.ValidationNotPossibleNoPrintTypes"), // error
																												// message
							this.nodeResolver.resolveNode(this.configuration, null))); // node
				}
				return;
			} else if (!existListPrinterQueue && existListPrintTypes) {
				// With no queues the mapOfPrinterQueues stays empty, so the never-used check in
				// validatePrintType does nothing and no type is flagged as unused.
				statePrintTypes = checkUniquenessAndInitHashMapOfPrintTypes();
				if (statePrintTypes) {
					validatePrintTypes();
				} else {
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
							InvalidConfigurationInfo.Severity.ERROR, // severity
							Messages.getString("PrintingParameterValidator.ValidationOfPrintTypesNotPossible"), // error
							// message
							this.nodeResolver.resolveNode(this.printingParameters, null))); // node
				}
				return;
			} else {

				// read all available printer queues an initialize the map
				// of printer queue data
				statePrinterQueues = checkUniquenessAndInitHashMapOfPrinterQueues();

				// read all available printer types an initialize the map of
				// printer type data
				statePrintTypes = checkUniquenessAndInitHashMapOfPrintTypes();

				// if the printer queues or the print types are not correct
				// initialized validation not possible
				if (!statePrinterQueues && !statePrintTypes || statePrinterQueues && !statePrintTypes || !statePrinterQueues && statePrintTypes) {
					// validation not possible
				} else {
					// validate the printer queues
					validatePrinterQueues();

					// validate the printer types
					validatePrintTypes();
				}
			} // end the printer queue and printer type module
				// available

		} catch (Exception e) {
			// Any exception not caught in the check methods ends the run with one generic error on
			// the printing parameters node. Errors added before that stay in the collection.
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
					InvalidConfigurationInfo.Severity.ERROR, // severity
					Messages.getString("PrintingParameterValidator.ValidationNotPossible"), // error
					// message
					this.nodeResolver.resolveNode(this.printingParameters, null))); // node
			return;
		}
	}

	/**
	 * Check printer queues if existing name ids and unique and set the map of printer queues with key of name id.
	 * 
	 * @return true if the printer queues correct read and false if a error occurs
	 */
	private boolean checkUniquenessAndInitHashMapOfPrinterQueues() {
		// The result starts as true and only a duplicate or a failure sets it to false.
		boolean statusOfPrinterQueues = true;
		PrinterQueue loopPrinterQueue = null;
		String loopPrinterQueueNameId = null;

		try {
			for (int i = 0; i < this.printingParameters.getPrinterQueues().size(); i++) {
				loopPrinterQueue = this.printingParameters.getPrinterQueues().get(i);

				// get the name id of printer queue
				loopPrinterQueueNameId = loopPrinterQueue.getNameId();

				// validate if a name id available
				if ((loopPrinterQueueNameId == null) || loopPrinterQueueNameId.equals("")) {
					// validation not possible because we have not a name id
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
							InvalidConfigurationInfo.Severity.ERROR, // severity
							Messages.getString("PrintingParameterValidator.PrinterQueue.notSetNameId"), // error
							// message
							this.nodeResolver.resolveNode(loopPrinterQueue, ATTR_PARAMETER_PRINTERQUEUE_NAME_ID)));
					continue;
				} // end if ((loopPrinterQueueNameId == null)..

				// check if the name id of the queue is unique by
				// checking the hash map if it already contains a
				// object with the name id get it else put it to the hash
				// map
				if (!this.mapOfPrinterQueues.containsKey(loopPrinterQueueNameId)) {
					// put the new found printer queue to the hashmap of
					// printer queues
					this.mapOfPrinterQueues.put(loopPrinterQueueNameId, loopPrinterQueue);
				} else {
					// A printer queue with the nameId '{0}' already
					// exists. Names of printer queues must be unique
					statusOfPrinterQueues = false;
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
							InvalidConfigurationInfo.Severity.ERROR, // severity
							java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrinterQueue.duplicatedNameId"),
									loopPrinterQueueNameId), // error message
							this.nodeResolver.resolveNode(loopPrinterQueue, ATTR_PARAMETER_PRINTERQUEUE_NAME_ID)));
				} // end if ((this.mapOfPrinterQueues.get..
			} // end for (int i = 0..

		} catch (Exception e) {
			// A failure, such as a null or wrongly typed list element, ends the loop. Entries
			// after it never reach the map, and the whole check counts as failed.
			statusOfPrinterQueues = false;
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
					InvalidConfigurationInfo.Severity.ERROR, // severity
					Messages.getString("PrintingParameterValidator.PrinterQueue.errorValidationNotPossible"), // error
																												// message
					this.nodeResolver.resolveNode(this.printingParameters, ELEMENT_PRINTINGPARAMETERS, null))); // node
		} // end of try and catch

		return statusOfPrinterQueues;

	}

	/**
	 * Check print types if existing name ids and unique and set the map of print types with key of name id
	 * 
	 * @return true if the print types correct read and false if a error occurs
	 */
	private boolean checkUniquenessAndInitHashMapOfPrintTypes() {
		boolean statusOfPrintTypes = true;
		PrintType loopPrintType = null;
		String loopPrintTypeNameId = null;

		try {

			for (int i = 0; i < this.printingParameters.getPrintTypes().size(); i++) {
				loopPrintType = this.printingParameters.getPrintTypes().get(i);

				// get the name id of printer type
				loopPrintTypeNameId = loopPrintType.getNameId();

				// validate if a name id available
				if ((loopPrintTypeNameId == null) || loopPrintTypeNameId.equals("")) {
					// validation not possible because we have no name id
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
							InvalidConfigurationInfo.Severity.ERROR, // severity
							Messages.getString("PrintingParameterValidator.PrintType.notSetNameId"), // error
							// message
							this.nodeResolver.resolveNode(loopPrintType, ATTR_PARAMETER_PRINTTYPE_NAME_ID)));
					continue;
				} // end if

				// check if the name id of the printer type already
				// exist in the map of printer types, if not put the
				// printer type to the map of printer types
				if (!this.mapOfPrintTypes.containsKey(loopPrintTypeNameId)) {
					// put the new found printer type to the hashmap of
					// printer types
					mapOfPrintTypes.put(loopPrintTypeNameId, loopPrintType);
				} else {
					// A print type with the nameId '{0}' already
					// exists. Names of print types must be unique
					statusOfPrintTypes = false;
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
							InvalidConfigurationInfo.Severity.ERROR, // severity
							java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.duplicatedNameId"),
									loopPrintTypeNameId), // error
							// message
							this.nodeResolver.resolveNode(loopPrintType, ATTR_PARAMETER_PRINTTYPE_NAME_ID)));
				} // end if
			} // end for

		} catch (Exception e) {
			// Unlike the queue variant, this message carries the exception text as its argument.
			statusOfPrintTypes = false;
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
					InvalidConfigurationInfo.Severity.ERROR, // severity
					java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.errorValidationNotPossible"),
							e.toString()), // error message
					this.nodeResolver.resolveNode(this.printingParameters, ELEMENT_PRINTINGPARAMETERS, null))); // node
		} // end of try and catch

		return statusOfPrintTypes;

	}

	/**
	 * Validation and error handling of all printer queues of printer queue map use the
	 * method validatePrinterQueue(String printerQueueId, boolean includingReferencedPrintType) to check the printer
	 * queue attributes
	 */
	private void validatePrinterQueues() {

		// PrinterQueue objects
		PrinterQueue loopPrinterQueue = null;

		// printer queue name id
		String loopPrinterQueueNameId = null;

		// result
		ValidationResultPrintingParameter loopValidationResultPrinterQueue = null;

		// get all printer queue name ids in a array
		String[] allPrinterQueueNameIds = this.mapOfPrinterQueues.keySet().toArray(new String[this.mapOfPrinterQueues.size()]);

		// check of mandatory and error handling of attributes

		for (int i = 0; i < allPrinterQueueNameIds.length; i++) {
			// Keys come from a HashMap, so the order of the reported errors is not fixed. Copying
			// the keys to an array keeps the loop independent of the map.
			loopPrinterQueue = this.mapOfPrinterQueues.get(allPrinterQueueNameIds[i]);
			loopPrinterQueueNameId = loopPrinterQueue.getNameId();

			// validate printer queue
			loopValidationResultPrinterQueue = validatePrinterQueue(loopPrinterQueueNameId, false);

			// Error handling of returned validation results

			switch (loopValidationResultPrinterQueue) {
			// Results not listed in a case fall to default and add no entry.
			case PQ_ERROR_NOTEXIST_PQ_NAME_ID:
				// There is no printer queue with printer queue name id '{0}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
						InvalidConfigurationInfo.Severity.ERROR, // severity
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrinterQueue.notExistNameId"),
								loopPrinterQueueNameId), // error
						// message
						this.nodeResolver.resolveNode(loopPrinterQueue, ATTR_PARAMETER_PRINTERQUEUE_NAME_ID)));
				break;
			case PQ_ERROR_NOTSET_PQ_NAME:
				// There is nothing set for the name of the printer queue at the printer queue with name id '{0}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
						InvalidConfigurationInfo.Severity.ERROR, // severity
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrinterQueue.notSetName"),
								loopPrinterQueueNameId), // error
						// message
						this.nodeResolver.resolveNode(loopPrinterQueue, ATTR_PARAMETER_PRINTERQUEUE_NAME)));
				break;
			// The message gets the queue name id and the maximum length as its two arguments.
			case PQ_ERROR_TO_LONG_PQ_NAME:
				// error: The name of the printer queue is to long at the printer queue with name id '{0}'.
				// The printer queue name can contain max '{1}' characters
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
						InvalidConfigurationInfo.Severity.ERROR, // severity
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrinterQueue.nameToLong"),
								loopPrinterQueueNameId, LENGTH_OF_COLUMN_4_NAME_OF_PRINTERQUEUE), // error
						// message
						this.nodeResolver.resolveNode(loopPrinterQueue, ATTR_PARAMETER_PRINTERQUEUE_NAME)));
				break;
			case PQ_ERROR_NOTSET_PRINTTYPE_REFERENCE:
				// error: There is no reference to a printtype at the printer queue with name id '{0}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrinterQueue.notSetRefToPrintType"),
								loopPrinterQueueNameId), this.nodeResolver.resolveNode(loopPrinterQueue, ATTR_PARAMETER_PRINTERQUEUE_PRINTTYPE_REFERENCE)));
				break;
			case PQ_ERROR_PRINTTYPE_REFERENCE_NOT_EXIST:
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrinterQueue.refToPrintTypeNotExist"),
								loopPrinterQueueNameId, this.mapOfPrinterQueues.get(loopPrinterQueueNameId).getPrintTypeId()), this.nodeResolver
								.resolveNode(loopPrinterQueue, ATTR_PARAMETER_PRINTERQUEUE_PRINTTYPE_REFERENCE)));
				break;
			case PQ_ERROR_VALIDATION_OF_PQ_NOT_POSSIBLE:
				// error: Validation of printer queue with name id '{0}' not possible
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrinterQueue.errorValidationNotPossible"),
								loopPrinterQueueNameId), this.nodeResolver.resolveNode(loopPrinterQueue, ATTR_PARAMETER_PRINTERQUEUE_NAME_ID)));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Validation and error handling of all print types of print type map use the method validatePrintType(String
	 * printTypeId) to check the print type attributes
	 */
	private void validatePrintTypes() {

		// print type objects
		PrintType loopPrintType = null;

		// print type name id
		String loopPrintTypeNameId = null;

		// result
		ValidationResultPrintingParameter loopValidationResultPrintType = null;

		// get all print type name ids in a array
		String[] allPrintTypeNameIds = this.mapOfPrintTypes.keySet().toArray(new String[this.mapOfPrintTypes.size()]);

		// check of mandatory and error handling of attributes

		for (int i = 0; i < allPrintTypeNameIds.length; i++) {
			loopPrintType = this.mapOfPrintTypes.get(allPrintTypeNameIds[i]);
			loopPrintTypeNameId = loopPrintType.getNameId();

			// validate print type
			loopValidationResultPrintType = validatePrintType(loopPrintTypeNameId);

			// Error handling of returned validation results

			switch (loopValidationResultPrintType) {
			// Results not listed in a case, VALIDATION_OK included, fall to default and add no
			// entry to the collection.
			case PT_ERROR_NOTEXIST_PT_NAME_ID:
				// error: There is no print type with the name id '{0}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, // section
						InvalidConfigurationInfo.Severity.ERROR, // severity
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.notExistNameId"),
								loopPrintTypeNameId), this.nodeResolver.resolveNode(loopPrintType, ATTR_PARAMETER_PRINTTYPE_NAME_ID)));
				break;
			case PT_ERROR_NOTSET_WAY_OF_PRINTING:
				// error: There is nothing set for way of printing at the print type with name id '{0}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.notSetWayOfPrinting"),
								loopPrintTypeNameId), this.nodeResolver.resolveNode(loopPrintType, ATTR_PARAMETER_PRINTTYPE_WAY_OF_PRINTING)));
				break;
			case PT_ERROR_INVALID_WAY_OF_PRINTING:
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.invalidWayOfPrinting"),
								loopPrintTypeNameId, PrintType.VALID_PRINT_TYPES), this.nodeResolver.resolveNode(loopPrintType,
								ATTR_PARAMETER_PRINTTYPE_WAY_OF_PRINTING)));
				break;
			case PT_ERROR_NOTSET_PRINT_DIR_FILE_MODE:
				// error: There is nothing set for print dir file mode at the print type with name id '{0}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.notSetPrintDirFileMode"),
								loopPrintTypeNameId), this.nodeResolver.resolveNode(loopPrintType, ATTR_PARAMETER_PRINTTYPE_PRINT_DIR_FILE_MODE)));
				break;
			case PT_ERROR_INVALID_PRINT_DIR_FILE_MODE:
				// error: The print dir file mode at the print type with name id '{0}' is invalid, valid modes '{1}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.invalidPrintDirFileMode"),
								loopPrintTypeNameId, PrintType.VALID_PRINT_DIR_AND_FILE_MODES), this.nodeResolver.resolveNode(loopPrintType,
								ATTR_PARAMETER_PRINTTYPE_PRINT_DIR_FILE_MODE)));
				break;
			case PT_ERROR_NOTSET_PRINT_COMMAND:
				// error: There is no command set at the print type with name id '{0}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.notSetCommand"),
								loopPrintTypeNameId), this.nodeResolver.resolveNode(loopPrintType, ATTR_PARAMETER_PRINTTYPE_PRINT_COMMAND)));
				break;
			case PT_WARNING_NOTSET_TIMEOUT_SEC:
				// warning: There is no time out set at the print type with name id '{0}'
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.WARNING,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.warningNotSetTimeOut"),
								loopPrintTypeNameId), this.nodeResolver.resolveNode(loopPrintType, ATTR_PARAMETER_PRINTTYPE_PRINT_TIMEOUT)));
				break;
			case PT_ERROR_VALIDATION_OF_PT_NOT_POSSIBLE:
				// error: Validation of print type with name id '{0}' not possible
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						java.text.MessageFormat.format(Messages.getString("PrintingParameterValidator.PrintType.errorValidationNotPossible"),
								loopPrintTypeNameId), this.nodeResolver.resolveNode(loopPrintType, ATTR_PARAMETER_PRINTTYPE_NAME_ID)));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Validate the printer queue if the attributes are set correct.
	 * 
	 * @param printerQueueNameId
	 *            configuration of the printer queue to validate
	 * @param includingReferencedPrintType
	 *            true: including referenced print type
	 * @return VALIDATION_OK if validation was successful. Another value if not
	 */
	private ValidationResultPrintingParameter validatePrinterQueue(String _printerQueueNameId, boolean _includingReferencedPrintType) {

		try {
			// Checks run in a fixed order and the first one that fails returns. Each queue
			// therefore reports at most one problem per run.
			if (!this.mapOfPrinterQueues.containsKey(_printerQueueNameId)) {
				// error: There is no printer queue with printer queue name id '{0}'
				return ValidationResultPrintingParameter.PQ_ERROR_NOTEXIST_PQ_NAME_ID;
			}

			// Get the printer queue object to validate
			PrinterQueue printerQueue = this.mapOfPrinterQueues.get(_printerQueueNameId);

			// 1. step: Check the printer queue name
			String nameOfPrinterQueue = printerQueue.getNameOfPrinterQueue();

			// check if a printer queue name is set, the name of the
			// printer queue is mandatory
			if (nameOfPrinterQueue == null || nameOfPrinterQueue.equals("")) {
				// error : The name of the printer queue is not set.
				return ValidationResultPrintingParameter.PQ_ERROR_NOTSET_PQ_NAME;
			}

			// check if the length of name printer queue is less as max
			// length
			// of printer queue name: 100 character

			if (nameOfPrinterQueue.length() > LENGTH_OF_COLUMN_4_NAME_OF_PRINTERQUEUE) {
				// error: The name of the printer queue is to long. The printer queue name can contain max 100 characters.
				return ValidationResultPrintingParameter.PQ_ERROR_TO_LONG_PQ_NAME;
			}

			// 2. step: Check the reference to print type

			// check if the reference to print type is set
			String refToPrintType = printerQueue.getPrintTypeId();
			// An empty string counts as no reference, the same as null.
			if (refToPrintType == null || refToPrintType.equals("")) {
				// error: There is no reference to a PrintType set at the printer queue. See printer queue name '{0}'
				return ValidationResultPrintingParameter.PQ_ERROR_NOTSET_PRINTTYPE_REFERENCE;
			}

			// check if the printtype reference of the printerqueue exist
			if (!this.mapOfPrintTypes.containsKey(refToPrintType)) {
				// error: the printtype reference of the printerqueue '{0}' is the name id '{1}' and doesn't exist
				return ValidationResultPrintingParameter.PQ_ERROR_PRINTTYPE_REFERENCE_NOT_EXIST;
			}

			// validate referenced PrintType if the value of
			// _includingReferencedPrintType is true
			if (_includingReferencedPrintType) {
				// validate referenced before and will return a corresponding value
				return validatePrintType(refToPrintType);
			}

		} catch (Exception e) {
			// error: Validation of printer queue not possible
			return ValidationResultPrintingParameter.PQ_ERROR_VALIDATION_OF_PQ_NOT_POSSIBLE;
		}

		return ValidationResultPrintingParameter.VALIDATION_OK;
	}

	/**
	 * Validate the printer queue including its referenced print type if the attributes are set correct.
	 * 
	 * @param printerQueueNameId
	 *            configuration of the printer queue to validate
	 * @return VALIDATION_OK if validation was successful. Another value if not
	 */
	@Override
	public ValidationResultPrintingParameter validatePrinterQueue(String _printerQueueNameId) {
		// Unlike the internal loop, this also validates the referenced print type. A caller can
		// therefore receive PT_* results, including warnings, for a queue whose own attributes are
		// fine.
		return validatePrinterQueue(_printerQueueNameId, true);
	}

	/**
	 * Validate the print type if the attributes are set correct
	 * 
	 * @param printerTypeNameId
	 *            configuration of the print type to validate
	 * @return VALIDATION_OK if validation was successful. Another value if not
	 */
	private ValidationResultPrintingParameter validatePrintType(String _printerTypeNameId) {
		// This variable is reused for each attribute in turn. Its value only matters right after
		// each assignment.
		String helpAttributValue = null;
		// 1. check way of printing attribute
		try {

			if (this.mapOfPrintTypes.containsKey(_printerTypeNameId)) {
				// Get the print type object to validate
				PrintType printType = this.mapOfPrintTypes.get(_printerTypeNameId);

				// get the way of printing from the print type
				String wayOfPrinting = printType.getWayOfPrinting();

				// check the way of printing of the print type
				if (wayOfPrinting == null) {
					// error : There is nothing set for way of printing at the print type with name id '{0}'
					return ValidationResultPrintingParameter.PT_ERROR_NOTSET_WAY_OF_PRINTING;
				}

				// check if way of printing 'COMMAND' is set
				if ("COMMAND".equalsIgnoreCase(wayOfPrinting)) {
					// check if a valid print dir file mode is set in case that way of type 'COMMAND' is set
					helpAttributValue = printType.getPrintDirFileMode();

					// check if a print dir file mode is set
					if (helpAttributValue == null) {
						// error : There is nothing set for print dir file mode at the print type with name id '{0}'
						return ValidationResultPrintingParameter.PT_ERROR_NOTSET_PRINT_DIR_FILE_MODE;
					}

					// check if a valid print dir file mode is set in case
					// that way of type 'COMMAND' is set
					if (!PrintType.VALID_PRINT_DIR_AND_FILE_MODES.contains(helpAttributValue.toUpperCase())) {
						// error : The print dir file mode is invalid
						return ValidationResultPrintingParameter.PT_ERROR_INVALID_PRINT_DIR_FILE_MODE;
					}

					// A command is required only for "COMMAND", and an empty string counts as not
					// set.
					helpAttributValue = printType.getPrintCommand();
					// check if there is a command set for print
					if (helpAttributValue == null || helpAttributValue.equals("")) {
						// the command is not set or set to
						// empty string
						return ValidationResultPrintingParameter.PT_ERROR_NOTSET_PRINT_COMMAND;
					}

					// check if a time out is set

					int timeOut = printType.getPrintTimeOutSec();

					// A timeout of 0 or below (for example 0 or -5) returns the warning at once.
					// The description checks and the usage check are then skipped for this type.
					if (timeOut <= 0) {
						// time out not set
						return ValidationResultPrintingParameter.PT_WARNING_NOTSET_TIMEOUT_SEC;
					}
				}

				// These checks and the usage check run for every way of printing. The dir file
				// mode, command and timeout checks above run only for "COMMAND", matched ignoring
				// case.
				helpAttributValue = printType.getDescriptionOfPrintType();

				// check if descriptionOfPrintType is set
				if (helpAttributValue == null || helpAttributValue.equals("")) {
					// descriptionOfPrintType is not set or set to empty string
					return ValidationResultPrintingParameter.PT_WARNING_NOTSET_DESC_OF_PT;
				}

				// This warning is reached only when the description of the print type was set.
				helpAttributValue = printType.getDescriptionOfWayOfPrinting();

				// check if descriptionOfWayOfPrinting is set
				if (helpAttributValue == null || helpAttributValue.equals("")) {
					// descriptionOfWayOfPrinting is not set or set to empty string
					return ValidationResultPrintingParameter.PT_WARNING_NOTSET_DESC_OF_WAY_OF_PRINTING;
				}

				// The never-used check returns PT_WARNING_PT_NEVER_USED only after the last queue
				// fails to match. It breaks at the first queue that references this type. An empty
				// queue map skips the loop and yields VALIDATION_OK.
				String[] allPrinterQueueNameIds = this.mapOfPrinterQueues.keySet().toArray(new String[this.mapOfPrinterQueues.size()]);

				// This is declared outside the loop only so that it can be reused on each pass.
				PrinterQueue loopPrinterQueue = null;

				// validation only if printer queues available
				for (int i = 0; i < allPrinterQueueNameIds.length; i++) {

					loopPrinterQueue = this.mapOfPrinterQueues.get(allPrinterQueueNameIds[i]);

					// The usage match ignores case, but the reference check in
					// validatePrinterQueue uses containsKey and is case-sensitive. A queue
					// pointing to "laser" makes a type "Laser" count as used, yet the queue still
					// gets PT reference-not-exist.
					if (_printerTypeNameId.equalsIgnoreCase(loopPrinterQueue.getPrintTypeId())) {
						// printer type reference set, break the loop
						break;
					} else {

						// This is the last index, so no queue in the map references this type.
						if (i == allPrinterQueueNameIds.length - 1) {
							// warning: it exist no printer queue with reference to the keyfield printertypeId ='{0}'
							return ValidationResultPrintingParameter.PT_WARNING_PT_NEVER_USED;
						}

					}

				} // end for (int i = 0..

				// end of checks
				return ValidationResultPrintingParameter.VALIDATION_OK;

			}
			// error: There is no print type with the name id '{0}'
			return ValidationResultPrintingParameter.PT_ERROR_NOTEXIST_PT_NAME_ID;
		} catch (Exception e) {
			// error: Validation of print type with name id '{0}' not possible
			return ValidationResultPrintingParameter.PT_ERROR_VALIDATION_OF_PT_NOT_POSSIBLE;
		}

	}

	/**
	 * Get the way of printing of the print type referenced from the printer queue that are available in the map of
	 * printing parameter
	 * 
	 * @param printerQueueNameId
	 *            name id of the printer queue
	 * @return way of printing string or empty string if the printer queue dont exist or the referenced printtype
	 */
	@Override
	public String getWayOfPrintingOfReferencedPrintTypeFromPrinterQueueId(String _printerQueueNameId) {
		String wayOfPrinting = null;

		// An unknown queue id or a reference to a missing type gives a null lookup. The resulting
		// exception is caught and "" is returned.
		try {
			// get printer queue from map
			PrinterQueue helpPrinterQueue = this.mapOfPrinterQueues.get(_printerQueueNameId);
			// get print type from map
			PrintType helpPrintType = this.mapOfPrintTypes.get(helpPrinterQueue.getPrintTypeId());
			// get way of printing
			wayOfPrinting = helpPrintType.getWayOfPrinting();
		} catch (Exception e) {
			// printer queue doesn't exist, set way of printing to empty string
			return "";
		}

		// A type found with no way of printing set returns null here, not "".
		return wayOfPrinting;
	}

	/**
	 * Get the print type that are available in the map of printing parameter
	 * 
	 * @param printerQueueNameId
	 *            name id of the printer queue
	 * @return print type object or null if the printer queue dont exist
	 */
	@Override
	public PrintType getPrintTypeByPrinterQueueId(String _printerQueueNameId) {
		// get printer queue from map
		PrinterQueue helpPrinterQueue = this.mapOfPrinterQueues.get(_printerQueueNameId);

		// null is returned both for an unknown queue and for a queue whose print type id is not in
		// the map.
		if (helpPrinterQueue != null) {
			// get print type from map
			return this.mapOfPrintTypes.get(helpPrinterQueue.getPrintTypeId());
		}
		return null;
	}

} // end class PrintingParameterValidatorImp
