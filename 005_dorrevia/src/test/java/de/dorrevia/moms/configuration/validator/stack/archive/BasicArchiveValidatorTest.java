/*
 * Checks that validating archive aspects does not throw when an aspect refers to a parameter that
 * has a name but no type.
 */
package de.dorrevia.moms.configuration.validator.stack.archive;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicAspect;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidatorImp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class BasicArchiveValidatorTest {

    @Test
    void formattedAspectOfParameterWithoutTypeIsValidated() {
        // Only the name is set, so the parameter has no type.
        Parameter parameter = new Parameter();
        parameter.setName("AMOUNT");
        Configuration configuration = new Configuration();
        configuration.setParameters(List.of(parameter));
        List<InvalidConfigurationInfo> infos = new ArrayList<>();
        NodeResolver nodeResolver = new NodeResolver();

        // The parameter validator shares the configuration, the info list and the node resolver
        // with the aspect validation below.
        ParameterValidatorImp parameterValidator = new ParameterValidatorImp(configuration, infos, nodeResolver, null, List.of());

        // One aspect, Amount, refers to AMOUNT. The test passes as long as no exception escapes,
        // and whatever lands in infos is not checked.
        assertDoesNotThrow(() -> BasicArchiveValidator.validateAllAspects(new BasicArchiveConfiguration(), null, infos,
                nodeResolver, "Orders", parameterValidator, new HashMap<>(),
                List.of(new BasicAspect("Amount", "AMOUNT", true, null, null, null, null, false, null)), null,
                new ArrayList<>(), new ArrayList<>()));
    }
}
