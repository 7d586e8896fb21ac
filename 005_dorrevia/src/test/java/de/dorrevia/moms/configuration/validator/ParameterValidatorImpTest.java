/*
 * Checks that checkParameterValue rejects a status value it does not know when its last argument,
 * stack processing allowed, is true.
 */
package de.dorrevia.moms.configuration.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParameterValidatorImpTest {

    @Test
    void unknownStatusIsInvalidWhenStackProcessingIsAllowed() {
        Parameter status = new Parameter();
        status.setName("KW_STATUS");
        // The configuration holds no parameters, and the validator gets null and empty
        // collaborators, since only the status value is checked.
        Configuration configuration = new Configuration();
        configuration.setParameters(List.of());
        ParameterValidatorImp validator = new ParameterValidatorImp(configuration, new ArrayList<>(),
                new NodeResolver(), null, List.of());

        assertEquals(ParameterValidator.ParameterValueValidationResult.INVALID_STATUS,
                validator.checkParameterValue(status, "NO_SUCH_STATUS", true));
    }
}
