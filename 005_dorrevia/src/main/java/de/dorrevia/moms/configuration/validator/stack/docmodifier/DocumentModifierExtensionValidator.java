/*
 * Checks the document modifier extension settings of a stack. It adds an InvalidConfigurationInfo
 * entry for each problem it finds and collects the names of the runtime parameters that the
 * configured modifications will ask for. validateConfiguration binds the configuration object
 * shared with the superclass and then hands control to the superclass, whose validation goes
 * through the overridden hooks here. Each modification is checked first for its target rectangle,
 * given either as dynamic parameter names or as fixed geometry, and then by operation kind, where
 * only a move-area operation has checks. getParameterNamesOfRequestedParameters returns the
 * collected names for document events only.
 */
package de.dorrevia.moms.configuration.validator.stack.docmodifier;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentAndGroupPagePositionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentModifierExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicChangeFontOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicHideAreaOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicMoveAreaOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicRectangle;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicTargetRectangleOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.Modification;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Validates the DocumentModifierExtensionConfiguration.
 */
public class DocumentModifierExtensionValidator extends DocumentAndGroupPagePositionValidator {
	/**
	 * A typed view of the superclass field groupingExtensionConfiguration, assigned in
	 * validateConfiguration. The validation and copy hooks read it, so it has to be assigned
	 * before they run.
	 */
	private DocumentModifierExtensionConfiguration documentModifierExtensionConfiguration;
	/**
	 * Parameter names are added in the order validation meets them, with no check for duplicates.
	 * If two fields name the same parameter, that name appears twice.
	 */
	List<String> requestedRuntimeParameters = new ArrayList<String>();
	private static final String XML_ELEMENT_NAME_RECTANLGE = "Rectangle";
	/**
	 * Element names for each operation kind. They are passed to the node resolver so that an error
	 * entry points at the XML element of the failing operation.
	 */
	private static final String XML_ELEMENT_NAME_CHANGEFONTOPERATION = "ChangeFontOperation";
	private static final String XML_ELEMENT_NAME_MOVEAREAOPERATION = "MoveAreaOperation";
	private static final String XML_ELEMENT_NAME_HIDEAREAOPERATION = "HideAreaOperation";
	/**
	 * Root element name of this extension's configuration, returned by
	 * getExtensionConfigurationXmlElementName.
	 */
	private static final String ELEMENT_NAME_EXTENSION_CONFIGURATION = "DocumentModifierExtensionConfiguration";

	/**
	 * Prepares the document modifier configuration and delegates validation to the superclass.
	 * Does nothing if no stack is given.
	 */
	@Override
	public void validateConfiguration(Element configurationRoot, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration config) {

		// Without a stack nothing is validated and no errors are added.
		if (stack == null) return;
		// Creates an empty configuration only when none exists. If an existing object is some
		// other DocumentAndGroupPagePositionConfiguration subtype, the cast on the next line
		// throws ClassCastException.
		if (super.groupingExtensionConfiguration == null) super.groupingExtensionConfiguration = new DocumentModifierExtensionConfiguration();
		// After this assignment both fields refer to the same object, so anything the superclass
		// stores in it is visible through the typed field.
		documentModifierExtensionConfiguration = (DocumentModifierExtensionConfiguration)super.groupingExtensionConfiguration;
		// Has to run after the assignment above, because the hooks it calls use
		// documentModifierExtensionConfiguration.
		super.validateConfiguration(configurationRoot, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, config);
	}

	/**
	 * Validates the extension part of the overall configuration
	 * 
	 * @param stack
	 */
	@Override
	protected void validateExtensionConfiguration(Stack stack) {

		// Modifications are validated in list order, and each element is cast to Modification. An
		// empty list produces no errors and no parameter names.
		Iterator<?> i = documentModifierExtensionConfiguration.getModifications().iterator();
		while(i.hasNext()) validateModification((Modification) i.next());
		
		// Runs after the modification loop, so page-position parameter names follow the rectangle
		// and translation names in the collected list.
		checkForPagePositionRuntimeParameters();
	}

