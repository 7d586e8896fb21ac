package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.model.Configuration;
import de.dorrevia.moms.mdo.configuration.model.document.DocumentMasterData;
import de.dorrevia.moms.mdo.configuration.model.document.DocumentType;
import de.dorrevia.moms.mdo.configuration.model.document.EnvelopeNominee;
import de.dorrevia.moms.mdo.configuration.model.document.PaperType;
import de.dorrevia.moms.mdo.configuration.model.system.CommonPaperTypeMapping;
import de.dorrevia.moms.mdo.configuration.model.system.EnclosureColumnDefinition;
import de.dorrevia.moms.mdo.configuration.model.system.EnclosureColumnDefinitions;
import de.dorrevia.moms.mdo.configuration.model.system.PaperTypeMapping;
import de.dorrevia.moms.mdo.configuration.model.system.PaperTypeMappings;
import de.dorrevia.moms.mdo.configuration.model.system.SystemMasterData;
import de.dorrevia.moms.mdo.configuration.model.system.Version;
import de.dorrevia.moms.mdo.configuration.model.system.VersionObjectType;
import de.dorrevia.moms.mdo.configuration.validator.utils.DocumentTypeNameComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.FoldFactorNameComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.PaperTypeNameComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.ValidationUtils;
import de.dorrevia.moms.mdo.util.StringList;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;

/**
 * The class responsible for the validation of the system master data in the M/OMS Customer configuration.
 */
public class SystemMasterDataValidator
{
	/**
	 * These are the accepted object names for B2B config versions. checkVersion compares them
	 * ignoring case.
	 */
	private static final StringList POSSIBLE_B2B_CONFIG_VALUES = new StringList(new String[] {
					"B2BAMProtocolVersion",
					"B2BAMSchemaVersion",
					"B2BAuthentication",
					"B2BCertificationDate",
					"B2BCodeTableVersion",
					"B2BMsgHeaderPassword",
					"B2BMsgHeaderUser",
					"B2BOrderManagementType",
					"B2BTestCase",
					"B2BProxyHost",
					"B2BProxyPort",
					"B2BConnectionTimeout",
					"B2BSocketTimeout",
					"B2BWebServiceUrl",
					"B2BWebServicePort",
					"B2BSoapAction",
					"B2BSoapHeader",
					"B2BSOAPHEADERCERTUSR",
					"B2BSOAPHEADERCERTPWD",
					"B2BSOAPHEADERPRODUSR",
					"B2BSOAPHEADERPRODPWD"
	});

	private final Log logger;

	private DocumentTypeNameComparator documentTypeNameComparator;

	private FoldFactorNameComparator foldFactorNameComparator;

	private PaperTypeNameComparator paperTypeNameComparator;

	public SystemMasterDataValidator(Log logger) throws ConfigurationException
	{
		try
		{
			// A null logger falls back to the named configuration logger. Any failure while
			// obtaining it is rethrown as ConfigurationException.
			if (logger == null)
			{
				this.logger = LogFactory.getLog("MDO.SERVER.CONFIGURATION");
			}
			else
			{
				this.logger = logger;
			}
		}
		catch (Exception exc)
		{
			throw new ConfigurationException("Couldn't create logger: " + exc.getMessage(), exc);
		}

		// These comparators are used in the name lookups for document types, fold factors and
		// paper types.
		this.documentTypeNameComparator = new DocumentTypeNameComparator();
		this.foldFactorNameComparator = new FoldFactorNameComparator();
		this.paperTypeNameComparator = new PaperTypeNameComparator();
	}

