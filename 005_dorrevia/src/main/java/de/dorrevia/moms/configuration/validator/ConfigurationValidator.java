/*
 * Validates a configuration XML document and gathers every problem it finds as an
 * InvalidConfigurationInfo entry, so one run reports all errors instead of stopping at the first.
 * The byte-array entry point parses the bytes into a DOM element and hands it to the main validate
 * method. That method wraps the node in a NodeResolver, parses it into a Configuration model, and
 * then runs fixed checks in order: timestamp format, date patterns, servers and users, stacks,
 * online eraser, split document states, splitters and document processors. Every check appends to
 * the same list and locates its error in the DOM through the resolver. A URI resolver set
 * beforehand is passed on to the stack and splitter validators, and a lazily built static map
 * pairs extension class names with validator class names.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.DOMforConfigurationParser;
import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.UriResolverConfig;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.DateParsePattern;
import de.dorrevia.moms.configuration.model.DocumentProcessorConfiguration;
import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueListsValidator;
import de.dorrevia.moms.configuration.validator.splitter.SplitterValidator;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.StackValidator;
import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.MarshalException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Validates a MOMS configuration XML file.<br>
 * All validators collect all errors and place the error information
 * into a list which will be returned to the caller.
 */
public class ConfigurationValidator {

	/**
	 * Used as the map key for the stack starter entry in
	 * getExtensionValidatorClassNameByExtensionClassName, so the key and this public constant are
	 * always the same string.
	 */
	public static final String STACKSTARTER_EXTENAION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.extensions.stackstarter.StackStarterExtension";
	/**
	 * Used as the map key for the status setter entry, so lookups by this constant always find the
	 * status setter validator name.
	 */
	public static final String STATUS_SETTER_EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension";

	/**
	 * In this class the logger is used only in the finally block of validate, to print the URL
	 * load statistics when UriResolverConfig enables that.
	 */
	private static final Log LOGGER = LogFactory.getLog("MOMS.SERVER.CONFIGURATION");
	/** The number of the version which is checked within this validator */
	private static int VERSION_NUMBER = 0;
	/**
	 * Attribute name handed to nodeResolver.resolveNode so that a bad timestamp format is reported
	 * at the timestampFormat attribute rather than at the element.
	 */
	private static final String XML_ATTR_NAME_TIMESTAMPFORMAT = "timestampFormat";
	/**
	 * Attribute name used to point each invalid date parse pattern error at the pattern attribute
	 * of its DateParsePattern element.
	 */
	private static final String XML_ATTR_NAME_DATEPARSEPATTERN = "pattern";

	public static final String XML_ATTR_NAME_EXTENSION_CLASS_NAME = "validatorClassName";
	public static final String XML_ATTR_NAME_EXTENSION_VALIDATOR_CLASS_NAME = "validatorClassName";
	public static final String XML_ELEMENT_NAME_EXTENSIONCONFIGURATION = "ExtensionConfiguration";

	/**
	 * Static lookup table from fully qualified extension class name to fully qualified validator
	 * class name; it stays null until the first lookup fills it.
	 */
	private static Map<String, String> extensionClassNameValdiatorClassNameMap;

	/**
	 * {@link URIResolver} for resolving URIs
	 */
	private URIResolver uriResolver;

	/**
	 * Holds the same string as the first key entered into the extension-to-validator map.
	 */
	public static final String EXT_CLASS_NAME_COLLECT_EXTENSION = "de.dorrevia.moms.server.stack.extension.extensions.CollectExtension";
	/**
	 * Holds the same string as the second key entered into the extension-to-validator map.
	 */
	public static final String EXT_CLASS_NAME_COLLECT_PRN_EXTENSION = "de.dorrevia.moms.server.stack.extension.extensions.CollectPRNExtension";

	/**
	 * Attribute names that checkDocumentProcessors and checkSplitDocumentStates pass to the node
	 * resolver, so each error points at the exact attribute that is missing or wrong.
	 */
	private static final String XML_ATTR_NAME_DOCPROCCONFTYPE = "documentType";
	private static final String XML_ATTR_NAME_DOCPROCCONFFACTORY = "factoryClassName";
	private static final String XML_ATTR_NAME_DOCPROCCONFINIPARAMNAME = "configurationUrlIniParameterName";
	private static final String XML_ATTR_NAME_DOCPROCCONFINISECTIONNAME = "configurationUrlIniSectionName";
	private static final String XML_ATTR_NAME_SPLITDOCUMENTSTATUSVALUE = "value";
	private static final String XML_ATTR_NAME_SPLITDOCUMENTSTATUSNAME = "name";