	/**
	 * Checks, if runtime parameters are necessary for page positions.
	 */
	private void checkForPagePositionRuntimeParameters() {
		
		// The document-level and the group-level page position settings are checked independently.
		// Each adds its pages parameter name only when it is present and its parameter name is
		// active, so zero, one or two names can be added.
		PagePositionConfiguration ppc = documentModifierExtensionConfiguration.getPagePositionConfiguration();
		if (ppc != null && ppc.hasActivePagesParameterName()) {
			requestedRuntimeParameters.add(ppc.getPagesParameterName());
		}

		ppc = documentModifierExtensionConfiguration.getGroupPagePositionConfiguration();
		if (ppc != null && ppc.hasActivePagesParameterName()) {
			requestedRuntimeParameters.add(ppc.getPagesParameterName());
		}

	}

	/**
	 * When the target rectangle operation is missing, one error is added against the modification
	 * node and no other check runs. Otherwise the checks common to every operation run first, then
	 * the checks for its concrete kind.
	 */
	private void validateModification(Modification modification) {

		// Retrieve and validate target rectangle operation.
		DynamicTargetRectangleOperation targetRectangleOperation = modification.getTargetRectangleOperation();
		if (targetRectangleOperation == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.targetRectangleOperationNotSet"), nodeResolver.resolveNode(modification, null)));
			return;
		} else {
			validateTargetRectangleOperation(modification, targetRectangleOperation);
			// The order of these instanceof tests matches
			// getTargetRectangleOperationXmlElementName. The change-font and hide-area validators
			// it reaches contain no checks.
			if (targetRectangleOperation instanceof DynamicChangeFontOperation) {
				validateChangeFontOperation(modification, (DynamicChangeFontOperation)targetRectangleOperation);
			}
			else if (targetRectangleOperation instanceof DynamicMoveAreaOperation) {
				validateMoveAreaOperation(modification, (DynamicMoveAreaOperation)targetRectangleOperation);
			}
			else if (targetRectangleOperation instanceof DynamicHideAreaOperation) {
				validateHideAreaOperation(modification, (DynamicHideAreaOperation)targetRectangleOperation);
			}
		}
	}

