package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.model.Configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Validator fuer StackRun-Parameter (diese sind persistente Parameter).<br />
 */
public class StackRunParameterValidatorImp extends PersistentParameterValidatorImp implements StackRunParameterValidator {

	/**
	 * Changing this breaks reading of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed column names handed to the base class. Arrays.asList gives a fixed-size list, so
	 * adding or removing entries at run time throws.
	 */
	private static final List<String> STACKRUN_COLUMN_NAMES = Arrays.asList("STACK_NAME", "DISPLAY_NAME", "RUN_ID", "PARENT_RUN_ID",   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
				"REPRINT_ORIG_STACK_RUNID", "STATUS", "START_TIME", "STOP_TIME", "FIRST_DOC_STACK_POS", "LAST_DOC_STACK_POS", "ONLINESTACK_RUNID", "DOCUMENT_COLLECTION_COUNT",    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$
				"ERROR_COUNT", "REPRINT_STACKPOS_RANGES", "NODE_ID", "SELECT_HASHCODE", "STACK_SELECT", "ERROR_MSG", "NEXT_TIMEOUT", "LAST_TIMEOUT", "ONLINE_STACK_START_PARAMETERS", "RESET_SPLIT_DOCS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	/**
	 * Instanziiert einen Parametervalidator fuer StackRun Parameter.<br />
	 * 
	 * @param configuration
	 *            (globale) Konfiguration.<br />
	 * @param invalidConfigurationInfos
	 *            Liste in der ungueltige Konfigurationselemente eingetragen werden.<br />
	 * @param nodeResolver
	 *            Node-Resolver fuer die Belegung im invalidConfigurationInfos Ergebnis.<br />
	 * @param dateParser
	 *            Parser zum Validieren von Datumswerte nach MOMS.<br />
	 */
	public StackRunParameterValidatorImp(Configuration configuration, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			NodeResolver nodeResolver, DateParser dateParser) {
		// configuration must not be null, because its stack run parameters are read while the
		// super arguments are evaluated.
		super(STACKRUN_COLUMN_NAMES, configuration, invalidConfigurationInfos, nodeResolver, dateParser, configuration.getStackRunParameters());
	}

}
