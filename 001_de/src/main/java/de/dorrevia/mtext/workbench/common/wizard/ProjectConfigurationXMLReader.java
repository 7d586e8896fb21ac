/*
 * Loads a project's .project.configuration XML file into a DOM document and hands out its
 * top-level sections: languages, templates, folders, data provisioning and validation. Sections
 * are found with namespace-agnostic XPath built by buildXPath. The get methods append a missing
 * section to the in-memory document instead of returning null, while hasLanguagesNode only looks.
 * Nothing in this class writes the document back to the file.
 */
package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ProjectConfigurationXMLReader
{

  /**
   * Local element names used both in the XPath lookups and when creating missing sections.
   */
  public static final String FOLDERS = "folders";

  public static final String LANGUAGES = "languages";

  public static final String TEMPLATES = "templates";

  public static final String DATAPROVISIONING = "dataprovisioning";

  public static final String DEFINITION = "definition";

  public static final String DEF_NAME = "name";

  public static final String DEF_PATH = "path";

  public static final String CONFIGURATION = "configuration";

  public static final String VALIDATION = "validation";

  /**
   * Parsed once at construction and changed in place by the section getters that add missing
   * sections.
   */
  private Document mDocument;

  public ProjectConfigurationXMLReader(IProject project) throws CoreException, IOException, SAXException
  {
    IFile configFile = project.getFile(".project.configuration");
    // Reads the file without checking for it; if it is absent, getContents throws a CoreException,
    // whereas create returns null.
    InputStream in = configFile.getContents();
    try
    {
      mDocument = DOMUtils.loadDocument(in);
    }
    finally
    {
      // Closed in finally, so the stream is released even when parsing throws.
      in.close();
    }
  }

  public ProjectConfigurationXMLReader(Document document)
  {
    this.mDocument = document;
  }

  private ProjectConfigurationXMLReader(IFile configFile) throws CoreException, IOException, SAXException
  {
    InputStream in = configFile.getContents();
    try
    {
      mDocument = DOMUtils.loadDocument(in);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Create configuration reader object. Returns null if no configuration file is available.
   * 
   * @param project M/TEXT project
   * @return reader object or null
   * @throws CoreException
   * @throws IOException
   * @throws SAXException
   */
  public static ProjectConfigurationXMLReader create(IProject project) throws CoreException, IOException, SAXException
  {
    IFile configFile = project.getFile(".project.configuration");
    // An absent file yields null instead of an exception, so callers can treat a missing
    // configuration as optional.
    if (configFile == null || !configFile.exists()) return null;
    return new ProjectConfigurationXMLReader(configFile);
  }

  /**
   * When the section is absent, it is created and appended under the document's element. The
   * change exists only in this in-memory document.
   */
  public Node getLanguagesNode()
  {
    String xpath = buildXPath(new String[]{CONFIGURATION, LANGUAGES});
    Node languagesNode = DOMUtils.findNodeByXPath(mDocument, xpath);

    if (languagesNode == null)
    {
      Node configNode = mDocument.getDocumentElement();
      languagesNode = mDocument.createElement(LANGUAGES);
      configNode.appendChild(languagesNode);
    }

    return languagesNode;
  }

  public Node hasLanguagesNode()
  {
    // Same lookup as getLanguagesNode but never creates anything: returns null when the section is
    // absent, leaving the document unchanged.
    String xpath = buildXPath(new String[]{CONFIGURATION, LANGUAGES});
    Node languagesNode = DOMUtils.findNodeByXPath(mDocument, xpath);

    return languagesNode;
  }

  public Node getTemplatesNode()
  {
    String xpath = buildXPath(new String[]{CONFIGURATION, TEMPLATES});
    Node templatesNode = DOMUtils.findNodeByXPath(mDocument, xpath);

    if (templatesNode == null)
    {
      // A missing templates section is appended under the document element, as in the other
      // getters.
      templatesNode = mDocument.createElement(TEMPLATES);
      Node templatesRoot = mDocument.getDocumentElement();
      templatesRoot.appendChild(templatesNode);
    }

    return templatesNode;
  }
  
  
  public Node getFoldersNode()
  {    
    String xpath = buildXPath(new String[]{CONFIGURATION, FOLDERS});
    Node foldersNode = DOMUtils.findNodeByXPath(mDocument, xpath); 
    
    if (foldersNode== null)
    {
      Node configNode = mDocument.getDocumentElement();
      foldersNode = mDocument.createElement(FOLDERS);
      configNode.appendChild(foldersNode);
    }
    
    return foldersNode;
  }
  
  public Node getDataProvisioningNode() 
  {
    String xpath = buildXPath(new String[]{CONFIGURATION, DATAPROVISIONING});
    Node dataProvisioningNode = DOMUtils.findNodeByXPath(mDocument, xpath);
    
    if(dataProvisioningNode == null)
    {      
      Node configNode = mDocument.getDocumentElement();
      dataProvisioningNode = mDocument.createElement( DATAPROVISIONING );
      configNode.appendChild(dataProvisioningNode);
    }  
    
    return dataProvisioningNode;
  }

  private String buildXPath(String[] path)
  {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < path.length; i++)
    {
      // The leading slash anchors each path at the document root, so the first name must match the
      // root element itself.
      result.append("/*[local-name()='");
      result.append(path[i]);
      result.append("']");
    }
    return result.toString();
  }

  public Node getValidationNode()
  {
    String xpath = buildXPath(new String[]{CONFIGURATION, VALIDATION});
    Node validationNode = DOMUtils.findNodeByXPath(mDocument, xpath);

    if (validationNode == null)
    {
      Node configNode = mDocument.getDocumentElement();
      validationNode = mDocument.createElement(VALIDATION);
      configNode.appendChild(validationNode);
    }

    return validationNode;
  }

}
