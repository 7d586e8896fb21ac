/*
 * Calls validateGroupParameter directly on a bare MdoCall element whose group parameter attribute
 * names CUSTOMER, a parameter declared in the configuration model. With
 * assumeSortParametersFromStack switched on, the test expects no infos and expects CUSTOMER to end
 * up as the group parameter of the extension configuration.
 */
package de.dorrevia.moms.configuration.validator.stack.mdo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.moms.configuration.extension.stack.mdo.MdoCallExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidatorImp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class MdoCallExtensionValidatorTest {

    @Test
    void groupParameterIsSetWhenSortParametersComeFromTheStack() throws Exception {
        Parameter customer = new Parameter();
        customer.setName("CUSTOMER");
        Configuration configuration = new Configuration();
        configuration.setParameters(List.of(customer));
        List<InvalidConfigurationInfo> infos = new ArrayList<>();
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("MdoCall");
        element.setAttribute(MdoCallExtensionValidator.XML_ATTR_NAME_GROUP_PARAMETER, "CUSTOMER");
        MdoCallExtensionValidator validator = new MdoCallExtensionValidator();
        // The field is assigned directly, so it must be set before validateGroupParameter runs;
        // the test reads the resulting group parameter back from this same object.
        validator.mdoCallExtensionConfiguration = new MdoCallExtensionConfiguration();
        validator.mdoCallExtensionConfiguration.setAssumeSortParametersFromStack(true);

        // The ParameterValidatorImp is built over the configuration holding CUSTOMER, so the name
        // in the attribute is among the declared parameters.
        validator.validateGroupParameter(element, new NodeResolver(), null,
                new ParameterValidatorImp(configuration, new ArrayList<>(), new NodeResolver(), null, List.of()), infos, null);

        assertEquals(List.of(), infos);
        assertEquals("CUSTOMER", validator.mdoCallExtensionConfiguration.getGroupParameter());
    }
}
