/*
 * Checks that parsing a small configuration document yields the bound object tree: the root
 * attribute, a partner under the job master data and a parameter control under the weight
 * calculation.
 */
package de.dorrevia.moms.mdo.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.mdo.configuration.model.Configuration;
import de.dorrevia.moms.mdo.configuration.model.job.Partner;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConfigurationParserTest {

    /**
     * Mixes two namespaces, the mdo one for the root and the weight calculation and a separate job
     * namespace for the master data, so the parse has to resolve both.
     */
    private static final String CONFIGURATION = """
            <mdo:Configuration xmlns:mdo="http://www.dorrevia.de/moms.mdo/conf"
                xmlns:job="http://www.dorrevia.de/moms.mdo/conf/masterdata/job" jobsRootFolderName="jobs">
              <job:JobMasterData>
                <job:Partners><job:Partner id="P1" name="Printer Ltd" isSender="true"/></job:Partners>
              </job:JobMasterData>
              <mdo:WeightCalc><mdo:ParameterControl paramName="WEIGHT" triggeringTariff="T1"/></mdo:WeightCalc>
            </mdo:Configuration>
            """;

    @Test
    void readsMdoConfiguration() throws Exception {
        // The parser takes raw bytes, so the text block is encoded as UTF-8 first.
        Configuration configuration = new ConfigurationParser()
                .getConfigurationFromData(CONFIGURATION.getBytes(StandardCharsets.UTF_8));

        assertEquals("jobs", configuration.getJobsRootFolderName());
        Partner partner = configuration.getJobMasterData().getPartners().get(0);
        assertEquals("Printer Ltd", partner.getName());
        // isSender is the only role attribute set on the partner, so it is the one asserted true.
        assertTrue(partner.isIsSender());
        assertEquals("WEIGHT", configuration.getWeightCalc().getParameterControls().get(0).getParamName());
    }
}
