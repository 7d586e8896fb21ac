/*
 * Checks a custom view configuration by reusing the base class's whole validation flow and
 * changing only the check itself, which builds a validator with the inherited resolver and runs
 * its custom view routine.
 */
package de.dorrevia.tools.xml.config.moms.mdo.validator;

import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.mdo.configuration.validator.InvalidConfigurationInfo;

import java.util.Collection;

import org.w3c.dom.Node;

public class CustomViewValidator extends Validator
{
  @Override
  protected Collection<InvalidConfigurationInfo> validateConfiguration(Node rootElement) throws ConfigurationException
  {
    return new ConfigurationValidator(uriResolver).validateCustomViewConfiguration(rootElement);
  }
  
}
