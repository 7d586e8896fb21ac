/*
 * Checks that hasValueProvider finds a value source that reports itself as a provider when that
 * source is the last one in the list.
 */
package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValueResolver;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.ValueSource;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PossibleValueListsValidatorTest {

    @Test
    void lastSourceBeingAProviderIsFound() {
        // The anonymous source calls valueProvider on the resolver, which is how a source marks
        // itself as a provider.
        ValueSource provider = new ValueSource() {
            @Override
            public void resolve(PossibleValueResolver resolver) {
                resolver.valueProvider("Provider");
            }
        };
        PossibleValueListsValidator validator = PossibleValueListsValidator.validateLists(null, null,
                new ArrayList<>(), new NodeResolver());

        // A single-element list makes the provider the last source.
        assertTrue(validator.hasValueProvider(List.of(provider)));
    }
}
