/*
 * Validates one PlaceHolderParameter XML element of an extension and builds the matching
 * PlaceHolderParameter model. It can also write such models back as child elements of an extension
 * node. Each constructor runs validate, which reads three attributes in turn: the placeholder
 * name, then the parameter type, then the name or value, but only when a type is present. Problems
 * are collected as InvalidConfigurationInfo entries instead of being thrown at once; the first
 * constructor turns any entry into a ConfigurationException, while the second leaves the entries
 * in the caller's collection. Document parameters are checked against the supplied
 * ParameterValidator, and stack parameters against the names each extension type allows.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.stack.PlaceHolderParameter;
import de.dorrevia.moms.configuration.extension.stack.PlaceHolderParameter.ExtensionType;
import de.dorrevia.moms.configuration.extension.stack.PlaceHolderParameter.Type;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Validierung der Platzhalter-Parameter für Extensions wie Deckblätter und Beilagen.
 */
public class PlaceHolderParameterValidator
{
	/**
	 * Public so that other code can recognise the element; addPlaceHolderParameters writes
	 * elements under this name.
	 */
	public static final String PLACEHOLDER_PARAMETER_ELEMENT_NAME = "PlaceHolderParameter";

	/**
	 * Attribute names used both for reading in validate and for writing in
	 * addPlaceHolderParameters, so parsing and output use the same XML form.
	 */
	private static final String ATTR_PLACEHOLDER_NAME = "placeholderName";
	private static final String ATTR_PARAMETER_TYPE = "parameterType";
	private static final String ATTR_PARAMETER_NAME_OR_VALUE = "parameterNameOrValue";

	/**
	 * Prefix for every reported error, naming where the placeholder element sits in the
	 * configuration.
	 */
	private String parentInfo;

	private PlaceHolderParameter placeHolderParameter;

	/**
	 * Standalone variant: it collects errors in a private list with a fresh NodeResolver and
	 * throws if any error was found. Callers therefore get either a parameter that passed every
	 * check or an exception listing all the problems.
	 */
	public PlaceHolderParameterValidator(String parentInfo, Element placeHolderParameterNode, ExtensionType extensionType, ParameterValidator parameterValidator) throws ConfigurationException
	{
		this.parentInfo = parentInfo;

		List<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();

		validate(placeHolderParameterNode, new NodeResolver(), invalidConfigurationInfos, parameterValidator, extensionType);

		if (invalidConfigurationInfos.size() > 0)
		{
			throw new ConfigurationException("Error configuring PlaceHolderParameter: " + invalidConfigurationInfos);
		}
	}

	/**
	 * Variant for validating many elements at once: errors go into the caller's collection and
	 * nothing is thrown. The model built here may therefore be only partly filled when errors
	 * exist.
	 */
	public PlaceHolderParameterValidator(String parentInfo, Element placeHolderParameterNode, NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			ParameterValidator parameterValidator, ExtensionType extensionType)
	{
		this.parentInfo = parentInfo;

		validate(placeHolderParameterNode, nodeResolver, invalidConfigurationInfos, parameterValidator, extensionType);
	}