	/**
	 * Looks up the validator class name for an extension class name and returns only that name;
	 * nothing here loads or instantiates a class. Names without an entry, and null, give null
	 * because HashMap.get finds no mapping. Two extension names, the SqlExtension and
	 * SqlStackExtension classes, map to the same SqlStackExtensionValidator.
	 */
	public static String getExtensionValidatorClassNameByExtensionClassName(String extensionClassName) {
		// The map is filled only on the first call; later calls skip this block and reuse the same
		// static map.
		if (extensionClassNameValdiatorClassNameMap==null) {
			extensionClassNameValdiatorClassNameMap = new HashMap<String, String>();
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.CollectExtension","de.dorrevia.moms.configuration.validator.stack.CollectExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.CollectPRNExtension","de.dorrevia.moms.configuration.validator.stack.CollectPRNExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.PrintfileCoverpage","de.dorrevia.moms.configuration.validator.stack.PrintfileCoverpageValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.renderer.RendererExtension","de.dorrevia.moms.configuration.validator.stack.RendererExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension","de.dorrevia.moms.configuration.validator.stack.marking.MarkingExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.GroupValuesSaver","de.dorrevia.moms.configuration.validator.stack.GroupValuesSaverValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.DocumentGroupCoverpage","de.dorrevia.moms.configuration.validator.stack.DocumentGroupCoverpageValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.processcall.ProcessCallExtension","de.dorrevia.moms.configuration.validator.stack.processcall.ProcessCallExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.print.PrintDocumentExtension","de.dorrevia.moms.configuration.validator.stack.print.PrintDocumentExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.print.PrintCollectFileExtension","de.dorrevia.moms.configuration.validator.stack.print.PrintCollectFileExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.print.RePrintCollectPrnExtension","de.dorrevia.moms.configuration.validator.stack.print.RePrintCollectPrnExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.interpreter.InterpreterExtension","de.dorrevia.moms.configuration.validator.stack.InterpreterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.database.DbInsertExtension","de.dorrevia.moms.configuration.validator.stack.database.DbInsertExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.archive.d3.D3ArchiveExtension","de.dorrevia.moms.configuration.validator.stack.archive.d3.D3ArchiveExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.archive.saperion.SaperionArchiveExtension","de.dorrevia.moms.configuration.validator.stack.archive.saperion.SaperionArchiveExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension","de.dorrevia.moms.configuration.validator.stack.archive.BasicArchiveValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.file.xml.XmlFileExtension","de.dorrevia.moms.configuration.validator.stack.file.xml.XmlFileExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.persistenter.PersistenterExtension","de.dorrevia.moms.configuration.validator.stack.persistenter.PersistenterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.file.csv.CsvFileExtension","de.dorrevia.moms.configuration.validator.stack.file.csv.CsvFileExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.file.attribute.AttributeFileExtension","de.dorrevia.moms.configuration.validator.stack.file.attribute.AttributeFileExtensionValidator");
			// Uses the public constant instead of a literal, so callers that compare against
			// STACKSTARTER_EXTENAION_CLASS_NAME match this key exactly.
			extensionClassNameValdiatorClassNameMap.put(STACKSTARTER_EXTENAION_CLASS_NAME,"de.dorrevia.moms.configuration.validator.stack.stackstarter.StackStarterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.channelsort.ChannelSortExtension","de.dorrevia.moms.configuration.validator.stack.channelsort.ChannelSortExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.ImageExtension","de.dorrevia.moms.configuration.validator.stack.docmodifier.ImageExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.wsmq.WSMQExtension","de.dorrevia.moms.configuration.validator.stack.wsmq.WSMQExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.archive.ser.SerArchiveExtension","de.dorrevia.moms.configuration.validator.stack.archive.ser.SerArchiveExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.mdo.MdoCallExtension","de.dorrevia.moms.configuration.validator.stack.mdo.MdoCallExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.email.EmailExtension","de.dorrevia.moms.configuration.validator.stack.email.EmailExtensionConfigurationValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.ParameterSetter","de.dorrevia.moms.configuration.validator.stack.ParameterSetterValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.Calculator","de.dorrevia.moms.configuration.validator.stack.CalculatorValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.FileExtension","de.dorrevia.moms.configuration.validator.stack.FileExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.UrlResourceProvider","de.dorrevia.moms.configuration.validator.stack.UrlResourceProviderValidator");
			// This key and the next one both resolve to SqlStackExtensionValidator, so either
			// extension class name selects the same validator.
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.SqlExtension","de.dorrevia.moms.configuration.validator.sqlextension.SqlStackExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.sqlextension.SqlStackExtension","de.dorrevia.moms.configuration.validator.sqlextension.SqlStackExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.sqlextension.SqlSplitterExtension","de.dorrevia.moms.configuration.validator.sqlextension.SqlSplitterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.jsextension.JavaScriptStackExtension","de.dorrevia.moms.configuration.validator.jsextension.JavaScriptStackExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.jsextension.JavaScriptSplitterExtension","de.dorrevia.moms.configuration.validator.jsextension.JavaScriptSplitterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.FileResourceProvider","de.dorrevia.moms.configuration.validator.stack.FileResourceProviderValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension","de.dorrevia.moms.configuration.validator.stack.docmodifier.DocumentModifierExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.wsextension.WsSplitterExtension","de.dorrevia.moms.configuration.validator.wsextension.WsSplitterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.wsextension.WsStackExtension","de.dorrevia.moms.configuration.validator.wsextension.WsStackExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.MTextExtension","de.dorrevia.moms.configuration.validator.stack.MTextExtensionConfigurationValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.papersource.PaperSourceInfoStackExtension","de.dorrevia.moms.configuration.validator.papersource.PaperSourceInfoStackExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.papersource.PaperSourceInfoSplitterExtension","de.dorrevia.moms.configuration.validator.papersource.PaperSourceInfoSplitterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.papersource.PaperSourceCounterExtension","de.dorrevia.moms.configuration.validator.papersource.PaperSourceCounterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.StartNewPassExtension","de.dorrevia.moms.configuration.validator.stack.StartNewPassExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.supplement.SupplementExtension","de.dorrevia.moms.configuration.validator.stack.supplement.SupplementExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.userextension.UserStackExtension","de.dorrevia.moms.configuration.validator.userextension.UserStackExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.extension.userextension.UserSplitterExtension","de.dorrevia.moms.configuration.validator.userextension.UserSplitterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.upload.provider.FtpExtension","de.dorrevia.moms.configuration.validator.stack.upload.provider.FtpExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.upload.provider.SFTPExtension","de.dorrevia.moms.configuration.validator.stack.upload.provider.SFTPExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.email.EmailExtension2","de.dorrevia.moms.configuration.validator.stack.email.EmailExtension2ConfigurationValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.PrintResourceExtension","de.dorrevia.moms.configuration.validator.stack.PrintResourceExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.Two2Onesided","de.dorrevia.moms.configuration.validator.stack.Two2OnesidedValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.mfd.MfdAttachmentExtractor","de.dorrevia.moms.configuration.validator.stack.mfd.MfdAttachmentExtractorValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.counter.CollectionPageCounterExtension","de.dorrevia.moms.configuration.validator.stack.counter.CollectionPageCounterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.counter.DocumentPageCounterExtension","de.dorrevia.moms.configuration.validator.stack.counter.DocumentPageCounterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.counter.CollectionSheetCounterExtension","de.dorrevia.moms.configuration.validator.stack.counter.CollectionCounterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.counter.DocumentSheetCounterExtension","de.dorrevia.moms.configuration.validator.stack.counter.DocumentCounterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put(STATUS_SETTER_EXTENSION_CLASS_NAME,"de.dorrevia.moms.configuration.validator.stack.StatusSetterExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.move.FileMoveExtension","de.dorrevia.moms.configuration.validator.stack.move.FileMoveExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.rest.RestServiceExtension","de.dorrevia.moms.configuration.validator.stack.rest.RestServiceExtensionValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.daemonclient.DCPrintExtension","de.dorrevia.moms.configuration.validator.stack.daemonclient.DCPrintExtensionConfigurationValidator");
			extensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.KafkaProducerExtension","de.dorrevia.moms.configuration.validator.stack.KafkaProducerExtensionValidator");
		}
		// Returns null when no entry exists; callers must handle that case themselves, since no
		// default validator name is supplied.
		return extensionClassNameValdiatorClassNameMap.get(extensionClassName);
	}

