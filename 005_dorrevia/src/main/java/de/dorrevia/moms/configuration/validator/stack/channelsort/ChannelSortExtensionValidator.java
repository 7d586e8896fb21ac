package de.dorrevia.moms.configuration.validator.stack.channelsort;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.channelsort.ChannelSortConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ChannelSortExtensionValidator implements the configuration validator for the ChannelSort extension.
 */
public class ChannelSortExtensionValidator extends AbstractStackExtensionConfigurationValidator
{
	private static final String ELEMENT_NAME_CONFIGURATION = "ChannelSortConfiguration";
	/**
	 * These names only tell the node resolver which attribute or element to point a message at.
	 */
	private static final String ATTRIBUTE_NAME__GROUP_IDENTIFIER_DOC_PARAM_NAME = "groupIdentifierDocumentParameterName";
	private static final String ELEMENT_NAME_GROUP_IDENTIFIER_VALUE = "GroupIdentifierValue";
	private static final String ELEMENT_NAME_CHANNEL_DOCUMENT_PARAMETER_NAME = "ChannelDocumentParameterName";
	private static final String ATTRIBUTE_NAME_COLLECTION_NO_DOC_PARAM_NAME = "collectionNoDocParamName";
	private static final String ATTRIBUTE_NAME_SET_COLLECTION_NO = "setCollectionNo";
	private static final String ATTRIBUTE_NAME_CHANNEL_IDENTIFIER_DOC_PARAM_NAME = "channelIdentifierDocParamName";
	private static final String ELEMENT_NAME_CHANNEL_IDENTIFIER_VALUE = "ChannelIdentifierValue";

	private String parentInfo;

	private ChannelSortConfiguration channelSortConfiguration;

	private NodeResolver nodeResolver;
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	private ParameterValidator parameterValidator;

	/**
	 * Created on first use by getUnmarshaller and kept for the lifetime of this validator.
	 */
	private Unmarshaller unmarshaller = null;

