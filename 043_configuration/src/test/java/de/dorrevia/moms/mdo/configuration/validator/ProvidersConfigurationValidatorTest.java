/*
 * Checks that the providers validator reports a price list without a URL as an error pointing at
 * the PriceList element. The configuration is loaded through ConfigurationWrapper so that its
 * binder can map bound objects back to their XML nodes for the NodeResolver.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.moms.mdo.configuration.ConfigurationWrapper;
import de.dorrevia.moms.mdo.configuration.model.providers.Configuration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ProvidersConfigurationValidatorTest {

    /**
     * The price list has a version and a validity date but nothing named priceListUrl, which is
     * the problem under test.
     */
    private static final String PROVIDERS = """
            <pro:Configuration xmlns:pro="http://www.dorrevia.de/moms.mdo/conf/providers">
              <pro:Providers>
                <pro:Provider name="DPAG" homeCountry="DE">
                  <pro:PriceLists><pro:PriceList version="1" validSince="2020-01-01"/></pro:PriceLists>
                </pro:Provider>
              </pro:Providers>
            </pro:Configuration>
            """;

    @Test
    void reportsPriceListWithoutUrl() throws Exception {
        ConfigurationWrapper wrapper = ConfigurationWrapper.load(PROVIDERS.getBytes(StandardCharsets.UTF_8),
                Configuration.class);
        // The validator appends its findings to this list instead of returning them.
        List<InvalidConfigurationInfo> problems = new ArrayList<>();

        new ProvidersConfigurationValidator().validate(problems, new NodeResolver(wrapper.getBinder()),
                (Configuration) wrapper.getObject());

        // Other problems may be reported as well, so the test picks the one for priceListUrl;
        // orElseThrow fails the test with NoSuchElementException if it is absent.
        InvalidConfigurationInfo problem = problems.stream()
                .filter(p -> "priceListUrl".equals(p.getChildNodeName())).findFirst().orElseThrow();
        assertEquals(InvalidConfigurationInfo.Severity.ERROR, problem.getSeverity());
        assertEquals("PriceList", ((Element) problem.getNodes().get(0)).getLocalName());
    }
}
