/*
 * Runs a configuration validator over a DOM tree and turns each finding it reports into editor
 * validation problems. validate swaps the thread's context class loader, calls the overridable
 * validateConfiguration and restores the loader. It then maps each finding's severity and builds a
 * constructor lambda that either names a child node or does not. It adds one problem per node, or
 * a single one on the root element when the finding carries no nodes. Subclasses change only which
 * routine validateConfiguration calls, and setURIResolver has to run before validate so the
 * resolver is handed in.
 */
package de.dorrevia.tools.xml.config.moms.mdo.validator;

import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.mdo.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.validator.IValidator;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Node;

public class Validator implements IValidator
{
  /**
   * Set only by setURIResolver and passed as is to each new validator, so it stays null if that
   * setter was never called.
   */
  protected URIResolver uriResolver;

  protected Collection<InvalidConfigurationInfo> validateConfiguration(Node rootElement) throws ConfigurationException
  {
    return new ConfigurationValidator(uriResolver).validateConfiguration(rootElement);
  }


  /**
   * Does nothing, so no problems are ever added for a single configuration.
   */
  @Override
  public void validateSingleConfiguration(Node rootElement, Collection<ValidationProblem> problems)
  {
  }


  /**
   * Logs and adds one problem per node, in array order; severity and message feed only the trace
   * line, while the problem itself comes from the constructor.
   */
  protected void addValidationProblem(final ValidationProblem.Severity severity,
                                      final String message,
                                      final Function<Node, ValidationProblem> validationProblemConstructor,
                                      final Collection<ValidationProblem> problems,
                                      final Node... nodes)
  {
    for (Node node : nodes)
    {
      CommonPlugin.logTrace(getClass(), "Validation problem : severity=" + severity + ", message='" + message + "', node=" + node + " (" + node.getClass() + ")");

      problems.add(validationProblemConstructor.apply(node));
    }
  }


  @Override
  public void validate(Node rootElement, Collection<ValidationProblem> problems)
  {
    Collection<InvalidConfigurationInfo> invalidConfigurationInfos = null;

    // The configuration validator reads the configuration with JAXB, which finds its
    // implementation through the thread's context class loader: this bundle's, which holds it.
    Thread thread = Thread.currentThread();
    ClassLoader contextClassLoader = thread.getContextClassLoader();
    thread.setContextClassLoader(Validator.class.getClassLoader());
    try
    {
      invalidConfigurationInfos = validateConfiguration(rootElement);
    }
    catch (ConfigurationException ce)
    {
      CommonPlugin.logError(getClass(), ce.getLocalizedMessage(), ce);
      // A configuration exception stops validation and is rethrown unchecked, while any other
      // exception is only logged and leaves the list null, so nothing is reported.
      throw new RuntimeException(ce);
    }
    catch (Exception e)
    {
      CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
    }
    finally
    {
      // Restored in every case, failure included, so the calling thread gets back its own loader.
      thread.setContextClassLoader(contextClassLoader);
    }

    if (invalidConfigurationInfos == null)
      return;


    for (InvalidConfigurationInfo invalidConfigurationInfo : invalidConfigurationInfos)
    {
      ValidationProblem.Severity severity;

      switch (invalidConfigurationInfo.getSeverity())
      {
        case ERROR:
          severity = ValidationProblem.Severity.ERROR;
          break;
          
        case WARNING:
          severity = ValidationProblem.Severity.WARNING;
          break;
          
        case INFO:
          severity = ValidationProblem.Severity.INFO;
          break;
          
        // Any other severity is reported as an error.
        default:
          severity = ValidationProblem.Severity.ERROR;
          break;
      }


      String                 localizedMessage = invalidConfigurationInfo.getLocalizedMessage();
      String                 childNodeName    = invalidConfigurationInfo.getChildNodeName();
      boolean                isAttribute      = invalidConfigurationInfo.isChildNodeIsAttribute();
      List<Node>             nodes            = invalidConfigurationInfo.getNodes();
      Function<Node, ValidationProblem> validationProblemConstructor;


      // Without a child node name the problem points at the node itself; otherwise it also names
      // the child and says whether that child is an attribute.
      if (StringUtilities.isEmpty(childNodeName))
      {
        // @formatter:off
        validationProblemConstructor = (node) -> {
          return new ValidationProblem(severity, localizedMessage, node);
        };
        // @formatter:on
      }
      else
      {
        // @formatter:off
        validationProblemConstructor = (node) -> {
          return new ValidationProblem(severity,
                                       localizedMessage,
                                       node,
                                       childNodeName,
                                       isAttribute);
        };
        // @formatter:on
      }


      // A finding that lists no nodes is attached once to the root element, so it is still shown.
      if (nodes != null && !nodes.isEmpty())
        addValidationProblem(severity, localizedMessage, validationProblemConstructor, problems, nodes.toArray(new Node[nodes.size()]));
      else
        addValidationProblem(severity, localizedMessage, validationProblemConstructor, problems, rootElement);
    }
  }


  @Override
  public void setURIResolver(URIResolver uriResolver)
  {
    this.uriResolver = uriResolver;
  }


  @Override
  public int getVersionNumber()
  {
    return ConfigurationValidator.getVersionNumber();
  }
}