	private void validate(Element placeHolderParameterNode, NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, ParameterValidator parameterValidator,
			ExtensionType extensionType)
	{
		// A new model on each call; getPlaceHolderParameter returns it even when errors were
		// recorded.
		placeHolderParameter = new PlaceHolderParameter();

		NamedNodeMap nnm = placeHolderParameterNode.getAttributes();

		Node n = nnm.getNamedItem(ATTR_PLACEHOLDER_NAME);
		// A missing attribute and an empty value are treated the same. On error the name is set to
		// an empty string, so later messages that format the placeholder name still have a value.
		if (n != null && n.getNodeValue() != null && !n.getNodeValue().equals(""))
		{
			placeHolderParameter.setPlaceholderName(n.getNodeValue());
		}
		else
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("PlaceholderParameter.invalidPlaceholderName"), nodeResolver.resolveElement(
					placeHolderParameterNode, ATTR_PLACEHOLDER_NAME)));
			placeHolderParameter.setPlaceholderName("");
		}

		n = nnm.getNamedItem(ATTR_PARAMETER_TYPE);
		if (n != null && n.getNodeValue() != null && !n.getNodeValue().equals(""))
		{
			try
			{
				// An unknown type string makes TYPES.getT throw IllegalArgumentException, which is
				// caught below. setParameterType is then skipped, the type stays as the new model
				// had it, and the name-or-value attribute is still processed.
				placeHolderParameter.setParameterType(PlaceHolderParameter.TYPES.getT(n.getNodeValue()));
			}
			catch (IllegalArgumentException e)
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo + ": "
						+ MessageFormat.format(Messages.getString("PlaceholderParameter.placeHolderName"), placeHolderParameter.getPlaceholderName()), Severity.ERROR,
						MessageFormat.format(Messages.getString("PlaceholderParameter.invalidPlaceholderType"), n.getNodeValue(), placeHolderParameter.getPlaceholderName()), nodeResolver
								.resolveElement(placeHolderParameterNode, ATTR_PARAMETER_TYPE)));
			}

			// Read only when a type attribute was given. If the type is missing, this attribute is
			// never checked and only the empty-type error is reported.
			n = nnm.getNamedItem(ATTR_PARAMETER_NAME_OR_VALUE);
			if (n != null && n.getNodeValue() != null && !n.getNodeValue().equals(""))
			{
				placeHolderParameter.setParameterNameOrValue(n.getNodeValue());

				if (placeHolderParameter.getParameterType() == Type.DOCUMENT_PARAMETER)
				{
					// A document parameter must name a parameter the ParameterValidator knows; a
					// null lookup is recorded as an error.
					if (parameterValidator.getParameter(placeHolderParameter.getParameterNameOrValue()) == null)
					{
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo + ": "
								+ MessageFormat.format(Messages.getString("PlaceholderParameter.placeHolderName"), placeHolderParameter.getPlaceholderName()), Severity.ERROR,
								MessageFormat.format(Messages.getString("PlaceholderParameter.invalidDocumentParameter"), placeHolderParameter.getParameterNameOrValue(), placeHolderParameter
										.getPlaceholderName()), nodeResolver.resolveElement(placeHolderParameterNode, ATTR_PARAMETER_NAME_OR_VALUE)));
					}
				}
				else if (placeHolderParameter.getParameterType() == Type.STACK_PARAMETER)
				{
					// Stack-Run-Parameter?
					if (placeHolderParameter.getParameterNameOrValue().equals("STACK_NAME")
							|| placeHolderParameter.getParameterNameOrValue().equals("STACK_RUN_ID")
							|| placeHolderParameter.getParameterNameOrValue().equals("STACK_DESCRIPTION")
							|| placeHolderParameter.getParameterNameOrValue().equals("DOCUMENT_COLLECTION_NO")
							|| placeHolderParameter.getParameterNameOrValue().equals("START_TIME"))
					{
						// Stack-Run-Parameter werden als Runtime-Parameter geführt
						placeHolderParameter.setParameterType(Type.RUNTIME_PARAMETER);

						// Each branch writes back the same string it just matched, so the only
						// real change is the type set above: STACK_PARAMETER with START_TIME ends
						// up as RUNTIME_PARAMETER with START_TIME.
						if (placeHolderParameter.getParameterNameOrValue().equals("STACK_NAME"))
						{
							placeHolderParameter.setParameterNameOrValue("STACK_NAME");
						}
						else if (placeHolderParameter.getParameterNameOrValue().equals("STACK_RUN_ID"))
						{
							placeHolderParameter.setParameterNameOrValue("STACK_RUN_ID");
						}
						else if (placeHolderParameter.getParameterNameOrValue().equals("STACK_DESCRIPTION"))
						{
							placeHolderParameter.setParameterNameOrValue("STACK_DESCRIPTION");
						}
						else if (placeHolderParameter.getParameterNameOrValue().equals("DOCUMENT_COLLECTION_NO"))
						{
							placeHolderParameter.setParameterNameOrValue("DOCUMENT_COLLECTION_NO");
						}
						else if (placeHolderParameter.getParameterNameOrValue().equals("START_TIME"))
						{
							placeHolderParameter.setParameterNameOrValue("START_TIME");
						}
					}
					else if (extensionType == ExtensionType.GROUP_COVERPAGE)
					{
						// Stack parameter names other than the five run parameters are allowed per
						// extension type. Group cover pages accept only the group document and
						// sheet counts.
						if (!placeHolderParameter.getParameterNameOrValue().equals("GROUP_DOCUMENT_COUNT")
								&& !placeHolderParameter.getParameterNameOrValue().equals("GROUP_SHEET_COUNT"))
						{
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo + ": "
									+ MessageFormat.format(Messages.getString("PlaceholderParameter.placeHolderName"), placeHolderParameter.getPlaceholderName()), Severity.ERROR,
									MessageFormat.format(Messages.getString("PlaceholderParameter.invalidStackParameterForGroupCoverpageExtension"), placeHolderParameter
											.getParameterNameOrValue()), nodeResolver.resolveElement(placeHolderParameterNode, ATTR_PARAMETER_NAME_OR_VALUE)));
						}
					}
					else if (extensionType == ExtensionType.STACK_COVERPAGE)
					{
						// Stack cover pages accept only the print file document and sheet counts.
						if (!placeHolderParameter.getParameterNameOrValue().equals("PRINTFILE_DOCUMENT_COUNT")
								&& !placeHolderParameter.getParameterNameOrValue().equals("PRINTFILE_SHEET_COUNT"))
						{
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo + ": "
									+ MessageFormat.format(Messages.getString("PlaceholderParameter.placeHolderName"), placeHolderParameter.getPlaceholderName()), Severity.ERROR,
									MessageFormat.format(Messages.getString("PlaceholderParameter.invalidStackParameterForPrintfileCoverpageExtension"), placeHolderParameter
											.getParameterNameOrValue()), nodeResolver.resolveElement(placeHolderParameterNode, ATTR_PARAMETER_NAME_OR_VALUE)));
						}
					}
					else if (extensionType == ExtensionType.SUPPLEMENT)
					{
						// Supplements accept only SUPPLEMENT_NAME. An extension type that matches
						// none of these three branches adds no error for such a name.
						if (!placeHolderParameter.getParameterNameOrValue().equals("SUPPLEMENT_NAME"))
						{
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo + ": "
									+ MessageFormat.format(Messages.getString("PlaceholderParameter.placeHolderName"), placeHolderParameter.getPlaceholderName()), Severity.ERROR,
									MessageFormat.format(Messages.getString("PlaceholderParameter.invalidStackParameterForSupplementExtension"), placeHolderParameter
											.getParameterNameOrValue()), nodeResolver.resolveElement(placeHolderParameterNode, ATTR_PARAMETER_NAME_OR_VALUE)));
						}
					}
				}
			}
			else
			{
				// An empty name or value is reported for every parameter type, after the type
				// itself has been accepted.
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo + ": "
						+ MessageFormat.format(Messages.getString("PlaceholderParameter.placeHolderName"), placeHolderParameter.getPlaceholderName()), Severity.ERROR, MessageFormat.format(
						Messages.getString("PlaceholderParameter.emptyValue"), placeHolderParameter.getPlaceholderName()), nodeResolver.resolveElement(placeHolderParameterNode,
						ATTR_PARAMETER_NAME_OR_VALUE)));
			}
		}
		else
		{
			// A missing or empty type skips every check on the name or value, so this is the only
			// error recorded after the name check.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo + ": "
					+ MessageFormat.format(Messages.getString("PlaceholderParameter.placeHolderName"), placeHolderParameter.getPlaceholderName()), Severity.ERROR, MessageFormat.format(
					Messages.getString("PlaceholderParameter.emptyPlaceholderType"), placeHolderParameter.getPlaceholderName()), nodeResolver.resolveElement(placeHolderParameterNode,
					ATTR_PARAMETER_TYPE)));
		}
	}

	/**
	 * Returns the model built during construction, including fields that were set even though
	 * errors were recorded.
	 */
	public PlaceHolderParameter getPlaceHolderParameter()
	{
		return placeHolderParameter;
	}

	/**
	 * Append <PlaceHolderParameter> Elemente für die Extensions
	 * <Extension ...>
	 * <PlaceHolderParameter placeholderName="" parameterType="" parameterNameOrValue="" />
	 */
	public static void addPlaceHolderParameters(AnyNode extensionNode, List<PlaceHolderParameter> placeHolderParameters)
	{
		for (PlaceHolderParameter placeholderParameter : placeHolderParameters)
		{
			// Adds one element per list entry, in list order, carrying the three attributes that
			// validate reads; an empty list adds nothing.
			AnyNode pn = new AnyNode(Node.ELEMENT_NODE, PLACEHOLDER_PARAMETER_ELEMENT_NAME, null, null, null);
			pn.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, ATTR_PLACEHOLDER_NAME, null, null, placeholderParameter.getPlaceholderName()));
			// The parameter type must be set on every entry, because calling toString on a null
			// type would throw here.
			pn.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, ATTR_PARAMETER_TYPE, null, null, placeholderParameter.getParameterType().toString()));
			pn.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, ATTR_PARAMETER_NAME_OR_VALUE, null, null, placeholderParameter.getParameterNameOrValue()));
			extensionNode.addChild(pn);
		}
	}

}