	/**
	 * Validates a MOMS configuration DOM {@link Node}
	 * @param rootElement the root element of the configuration which will
	 * be validated.
	 * @return a list of messages which reports the errors
	 * @throws {@link ConfigurationException} if an unexpected error occurs
	 */
	public Collection<InvalidConfigurationInfo> validate(Node rootElement) throws ConfigurationException {
		// Passes true, so user-defined split document statuses are removed before validating; the
		// byte-array overload passes false instead.
		return validate(rootElement, true);
	}

	/**
	 * Validates a MOMS configuration XML file.<br>
	 * All validators collect all errors and place the error information
	 * into a list which will be returned to the caller.
	 * @param rootElement DOM {@link Node} of the configuration to validate
	 * @param removeUserDefinedSplitDocumentStatus indicate, if the user defined split document status have to be removed
	 * @return a list of messages which reports the errors
	 * @throws {@link ConfigurationException} if an unexpected error occurs
	 */
	public Collection<InvalidConfigurationInfo> validate(
			Node rootElement
			, boolean removeUserDefinedSplitDocumentStatus
	) throws ConfigurationException {
		// The statistics are a static object shared by the extension validators; resetting them
		// first makes the figures logged in the finally block cover only this call.
		AbstractExtensionConfigurationValidator.urlLoadStatistics.reset();
		if (removeUserDefinedSplitDocumentStatus) {
			// Runs only when the flag is true; with false, any user-defined statuses already
			// registered stay in place during validation.
			SplitDocumentStatus.removeUserDefinedStatus();
		}
		// Every check below appends to this single list; the list is what gets returned, and it is
		// empty when nothing was found.
		List<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		// One cache per validate call, shared by the stack validator and the splitter validator
		// below.
		ValidatorCache validatorCache = new ValidatorCache();
		try {
			ConfigurationParser configurationParser = new ConfigurationParser();
			// The resolver wraps the original root, and its updated root element is what gets
			// parsed into the model, so later resolveNode calls can map model objects and
			// attribute names back to DOM nodes for error locations.
			NodeResolver nodeResolver = new NodeResolver(rootElement);
			DOMforConfigurationParser configurationDOM = DOMforConfigurationParser.fromDOMWithoutNamespaces(nodeResolver.getUpdatedRootElement());
			// Assigns the instance field read by getConfiguration. If parsing throws, the field
			// keeps whatever an earlier call stored.
			configuration = configurationParser.loadMomsConfigurationFromDomNode(configurationDOM);
			checkTimestampFormat(configuration, invalidConfigurationInfos, nodeResolver);
			// The result is null when any pattern is invalid or the DateParser cannot be built;
			// that null is passed on unchanged to the parameter validator and to the
			// possible-value-list check.
			DateParser dateParser = checkDateParsePatterns(configuration, invalidConfigurationInfos, nodeResolver);
			// Built once with the system parameters and reused by the stack, online eraser and
			// splitter validators, which receive it as a constructor argument.
			ParameterValidatorImp parameterValidator = new ParameterValidatorImp(configuration, invalidConfigurationInfos,
					nodeResolver, dateParser, ConfigurationParser.getSystemParameters());
			PrintingParameterValidator printingParameterValidator = new PrintingParameterValidatorImp(configuration, invalidConfigurationInfos, nodeResolver);
	
			// The new object is not kept; its constructor receives the shared list and resolver,
			// so whatever it finds is recorded there. The same holds for the OnlineEraserValidator
			// and SplitterValidator lines below.
			new PreviewFormatValidator(configuration, invalidConfigurationInfos, nodeResolver);
			(new MailServerValidator()).validateMailServers(invalidConfigurationInfos, configuration.getMailServers(), nodeResolver);
			(new FtpServerValidator()).validateFTPServers(invalidConfigurationInfos, configuration, nodeResolver);
			(new KafkaServerValidator()).validateKafkaServers(invalidConfigurationInfos, configuration.getKafkaServers(), nodeResolver);
			(new FTPServerUserValidator()).validateFtpServerUsers(invalidConfigurationInfos, configuration, nodeResolver);
			(new SFTPServerUserValidator()).validateFtpServerUsers(invalidConfigurationInfos, configuration, nodeResolver);
			(new SFTPServerValidator()).validateSFTPServers(invalidConfigurationInfos, configuration, nodeResolver);
			(new AuthenticationValidator()).validateFtpServerUsers(invalidConfigurationInfos, configuration, nodeResolver);
			(new MailServerUserValidator()).validateMailServerUsers(invalidConfigurationInfos, configuration, nodeResolver);
			(new MimeTypeMappingValidator()).validateMimeTypeMappings(invalidConfigurationInfos, configuration, nodeResolver);
	
			// The returned validator becomes a constructor input for StackValidator, so value
			// lists are validated before the stacks that use them.
			PossibleValueListsValidator possibleValueListsValidator = PossibleValueListsValidator.validateLists(
					configuration.getPossibleValueLists()
					, dateParser, invalidConfigurationInfos, nodeResolver
				);
			// Must follow the parameter, printing parameter and value list validators, since all
			// three are constructor arguments; uriResolver is null here unless setURIResolver was
			// called first.
			new StackValidator(
					invalidConfigurationInfos, nodeResolver, parameterValidator, printingParameterValidator, possibleValueListsValidator
					, configuration, uriResolver, validatorCache
				).validateAllStacks(configuration);
			new OnlineEraserValidator(invalidConfigurationInfos, nodeResolver, parameterValidator, configuration);
			// Split document states are checked after the stacks and before the splitters, in the
			// order the errors appear in the list.
			checkSplitDocumentStates(invalidConfigurationInfos, nodeResolver, configuration);

			new SplitterValidator(
					invalidConfigurationInfos, nodeResolver, parameterValidator, configuration, uriResolver, validatorCache);
			checkDocumentProcessors(invalidConfigurationInfos, nodeResolver, configuration);
			// Reached only if no check threw; entries of any severity may be present.
			return invalidConfigurationInfos;
		}
		catch (ConfigurationException e) {
			// A ConfigurationException whose cause chain contains a MarshalException becomes one
			// ERROR entry added to the errors collected so far, and that list is returned; any
			// other ConfigurationException is rethrown unchanged.
			if (createInvalidConfigurationInfoFromMarshalException(e, invalidConfigurationInfos, rootElement)) {
				return invalidConfigurationInfos;
			}
			throw e;
		}
		catch (Exception e) {
			// Any other exception, runtime exceptions included, is wrapped so callers deal with
			// ConfigurationException only.
			throw new ConfigurationException(e);
		}
		finally {
			// Runs on success, on the early return and on every thrown exception, so the
			// statistics get logged whenever logging is enabled.
			if (UriResolverConfig.getInstance().logUrlLoadStatistics) {
				LOGGER.info(AbstractExtensionConfigurationValidator.urlLoadStatistics.toString());
			}
		}
	}

