/*
 * Loads a configuration, either from a DOM node after stripping its namespaces or from a stream,
 * and then builds the date parser and validators that subclasses read from the shared protected
 * fields. Both setConfiguration overloads finish by calling initConfiguration, so configuration,
 * dateParser and the three validator fields stay null until one of them has run once. The URI
 * resolver is set on its own and does not take part in that setup.
 */
package de.dorrevia.moms.configuration.viewmodel;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.DOMforConfigurationParser;
import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueListsValidator;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidatorImp;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidatorImp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Node;

public class AbstractViewModelFactory
{
	protected ConfigurationParser     configurationParser     = new ConfigurationParser();
	protected NodeResolver            nodeResolver            = new NodeResolver();
	protected Configuration           configuration;
	protected DateParser              dateParser;
	protected ParameterValidatorImp   parameterValidator;
	protected PrintingParameterValidator printingParameterValidator;
	protected URIResolver                uriResolver;
	protected PossibleValueListsValidator possibleValueListsValidator;
	
	
	public void setURIResolver(URIResolver uriResolver)
	{
		this.uriResolver = uriResolver;
	}

	public void setConfiguration(Node confElem) throws ConfigurationException
	{
		this.configuration=configurationParser.loadMomsConfigurationFromDomNode(DOMforConfigurationParser.stripNamespaceFromConf(confElem));
		initConfiguration();
	}

	public void setConfiguration(InputStream stream) throws Exception
	{
		this.configuration=configurationParser.loadMomsConfigurationFromStream(stream);
		initConfiguration();
	}

	/**
	 * Creates a fresh list of invalid-configuration infos on each call and hands the same list to
	 * every check, so all findings from one load collect in one place; the list is not stored in a
	 * field here.
	 */
	private void initConfiguration() throws ConfigurationException
	{
		List<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		dateParser = ConfigurationValidator.checkDateParsePatterns(configuration, invalidConfigurationInfos, nodeResolver);
		// If the pattern check returns no parser, a DateParser built from an empty Configuration
		// is used instead, so the validators created below always receive a non-null parser.
		if (dateParser==null)
			dateParser = new DateParser(new Configuration());
		// The order matters: dateParser must be set before this line and before the
		// possible-value-list check, because both take it as an argument.
		parameterValidator = new ParameterValidatorImp(configuration, invalidConfigurationInfos, nodeResolver, dateParser, ConfigurationParser.getSystemParameters());
		printingParameterValidator = new PrintingParameterValidatorImp(configuration, invalidConfigurationInfos, nodeResolver); 
		// The list validation runs last and shares both the date parser and the invalid-info list
		// with the validators built above.
		possibleValueListsValidator = PossibleValueListsValidator.validateLists(configuration.getPossibleValueLists(), dateParser, invalidConfigurationInfos, nodeResolver);	}

	
	public Configuration getConfiguration()
	{
		return configuration;
	}

	
}
