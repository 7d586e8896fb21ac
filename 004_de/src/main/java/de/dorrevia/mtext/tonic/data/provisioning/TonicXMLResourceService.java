/*
 * Serves data provisioning requests whose name equals the service name by loading an XML resource
 * and returning it as an XML data source. execute reads the "resource" and optional "xpath"
 * entries from the parameter map, loads that resource for the given project through the context's
 * resource provider and parses it into a DOM. When an XPath is given, only the matching nodes are
 * returned, wrapped in a new document. Every failure is rethrown as the provisioning API's
 * exception.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.api.ResourceNotFoundException;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningContext;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningService;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.InputStream;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Data provisioning service for local tonic XML resource.
 */
public class TonicXMLResourceService implements DataProvisioningService
{
  public static final String SERVICE_NAME = "tonicXMLResource";
  public static final String RESOURCE_PARAM_NAME = "resource";
  public static final String XPATH_PARAM_NAME = "xpath";

  private static final String ERROR_MSG = "Data provisioning error";

  @Override
  public DataSource execute(DataProvisioningContext context, String name, String project, Map<String, String> params)
      throws de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException
  {
    String resource = params.get(RESOURCE_PARAM_NAME);
    String xpath = params.get(XPATH_PARAM_NAME);

    // A missing or empty resource parameter is rejected before any loading; the XPath parameter is
    // optional.
    if (resource == null || resource.isEmpty())
      throw new de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException(
          ERROR_MSG + ": Parameter " + RESOURCE_PARAM_NAME + " is missing");

    XMLDataSource dataSource = null;
    try
    {
      InputStream srcData = context.getResourceProvider().loadResource(project, null, resource).getStream();
      Document srcDocument = DOMUtils.loadDocument(srcData, false);
      Node[] nodes = null;
      Document resDocument = srcDocument;

      // With an XPath, the result gets a root element named after the source document's first
      // child, and the matches become its children; for two matching elements, the root holds
      // those two. Without one, the whole parsed document is returned.
      if (xpath != null && !xpath.isEmpty())
      {
        resDocument = DOMUtils.createNewDocument(false);
        Element rootElement = resDocument.createElement(srcDocument.getFirstChild().getNodeName());
        resDocument.appendChild(rootElement);

        nodes = DOMUtils.evaluateXPathAsNodes(xpath, srcDocument);
        for (Node node : nodes)
        {
          // A node must be adopted before it can be appended to another document; adopting also
          // detaches it from the source tree.
          resDocument.adoptNode(node);
          rootElement.appendChild(node);
        }
      }
      dataSource = new XMLDataSource(new DOMSource(resDocument));
    }
    catch (ResourceNotFoundException e)
    {
      // A missing resource keeps its own localized message rather than the generic error text.
      throw new de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException(e.getLocalizedMessage(), e);
    }
    catch (Exception e)
    {
      String errMsg = ERROR_MSG;
      // Only XPath errors add the exception message to the text; any cause is written to the debug
      // log before rethrowing.
      if (e.getCause() instanceof XPathExpressionException)
        errMsg += " - " + e.getMessage();

      if (e.getCause() != null)
        Debug.message("Data provisioning '" + name + "' failed: " + e.getCause().toString(), 3);
      throw new de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException(errMsg, e);
    }
    return dataSource;
  }

  @Override
  public boolean supports(DataProvisioningContext context, String name, String project)
  {
    // Only the name decides support; context and project are ignored.
    return SERVICE_NAME.equals(name);
  }
}
