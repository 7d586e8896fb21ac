/*
 * Base validator for these commands. After the parent's generic command checks, it loads a name
 * mapping from a separate XML configuration resolved through the inherited uriResolver. Subclasses
 * then call validateDocumentParameter to require document parameters with a given type. When a
 * validatorCache is present, the parsed configuration is stored under the fixed path key and
 * reused by later validations. Problems loading the mapping become WARNING entries, while missing
 * or mistyped parameters become ERROR entries. validateConfiguration must run before
 * validateDocumentParameter, because the mapping it fills is state held by this instance.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo;

import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.MdoValidatorMessages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.marking.commands.AbstractCommandExtensionValidator;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.ConfigurationParser;
import de.dorrevia.moms.mdo.configuration.model.Configuration;
import de.dorrevia.moms.mdo.configuration.model.system.Version;
import de.dorrevia.moms.mdo.configuration.model.system.VersionObjectType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

public class MdoCommandExtensionValidator extends AbstractCommandExtensionValidator {
	
	/**
	 * Path of the mapping configuration, used both as the URI passed to the resolver and as the
	 * cache key.
	 */
	private final static String MOMS_DO_CONFIGURATION_URL = "\\\\Configuration\\moms.mdo.conf.xml"; //$NON-NLS-1$
	
	/**
	 * Attribute name passed to InvalidConfigurationInfo so that length errors point at the length
	 * attribute.
	 */
	protected final static String XML_ATTR_LENGTH = "length"; //$NON-NLS-1$

	/**
	 * Logical document parameter names; validateDocumentParameter translates each one through the
	 * loaded mapping before looking it up.
	 */
	public static final String DOCUMENT_PARAMETER_NAME_ADDSERVICE = "ADDSERVICE"; //$NON-NLS-1$
	
	public static final String DOCUMENT_PARAMETER_NAME_ADDSERVICETRANSNO = "ADDSERVICETRANSNO"; //$NON-NLS-1$
	
	public static final String DOCUMENT_PARAMETER_NAME_COUNTRY = "COUNTRY"; //$NON-NLS-1$
	
	public static final String DOCUMENT_PARAMETER_NAME_MDO_JOB_ID = "MDOJOBID"; //$NON-NLS-1$
	
	public static final String DOCUMENT_PARAMETER_NAME_SENDDAY = "SENDDAY"; //$NON-NLS-1$
	
	public static final String DOCUMENT_PARAMETER_NAME_SENDMONTH = "SENDMONTH"; //$NON-NLS-1$
	
	public static final String DOCUMENT_PARAMETER_NAME_SENDYEAR = "SENDYEAR"; //$NON-NLS-1$
	
	public static final String DOCUMENT_PARAMETER_NAME_TARIFFID = "TARIFFID"; //$NON-NLS-1$
	
	public static final String DOCUMENT_PARAMETER_NAME_TARIFFRESULTID = "TARIFFRESULTID"; //$NON-NLS-1$
	
	/**
	 * Maps logical names to real parameter names; it stays null until loadMappingConfiguration
	 * runs with a resolver present, and while it is null validateDocumentParameter skips every
	 * check.
	 */
	private Map<String, String> mappedParameterNames = null;
	
	private void loadMappingConfiguration(Element parentConfigurationNode, ExtensionConfiguration extensionConfiguration, Stack stack) {
	
		// Without a resolver the map stays null, so later parameter checks are skipped rather than
		// reported.
		if(uriResolver == null)
			return;
		
		// Created before any loading, so on every path below, failures included, the map is
		// non-null and unmapped parameters are checked under their logical names.
		mappedParameterNames = new HashMap<String, String>();
		
		try {
			Configuration configuration = null;
			
			// A configuration parsed by an earlier validation is taken from the cache when
			// present, and then no file is read.
			if(validatorCache != null)
				configuration = (Configuration)validatorCache.get(MOMS_DO_CONFIGURATION_URL);
			
			if(configuration == null) {
				
				Source source = uriResolver.resolve(MOMS_DO_CONFIGURATION_URL, null);
				byte[] data = null;
				
				// A path that cannot be resolved is only a WARNING; the map stays empty.
				if(source == null) {					
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
							InvalidConfigurationInfo.Severity.WARNING, 
							"Could not read M/OMS DO configuration from '" + MOMS_DO_CONFIGURATION_URL + "'!", //$NON-NLS-1$ //$NON-NLS-2$
							resolveNode(parentConfigurationNode, extensionConfiguration, stack)));	
					return;
				}
				
				// The resolver must return a StreamSource, since the source is cast to one to
				// obtain the raw stream.
				InputStream inputStream = ((StreamSource)source).getInputStream();
				
				int b;
				// Reads the whole stream into memory byte by byte; the finally block closes the
				// stream even if reading fails, and an IOException becomes a WARNING below.
				try {
					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
					while((b = inputStream.read()) != -1)
						byteOutputStream.write(b);
					
					data = byteOutputStream.toByteArray(); 
				}
				finally {
					inputStream.close();
				}
												
				// An empty file returns silently with an empty map and is not cached.
				if(data == null || data.length == 0)
					return;
				
				// A parse failure raises ConfigurationException, which becomes a WARNING, and
				// nothing is cached.
				configuration = new ConfigurationParser().getConfigurationFromData(data);
				
				if(validatorCache != null)
					validatorCache.put(MOMS_DO_CONFIGURATION_URL, configuration);
			}
			
			Version version;
			// A null version list leaves the map empty; otherwise only entries whose object type
			// is DOCCOLUMN add a mapping.
			List versions = configuration.getSystemMasterData().getVersions();
			if (versions == null)
				return;

			Iterator i = versions.iterator();
			while (i.hasNext()) {
				version = (Version)i.next();

				if (!VersionObjectType.DOCCOLUMN.equals(version.getObjectType()))
					continue;
				
				// For repeated object names the later entry wins, because HashMap.put replaces the
				// value.
				mappedParameterNames.put(version.getObjectName(), version.getRealObject());
			}
		}
		catch (ConfigurationException e) {
			// Each of the three failure kinds adds the same WARNING text with the exception
			// message appended.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
					InvalidConfigurationInfo.Severity.WARNING, 
					"Could not load parameter mapping from M/OMS DO configuration. Details: " + e.getMessage(),  //$NON-NLS-1$
					resolveNode(parentConfigurationNode, extensionConfiguration, stack)));
		} catch (TransformerException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
					InvalidConfigurationInfo.Severity.WARNING, 
					"Could not load parameter mapping from M/OMS DO configuration. Details: " + e.getMessage(),  //$NON-NLS-1$
					resolveNode(parentConfigurationNode, extensionConfiguration, stack)));
		} catch (IOException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
					InvalidConfigurationInfo.Severity.WARNING, 
					"Could not load parameter mapping from M/OMS DO configuration. Details: " + e.getMessage(),  //$NON-NLS-1$
					resolveNode(parentConfigurationNode, extensionConfiguration, stack)));	
		}
	}
	
	/**
	 * Returns the stored real name if one exists, else the input unchanged; e.g. with COUNTRY
	 * mapped to another column name that name is returned, while an unmapped TARIFFID comes back
	 * as TARIFFID.
	 */
	private String getMappedParameterName(String orginalParameterName) {
		String result = mappedParameterNames.get(orginalParameterName);
		if(result != null)
			return result;
		return orginalParameterName;
	}
	
	/**
	 * Records at most one ERROR per call: a missing definition is checked first, and only an
	 * existing definition is type-checked.
	 */
	protected void validateDocumentParameter(String parameterName, String dataType, Element parentConfigurationNode, ExtensionConfiguration extensionConfiguration, Stack stack)
	{
		if(mappedParameterNames == null)
			return;

		// The messages below report the mapped name, not the logical name passed in.
		parameterName = getMappedParameterName(parameterName);
		Parameter parameterDefinition = parameterValidator.getParameter(parameterName);
		
		// A missing definition is tied to the parameterName attribute. Otherwise, a non-null
		// dataType is compared with the declared type ignoring case, and a mismatch is tied to
		// parameterDataType. Passing null as dataType checks existence only.
		if(parameterDefinition == null)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
					InvalidConfigurationInfo.Severity.ERROR, 
					MessageFormat.format(MdoValidatorMessages.getString("MomsParameterValidator.parameterNotFound"), parameterName), //$NON-NLS-1$
					resolveNode(parentConfigurationNode, extensionConfiguration, stack),
					"parameterName", true)); //$NON-NLS-1$
		else if(dataType != null && !parameterDefinition.getType().equalsIgnoreCase(dataType))
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
					InvalidConfigurationInfo.Severity.ERROR, 
					MessageFormat.format(MdoValidatorMessages.getString("MdoCommandExtensionValidator.parameterTypeWrong"), parameterName, dataType), //$NON-NLS-1$
					resolveNode(parentConfigurationNode, extensionConfiguration, stack),
					"parameterDataType", true)); //$NON-NLS-1$
	}
	
	@Override
	public void validateConfiguration(Element parentConfigurationNode,
			NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, de.dorrevia.moms.configuration.model.Configuration configuration) {
		// Runs the parent's generic checks first, then rebuilds the mapping on every call, so each
		// validation uses freshly loaded names.
		super.validateConfiguration(parentConfigurationNode, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
	
		loadMappingConfiguration(parentConfigurationNode, extensionConfiguration, stack);
	}
	
	/**
	 * Final and returns null, so no subclass can supply a configuration object.
	 */
	public final Serializable getConfigurationObject() {
		return null;
	}
}