	/**
	 * Configures the extension and performs the configuration validation.
	 */
	public void configure(final Element _element, final ParameterValidator _parameterValidator, final Stack _stack,
			final String _extensionClassName, final CommonStackExtensionConfiguration _commonStackExtensionConfiguration,
			final Configuration _configuration) throws de.dorrevia.moms.configuration.ConfigurationException
	{
		// Prefix for every message this validator reports. It is built from the simple class name
		// because configure passes no ExtensionConfiguration, so the override in
		// validateConfiguration is skipped.
		this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
				new Object[] { ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName), _stack.getName() });
		// The new list becomes this.invalidConfigurationInfos, so the check below reads exactly
		// the findings of this run. All checks run before anything is thrown, so one exception
		// carries every error found.
		this.validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null, new ArrayList(), _stack,
				_configuration);

		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(this.invalidConfigurationInfos))
		{
			throw new ConfigurationException(MessageFormat.format(Messages
					.getString("ChannelSortExtensionValidator.throwConfigurationException"), new Object[] { this.parentInfo,
					InvalidConfigurationInfo.getErrors(this.invalidConfigurationInfos) }));
		}
	}

	/**
	 * Reads the ChannelSort configuration from the given element and validates it.
	 */
	public void validateConfiguration(final Element _element, final NodeResolver _nodeResolver,
			final ExtensionConfiguration _extensionConfiguration, final ParameterValidator _parameterValidator,
			final PrintingParameterValidator _printingParameterValidator,
			final Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, final Stack _stackConfiguration,
			final Configuration _configuration)
	{
		// Save the collection for later use.
		this.invalidConfigurationInfos = _invalidConfigurationInfos;
		// The private validateConfiguration(Stack) reads these fields instead of taking
		// parameters, so they must be set before it is called.
		this.nodeResolver = _nodeResolver;
		this.parameterValidator = _parameterValidator;

		if (_extensionConfiguration != null)
		{
			// When an extension configuration is given, its name replaces whatever parentInfo held
			// before.
			this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
					new Object[] { _extensionConfiguration.getName(), _stackConfiguration.getName() });
		}

		if (_element == null)
		{
			// Element config is null - report this error.
			_invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
							.getString("StackValidator.stackExtNoConfiguration"), new Object[] { this.getClass().getName() }),
					_nodeResolver.resolveNode(_extensionConfiguration, null)));
			// channelSortConfiguration keeps its previous value, which is null on a fresh
			// validator, and the resource scope flag is not set.
			return;
		}

		try
		{
			// On success the unmarshalled object replaces the field. On any exception the field
			// keeps its previous value.
			this.channelSortConfiguration = getObjectFromDomElement(this.channelSortConfiguration, _element,
					ELEMENT_NAME_CONFIGURATION);
		}
		catch (Exception e)
		{
			// Check if the exception occurred because any mandatory attribute/element (according to the
			// DTD) has not been set. If this is the case, an
			// appropriate InvalidConfigurationInfo has already been added and we can silently swallow this
			// exception.
			if (ConfigurationValidator.createInvalidConfigurationInfoFromMarshalException(e, _invalidConfigurationInfos,
					_nodeResolver.resolveNode(_extensionConfiguration, null), this.parentInfo))
			{
				// The marshal exception was already turned into an entry, so the value checks and
				// the resource scope flag are skipped.
				return;
			}

			// There is somehow an invalid configuration that does not match the requirements.
			// Report this error.
			_invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
							.getString("ChannelSortExtensionValidator.notPossibleToGetConfigObjectViaCastor"), new Object[] { e
							.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage() }), _nodeResolver.resolveNode(
							_extensionConfiguration, null)));
			return;
		}

		// We have a ChannelSort configuration - check its values.
		this.validateConfiguration(_stackConfiguration);

		// Set the resource scope flag of the ChannelSort configuration.
		this.channelSortConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator
				.isUseResourceScope(_element));
	}

	/**
	 * Validates this config.
	 */
	private void validateConfiguration(final Stack _stackConfiguration)
	{
		// Check group identifier document parameter name
		if (this.channelSortConfiguration.getGroupIdentifierDocumentParameterName() != null
				&& this.channelSortConfiguration.getGroupIdentifierDocumentParameterName().length() >= 1)
		{
			// Document parameter --> add to parameters to update
			super.addMomsParameterToUpdate(this.channelSortConfiguration.getGroupIdentifierDocumentParameterName(),
					2);

			// Check if parameter exists
			if (this.parameterValidator.getParameter(this.channelSortConfiguration
					.getGroupIdentifierDocumentParameterName()) == null)
			{
				this.invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								this.parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages
										.getString("ChannelSortExtensionValidator.groupIdentifierDocumentParameterNameNotExists"),
										new Object[] { this.channelSortConfiguration.getGroupIdentifierDocumentParameterName() }),
								this.nodeResolver.resolveNode(this.channelSortConfiguration,
										ATTRIBUTE_NAME__GROUP_IDENTIFIER_DOC_PARAM_NAME)));
			}
		}
		else
		{
			// Invalid name of group identifier document parameter
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("ChannelSortExtensionValidator.invalidGroupIdentifierDocumentParameterName"),
					this.nodeResolver.resolveNode(this.channelSortConfiguration,
							ATTRIBUTE_NAME__GROUP_IDENTIFIER_DOC_PARAM_NAME), ATTRIBUTE_NAME__GROUP_IDENTIFIER_DOC_PARAM_NAME, true));
		}

		// Check channel document parameter names
		if (this.channelSortConfiguration.getChannelDocumentParameterNames() != null
				&& this.channelSortConfiguration.getChannelDocumentParameterNames().size() >= 1)
		{
			// Check all
			Set<String> values = new HashSet<String>();

			String value;
			for (Iterator<String> iterator = this.channelSortConfiguration.getChannelDocumentParameterNames().iterator(); iterator
					.hasNext();)
			{
				value = iterator.next();

				// A null or empty name is reported here and still goes on to the duplicate check.
				// The first such value is added to the set and looked up as a parameter, and a
				// second one is reported as a duplicate as well.
				if (value == null || value.length() < 1)
				{
					// Invalid document parameter name
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, Messages
									.getString("ChannelSortExtensionValidator.invalidChannelDocumentParameterName"),
							this.nodeResolver.resolveNode(this.channelSortConfiguration,
									ELEMENT_NAME_CHANNEL_DOCUMENT_PARAMETER_NAME, value)));
				}

				// Check duplicates
				if (values.contains(value))
				{
					// Duplicate found
					this.invalidConfigurationInfos
							.add(new InvalidConfigurationInfo(
									this.parentInfo,
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages
											.getString("ChannelSortExtensionValidator.channelDocumentParameterNameDuplicateValues"),
											new Object[] { value }), this.nodeResolver.resolveNode(this.channelSortConfiguration,
											ELEMENT_NAME_CHANNEL_DOCUMENT_PARAMETER_NAME, value)));
				}
				else
				{
					// Remember value
					values.add(value);

					// Check if parameter exists
					if (this.parameterValidator.getParameter(value) == null)
					{
						this.invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										this.parentInfo,
										InvalidConfigurationInfo.Severity.ERROR,
										MessageFormat.format(Messages
												.getString("ChannelSortExtensionValidator.channelDocumentParameterNameNotExists"),
												new Object[] { value }), this.nodeResolver.resolveNode(
												this.channelSortConfiguration, ELEMENT_NAME_CHANNEL_DOCUMENT_PARAMETER_NAME,
												value)));
					}
				}
			}
		}
		else
		{
			// No channel document parameter names --> add InvalidConfigurationInfo
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("ChannelSortExtensionValidator.channelDocumentParameterNamesNotExists"),
					this.nodeResolver.resolveNode(this.channelSortConfiguration, null)));
		}

		// Check group identifier values
		if (this.channelSortConfiguration.getGroupIdentifierValues() != null
				&& this.channelSortConfiguration.getGroupIdentifierValues().size() >= 1)
		{
			// Check if there are enough group identifier values
			if (this.channelSortConfiguration.getChannelDocumentParameterNames() != null
					&& this.channelSortConfiguration.getGroupIdentifierValues().size() < this.channelSortConfiguration
							.getChannelDocumentParameterNames().size() + 2)
			{
				// Missing group identifier values
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("ChannelSortExtensionValidator.toLessGroupIdentifierValues"),
						this.nodeResolver.resolveNode(this.channelSortConfiguration, null)));
			}

			// Check all
			Set<String> values = new HashSet<String>();

			// The count check above only adds an error, and the values are still checked. At least
			// the number of channel document parameter names plus two values is required. For
			// example, 3 names need at least 5 values, so 4 values give the "too few" error.
			String value;
			for (Iterator<String> iterator = this.channelSortConfiguration.getGroupIdentifierValues().iterator(); iterator
					.hasNext();)
			{
				value = iterator.next();

				// As with the channel names, an empty value is reported here and also takes part
				// in the duplicate check.
				if (value == null || value.length() < 1)
				{
					// Invalid group identifier value
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, Messages
									.getString("ChannelSortExtensionValidator.invalidGroupIdentifierValue"),
							this.nodeResolver.resolveNode(this.channelSortConfiguration, ELEMENT_NAME_GROUP_IDENTIFIER_VALUE,
									value)));
				}

				// Check duplicates
				if (values.contains(value))
				{
					// Duplicate found
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
									.getString("ChannelSortExtensionValidator.groupIdentifierDuplicateValues"),
									new Object[] { value }), this.nodeResolver.resolveNode(this.channelSortConfiguration,
									ELEMENT_NAME_GROUP_IDENTIFIER_VALUE, value)));
				}
				else
				{
					// Remember value
					values.add(value);
				}
			}
		}
		else
		{
			// No group identifier values --> add InvalidConfigurationInfo
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("ChannelSortExtensionValidator.groupIdentifierValuesNotExists"),
					this.nodeResolver.resolveNode(this.channelSortConfiguration, null)));
		}

		// Check if group change-causing sort parameter name is one of the stack's sort parameters
		String groupChangeCausingSortParameterName = this.channelSortConfiguration
				.getGroupChangeCausingSortParameterName();
		// This stays false when the stack has no sort parameters, or when the configured name is
		// null, since equals(null) is false. Both cases report an error.
		boolean available = false;

		// Iterate and compare
		List<SortParameter> sortParams = _stackConfiguration.getSortParameters();
		if (sortParams != null)
		{
			for (Iterator iter = sortParams.iterator(); iter.hasNext();)
			{
				if (((SortParameter) iter.next()).getName().equals(groupChangeCausingSortParameterName))
				{
					available = true;
					// The first match is enough.
					break;
				}
			}
		}

		if (!available)
		{
			// No configured sort parameter for group change-causing parameter
			this.invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages
									.getString("ChannelSortExtensionValidator.noSortParameterInputId"),
									new Object[] { _stackConfiguration.getName(), groupChangeCausingSortParameterName }),
							this.nodeResolver.resolveNode(this.channelSortConfiguration, null)));
		}

		// Check document collection size rules
		if (_stackConfiguration.isDocumentCollectionSizeLimited() || this.channelSortConfiguration.isSetCollectionNo())
		{
			// Check "setCollectionNo" attribute
			if (!this.channelSortConfiguration.isSetCollectionNo())
			{
				// This is reached only when the stack limits the document collection size but
				// setCollectionNo is false, and it is just a warning. The collection number
				// parameter name below is still required, with ERROR severity.
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.WARNING,
						Messages.getString("ChannelSortExtensionValidator.setCollectionNoWrongValue"), this.nodeResolver.resolveNode(
								this.channelSortConfiguration, ATTRIBUTE_NAME_SET_COLLECTION_NO)));
			}

			// Check collection number document parameter name
			if (this.channelSortConfiguration.getCollectionNoDocParamName() != null
					&& this.channelSortConfiguration.getCollectionNoDocParamName().length() >= 1)
			{
				// Document parameter --> add to parameters to update
				super.addMomsParameterToUpdate(this.channelSortConfiguration.getCollectionNoDocParamName(),
						2);

				// Check if parameter exists
				if (this.parameterValidator.getParameter(this.channelSortConfiguration.getCollectionNoDocParamName()) == null)
				{
					// The name is given but unknown to the parameter validator. It was still
					// registered as a parameter to update above.
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
									.getString("ChannelSortExtensionValidator.collectionNoDocumentParameterNameNotExists"),
									new Object[] { this.channelSortConfiguration.getCollectionNoDocParamName() }), this.nodeResolver
									.resolveNode(this.channelSortConfiguration, ATTRIBUTE_NAME_COLLECTION_NO_DOC_PARAM_NAME)));
				}
			}
			else
			{
				// Invalid name of collection number document parameter
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("ChannelSortExtensionValidator.invalidCollectionNoDocumentParameterName"),
						this.nodeResolver.resolveNode(this.channelSortConfiguration,
								ATTRIBUTE_NAME_COLLECTION_NO_DOC_PARAM_NAME), ATTRIBUTE_NAME_COLLECTION_NO_DOC_PARAM_NAME, true));
			}
		}

		// Check channel identifier document parameter name
		if (this.channelSortConfiguration.getChannelIdentifierDocParamName() != null)
		{
			// Check if parameter exists
			if (this.parameterValidator.getParameter(this.channelSortConfiguration.getChannelIdentifierDocParamName()) == null)
			{
				// This whole section runs only when channelIdentifierDocParamName is set. Unlike
				// the other names, an empty string is not rejected here but looked up as a
				// parameter.
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
								.getString("ChannelSortExtensionValidator.channelIdentifierDocumentParameterNameNotExists"),
								new Object[] { this.channelSortConfiguration.getChannelIdentifierDocParamName() }), this.nodeResolver
								.resolveNode(this.channelSortConfiguration, ATTRIBUTE_NAME_CHANNEL_IDENTIFIER_DOC_PARAM_NAME)));
			}

			// Check channel identifier values
			if (this.channelSortConfiguration.getChannelIdentifierValues().size() == 0
					|| (this.channelSortConfiguration.getChannelDocumentParameterNames() != null
							&& this.channelSortConfiguration.getChannelIdentifierValues().size() != 1 + this.channelSortConfiguration
									.getChannelDocumentParameterNames().size()))
			{
				// Wrong number of channel identifier values
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("ChannelSortExtensionValidator.channelIdentifierValueCountInvalid"),
						this.nodeResolver.resolveNode(this.channelSortConfiguration, null)));
			}

			// Check all values
			Set<String> channelIdentifierValues = new HashSet<String>();
			// The values are checked even after a count error. The count must equal the number of
			// channel document parameter names plus one. For example, 2 names need exactly 3
			// channel identifier values, and 2 or 4 values are an error.
			String channelIdentifierValue;
			for (Iterator iter = this.channelSortConfiguration.getChannelIdentifierValues().iterator(); iter.hasNext();)
			{
				channelIdentifierValue = (String) iter.next();

				// Check for duplicates
				if (channelIdentifierValues.contains(channelIdentifierValue))
				{
					// Duplicate value found
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
									.getString("ChannelSortExtensionValidator.channelIdentifierValueNotUnique"),
									new Object[] { channelIdentifierValue }), this.nodeResolver.resolveNode(
									this.channelSortConfiguration, ELEMENT_NAME_CHANNEL_IDENTIFIER_VALUE,
									channelIdentifierValue)));
				}
				else
				{
					// OK
					channelIdentifierValues.add(channelIdentifierValue);
					// Only the first occurrence of each value is registered, so a duplicate is
					// registered once.
					super.addStoredParameterName(channelIdentifierValue, 2);
				}
			}
		}
	}

	/**
	 * Returns the ChannelSort configuration object.
	 */
	public Serializable getConfigurationObject()
	{
		return this.channelSortConfiguration;
	}

	/**
	 * Gets an object (the config object) from the given DOM element using Castor. The
	 * _tagNameOfElement is the tag name of the element in the configuration XML document.
	 * 
	 * @param _requestedObject The config object.
	 * @param _element The DOM element to query for the config object.
	 * @param _tagNameOfElement The tag name of the element in the configuration XML document.
	 * 
	 * @return The config object.
	 * 
	 * @throws ConfigurationException If not exactly one such element is found or an exception
	 *             occurs.
	 */
	private final <T> T getObjectFromDomElement(T _requestedObject, Element _element, final String _tagNameOfElement)
			throws ConfigurationException
	{
		T _localObjectFromDomElement = null;
		// logging
		boolean logToConsole = true;

		// The element must contain exactly one child element with the given tag name
		NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);
		int lengthOfNodeList = nodeList.getLength();
		// getElementsByTagName searches all descendants, not only direct children. A nested
		// element with the same tag name therefore also counts, and anything other than exactly
		// one match aborts.
		if (lengthOfNodeList != 1)
		{
			String logMsg = "";
			if (lengthOfNodeList == 0)
			{
				logMsg = "Element [" + _element.toString() + "] does contain zero child element " + _tagNameOfElement + ".";
			}
			else
			{
				logMsg = "Element [" + _element.toString() + "] does contain too much ('" + lengthOfNodeList
						+ "') child elements, but it should contain only one child-element.";
			}
			if (logToConsole)
			{
				// logToConsole is always true here, so every failure is printed to stderr before
				// it is thrown.
				System.err.println(logMsg);
			}
			throw new ConfigurationException(logMsg);
		}
		// From here on _element is the matched child, so later messages describe that child and
		// not the element passed in.
		_element = (Element) nodeList.item(0);

		try
		{
			// Unmarshall to Object
			Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);
			// The cast to T is unchecked. An object of another type fails only when the caller
			// assigns the result, which happens inside the caller's try block.
			_localObjectFromDomElement = (T) unmarshaller.unmarshal(_element);

			// check data
			if (_localObjectFromDomElement == null)
			{
				String logMsg = "No" + _tagNameOfElement + " present in DOM Element [" + _element.toString() + "].";
				if (logToConsole)
				{
					System.err.println(logMsg);
				}
				// This is thrown inside the try, so the catch below wraps it again. Its text then
				// appears only inside e.toString() of the outer message.
				throw new ConfigurationException(logMsg);
			}

		}
		catch (Exception e)
		{
			String logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString() + "]. Error: "
					+ e.toString();
			if (logToConsole)
			{
				System.err.println(logMsg);
			}
			// Every failure becomes a ConfigurationException, including those already raised by
			// getUnmarshaller or by the null check above, so they are wrapped twice.
			throw new ConfigurationException(logMsg, e);
		}
		return _localObjectFromDomElement;
	}

	/**
	 * Returns the Castor unmarshaller for the configuration.
	 * 
	 * @param _element The DOM element the Unmarshaller is instantiated for.
	 * @param _logToConsole True, if all errors should be logged to the console.
	 * 
	 * @return The Unmarshaller for the configuration.
	 * 
	 * @throws ConfigurationException In case the Unmarshaller could not be created
	 *             successfully.
	 */
	private Unmarshaller getUnmarshaller(final Element _element, final boolean _logToConsole) throws ConfigurationException
	{
		String logMsg = null;
		// The unmarshaller is created once per validator and reused by later calls.
		if (this.unmarshaller == null)
		{
			// create Unmarshaller only if not created before
			try
			{
				Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
				// set some behaviour options
				localUnmarshaller.setIgnoreExtraElements(true);
				// Elements and attributes unknown to the mapping are skipped instead of making the
				// unmarshalling fail.
				localUnmarshaller.setIgnoreExtraAttributes(true);
				// set internal Unmarshaller
				this.unmarshaller = localUnmarshaller;
			}
			catch (Exception e)
			{
				logMsg = "Error it was not possible to create a Unmarshaller. Error: " + e.toString();
				if (_logToConsole)
				{
					System.err.println(logMsg);
				}
				// The field stays null after a failure, so the next call tries to create the
				// unmarshaller again.
				throw new ConfigurationException(logMsg, e);
			}
		}
		return this.unmarshaller;
	}

	/**
	 * Get all events, which this extension represented by this ConfigurationValidator shall get.
	 * 
	 * @return All events, which this extension represented by this ConfigurationValidator shall get.
	 */
	@Override
	public int[] getEventsToCall()
	{
		// This requires a configuration to have been read. The field is null before that, and
		// stays null if the first read failed.
		return this.channelSortConfiguration.getEventsToCall();
	}

	/**
	 * Returns whether the extension represented by this ConfigurationValidator can run in parallel.
	 * 
	 * @return Whether the extension represented by this ConfigurationValidator can run in parallel.
	 */
	public boolean canRunParallel()
	{
		// This has the same precondition as getEventsToCall: a configuration must have been read.
		return this.channelSortConfiguration.canRunParallel();
	}

	/**
	 * Returns the channel document parameter names as the document parameters to select.
	 */
	public List<String> getDocumentParametersToSelect()
	{
		// This returns whatever list the configuration object returns, and needs a configuration
		// to have been read.
		return this.channelSortConfiguration.getChannelDocumentParameterNames();
	}

	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
	{
		// This has the same precondition: a configuration must have been read, or the field is
		// still null.
		return this.channelSortConfiguration.getScopesOfRuntimeParameters();
	}
}
