/*
 * Validates the job master data of a configuration and records every finding as an
 * InvalidConfigurationInfo (ERROR, WARNING or INFO) in a collection the caller supplies, so one
 * run reports all problems instead of stopping at the first. validate runs the partner checks
 * first, then the job definition checks, then the application checks. It throws
 * ConfigurationException only when the data or one of its three lists is missing, or when a
 * partner has no provider information list. Partner checks cover names, roles and customer
 * numbers, and for DPAG providers also customer IDs, method numbers and contact data. Job
 * definition checks resolve partner references and flag deprecated or conflicting attributes,
 * application checks resolve job definition names, and a caller-supplied NodeResolver ties each
 * finding to the configuration node it concerns.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.model.job.Application;
import de.dorrevia.moms.mdo.configuration.model.job.JobDefinition;
import de.dorrevia.moms.mdo.configuration.model.job.JobDefinitionHelper;
import de.dorrevia.moms.mdo.configuration.model.job.JobMasterData;
import de.dorrevia.moms.mdo.configuration.model.job.Partner;
import de.dorrevia.moms.mdo.configuration.model.job.ProviderInformation;
import de.dorrevia.moms.mdo.configuration.model.job.TransportContainer;
import de.dorrevia.moms.mdo.configuration.validator.InvalidConfigurationInfo.Severity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks report problems by adding to the errors collection and returning normally; only
 * structural gaps throw, and findings already added stay in that collection when they do.
 */
public class JobMasterDataValidator
{
	/**
	 * Constructs a JobMasterDataValidator.
	 * 
	 * @param logger
	 *            the logger to use, or null for the default configuration logger
	 * @throws ConfigurationException
	 *             if the logger couldn't be created
	 */
	public JobMasterDataValidator(Log logger) throws ConfigurationException
	{
		// Any exception from LogFactory is wrapped with its cause, so callers only need to handle
		// ConfigurationException.
		try
		{
			if (logger == null)
				this.logger = LogFactory.getLog("MDO.SERVER.CONFIGURATION");
			else
				this.logger = logger;
		}
		catch (Exception e)
		{
			throw new ConfigurationException("Couldn't create logger: " + e.getMessage(), e);
		}
	}

	/**
	 * Looks the id up among the partners and appends the match; a null or unknown id appends
	 * nothing, so the list only ever holds resolvable partners, and an id passed twice is appended
	 * twice.
	 */
	private void addOptimizer(List<Partner> partners, List<Partner> optimizer, String id)
	{
		Partner partner = getPartnerById(partners, id);
		if (partner != null)
			optimizer.add(partner);
	}

	/**
	 * Returns the method number of the given method type, or null if the type is unknown or not set.
	 */
	private String getMethodNo(ProviderInformation pi, String methodType)
	{
		// Maps the type name to its getter by exact, case-sensitive comparison; any other name
		// leaves null, which callers treat as nothing to compare or nothing to report.
		String methodNo = null;
		if ("methodDialogpost".equals(methodType))
			methodNo = pi.getMethodDialogpost();
		else if ("methodBriefpost".equals(methodType))
			methodNo = pi.getMethodBriefpost();
		else if ("methodBZA".equals(methodType))
			methodNo = pi.getMethodBZA();
		else if ("methodBZE".equals(methodType))
			methodNo = pi.getMethodBZE();
		else if ("methodDialogpostInternational".equals(methodType))
			methodNo = pi.getMethodDialogpostInternational();
		else if ("methodBriefpostInternational".equals(methodType))
			methodNo = pi.getMethodBriefpostInternational();

		return methodNo;
	}

	/**
	 * Linear search returning the first partner whose id equals the given one; a null list or id
	 * gives null, which callers report as an unknown reference.
	 */
	private Partner getPartnerById(List<Partner> partners, String id)
	{
		if (partners == null || id == null)
			return null;

		for (Partner partner : partners)
		{
			if (id.equals(partner.getId()))
				return partner;
		}
		return null;
	}

	/**
	 * Names are compared case-sensitively, so a reference to "job1" does not resolve a definition
	 * named "Job1"; a null list or name gives null.
	 */
	private JobDefinition getJobDefinitionByName(List<JobDefinition> jobDefinitions, String name)
	{
		if (jobDefinitions == null || name == null)
			return null;

		for (JobDefinition jobDefinition : jobDefinitions)
		{
			if (name.equals(jobDefinition.getName()))
				return jobDefinition;
		}
		return null;
	}