	/**
	 * Validates the 'source' of the modification .
	 * 
	 * @param modification
	 * @param targetRectangleOperation
	 */
	private void validateTargetRectangleOperation(Modification modification, DynamicTargetRectangleOperation targetRectangleOperation) {

		// A missing intersection type is reported against the intersectionType attribute of the
		// operation's element, and the rectangle checks below still run.
		if (targetRectangleOperation.getIntersectionType() == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.intersectionTypeNotSet"), nodeResolver.resolveSubNodeAttribute(modification, getTargetRectangleOperationXmlElementName(targetRectangleOperation), "intersectionType"), "intersectionType", true));
		}

		DynamicRectangle dynamicRectangle;
		dynamicRectangle = targetRectangleOperation.getDynamicTargetRectangle();
		// A missing rectangle is reported against the operation element itself, and no rectangle
		// checks follow.
		if (dynamicRectangle == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.dynamicRectangleNotSet"), nodeResolver.resolveNode(modification, getTargetRectangleOperationXmlElementName(targetRectangleOperation), null)));
		} 
		else if (dynamicRectangle.getUseDynamicParameters() != null && dynamicRectangle.getUseDynamicParameters()) {
			if (dynamicRectangle.getPositionParameterX() == null || dynamicRectangle.getPositionParameterX().length() == 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"), "X"), nodeResolver.resolveSubNodeAttribute(modification, Arrays.asList(new String[]
				{ getTargetRectangleOperationXmlElementName(targetRectangleOperation), "Rectangle" }), "positionParameterX"), "positionParameterX", true));
			} else {
				requestedRuntimeParameters.add(dynamicRectangle.getPositionParameterX());
			}
			if (dynamicRectangle.getPositionParameterY() == null || dynamicRectangle.getPositionParameterY().length() == 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"), "Y"), nodeResolver.resolveSubNodeAttribute(modification, Arrays.asList(new String[]
				{ getTargetRectangleOperationXmlElementName(targetRectangleOperation), "Rectangle" }), "positionParameterY"), "positionParameterY", true));
			} else {
				requestedRuntimeParameters.add(dynamicRectangle.getPositionParameterY());
			}
			if (dynamicRectangle.getSizeParameterHeight() == null || dynamicRectangle.getSizeParameterHeight().length() == 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.areaHeightParameterNotSet"), nodeResolver.resolveSubNodeAttribute(modification, Arrays.asList(new String[]
				{ getTargetRectangleOperationXmlElementName(targetRectangleOperation), "Rectangle" }), "sizeParameterHeight"), "sizeParameterHeight", true));
			} else {
				requestedRuntimeParameters.add(dynamicRectangle.getSizeParameterHeight());
			}
			if (dynamicRectangle.getSizeParameterWidth() == null || dynamicRectangle.getSizeParameterWidth().length() == 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.areaWidthParameterNotSet"), nodeResolver.resolveSubNodeAttribute(modification, Arrays.asList(new String[]
				{ getTargetRectangleOperationXmlElementName(targetRectangleOperation), "Rectangle" }), "sizeParameterWidth"), "sizeParameterWidth", true));
			} else {
				requestedRuntimeParameters.add(dynamicRectangle.getSizeParameterWidth());
			}						
		} else {
			// DynamicRectangle is passed where a java.awt.Rectangle is expected, so its public x,
			// y, width and height fields hold the fixed geometry.
			validateRectangle(modification, targetRectangleOperation, dynamicRectangle);
		}
	}
	
	/**
	 * Checks fixed geometry: x and y must be at least 0, and width and height at least 1. Each
	 * violation adds a separate error. For example, a rectangle (-5, 10, 0, 20) produces an X
	 * error and a width error.
	 */
	private void validateRectangle(Modification modification, DynamicTargetRectangleOperation targetRectangleOperation, Rectangle targetRectangle) {

		if (targetRectangle == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.targetRectangleNotSet"), nodeResolver.resolveNode(modification, getTargetRectangleOperationXmlElementName(targetRectangleOperation), null)));
		} else {
			if (targetRectangle.x < 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.targetRectangleXLessThanZero"), nodeResolver.resolveSubNodeAttribute(modification, Arrays.asList(new String[]
				{ getTargetRectangleOperationXmlElementName(targetRectangleOperation), "Rectangle" }), "x")));
			}
			if (targetRectangle.y < 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.targetRectangleYLessThanZero"), nodeResolver.resolveSubNodeAttribute(modification, Arrays.asList(new String[]
				{ getTargetRectangleOperationXmlElementName(targetRectangleOperation), "Rectangle" }), "y")));
			}
			if (targetRectangle.width < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.targetRectangleWidthNotSet"), nodeResolver.resolveSubNodeAttribute(modification, Arrays.asList(new String[]
				{ getTargetRectangleOperationXmlElementName(targetRectangleOperation), "Rectangle" }), "width")));
			}
			if (targetRectangle.height < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.targetRectangleHightNotSet"), nodeResolver.resolveSubNodeAttribute(modification, Arrays.asList(new String[]
				{ getTargetRectangleOperationXmlElementName(targetRectangleOperation), "Rectangle" }), "height")));
			}
		}
	}

	/**
	 * Validates the 'operation' of of the modification.
	 * 
	 * @param modification
	 * @param operation
	 */
	private void validateChangeFontOperation(Modification modification, DynamicChangeFontOperation operation) {
	}

	/**
	 * Validates the 'operation' of of the modification.
	 * 
	 * @param modification
	 * @param operation
	 */
	private void validateMoveAreaOperation(Modification modification, DynamicMoveAreaOperation operation) {

		// As with the rectangle, a null flag counts as false. In dynamic mode each blank
		// translation parameter name adds its own error and each set name is recorded as a runtime
		// parameter.
		if (operation.getUseDynamicParameters() != null && operation.getUseDynamicParameters()) {
			if (operation.getTranslateParameterX() == null || operation.getTranslateParameterX().length() == 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"), "X"), nodeResolver.resolveSubNodeAttribute(modification, getTargetRectangleOperationXmlElementName(operation), "translateParameterX"), "translateParameterX", true));
			} else {
				requestedRuntimeParameters.add(operation.getTranslateParameterX());
			}
			if (operation.getTranslateParameterY() == null || operation.getTranslateParameterY().length() == 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"), "Y"), nodeResolver.resolveSubNodeAttribute(modification, getTargetRectangleOperationXmlElementName(operation), "translateParameterY"), "translateParameterY", true));
			} else {
				requestedRuntimeParameters.add(operation.getTranslateParameterY());
			}
		} else {
			// Fixed translation fails only when both offsets are zero. For example, translateX=0
			// with translateY=15 passes. The error is always anchored at the translateX attribute.
			if (operation.getTranslateX() == 0 && operation.getTranslateY() == 0) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("DocumentModifierExtensionValidator.moveXYNotSet"), nodeResolver.resolveSubNodeAttribute(modification, getTargetRectangleOperationXmlElementName(operation), "translateX")));
			}
		}	
	}

	
	/**
	 * Validates the 'operation' of of the modification.
	 * 
	 * @param modification
	 * @param operation
	 */
	private void validateHideAreaOperation(Modification modification, DynamicHideAreaOperation operation) {
		
		// Nothing to be done
	}

	
	/**
	 * Returns the correspinding xml element name for the given operation.
	 * 
	 * @param operation
	 * @return
	 */
	private String getTargetRectangleOperationXmlElementName(DynamicTargetRectangleOperation operation) {
		
		// Any operation that is neither a change-font nor a move-area operation maps to the
		// hide-area element name.
		if (operation instanceof DynamicChangeFontOperation) return XML_ELEMENT_NAME_CHANGEFONTOPERATION;
		if (operation instanceof DynamicMoveAreaOperation) return XML_ELEMENT_NAME_MOVEAREAOPERATION;
		return XML_ELEMENT_NAME_HIDEAREAOPERATION;
	}

	/**
	 * Only the modifications list is transferred into the bound configuration. The argument must
	 * be a DocumentModifierExtensionConfiguration, or the cast throws ClassCastException.
	 */
	@Override
	protected void copyExtensionConfiguration(DocumentAndGroupPagePositionConfiguration configuration) {
		
		DocumentModifierExtensionConfiguration dmec = (DocumentModifierExtensionConfiguration)configuration;
		documentModifierExtensionConfiguration.setModifications(dmec.getModifications());
	}

	/**
	 * Return the correspinding extension class name.
	 * 
	 * @return
	 */
	@Override
	protected String getExtensionClassName() {

		// Fully qualified class name of the server-side extension that this validator checks
		// configurations for.
		return "de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension";
	}

	/**
	 * Returns the correspinding extension configuration xml element name.
	 * 
	 * @return
	 */
	@Override
	protected String getExtensionConfigurationXmlElementName() {

		// Root element name, held in the ELEMENT_NAME_EXTENSION_CONFIGURATION constant.
		return ELEMENT_NAME_EXTENSION_CONFIGURATION;
	}

	/**
	 * Returns the names of the runtime parameters collected during validation
	 * for document events.
	 * 
	 * @param eventType
	 * @return A list of parameter names for document events, otherwise null.
	 */
	@Override
	public List<String> getParameterNamesOfRequestedParameters(int eventType) {

		// The event code is compared after mapping through StackEvent.getEvent. The field list
		// itself is returned, not a copy, so changes a caller makes to it alter the collected
		// names.
		return (StackEvent.EVENT_TYPE_DOCUMENT == StackEvent.getEvent(eventType)) ? requestedRuntimeParameters : null;
	}
}
