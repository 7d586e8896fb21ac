/*
 * Validates collect-file parameters by reusing the persistent-parameter validation, giving it a
 * fixed set of column names and the configuration's collect-file parameters.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.model.Configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CollectFileParameterValidatorImp extends PersistentParameterValidatorImp implements
        CollectFileParameterValidator {
    private static final long serialVersionUID = 1L;

    /**
     * Column names given to the superclass as the first argument. Arrays.asList makes a fixed-size
     * list, so adding or removing names throws.
     */
    public static final List<String> COLLECTFILE_COLUMN_NAMES = Arrays.asList("COLLECTFILE_ID", "STACK_COLLECTFILE_NO",
            "COLLECT_FILE_NAME", "RUN_ID", "DOCUMENT_COUNT", "SHEET_COUNT", "FIRST_DOC_STACK_POS", "LAST_DOC_STACK_POS",
            "FILE_SIZE", "STATUS", "CREATION_TIME", "COLLECT_CL");

    /**
     * Reads getCollectFileParameters during construction, so configuration must be non-null here.
     */
    public CollectFileParameterValidatorImp(Configuration configuration, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
            NodeResolver nodeResolver, DateParser dateParser) {
        super(COLLECTFILE_COLUMN_NAMES, configuration, invalidConfigurationInfos, nodeResolver, dateParser, configuration
                .getCollectFileParameters());
    }
}