	/**
	 * Appends the text for the method number of the given method type, if set.
	 * 
	 * @return true, if text was appended
	 */
	private boolean prepareMethodNoInfo(ProviderInformation pi, String methodType, String methodTypeTextKey,
			StringBuffer initialText, boolean prependSeparator)
	{
		// Only set method numbers produce text; the separator goes before an entry and never after
		// it, which is why the caller must say whether anything was appended earlier.
		String methodNo = getMethodNo(pi, methodType);
		if (methodNo != null)
		{
			if (prependSeparator)
				initialText.append(" | ");
			initialText.append(Messages.getString(methodTypeTextKey, methodNo));
			return true;
		}
		return false;
	}

	/**
	 * Checks if the customer ID of a partner is set correctly.
	 * 
	 * @param errors
	 *            the collection of validation messages
	 * @param resolver
	 *            the node resolver
	 * @param pi
	 *            the information about the current provider
	 * @param partner
	 *            the partner under check
	 */
	private void checkCustomerId(Collection<InvalidConfigurationInfo> errors, NodeResolver resolver,
			ProviderInformation pi, Partner partner)
	{
		String customerId = pi.getCustomerId();
		// A missing customer ID is an error only for partners with the debtor role; for any other
		// partner it passes without a message.
		if (customerId == null)
		{
			if (partner.isIsDebtor())
				errors.add(new InvalidConfigurationInfo(Severity.ERROR,
						Messages.getString("JobMasterDataValidator.missingCustomerId"), resolver.resolveNode(pi,
								"customerId"), "customerId", true));
		}
		else
		{
			// Length is checked before the digits, so each bad ID yields exactly one message; for
			// example "1234" fails here, while "12a45" passes the length test and fails in the
			// loop below.
			if (customerId.length() != 5)
			{
				// Kundennummer Rechnungsempfänger 5stellig numerisch
				errors.add(new InvalidConfigurationInfo(Severity.ERROR,
						Messages.getString("JobMasterDataValidator.invalidCustomerId", customerId), resolver
								.resolveNode(pi, "customerId"), "customerId", true));
			}
			else
			{
				// check numeric
				for (int i = 0; i < customerId.length(); i++)
				{
					// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
					if (!Character.isDigit(customerId.charAt(i)))
					{
						errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
								"JobMasterDataValidator.invalidCustomerId", customerId), resolver.resolveNode(pi,
								"customerId"), "customerId", true));
						// Stops at the first non-digit so an ID with several bad characters is
						// reported once.
						break;
					}
				}
			}
		}
	}

	/**
	 * Run a check on the method number range.
	 * 
	 * @param resolver
	 *            the node resolver
	 * @param partners
	 *            the available partners
	 * @param partner
	 *            the current partner
	 * @param pi
	 *            the current provider information
	 * @param methodType
	 *            the method type to check
	 * @return true, if and only if the method number range is unique for the given attribute
	 */
	private boolean checkMethodNumberRange(NodeResolver resolver, List<Partner> partners, Partner partner,
			ProviderInformation pi, String methodType)
	{
		// check uniqueness of method number range
		String methodNo = getMethodNo(pi, methodType);
		// Both numbers are needed to compare; if either is missing, or the method type is unknown
		// to getMethodNo, the check passes.
		String customerNo = pi.getCustomerNo();
		// we only have to compare for the same method
		if (methodNo == null || customerNo == null)
			return true;

		for (Partner partner1 : partners)
		{
			// The partner under check may itself be in the list, so it is skipped when the
			// resolver reports it as the same node.
			if (resolver.isSameNode(partner, partner1))
				continue;

			List<ProviderInformation> providerInformation = partner1.getProviderInformation();
			// Partners without a provider list cannot conflict and are skipped.
			if (providerInformation == null)
				continue;

			for (ProviderInformation pi1 : providerInformation)
			{
				String dpag = "DPAG";
				// Only DPAG entries of other partners are compared, matching the caller, which
				// only runs this check for DPAG entries.
				if (dpag.equalsIgnoreCase(pi1.getProvider()))
				{
					String methodNo1 = getMethodNo(pi1, methodType);
					String customerNo1 = pi1.getCustomerNo();
					// Example: if this entry has customerNo "100" and methodBriefpost "03",
					// another partner's DPAG entry with customerNo "100" and methodBriefpost "03"
					// makes the result false; "100" with "04", or "03" set under methodDialogpost
					// instead, leaves it true.
					if (methodNo1 == null || customerNo1 == null)
						continue;
					// we have the same method, same customer, so the method number has to be different.
					if (customerNo.equals(customerNo1) && methodNo.equals(methodNo1))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks if two methods AND their method number is unique.
	 * 
	 * @param methodNumber1
	 *            the method number of method 1
	 * @param methodNumber2
	 *            the method number of method 2
	 * @return true, if and only if the two method numbers are unique
	 */
	private boolean checkMethodNumberUniqueness(String methodNumber1, String methodNumber2)
	{
		// if either methodNumber is empty or null, they should both be neither
		// empty, nor null. But this error is not handled here.
		if (methodNumber1 == null || methodNumber1.length() == 0 || methodNumber2 == null || methodNumber2.length() == 0)
			return true;

		// the two numbers have to be different to be unique
		if (methodNumber1.equalsIgnoreCase(methodNumber2))
			return false;

		// Reached only for two non-empty numbers that differ ignoring case; for example "05" and
		// "05" return false above, as do "a1" and "A1", while "05" and "06" return true.
		return true;
	}

	/**
	 * Checks one role reference of a job definition in three tiers: missing reference, reference
	 * to no known partner, then a partner lacking the matching role flag. The role name also
	 * serves as the attribute name given to the resolver. At most one of the four role branches
	 * can match a given role string.
	 */
	private void checkPartnerRole(Collection<InvalidConfigurationInfo> errors, NodeResolver resolver,
			JobDefinition task, List<Partner> partners, String idRef, String role)
	{
		// An empty reference is treated the same as a missing one.
		if (idRef == null || idRef.length() == 0)
		{
			errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
					"ConfigurationValidator.requiredAttribute", role), resolver.resolveNode(task, role), role, true));
		}
		else
		{
			Partner partner = getPartnerById(partners, idRef);
			if (partner == null)
			{
				// The key is built from the capitalized role, e.g. role "debtor" gives
				// "JobMasterDataValidator.invalidDebtor", so every role passed in needs such a
				// message key.
				errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString("JobMasterDataValidator."
						+ "invalid" + StringUtils.capitalize(role), idRef), resolver.resolveNode(task, role), role, true));
			}
			else
			{
				// Role names are compared ignoring case; a role string matching none of the four
				// branches gets no role-flag error.
				if ("addresser".equalsIgnoreCase(role) && partner.isIsAddresser() == false)
				{
					errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
							"JobMasterDataValidator.missingRole", idRef,
							Messages.getString("JobMasterDataValidator.Role.Addresser")), resolver.resolveNode(task,
							role), role, true));
				}

				if ("sender".equalsIgnoreCase(role) && partner.isIsSender() == false)
				{
					errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
							"JobMasterDataValidator.missingRole", idRef,
							Messages.getString("JobMasterDataValidator.Role.Sender")), resolver.resolveNode(task, role),
							role, true));
				}

				if ("optimizer".equalsIgnoreCase(role) && partner.isIsOptimizer() == false)
				{
					errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
							"JobMasterDataValidator.missingRole", idRef,
							Messages.getString("JobMasterDataValidator.Role.Optimizer")), resolver.resolveNode(task,
							role), role, true));
				}

				if ("debtor".equalsIgnoreCase(role) && partner.isIsDebtor() == false)
				{
					errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
							"JobMasterDataValidator.missingRole", idRef,
							Messages.getString("JobMasterDataValidator.Role.Debtor")), resolver.resolveNode(task, role),
							role, true));
				}
			}
		}
	}

	/**
	 * Run a consistency check on applications.
	 * 
	 * @param errors
	 *            a collection where invalid configuration info instances are appended
	 * @param resolver
	 *            the node resolver
	 * @param jobMasterData
	 *            the entire job master data, i.e. all applications, partners, job definitions, ...
	 * @param applications
	 *            the list of all applications
	 * @param jobDefinitions
	 *            the list of all job definitions
	 * @throws ConfigurationException
	 */
	protected void checkApplications(Collection<InvalidConfigurationInfo> errors, NodeResolver resolver,
			JobMasterData jobMasterData, List<Application> applications, List<JobDefinition> jobDefinitions)
			throws ConfigurationException
	{
		logger.debug("\tValidate applications");
		// Each application must name a job definition that exists; a missing name and an unknown
		// name give distinct errors, and applications are not compared with each other.
		for (Application application : applications)
		{
			String description = application.getDescription();
			logger.debug("\t\t" + application.getName() + (description != null ? "|" + description : ""));

			String jobDefinitionName = application.getJobDefinition();
			if (jobDefinitionName == null || jobDefinitionName.length() == 0)
			{
				errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
						"ConfigurationValidator.requiredAttribute", "jobDefinition"), resolver.resolveNode(application,
						"jobDefinition"), "jobDefinition", true));
			}
			else
			{
				// The lookup runs against all job definitions, including ones that themselves
				// produced errors in the earlier check.
				JobDefinition jobDefinition = getJobDefinitionByName(jobDefinitions, jobDefinitionName);
				if (jobDefinition == null)
				{
					errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
							.getString("JobMasterDataValidator.missingJobDefinition", jobDefinitionName), resolver
							.resolveNode(application, "jobDefinition"), "jobDefinition", true));
				}
			}
		}
	}

	/**
	 * Run a consistency check on jobs.
	 * 
	 * @param errors
	 *            a collection where invalid configuration info instances are appended
	 * @param resolver
	 *            the node resolver
	 * @param jobMasterData
	 *            the entire job master data, i.e. all applications, partners, job definitions, ...
	 * @param partners
	 *            the available partners
	 * @param jobDefinitions
	 *            the job definitions to check
	 * @throws ConfigurationException
	 */
	protected void checkJobdefinitions(Collection<InvalidConfigurationInfo> errors, NodeResolver resolver,
			JobMasterData jobMasterData, List<Partner> partners, List<JobDefinition> jobDefinitions)
			throws ConfigurationException
	{
		logger.debug("\tValidate job definitions");
		// validate job definitions
		List<Partner> optimizer = new ArrayList<Partner>();
		// Holds the first non-null optimizer reference seen; it is never replaced afterwards, so
		// every later job definition is compared against that first reference.
		String lastOptimizer = null;
		// The last job definition found to use an optimizer other than the first; the
		// multiple-optimizer warning is attached to its optimizer attribute.
		JobDefinition multiOptimizerTask = null;
		for (JobDefinition jobDefinition : jobDefinitions)
		{
			String description = jobDefinition.getDescription();
			logger.debug("\t\t" + jobDefinition.getName() + (description != null ? "|" + description : ""));

			String optimizerRef = jobDefinition.getOptimizer();
			// While no reference has been seen, each definition's reference is taken as the first,
			// so leading definitions with a null optimizer are passed over. Example: references
			// null, A, A, B give an optimizer list of A then B, and the warning points at the
			// definition using B.
			if (lastOptimizer == null)
			{
				lastOptimizer = optimizerRef;
				addOptimizer(partners, optimizer, optimizerRef);
			}
			else if (!lastOptimizer.equals(optimizerRef))
			{
				// A differing reference that resolves to no partner still sets multiOptimizerTask
				// but adds nothing to the list, so only resolvable partners count toward the
				// warning.
				multiOptimizerTask = jobDefinition;
				addOptimizer(partners, optimizer, optimizerRef);
			}

			// All four role references are validated for every job definition independently, so
			// one definition can collect up to four role errors.
			checkPartnerRole(errors, resolver, jobDefinition, partners, optimizerRef, "optimizer");
			checkPartnerRole(errors, resolver, jobDefinition, partners, jobDefinition.getAddresser(), "addresser");
			checkPartnerRole(errors, resolver, jobDefinition, partners, jobDefinition.getSender(), "sender");
			checkPartnerRole(errors, resolver, jobDefinition, partners, jobDefinition.getDebtor(), "debtor");

			// The helper tells which deprecated attributes are present; each present one gives a
			// WARNING naming it and does not affect the other checks.
			JobDefinitionHelper jobDefinitionHelper = new JobDefinitionHelper(jobDefinition);
			if (jobDefinitionHelper.getOptionalCreateB2B().isPresent())
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString(
						"JobMasterDataValidator." + "deprecatedAttribute", "createB2B"), resolver
						.resolveNode(jobDefinition), "createB2B", true));
			}

			if (jobDefinitionHelper.getOptionalUseIdDiscount().isPresent())
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString(
						"JobMasterDataValidator." + "deprecatedAttribute", "useIdDiscount"), resolver
						.resolveNode(jobDefinition), "useIdDiscount", true));
			}

			if (jobDefinitionHelper.getOptionalFranking().isPresent())
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString(
						"JobMasterDataValidator." + "deprecatedAttribute", "franking"), resolver
						.resolveNode(jobDefinition), "franking", true));
			}

			if (jobDefinitionHelper.getOptionalIsBZA().isPresent())
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString(
						"JobMasterDataValidator." + "deprecatedAttribute", "isBZA"), resolver
						.resolveNode(jobDefinition), "isBZA", true));
			}

			if (jobDefinitionHelper.getOptionalIsBZE().isPresent())
			{
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString(
						"JobMasterDataValidator." + "deprecatedAttribute", "isBZE"), resolver
						.resolveNode(jobDefinition), "isBZE", true));
			}

			// bzeSenders holds partner ids separated by semicolons; StringTokenizer drops empty
			// tokens, so "P1;;P2;" checks P1 and P2 only.
			String bzeSenderId = jobDefinition.getBzeSenders();
			if (bzeSenderId != null)
			{
				StringTokenizer senderIdTokenizer = new StringTokenizer(bzeSenderId, ";");
				while (senderIdTokenizer.hasMoreTokens())
				{
					// The variable is reused per token so each message names the single offending
					// id rather than the whole list.
					bzeSenderId = senderIdTokenizer.nextToken();
					Partner partner = getPartnerById(partners, bzeSenderId);
					if (partner == null)
					{
						errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
								"JobMasterDataValidator.invalidBZESender", bzeSenderId), resolver.resolveNode(
								jobDefinition, "bzeSenders"), "bzeSenders", true));
					}
					else
					{
						// A known sender needs at least one DPAG provider entry with the BZE flag
						// set; when called through validate its provider list is not null, because
						// checkPartners runs first and throws for such a partner.
						if (partner.getProviderInformation().stream()
								.filter(pi -> "DPAG".equalsIgnoreCase(pi.getProvider())).anyMatch(pi -> pi.isBze()) == false)
							errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
									"JobMasterDataValidator.missingAttributeBZE", bzeSenderId), resolver
									.resolveNode(partner)));
					}
				}
			}

			// Pallet production needs a pallet value (null and empty both count as missing) and a
			// transport container other than NONE; both errors can be reported for the same
			// definition.
			if (jobDefinition.isProducePallets())
			{
				if (StringUtils.isEmpty(jobDefinition.getPallet()))
				{
					errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
							.getString("JobMasterDataValidator.missingPallet"), resolver.resolveNode(jobDefinition),
							"pallet", true));
				}

				TransportContainer usedTransportContainer = jobDefinition.getTransportContainerProduction();
				if (TransportContainer.NONE.equals(usedTransportContainer))
				{
					errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
							.getString("JobMasterDataValidator.palletProductionWithoutTransportContainer"), resolver
							.resolveNode(jobDefinition)));
				}
			}

			// An enabled discount gets its own warning; only when it is not enabled but the
			// attribute is still present is the deprecation warning given instead, so the two
			// never appear together.
			if (jobDefinition.isConsiderInfrastructureDiscount())
			{
				errors.add(new InvalidConfigurationInfo(Severity.WARNING, Messages
						.getString("JobMasterDataValidator.considerInfrastructureDiscount"), resolver
						.resolveNode(jobDefinition)));
			}
			else if (jobDefinitionHelper.getOptionalConsiderInfrastructureDiscount().isPresent())
			{
				// considerInfrastructureDiscount is deprecated
				errors.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString(
						"JobMasterDataValidator." + "deprecatedAttribute", "considerInfrastructureDiscount"), resolver
						.resolveNode(jobDefinition, "considerInfrastructureDiscount"), "considerInfrastructureDiscount",
						true));
			}
		}

		// Two or more resolvable optimizers across job definitions yield a single warning listing
		// them as "name (ID: id)" joined by commas, e.g. "North (ID: P1), South (ID: P2)".
		if (optimizer.size() > 1)
		{
			StringBuffer text = new StringBuffer();
			for (Iterator<Partner> iter = optimizer.iterator(); iter.hasNext();)
			{
				Partner partner = iter.next();
				text.append(String.format("%s (ID: %s)", partner.getName(), partner.getId()));
				if (iter.hasNext())
				{
					text.append(", ");
				}
			}

			// multiOptimizerTask is non-null here, since a second list entry can only be added in
			// the branch that sets it.
			errors.add(new InvalidConfigurationInfo(Severity.WARNING, Messages.getString(
					"JobMasterDataValidator.multipleOptimizer", text.toString()), resolver.resolveNode(
					multiOptimizerTask, "optimizer")));
		}
	}

	/**
	 * Run a consistency check on partners.
	 * 
	 * @param errors
	 *            a collection where invalid configuration info instances are appended
	 * @param resolver
	 *            the node resolver
	 * @param jobMasterData
	 *            the entire job master data, i.e. all applications, partners, job definitions, ...
	 * @param partners
	 *            the partners to check
	 * @throws ConfigurationException
	 */
	protected void checkPartners(Collection<InvalidConfigurationInfo> errors, NodeResolver resolver,
			JobMasterData jobMasterData, List<Partner> partners) throws ConfigurationException
	{
		logger.debug("\tValidate partners");
		// validate partners
		List<Partner> multipleOptimizer = new ArrayList<Partner>();
		// Starts as a copy of all partners, and each partner is removed after its own checks, so
		// the range comparison for a partner sees only partners that come later; a conflicting
		// pair is therefore reported once, on the earlier partner.
		List<Partner> otherPartners = new ArrayList<Partner>();
		otherPartners.addAll(partners);
		for (Partner partner : partners)
		{
			String name = partner.getName();
			// Set when any provider entry is DPAG; it decides whether the contact person check
			// runs at the end of this iteration.
			boolean hasDpagProvider = false;
			logger.debug("\t\t" + name);
			if (name == null || name.length() == 0)
			{
				errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
						"ConfigurationValidator.requiredAttribute", "partnerName"), resolver.resolveNode(partner,
						"name"), "name", true));
			}

			List<ProviderInformation> providerInformations = partner.getProviderInformation();
			// A null provider list aborts the whole validation with an exception, whereas an empty
			// list is only reported as an error and the loop below then runs zero times.
			if (providerInformations == null)
				throw new ConfigurationException("Invalid value of JAXB 'ProviderInformation'.");

			if (providerInformations.isEmpty())
			{
				errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
						.getString("JobMasterDataValidator.missingProviderInformation"), resolver.resolveNode(partner)));
			}

			for (ProviderInformation providerInformation : providerInformations)
			{
				String provider = providerInformation.getProvider();
				String customerNo = providerInformation.getCustomerNo();
				// Every provider entry, DPAG or not, needs a non-empty customer number.
				if (customerNo == null || customerNo.length() == 0)
				{
					errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
							"ConfigurationValidator.requiredAttribute", "customerNo"), resolver.resolveNode(
							providerInformation, "customerNo"), "customerNo", true));
				}

				String dpag = "DPAG";
				// The provider name is matched ignoring case, so "dpag" also enters the DPAG
				// checks.
				if (dpag.equalsIgnoreCase(provider))
				{
					hasDpagProvider = true;
					checkCustomerId(errors, resolver, providerInformation, partner);

					// Range conflicts with other partners are warnings and are checked for the
					// four postal method types only; BZA and BZE numbers are not compared across
					// partners.
					if (checkMethodNumberRange(resolver, otherPartners, partner, providerInformation,
							"methodDialogpost") == false)
					{
						errors.add(new InvalidConfigurationInfo(Severity.WARNING, Messages
								.getString("JobMasterDataValidator.methodNumberRangeNotUnique", providerInformation
										.getCustomerNo(), providerInformation.getMethodDialogpost()), resolver
								.resolveNode(providerInformation, "methodDialogpost"), "methodDialogpost", true));
					}

					if (checkMethodNumberRange(resolver, otherPartners, partner, providerInformation,
							"methodBriefpost") == false)
					{
						errors.add(new InvalidConfigurationInfo(Severity.WARNING, Messages
								.getString("JobMasterDataValidator.methodNumberRangeNotUnique", providerInformation
										.getCustomerNo(), providerInformation.getMethodBriefpost()), resolver
								.resolveNode(providerInformation, "methodBriefpost"), "methodBriefpost", true));
					}

					// international methods
					if (checkMethodNumberRange(resolver, otherPartners, partner, providerInformation,
							"methodDialogpostInternational") == false)
					{
						errors.add(new InvalidConfigurationInfo(Severity.WARNING, Messages
								.getString("JobMasterDataValidator.methodNumberRangeNotUnique",
										providerInformation.getCustomerNo(), providerInformation
												.getMethodDialogpostInternational()), resolver.resolveNode(
								providerInformation, "methodDialogpostInternational"),
								"methodDialogpostInternational", true));
					}

					if (checkMethodNumberRange(resolver, otherPartners, partner, providerInformation,
							"methodBriefpostInternational") == false)
					{
						errors.add(new InvalidConfigurationInfo(Severity.WARNING, Messages
								.getString("JobMasterDataValidator.methodNumberRangeNotUnique",
										providerInformation.getCustomerNo(), providerInformation
												.getMethodBriefpostInternational()), resolver.resolveNode(
								providerInformation, "methodBriefpostInternational"), "methodBriefpostInternational",
								true));
					}

					// Within one entry the national pair and the international pair must each use
					// different numbers; a conflict is an ERROR placed on the briefpost attribute
					// of that pair.
					String dialogpost = providerInformation.getMethodDialogpost();
					String briefpost = providerInformation.getMethodBriefpost();
					String dialogpostInternational = providerInformation.getMethodDialogpostInternational();
					String briefpostInternational = providerInformation.getMethodBriefpostInternational();

					// methods and method numbers have to be unique
					if (!checkMethodNumberUniqueness(dialogpost, briefpost))
					{
						errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
								.getString("JobMasterDataValidator.methodNotUnique"), resolver.resolveNode(
								providerInformation, "methodBriefpost"), "methodBriefpost", true));
					}

					// methods and method numbers have to be unique for international ordering
					if (!checkMethodNumberUniqueness(dialogpostInternational, briefpostInternational))
					{
						errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
								.getString("JobMasterDataValidator.methodNotUnique"), resolver.resolveNode(
								providerInformation, "methodBriefpostInternational"), "methodBriefpostInternational",
								true));
					}

					// if BZA is set, a BZA method has to be set
					if (providerInformation.isBza())
					{
						// Only null counts as missing here; an empty method number passes.
						if (providerInformation.getMethodBZA() == null)
						{
							errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
									"ConfigurationValidator.requiredAttribute", "methodBZA"), resolver
									.resolveNode(providerInformation), "methodBZA", true));
						}
					}

					// if BZE is set, a BZE method has to be set
					if (providerInformation.isBze())
					{
						if (providerInformation.getMethodBZE() == null)
						{
							errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
									"ConfigurationValidator.requiredAttribute", "methodBZE"), resolver
									.resolveNode(providerInformation), "methodBZE", true));
						}
					}

					// combination of cooperation agreement and BZA or BZE is forbidden
					if (providerInformation.isCooperationAgreement() && (providerInformation.isBza() || providerInformation.isBze()))
					{
						// Cooperation agreement excludes both partial services; one error is
						// reported even when BZA and BZE are both set.
						errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
								.getString("JobMasterDataValidator.invalidCombinationCoopWithPartialService"), resolver
								.resolveNode(providerInformation)));
					}

					// output information on used method numbers for a partner
					StringBuffer methodNosInfo = new StringBuffer(Messages.getString(
							"JobMasterDataValidator.usedMethodNumbers", partner.getName(), partner.getId()));

					// Each call returns whether it appended, and OR-ing that in makes every later
					// entry start with " | ". Example: with only methodBriefpost and methodBZA
					// set, the text is the header, the briefpost part, " | ", then the BZA part.
					boolean prependSeparator = false;
					prependSeparator |= prepareMethodNoInfo(providerInformation, "methodBriefpost",
							"JobMasterDataValidator.usedMethodNumbers.methodBriefpost", methodNosInfo,
							prependSeparator);
					prependSeparator |= prepareMethodNoInfo(providerInformation, "methodBriefpostInternational",
							"JobMasterDataValidator.usedMethodNumbers.methodBriefpostInternational", methodNosInfo,
							prependSeparator);
					prependSeparator |= prepareMethodNoInfo(providerInformation, "methodDialogpost",
							"JobMasterDataValidator.usedMethodNumbers.methodDialogpost", methodNosInfo,
							prependSeparator);
					prependSeparator |= prepareMethodNoInfo(providerInformation, "methodDialogpostInternational",
							"JobMasterDataValidator.usedMethodNumbers.methodDialogpostInternational", methodNosInfo,
							prependSeparator);
					prependSeparator |= prepareMethodNoInfo(providerInformation, "methodBZA",
							"JobMasterDataValidator.usedMethodNumbers.methodBZA", methodNosInfo, prependSeparator);
					prependSeparator |= prepareMethodNoInfo(providerInformation, "methodBZE",
							"JobMasterDataValidator.usedMethodNumbers.methodBZE", methodNosInfo, prependSeparator);

					// One INFO entry is added per DPAG provider entry, even when no method number
					// is set, in which case it holds only the header.
					errors
							.add(new InvalidConfigurationInfo(Severity.INFO, methodNosInfo.toString(), resolver
									.resolveNode(partner)));
				}
			}

			// A partner with none of the four roles is an error whatever its providers are.
			if (partner.isIsAddresser() == false && partner.isIsSender() == false && partner.isIsOptimizer() == false
					&& partner.isIsDebtor() == false)
			{
				errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
						.getString("JobMasterDataValidator.roleNotSet"), resolver.resolveNode(partner)));
			}

			// Collects every partner flagged as optimizer, whether or not any job definition
			// references it.
			if (partner.isIsOptimizer())
				multipleOptimizer.add(partner);

			if (hasDpagProvider)
			{
				// validate the contact person information
				validateDPAGPartner(partner, errors, resolver);
			}

			// Removing the partner only after its own checks keeps it out of the range comparisons
			// of all later partners.
			otherPartners.remove(partner);
		}

		if (multipleOptimizer.size() > 1)
		{
			StringBuffer text = new StringBuffer();
			// After the loop this holds the last optimizer partner, which is non-null because the
			// list has at least two entries, and the warning is attached to that partner's node.
			Partner optimizerPartner = null;
			for (Iterator<Partner> iter = multipleOptimizer.iterator(); iter.hasNext();)
			{
				optimizerPartner = iter.next();
				text.append(String.format("%s (ID: %s)", optimizerPartner.getName(), optimizerPartner.getId()));
				if (iter.hasNext())
				{
					text.append(", ");
				}
			}

			errors.add(new InvalidConfigurationInfo(Severity.WARNING, Messages.getString(
					"JobMasterDataValidator.multipleRoleOptimizer", text.toString()), resolver
					.resolveNode(optimizerPartner)));
		}
	}

	/**
	 * Pairs an XML attribute name with the getter that reads it, so a check can test a value and
	 * also name the attribute the resolver should point at.
	 */
	static final class XMLAttributeGetter<T>
	{
		public final String attributeName;
		public final Function<T, String> getter;

		XMLAttributeGetter(String attributeName, Function<T, String> getter)
		{
			this.attributeName = attributeName;
			this.getter = getter;
		}
	}

	/**
	 * Checked in this order, and the first non-empty one becomes the attribute the error points
	 * at; the name comes first but only matters when empty, so the error then points at the first
	 * other filled-in field.
	 */
	private static final List<XMLAttributeGetter<Partner>> CONTACT_TAGS = Arrays.asList(
			new XMLAttributeGetter<>("contactPersonName", Partner::getContactPersonName),
			new XMLAttributeGetter<>("contactPersonFirstName", Partner::getContactPersonFirstName),
			new XMLAttributeGetter<>("contactPersonPhone", Partner::getContactPersonPhone),
			new XMLAttributeGetter<>("contactPersonFax", Partner::getContactPersonFax),
			new XMLAttributeGetter<>("contactPersonEmail", Partner::getContactPersonEmail));

	private void validateDPAGPartner(Partner partner, Collection<InvalidConfigurationInfo> errors, NodeResolver resolver)
	{
		// if any contact information is set, the contact person name has to be set as well
		Optional<XMLAttributeGetter<Partner>> anyContactPerson = CONTACT_TAGS.stream()
				.filter(g -> g.getter.apply(partner) != null && !g.getter.apply(partner).isEmpty()).findFirst();

		// Example: name empty with phone and email set gives one ERROR resolved to
		// contactPersonPhone; a set name, or all five fields empty, gives nothing.
		String contactName = partner.getContactPersonName();
		if ((contactName == null || contactName.isEmpty()) && anyContactPerson.isPresent())
			errors.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
					.getString("JobMasterDataValidator.contactNameNotSet"), resolver.resolveNode(partner,
					anyContactPerson.get().attributeName)));
	}

	/**
	 * Checks run in a fixed order: partners, job definitions, applications. Each list is
	 * null-checked just before it is used, so a missing later list throws after earlier findings
	 * were already added to errors. The job definition checks rely on checkPartners having
	 * completed without an exception.
	 */
	public void validate(Collection<InvalidConfigurationInfo> errors, NodeResolver resolver, JobMasterData jobMasterData)
			throws ConfigurationException
	{
		if (jobMasterData == null)
			throw new ConfigurationException("Invalid M/OMS DO configuration, missing part for 'JobMasterData'.");

		logger.info("Validate job master data");

		List<Partner> partners = jobMasterData.getPartners();
		if (partners == null)
			throw new ConfigurationException("Partners not configured");
		checkPartners(errors, resolver, jobMasterData, partners);

		List<JobDefinition> jobDefinitions = jobMasterData.getJobDefinitions();
		if (jobDefinitions == null)
			throw new ConfigurationException("JobDefinitions not configured");
		checkJobdefinitions(errors, resolver, jobMasterData, partners, jobDefinitions);

		List<Application> applications = jobMasterData.getApplications();
		if (applications == null)
			throw new ConfigurationException("Applications not configured");
		// Applications are matched against the same job definitions list just checked, whether or
		// not those definitions had errors.
		checkApplications(errors, resolver, jobMasterData, applications, jobDefinitions);
	}

	/**
	 * Logger.
	 */
	private final Log logger;
}