	/**
	 * Same as the four-argument version with an empty parentInfo string.
	 */
	public static boolean createInvalidConfigurationInfoFromMarshalException(
			Throwable e
			, Collection<InvalidConfigurationInfo> invalidConfigurationInfos
			, Node rootElement) {
		return createInvalidConfigurationInfoFromMarshalException(e, invalidConfigurationInfos, rootElement, "");
	}

	/**
	 * Finds the throwable whose direct cause is a MarshalException and returns false if there is
	 * none, so the caller rethrows. Otherwise it builds one message from every cause below that
	 * throwable and adds a single ERROR entry located at rootElement. For example, a
	 * ConfigurationException caused by MarshalException "bad tag", which is caused by SAXException
	 * "bad tag", yields "MarshalException: bad tag: SAXException".
	 */
	public static boolean createInvalidConfigurationInfoFromMarshalException(
			Throwable e
			, Collection<InvalidConfigurationInfo> invalidConfigurationInfos
			, Node rootElement
			, String parentInfo
		) {

		// From here on, e is the wrapper just above the MarshalException; the wrapper's own
		// message is not part of the text built below.
		e = findMarshalExceptionParent(e);
		if (e==null) {
			return false;
		}
		
		StringBuilder causeChain = new StringBuilder();
		Throwable current = e;
		String lastMessage = null;
		// Walks down the cause chain and stops when there is no further cause or a throwable names
		// itself as its cause, which would otherwise loop forever.
		while (current.getCause()!=null && current.getCause()!=current) {
			current = current.getCause();
			String msg = current.getLocalizedMessage();
			// Prints a message only if it is present and differs from the last printed one, so
			// wrapping exceptions that repeat their cause's text show just their class name.
			if (msg!=null && !msg.equals(lastMessage)) {
				causeChain.append((causeChain.length()>0?": ":"") + current.getClass().getSimpleName() + ": " +msg);
			} else {
				causeChain.append((causeChain.length()>0?": ":"") + current.getClass().getSimpleName());
			}
			// A null message leaves lastMessage unchanged, so for causes A "x" then B with no
			// message then C "x", C is still printed without its repeated text.
			if (msg!=null) {
				lastMessage = msg;
			}
		}
		
		// The location is the whole rootElement, because a MarshalException carries no link to a
		// node the resolver could find.
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(
				parentInfo 
				, InvalidConfigurationInfo.Severity.ERROR
				, causeChain.toString() 
				, rootElement
			));
		return true;
	}

	/**
	 * Starts at e itself and returns the first throwable whose direct cause is a MarshalException.
	 * For e caused by M, a MarshalException, it returns e. It returns null when the chain has no
	 * MarshalException below e, including when e is itself the only MarshalException.
	 */
	private static Throwable findMarshalExceptionParent(Throwable e) {
		Throwable current = e;
		while (current.getCause()!=null && current.getCause()!=current) {
			if (current.getCause() instanceof MarshalException) {
				return current;
			}
			current = current.getCause();
		}
		return null;
	}

	/**
	 * Validates a MOMS configuration XML file.<br>
	 * All validators collect all errors and place the error information
	 * into a list which will be returned to the caller.
	 * @param configurationXML a byte array which must contain the XML document which will
	 * be validated.
	 * @return a list of messages which reports the errors
	 * @throws {@link ConfigurationException} if an unexpected error occurs
	 */
	public Collection<InvalidConfigurationInfo> validate(byte[] configurationXML) throws ConfigurationException {
		// Parsing happens before validate's try block, so any exception thrown here propagates
		// directly and never becomes an info entry.
		InputStream in = new ByteArrayInputStream(configurationXML);
		Element element = ConfigurationParser.getConfigurationAsElement(in);
		// Passes false, so user-defined split document statuses stay registered, unlike the
		// Node-only overload.
		return validate(element, false);
	}

	/**
	 * For each document processor, the type and the factory class name must be non-empty, and the
	 * ini section name and ini parameter name must be both set or both empty. For example, section
	 * "Main" with an empty parameter name gives one error located at the parameter name attribute.
	 * A null or empty list adds nothing.
	 */
	private void checkDocumentProcessors(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			NodeResolver nodeResolver, Configuration configuration) {

		// Returning here avoids iterating a null collection; an empty one would add nothing
		// anyway.
		if (configuration.getDocumentProcessorConfigurations()==null || configuration.getDocumentProcessorConfigurations().size()==0) {
			return;
		}
		for (DocumentProcessorConfiguration documentProcessorConfiguration : configuration.getDocumentProcessorConfigurations()) {
			if (documentProcessorConfiguration.getType()==null || documentProcessorConfiguration.getType().equals("")) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, Messages.getString("ConfigurationValidator.documentProcessorConfigurationTypNotSet")
						, nodeResolver.resolveNode(documentProcessorConfiguration, XML_ATTR_NAME_DOCPROCCONFTYPE)
					));
			}
			if (documentProcessorConfiguration.getDocumentProcessorFactoryClassName()==null || documentProcessorConfiguration.getDocumentProcessorFactoryClassName().equals("")) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, Messages.getString("ConfigurationValidator.documentProcessorConfigurationFactoryClassNameNotSet")
						, nodeResolver.resolveNode(documentProcessorConfiguration, XML_ATTR_NAME_DOCPROCCONFFACTORY)
					));
			}
			// A section name without a parameter name is reported at the parameter name attribute,
			// since that is the value that is missing.
			if (documentProcessorConfiguration.getDocumentProcessorFactoryConfigurationUrlIniParameterSectionName()!=null
					&& !documentProcessorConfiguration.getDocumentProcessorFactoryConfigurationUrlIniParameterSectionName().equals("")
					&& ( documentProcessorConfiguration.getDocumentProcessorFactoryConfigurationUrlIniParameterName()==null
							|| documentProcessorConfiguration.getDocumentProcessorFactoryConfigurationUrlIniParameterName().equals("")
						)
			) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, Messages.getString("ConfigurationValidator.documentProcessorConfigurationIniParameterNameNotSet")
						, nodeResolver.resolveNode(documentProcessorConfiguration, XML_ATTR_NAME_DOCPROCCONFINIPARAMNAME)
					));
			}
			// The mirror case: a parameter name without a section name is reported at the section
			// name attribute.
			if (documentProcessorConfiguration.getDocumentProcessorFactoryConfigurationUrlIniParameterName()!=null
					&& !documentProcessorConfiguration.getDocumentProcessorFactoryConfigurationUrlIniParameterName().equals("")
					&& ( documentProcessorConfiguration.getDocumentProcessorFactoryConfigurationUrlIniParameterSectionName()==null
							|| documentProcessorConfiguration.getDocumentProcessorFactoryConfigurationUrlIniParameterSectionName().equals("")
						)
			) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, Messages.getString("ConfigurationValidator.documentProcessorConfigurationIniSectionNameNotSet")
						, nodeResolver.resolveNode(documentProcessorConfiguration, XML_ATTR_NAME_DOCPROCCONFINISECTIONNAME)
					));
			}
			
		}
	}

	/**
	 * Tests the configured timestamp format by building a SimpleDateFormat, which throws
	 * IllegalArgumentException for a bad pattern. A null format makes that constructor throw
	 * NullPointerException instead, which is not caught here and becomes a ConfigurationException
	 * in validate's generic catch.
	 */
	private void checkTimestampFormat(Configuration configuration,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver) {

		try {
			// The formatter is built only to test the pattern and is then discarded.
			new SimpleDateFormat(configuration.getTimestampFormat());
		}
		catch (IllegalArgumentException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					null
					, InvalidConfigurationInfo.Severity.ERROR
					, MessageFormat.format(Messages.getString("ConfigurationValidator.invalidTimestampFormat"), configuration.getTimestampFormat())
					, nodeResolver.resolveNode(configuration, XML_ATTR_NAME_TIMESTAMPFORMAT)
				));
		}
	}

	/**
	 * Checks every date parse pattern and reports each invalid one. Only when all of them are
	 * valid does it try to build a DateParser from the configuration; otherwise it returns null.
	 * For example, patterns "yyyy-MM-dd" and "qq" give one error, because q is not a pattern
	 * letter, and a null result. A ConfigurationException from the DateParser constructor also
	 * yields null but adds no entry.
	 */
	public static DateParser checkDateParsePatterns(
			Configuration configuration,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver) {

		// A flag rather than an early return, so that every bad pattern gets its own entry before
		// null is returned.
		boolean invalidDateParsePattern = false;
		for (DateParsePattern dateParsePattern : configuration.getDateParsePatterns()) {
			try {
				new SimpleDateFormat(dateParsePattern.getPattern());
			}
			catch (IllegalArgumentException e) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, MessageFormat.format(Messages.getString("ConfigurationValidator.invalidDateParsePatternFormat"), dateParsePattern.getPattern())
						, nodeResolver.resolveNode(dateParsePattern, XML_ATTR_NAME_DATEPARSEPATTERN)
					));
				invalidDateParsePattern = true;
			}
		}
		if (invalidDateParsePattern) {
			return null;
		}
		// Reached only when every pattern compiled; a failure here is swallowed and shows up to
		// callers only as a null parser.
		try {
			return new DateParser(configuration);
		}
		catch (ConfigurationException e) {
			return null;
		}
	}

	/**
	 * Checks each user-defined split document status. The value must be at least 100 and not
	 * repeat an earlier accepted value. The name must be non-empty, unique, not one of the
	 * predefined status names, and not made only of digits. A null or empty list adds nothing.
	 */
	private void checkSplitDocumentStates(
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver, Configuration configuration) {

		if (configuration.getSplitDocumentStates()==null || configuration.getSplitDocumentStates().size()==0) {
			return;
		}
		// Hold only values and names that passed every check, so a duplicate is reported against
		// the first valid occurrence.
		Set<Integer> values = new HashSet<Integer>();
		Set<String> names = new HashSet<String>();
		Set<String> predifnedNames = new HashSet<String>();
		// The reserved names are the toString forms of the runtime SplitDocumentStatus constants
		// in SPLIT_DOCUMENT_STATES.
		for (SplitDocumentStatus predefinedSplitDocumentsStatus : SplitDocumentStatus.SPLIT_DOCUMENT_STATES) {
			predifnedNames.add(predefinedSplitDocumentsStatus.toString());
		}
		// Uses the configuration model class of the same simple name, which differs from the
		// runtime SplitDocumentStatus imported at the top.
		for (de.dorrevia.moms.configuration.model.SplitDocumentStatus splitDocumentStatus : configuration.getSplitDocumentStates()) {
			// The lowest allowed value is 100: 99 is an error and 100 is accepted. Rejected values
			// are not recorded, so two entries with value 50 each get the below-range error and
			// neither gets a duplicate error.
			if (splitDocumentStatus.getValue()<100) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, Messages.getString("ConfigurationValidator.invalidSplitDocumentStatusValue")
						, nodeResolver.resolveNode(splitDocumentStatus, XML_ATTR_NAME_SPLITDOCUMENTSTATUSVALUE)
					));
			}
			else {
				Integer value = new Integer(splitDocumentStatus.getValue());
				// For values 150, 150, 200, the second 150 gets a duplicate-value error and 200 is
				// accepted.
				if (values.contains(value)) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							null
							, InvalidConfigurationInfo.Severity.ERROR
							, MessageFormat.format(Messages.getString("ConfigurationValidator.duplicateSplitDocumentStatusValue"), splitDocumentStatus.getName(), splitDocumentStatus.getValue())
							, nodeResolver.resolveNode(splitDocumentStatus, XML_ATTR_NAME_SPLITDOCUMENTSTATUSVALUE)
						));
				}
				else {
					values.add(value);
				}
			}
			// The name checks form an else-if chain, so each status gets at most one name error:
			// the first one that applies.
			if (splitDocumentStatus.getName()==null || splitDocumentStatus.getName().equals("")) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, MessageFormat.format(Messages.getString("ConfigurationValidator.splitDocumentStatusNameNotSet"), splitDocumentStatus.getName(), splitDocumentStatus.getValue())
						, nodeResolver.resolveNode(splitDocumentStatus, XML_ATTR_NAME_SPLITDOCUMENTSTATUSNAME)
					));
			}
			else if (names.contains(splitDocumentStatus.getName())) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, MessageFormat.format(Messages.getString("ConfigurationValidator.duplicateSplitDocumentStatusName"), splitDocumentStatus.getName())
						, nodeResolver.resolveNode(splitDocumentStatus, XML_ATTR_NAME_SPLITDOCUMENTSTATUSNAME)
					));
			}
			else if (predifnedNames.contains(splitDocumentStatus.getName())) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, MessageFormat.format(Messages.getString("ConfigurationValidator.splitDocumentStatusNameIsPredifined"), splitDocumentStatus.getName())
						, nodeResolver.resolveNode(splitDocumentStatus, XML_ATTR_NAME_SPLITDOCUMENTSTATUSNAME)
					));
			}
			else if (splitDocumentStatus.getName().matches("[0-9]*")) {
				// matches requires the whole name to be digits. The empty name was caught earlier,
				// so "42" is rejected here while "A42" passes.
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null
						, InvalidConfigurationInfo.Severity.ERROR
						, MessageFormat.format(Messages.getString("ConfigurationValidator.splitDocumentStatusNameIsNumeric"), splitDocumentStatus.getName())
						, nodeResolver.resolveNode(splitDocumentStatus, XML_ATTR_NAME_SPLITDOCUMENTSTATUSNAME)
					));
			}
			else {
				// Only names that passed every check are recorded, so if "X" appears twice, only
				// the second one is reported as a duplicate.
				names.add(splitDocumentStatus.getName());
			}
		}
	}

	/**
	 * The stored resolver is passed to StackValidator and SplitterValidator on later validate
	 * calls; until this is called it is null.
	 */
	public void setURIResolver(URIResolver resolver) {
		uriResolver = resolver;
	}

	/**
	 * Returns the static VERSION_NUMBER, which is initialised to 0 and never assigned anywhere in
	 * this class.
	 */
	public static int getVersionNumber() {
		return VERSION_NUMBER;
	}

	/**
	 * Written by validate just after parsing; null until a parse on this instance succeeds.
	 */
	private Configuration configuration;
	/**
	 * @return the 'configuration' attribute
	 */
	public Configuration getConfiguration() {
		// Returns the model from the most recent successful parse on this instance, even if that
		// run later reported errors or threw.
		return configuration;
	}
	
}