	/**
	 * Validates the given paper type.
	 * 
	 * @param errors
	 *            The list of errors. New errors will be added to this list.
	 * @param nodeResolver
	 *            The {@link NodeResolver}.
	 * @param paperTypes
	 *            The list of paper types.
	 * @param paperType
	 *            The paper type to validate.
	 * @param object
	 *            The object (used as path spec.) which contains the paper type which shall be validated.
	 */
	private void checkPaperType(Collection<InvalidConfigurationInfo> errors, NodeResolver nodeResolver, List<PaperType> paperTypes,
					String paperType, Object object)
	{
		// An unknown physical paper is an error attached to the "physicalPaper" attribute of the
		// mapping passed as object.
		if (!ValidationUtils.containsObjectWithGivenName(paperTypes, paperType, this.paperTypeNameComparator))
		{
			errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("SystemMasterDataValidator.unknownPaperType", paperType),
							nodeResolver.resolveNode(object, "physicalPaper"), "physicalPaper", true));
		}
	}

	/**
	 * Validates the given document type mapping.
	 * 
	 * @param errors
	 *            The list of errors. New errors will be added to this list.
	 * @param nodeResolver
	 *            The {@link NodeResolver}.
	 * @param documentTypes
	 *            The list of document types.
	 * @param paperTypes
	 *            The list of paper types.
	 * @param paperTypeMapping
	 *            The paper type mapping to validate.
	 */
	private void checkDocumentType(Collection<InvalidConfigurationInfo> errors, NodeResolver nodeResolver,
					List<DocumentType> documentTypes, List<PaperType> paperTypes, PaperTypeMapping paperTypeMapping)
	{
		// we already checked if the physical paper is acutal defined in the paper type list ...
		String documentTypeName = paperTypeMapping.getDocumentType();
		String physicalPaperName = paperTypeMapping.getPhysicalPaper();
		if (!ValidationUtils.containsObjectWithGivenName(documentTypes, documentTypeName, this.documentTypeNameComparator))
		{
			errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("SystemMasterDataValidator.unknownDocumentType", documentTypeName),
							nodeResolver.resolveNode(paperTypeMapping, "documentType"), "documentType", true));
		}
		else
		{
			// okay, document type is known.
			// now we will check if the paper type has defined fold factor(s) which meet the needs
			// which are defined by the envelope nominee(s) of the document type ...
			PaperType paperType = ValidationUtils.getObjectWithGivenName(paperTypes, physicalPaperName, this.paperTypeNameComparator);
			// An unknown physical paper has already been reported by checkPaperType, so the fold
			// factor check is skipped instead of adding a second message.
			if (paperType == null)
			{
				// there are other checks...
				return;
			}

			// This branch is only reached when the name was found with the same comparator.
			DocumentType docType = ValidationUtils.getObjectWithGivenName(documentTypes, documentTypeName,
							this.documentTypeNameComparator);
			List<EnvelopeNominee> envelopeNominees = docType.getEnvelopeNominee();
			if (envelopeNominees != null)
			{
				List foldFactors = paperType.getPaperFoldFactor();
				for (EnvelopeNominee nominee : envelopeNominees)
				{
					// Each envelope nominee of the document type needs a fold factor of the same
					// name on the physical paper. A missing one is only a warning.
					if (!ValidationUtils.containsObjectWithGivenName(foldFactors, nominee.getEnvelopeType(), this.foldFactorNameComparator))
					{
						InvalidConfigurationInfo error = new InvalidConfigurationInfo(
										InvalidConfigurationInfo.Severity.WARNING,
										Messages.getString("SystemMasterDataValidator.missingPaperFoldFactor4EnvelopeNominee",
														nominee.getEnvelopeType(), documentTypeName, paperTypeMapping.getLogicalPaper(),
														physicalPaperName),
										nodeResolver.resolveNode(nominee, true), "envelopeType", true);
						errors.add(error);
					}
				}
			}
		}
	}

	/**
	 * Validates the enclosure column definitions, if any.
	 * 
	 * @param errors
	 *            A given list of errors where issues are collected
	 * @param nodeResolver
	 *            The {@link NodeResolver}.
	 * @param enclosureColumnDefinitions
	 *            The enclosure column definitions to validate, may be null.
	 */
	private void checkEnclosueColumnDefinitions(Collection<InvalidConfigurationInfo> errors, NodeResolver nodeResolver,
					EnclosureColumnDefinitions enclosureColumnDefinitions)
	{
		// Without enclosure column definitions there is nothing to validate.
		if (null == enclosureColumnDefinitions)
		{
			return;
		}
		String setColumn = enclosureColumnDefinitions.getEnclosureSetColumn();
		// Once definitions exist, the enclosure set column is required. A null or empty value is
		// an error.
		if (setColumn == null || setColumn.isEmpty())
		{
			errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("SystemMasterDataValidator.missingEnclosureSetColumn"),
							nodeResolver.resolveNode(enclosureColumnDefinitions, "enclosureSetColumn"), "enclosureSetColumn", true));
		}

		StringList colNames = new StringList();
		List<EnclosureColumnDefinition> columnDefinitions = enclosureColumnDefinitions.getEnclosureColumnDefinition();
		for (EnclosureColumnDefinition enclosureColumnDefinition : columnDefinitions)
		{
			String column = enclosureColumnDefinition.getEnclosureColumn();
			if (column == null || column.isEmpty())
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("SystemMasterDataValidator.EnclosureColumnDefinition.missingEnclosureColumn"),
								nodeResolver.resolveNode(enclosureColumnDefinition, "enclosureColumn"), "enclosureColumn", true));
			}
			else
			{
				// The first occurrence of a column name is recorded. Every later one is reported
				// as a duplicate.
				if (colNames.contains(column))
				{
					errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString(
													"SystemMasterDataValidator.EnclosureColumnDefinition.duplicateEnclosureColumn",
													column),
									nodeResolver.resolveNode(enclosureColumnDefinition, "enclosureColumn"), "enclosureColumn", true));
				}
				else
				{
					colNames.add(column);
				}
			}

			String used = enclosureColumnDefinition.getValue4Used();
			if (used == null || used.isEmpty())
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("SystemMasterDataValidator.EnclosureColumnDefinition.missingValue4Used"),
								nodeResolver.resolveNode(enclosureColumnDefinition, "value4Used"), "value4Used", true));
			}

			String notUsed = enclosureColumnDefinition.getValue4NotUsed();
			if (notUsed == null || notUsed.isEmpty())
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("SystemMasterDataValidator.EnclosureColumnDefinition.missingValue4NotUsed"),
								nodeResolver.resolveNode(enclosureColumnDefinition, "value4NotUsed"), "value4NotUsed", true));
			}
			else
			{
				// notUsed must differ from used. An empty used value cannot match, because notUsed
				// is non-empty here.
				if (used != null && notUsed.equals(enclosureColumnDefinition.getValue4Used()))

				{
					errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString(
													"SystemMasterDataValidator.EnclosureColumnDefinition.duplicateValue4Used",
													notUsed),
									nodeResolver.resolveNode(enclosureColumnDefinition, "value4NotUsed"), "value4NotUsed", true));
				}
			}
			String optional = enclosureColumnDefinition.getValue4Optional(); // may be null
			if (optional != null)
			{
				boolean cased1 = optional.equals(enclosureColumnDefinition.getValue4Used());
				boolean cased2 = optional.equals(enclosureColumnDefinition.getValue4NotUsed());
				// The else-if reports an optional value at most once, even when used and notUsed
				// are also equal.
				if (cased1)
				{
					InvalidConfigurationInfo ic = new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString(
													"SystemMasterDataValidator.EnclosureColumnDefinition.duplicateValue4Used",
													optional),
									nodeResolver.resolveNode(enclosureColumnDefinition, "value4Optional"));
					errors.add(ic);
				}
				else if (cased2)
				{
					InvalidConfigurationInfo ic = new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString(
													"SystemMasterDataValidator.EnclosureColumnDefinition.duplicateValue4NotUsed",
													optional),
									nodeResolver.resolveNode(enclosureColumnDefinition, "value4Optional"));
					errors.add(ic);
				}
			}
		}
	}

	/**
	 * Check versioned parameters
	 * 
	 * @param errors
	 *            List of all errors found
	 * 
	 * @param nodeResolver
	 *            The {@link NodeResolver}.
	 * 
	 * @param systemMasterData
	 *            The system master data
	 */
	protected void checkVersions(Collection<InvalidConfigurationInfo> errors, NodeResolver nodeResolver,
					SystemMasterData systemMasterData)
					throws ConfigurationException
	{
		logger.debug("\tValidate versions");

		StringList keys = new StringList();

		// Mapping from real objects to the versions mapped onto them
		Map<String, List<Version>> versionsByRealObject = new HashMap<>();

		final List<Version> soapHeaderVersions = new ArrayList<>();
		// This evaluates to "B2BSOAPHEADER". Object names are upper-cased before the startsWith
		// test, so names written in any case are collected. The lookups in
		// checkSOAPHeaderUsersAndPasswords also use upper-case names.
		final String soapHeaderPrefix = "B2BSoapHeader".toUpperCase();
		for (Version version : systemMasterData.getVersions())
		{
			checkVersion(errors, nodeResolver, keys, version, versionsByRealObject);
			// A null validFrom must be excluded here because getVersionsEffectiveAtDate
			// dereferences it without a check. checkVersion has already reported the missing
			// validFrom as an error. The null objectName test keeps null keys out of the TreeMap,
			// which would throw on them.
			if (version.getObjectType() == VersionObjectType.B_2_BCONFIG && version.getObjectName() != null
							&& version.getValidFrom() != null && version.getObjectName().toUpperCase().startsWith(soapHeaderPrefix))
			{
				soapHeaderVersions.add(version);
			}
		}

		checkSOAPHeaderUsersAndPasswords(errors, nodeResolver, soapHeaderVersions);
	}

	/**
	 * <pre>
	 * B2B SOAP HEADER USERS AND PASSWORDS
	 * 
	 * Check combinations of user and password. If there is neither a type "B2BSoapHeader" 
	 * nor one of the parameters "B2BSOAPHEADERCERTPWD" and "B2BSOAPHEADERPRODPWD" available,
	 * nothing is done here.
	 * 
	 * UC#1: If only one parameter of "B2BSOAPHEADERCERTPWD" and "B2BSOAPHEADERCERTUSR" is available 
	 * we have a real problem, because both parameters are always needed as pair.
	 * 
	 * UC#2: If only one parameter of "B2BSOAPHEADERPRODPWD" and "B2BSOAPHEADERPRODUSR" is available 
	 * we have a real problem, because both parameters are always needed as pair.
	 * 
	 * IF "B2BSoapHeader" is TRUE AND
	 * UC#1 and/or UC#2 is TRUE THEN an error is reported, otherwise only a warning.
	 * 
	 * </pre>
	 * 
	 * @param errors
	 *            List of all errors found
	 * 
	 * @param nodeResolver
	 *            The {@link NodeResolver}.
	 * 
	 * @param soapHeaderVersions
	 *            The B2B config versions whose names start with "B2BSOAPHEADER"
	 */
	protected void checkSOAPHeaderUsersAndPasswords(Collection<InvalidConfigurationInfo> errors, NodeResolver nodeResolver,
					List<Version> soapHeaderVersions)
	{
		// The result depends on the moment of validation. Versions whose validFrom lies in the
		// future are ignored, so the same configuration can pass today and fail once such a
		// version takes effect.
		Map<String, Version> versionsByObjectNameEffectiveAtNow = getVersionsEffectiveAtDate(Instant.now(), soapHeaderVersions);

		Version version = versionsByObjectNameEffectiveAtNow.get("B2BSoapHeader".toUpperCase());
		InvalidConfigurationInfo.Severity severityB2BHeader = InvalidConfigurationInfo.Severity.WARNING;
		// Boolean.valueOf(String) is true only for "true", ignoring case. Any other value,
		// including null, keeps the severity at WARNING.
		if (null != version && Boolean.valueOf(version.getRealObject()))
		{
			/* the errors are ERRORs only if B2BSoapHeader=TRUE, otherwise they are WARNings */
			severityB2BHeader = InvalidConfigurationInfo.Severity.ERROR;
		}

		final Version certPWD = versionsByObjectNameEffectiveAtNow.get("B2BSOAPHEADERCERTPWD");
		final Version certUSR = versionsByObjectNameEffectiveAtNow.get("B2BSOAPHEADERCERTUSR");

		// UC#1
		if ((certUSR == null && certPWD != null) || (certUSR != null && certPWD == null))
		{
			// pattern for Messages.getString(...)
			final String key = certUSR == null ? "SystemMasterDataValidator.versionSoapHeaderNoUserDefined"
							: "SystemMasterDataValidator.versionSoapHeaderNoPasswordDefined";
			final String errorMsg = Messages.getString(key);
			// The message is attached to whichever member of the pair exists.
			final Version version2 = certUSR == null ? certPWD : certUSR;

			errors.add(new InvalidConfigurationInfo(severityB2BHeader, errorMsg, nodeResolver.resolveNode(version2, "objectName"),
							"objectName", true));
		}
		// The decoded value is discarded. The call only checks that the stored password can be
		// decoded, and any exception is reported with the same severity as the pair check.
		if (certPWD != null && certPWD.getRealObject() != null)
		{
			try
			{
				PasswordEncryptor.decode(certPWD.getRealObject());
			}
			catch (Exception e)
			{
				errors.add(new InvalidConfigurationInfo(severityB2BHeader,
								Messages.getString("SystemMasterDataValidator.versionPasswordDecodingError",
												certPWD.getRealObject(), e.toString()),
								nodeResolver.resolveNode(certPWD, "realObject"), "realObject", true));
			}
		}

		final Version prodPWD = versionsByObjectNameEffectiveAtNow.get("B2BSOAPHEADERPRODPWD");
		final Version prodUSR = versionsByObjectNameEffectiveAtNow.get("B2BSOAPHEADERPRODUSR");

		// UC#2
		if ((prodUSR == null && prodPWD != null) || (prodUSR != null && prodPWD == null))
		{
			final Version version2 = prodUSR == null ? prodPWD : prodUSR;
			Object[] arguments = new Object[] {
							// pattern for Messages.getString(...)
							prodUSR == null ? "SystemMasterDataValidator.versionSoapHeaderNoUserDefined"
											: "SystemMasterDataValidator.versionSoapHeaderNoPasswordDefined" };
			// The key is built the same way as for the certificate pair in UC#1.
			String errorMsg = Messages.getString((String) arguments[0]);
			errors.add(new InvalidConfigurationInfo(severityB2BHeader, errorMsg, nodeResolver.resolveNode(version2, "objectName"),
							"objectName", true));
		}
		if (prodPWD != null && prodPWD.getRealObject() != null)
		{
			try
			{
				PasswordEncryptor.decode(prodPWD.getRealObject());
			}
			catch (Exception e)
			{
				errors.add(new InvalidConfigurationInfo(severityB2BHeader,
								Messages.getString("SystemMasterDataValidator.versionPasswordDecodingError",
												prodPWD.getRealObject(), e.toString()),
								nodeResolver.resolveNode(prodPWD, "realObject"), "realObject", true));
			}
		}
	}

	/**
	 * Only versions valid up to the given instant are taken into account; per object name the latest of them is kept.
	 */
	private Map<String, Version> getVersionsEffectiveAtDate(Instant today, List<Version> soapHeaderVersions)
	{
		// The map only holds versions already filtered by checkVersions, so every key is a
		// non-null name starting with the upper-case prefix.
		final Map<String, Version> map = new TreeMap<>();

		for (Version version : soapHeaderVersions)
		{
			// Conversion to Instant lets versions written with different time zones be compared by
			// the actual moment.
			final Instant validFrom = version.getValidFrom().toGregorianCalendar().toInstant();
			if (validFrom.isAfter(today))
			{
				continue;
			}

			final String objectName = version.getObjectName().toUpperCase();
			final Version existingVersion = map.get(objectName);
			// On equal validFrom instants the later entry in the list replaces the earlier one.
			// Example: with t1 < t2 <= now < t3, t3 was already skipped above, and t2 replaces t1.
			if (existingVersion != null &&
							validFrom.isBefore(existingVersion.getValidFrom().toGregorianCalendar().toInstant()))
			{
				continue;
			}

			map.put(objectName, version);
		}

		return map;
	}

	/**
	 * Check whether the given {@link Version} has errors.
	 * 
	 * @param errors
	 *            List of all errors found
	 * @param nodeResolver
	 *            The {@link NodeResolver}.
	 * @param keys
	 *            The {@link StringList} that contains the keys of all versions already found.
	 * @param version
	 *            The {@link Version} to check.
	 * @param versionsByRealObject
	 *            The versions already found, grouped by their real object.
	 */
	protected void checkVersion(Collection<InvalidConfigurationInfo> errors, NodeResolver nodeResolver, StringList keys,
					Version version, Map<String, List<Version>> versionsByRealObject)
	{
		VersionObjectType objectType = version.getObjectType();
		String valueOfObjectType = null;

		this.logger.debug("\t\t" + objectType + "|" + version.getObjectName() + "|" + version.getRealObject());

		// With no objectType, valueOfObjectType stays null, so the uniqueness and DOCCOLUMN checks
		// below are skipped for this version.
		if (objectType == null)
		{
			String[] possibleValues = new String[] {
							VersionObjectType.USEREXIT.value(),
							VersionObjectType.DOCCOLUMN.value(),
							VersionObjectType.B_2_BCONFIG.value()
			};
			errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("ConfigurationValidator.requiredAttributePredefinedValues", "objectType",
											Arrays.toString(possibleValues)),
							nodeResolver.resolveNode(version, "objectType"), "objectType", true));
		}
		else
		{
			valueOfObjectType = objectType.value();
			if (StringUtils.isEmpty(valueOfObjectType))
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("ConfigurationValidator.invalidValue", "objectType"),
								nodeResolver.resolveNode(version, "objectType"), "objectType", true));
			}
		}
		String objectName = version.getObjectName();
		if (objectName == null)
		{
			errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("ConfigurationValidator.requiredAttribute", "objectName"),
							nodeResolver.resolveNode(version, "objectName"), "objectName", true));
		}
		else
		{
			if (objectType != null && objectType.equals(VersionObjectType.B_2_BCONFIG))
			{
				// B2B config names are matched ignoring case against POSSIBLE_B2B_CONFIG_VALUES.
				if (!POSSIBLE_B2B_CONFIG_VALUES.containsIgnoreCase(objectName))
				{
					errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString("ConfigurationValidator.invalidValuePredefinedValues", "objectName",
													objectName, POSSIBLE_B2B_CONFIG_VALUES.toString()),
									nodeResolver.resolveNode(version, "objectName"), "objectName", true));
				}
			}
		}
		XMLGregorianCalendar validFrom = version.getValidFrom();
		if (validFrom == null)
		{
			errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("ConfigurationValidator.requiredAttribute", "validFrom"),
							nodeResolver.resolveNode(version, "validFrom")));
		}
		if (objectName != null && valueOfObjectType != null && validFrom != null)
		{
			// Name and type are upper-cased, so uniqueness ignores their case, but validFrom is
			// compared by its lexical text. Example: "B2BProxyHost" and "B2BPROXYHOST" with the
			// same type and the same validFrom text give one key and are reported as not unique.
			String key = objectName.toUpperCase() + valueOfObjectType.toUpperCase() + validFrom.toString();
			if (keys.contains(key))
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("SystemMasterDataValidator.versionNotUnique"),
								nodeResolver.resolveNode(version, "objectName")));
			}
			else
				keys.add(key);

			// Several versions of the same objectName may map to one realObject, for example at
			// different validFrom dates. Only a different objectName on the same target is
			// reported.
			if (objectType == VersionObjectType.DOCCOLUMN)
			{
				String target = version.getRealObject();
				if (target == null || target.length() == 0)
				{
					errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString("ConfigurationValidator.requiredAttribute", "realObject"),
									nodeResolver.resolveNode(version, "realObject"), "realObject", true));
				}
				else
				{
					List<Version> existingVersions = versionsByRealObject.get(target);
					if (existingVersions == null)
					{
						existingVersions = new ArrayList<>();
						existingVersions.add(version);
						versionsByRealObject.put(target, existingVersions);
					}
					else
					{
						final String existingObjs = existingVersions.stream()
										.filter(e -> !e.getObjectName().equals(version.getObjectName()))
										.map(e -> Messages.getString("SystemMasterDataValidator.versionDisplayName",
														e.getObjectName(), e.getValidFrom().toString(),
														e.getVersionNumber()))
										.collect(Collectors.joining(", "));

						if (existingObjs != null && existingObjs.length() > 0)
						{
							final Object[] params = new Object[] { version.getObjectName(),
											target, existingObjs };
							errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR,
											Messages.getString("SystemMasterDataValidator.parameterAlreadyMapped",
															params),
											nodeResolver.resolveNode(version, "realObject")));
						}

						// Every version is appended, including conflicting ones, so later versions
						// are compared against all earlier ones. Example: A→X, then A→X again is
						// accepted; B→X is then reported, listing both A entries.
						existingVersions.add(version);
					}
				}
			}
		}
	}

	/**
	 * Validates all paper type mappings, if any and if such definitions were done.
	 * 
	 * @param errors
	 *            The list of errors. New errors will be added to this list.
	 * @param nodeResolver
	 *            The {@link NodeResolver}.
	 * @param systemMasterData
	 *            The {@link SystemMasterData} with all paper type mapping definitions.
	 * @param documentMasterData
	 *            The {@link DocumentMasterData} with all document type definitions.
	 */
	protected void checkPaperTypeMappings(Collection<InvalidConfigurationInfo> errors, NodeResolver nodeResolver,
					SystemMasterData systemMasterData, DocumentMasterData documentMasterData)
	{
		PaperTypeMappings ptm = systemMasterData.getPaperTypeMappings();
		// Paper type mappings are validated only if mappings, document master data and paper types
		// all exist. Otherwise the method returns without reporting anything.
		if (ptm == null)
			return;

		if (documentMasterData == null)
			return;

		List<PaperType> paperTypes = documentMasterData.getPaperTypes();
		if (paperTypes == null)
			return;

		this.logger.debug("\tValidate paper type mappings");

		List<CommonPaperTypeMapping> commonPaperTypeMappingList = ptm.getCommonPaperTypeMapping();
		// Common mappings are only checked for their physical paper, because they name no document
		// type.
		for (CommonPaperTypeMapping commonPaperTypeMapping : commonPaperTypeMappingList)
		{
			this.logger.debug(
							"\t\t" + commonPaperTypeMapping.getLogicalPaper() + " <-> " + commonPaperTypeMapping.getPhysicalPaper());

			this.checkPaperType(errors, nodeResolver, paperTypes, commonPaperTypeMapping.getPhysicalPaper(), commonPaperTypeMapping);

		}

		List<PaperTypeMapping> paperTypeMappingList = ptm.getPaperTypeMapping();
		// With no document-specific mappings, only the common ones above are checked.
		if (paperTypeMappingList.isEmpty())
			return;

		List<DocumentType> documentTypes = documentMasterData.getDocumentTypes() == null ? null
						: documentMasterData.getDocumentTypes().getDocumentType();
		if (documentTypes == null)
			return;

		for (PaperTypeMapping paperTypeMapping : paperTypeMappingList)
		{
			this.logger.debug(
							"\t\t" + paperTypeMapping.getLogicalPaper() + " <-> " + paperTypeMapping.getPhysicalPaper());
			this.checkPaperType(errors, nodeResolver, paperTypes, paperTypeMapping.getPhysicalPaper(), paperTypeMapping);
			// checkPaperType runs before checkDocumentType, which relies on it having reported an
			// unknown physical paper.
			this.checkDocumentType(errors, nodeResolver, documentTypes, paperTypes, paperTypeMapping);
		}
	}

	/**
	 * Validates the given {@link Configuration} against possible errors.
	 * 
	 * @param errors
	 *            The output list of errors. If there where errors this list will contain all errors, otherwise it will be empty.
	 * @param nodeResolver
	 *            The {@link NodeResolver} for resolving nodes, if necessary.
	 * @param configuration
	 *            The {@link Configuration} which will be validated.
	 * @throws ConfigurationException
	 *             Will be thrown, if the system master data is missing.
	 */
	public void validate(Collection<InvalidConfigurationInfo> errors, NodeResolver nodeResolver, Configuration configuration) throws ConfigurationException
	{
		SystemMasterData systemMasterData = configuration.getSystemMasterData();
		// A missing SystemMasterData aborts validation with an exception instead of being added to
		// the error list.
		if (systemMasterData == null)
		{
			throw new ConfigurationException("Invalid M/OMS DO configuration, missing part for '" + "SystemMasterData" + "'.");
		}

		this.logger.info("Validate system master data");

		// Findings are appended in this order: versions, paper type mappings, enclosure columns.
		checkVersions(errors, nodeResolver, systemMasterData);

		checkPaperTypeMappings(errors, nodeResolver, systemMasterData, configuration.getDocumentMasterData());

		checkEnclosueColumnDefinitions(errors, nodeResolver, systemMasterData.getEnclosureColumnDefinitions());
	}
}
