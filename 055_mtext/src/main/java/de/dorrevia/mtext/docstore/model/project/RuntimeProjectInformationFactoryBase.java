package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.ProjectType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The factory that reads project runtime information (usually from a project.xml file).
 *
 */
public class RuntimeProjectInformationFactoryBase
{
  private static final String TAG_CONFIGURATION = "configuration";
  private static final String TAG_RESTRICTION = "restriction";
  public static final String ATTRIBUTE_EXPRESSION = "expression";
  public static final String ATTRIBUTE_ONLINE_TEMPLATE = "onlineTemplate";
  private static final String TAG_FOLDER = "folder";
  private static final String TAG_FOLDERS = "folders";
  private static final String TAG_RESTRICTIONS = "restrictions";
  private static final String TAG_TYPE = "type";
  public static final  String TAG_ICON        = "icon";
  public static final  String TAG_IMAGE        = "image";
  private static final String TAG_DESCRIPTION = "description";
  public static final String TAG_TEST_DOCUMENT = "testDocument";
  private static final String TAG_TEMPLATES = "templates";
  public static final String TAG_TEMPLATE = "template";
  private static final String TAG_DATA_BINDING = "dataBinding";
  private static final String TAG_TEMPLATE_FOLDER = "templateFolder";

  private static final String ATTRIBUTE_NAME = "name";

  /**
   * Reads the specified resource stream and constructs the specified project information.
   *
   * @param project   Name of the project for which this information is created.
   * @param projectXml ProjectXml of the project
   * @return Returns the constructed object. Usually an instance of the RunTimeProjectInformationBase
   * class will be returned.
   * @throws IOException in case of read errors of the XML file read. Parse errors
   *                     are also reported via the IOException - the Exception is then
   *                     chained as a getCause() of the exception.
   */
  public RuntimeProjectInformationBase read(String project, InputStream projectXml) throws IOException
  {
    // Built through the overridable hook so subclasses can return their own type, then filled from
    // the stream.
    RuntimeProjectInformationBase result = createRuntimeProjectInformation(project);
    read(result, projectXml);
    return result;
  }

  /**
   * Creates the project runtime information instance which is returned by the read method.
   * By default a RuntimeProjectInformationBase is returned. This method
   * allows using more application specific subclasses of RuntimeProjectInformationBase.
   *
   * @param project Project name used.
   * @return New runtime project instance.
   */
  protected RuntimeProjectInformationBase createRuntimeProjectInformation(String project)
  {
    return new RuntimeProjectInformationBase(project);
  }

  protected TemplateFolderBase createTemplateFolder(String project, String expression)
  {
    return new TemplateFolderBase(project, expression);
  }

  protected TemplateBase createTemplate(String project, String expression,boolean onlineTemplate)
  {
    return new TemplateBase(project, expression,onlineTemplate);
  }

  /**
   * Creates the template object for a data binding entry of the configuration.
   */
  protected TemplateBase createDataBinding(String project, String expression,boolean onlineTemplate)
  {
    return new TemplateBase(project, expression,onlineTemplate);
  }

  /**
   * Creates a new folder selector object from the expression that is part
   * of the XML configuration. The returned object is then added to the configuration
   * object {@link RuntimeProjectInformationBase}.
   * This method can be overwritten by subclasses to return something more meaningful.
   *
   * @param expression Expression defining the folder.
   * @return Created object.
   */
  protected FolderSelector createFolderSelector(String expression)
  {
    return new FolderSelector(expression);
  }

  /**
   * Creates a new user selector object from the expression that is part
   * of the XML configuration. The returned object is then added to the configuration
   * object {@link RuntimeProjectInformationBase} or to a {@link FolderSelector}.
   * This method can be overwritten by subclasses to return something more meaningful.
   *
   * @param expression Expression defining the users.
   * @return Created object.
   */
  protected UserSelector createUserSelector(String expression)
  {
    return new UserSelector(expression);
  }
  /**
   * Loads a specified project.
   *
   * @param result Runtime project information object which is filled from the specified
   *               resource.
   * @param projectXml InputStream with the content of projectXml
   * @throws IOException in case of read errors of the resource file.
   */
  @SuppressFBWarnings("SECXXEDOC")
  public void read(RuntimeProjectInformationBase result, InputStream projectXml) throws IOException
  {
    DocumentBuilder parser;
    try
    {
      // Parser setup and parse failures are both logged, then rethrown as an IOException with the
      // project name in the message and the original exception as its cause.
      parser = DOMUtils.newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
      String message = "Error reading runtime configuration of project " + result.getName() + ". " + e.getMessage();
      Debug.reportException(message, e);
      IOException ex = new IOException(message);
      ex.initCause(e);
      throw ex;
    }
    InputSource source = new InputSource(projectXml);
    try
    {
      Document dom = parser.parse(source);
      NodeList list = dom.getChildNodes();
      // Only top-level elements named "configuration" are parsed; other top-level nodes are
      // ignored.
      for (int i = 0; i < list.getLength(); i++)
      {
        Node node = list.item(i);
        if (TAG_CONFIGURATION.equals(node.getNodeName()))
        {
          parseConfiguration(node, result);
        }
      }
    }
    catch (SAXException e)
    {
      String message = "Error reading runtime configuration of project " + result.getName() + ". " + e.getMessage();
      Debug.reportException(message, e);
      IOException ex = new IOException(message);
      ex.initCause(e);
      throw ex;
    }
  }

  private void parseConfiguration(Node node, RuntimeProjectInformationBase result)
  {
    NodeList list = node.getChildNodes();
    // Children are handled in document order and unknown elements are ignored. A repeated
    // description, icon, type or testDocument overwrites the earlier value, while restrictions and
    // folders accumulate.
    for (int i = 0; i < list.getLength(); i++)
    {
      Node child = list.item(i);
      String childName = child.getNodeName();
      if (TAG_DESCRIPTION.equals(childName))
      {
        parseDescription(child, result);
      }
      else if (TAG_ICON.equals(childName))
      {
        parseIcon(child, result);
      }
      else if (TAG_TYPE.equals(childName))
      {
        parseType(child, result);
      }
      else if (TAG_RESTRICTIONS.equals(childName))
      {
        // A null folder makes these restrictions project-wide user selectors.
        parseRestrictions(child, result, null);
      }
      else if (TAG_FOLDERS.equals(childName))
      {
        parseFolders(child, result);
      }
      else if (TAG_TEMPLATES.equals(childName))
      {
        parseTemplates(child, result);
      }
      else if (TAG_TEST_DOCUMENT.equals(childName))
      {
        parseTestDocument(child, result);
      }
    }
  }

  private void parseTemplates(Node node, RuntimeProjectInformationBase result)
  {
    TemplateRootBase root = result.getTemplateRoot();
    String project = result.getName();
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node child = list.item(i);
      String childName = child.getNodeName();
      if (TAG_TEMPLATE.equals(childName))
      {
        parseTemplate(child, root, project);
      }
      else if (TAG_TEMPLATE_FOLDER.equals(childName))
      {
        parseTemplateFolder(child, root, project);
      }
      if (TAG_DATA_BINDING.equals(childName))
      {
        parseDataBinding(child, root, project);
      }
    }
  }

  private void parseTemplateFolder(Node node, TemplateRootBase parent, String project)
  {
    NamedNodeMap nodes = node.getAttributes();
    // Template folders read the "name" attribute, while the other entries read "expression"; a
    // missing attribute gives "".
    Node attr = nodes.getNamedItem(ATTRIBUTE_NAME);
    String expression = "";
    if (attr != null)
    {
      expression = attr.getNodeValue();
    }
    TemplateFolderBase templateFolder = createTemplateFolder(project, expression);
    // The folder is added to its parent before its children are parsed, so nested entries attach
    // to it in document order.
    parent.addTemplateFolder(templateFolder);
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node child = list.item(i);
      String childName = child.getNodeName();
      // Text elements are only read when they have child nodes, so an empty element such as <icon/>
      // is skipped and getFirstChild is not null. Only the first child's text is used, trimmed:
      // "<icon> a.png </icon>" gives "a.png".
      if (child.hasChildNodes() || TAG_TEMPLATE_FOLDER.equals(childName)
          || TAG_TEMPLATE.equals(childName) || TAG_DATA_BINDING.equals(childName))
      {
        if (TAG_DESCRIPTION.equals(childName))
        {
          String description = child.getFirstChild().getNodeValue().trim();
          templateFolder.setDescription(description);
        }
        else if (TAG_ICON.equals(childName))
        {
          String icon = child.getFirstChild().getNodeValue().trim();
          templateFolder.setIcon(icon);
        }
        else if (TAG_IMAGE.equals(childName))
        {
          String image = child.getFirstChild().getNodeValue().trim();
          templateFolder.setImage(image);
        }
        else if (TAG_TEMPLATE_FOLDER.equals(childName))
        {
          parseTemplateFolder(child, templateFolder, project);
        }
        else if (TAG_TEMPLATE.equals(childName))
        {
          parseTemplate(child, templateFolder, project);
        }
        else if (TAG_DATA_BINDING.equals(childName))
        {
          parseDataBinding(child, templateFolder, project);
        }
      }
    }
  }

  /**
   * Parses a data binding entry and adds it to the parent as a template.
   */
  private void parseDataBinding(Node node, TemplateRootBase parent, String project)
  {
    NamedNodeMap nodes = node.getAttributes();
    Node attr = nodes.getNamedItem(ATTRIBUTE_EXPRESSION);
    String expression = "";
    if (attr != null)
    {
      expression = attr.getNodeValue();
    }
    // Defaults to true when the attribute is missing; Boolean.valueOf gives true only for "true"
    // in any letter case and false for any other value.
    boolean onlineTemplate = getOnlineTemplateAttr(nodes);
    TemplateBase template = createDataBinding(project, expression,onlineTemplate);
    parseTemplateBase(node, parent, project, template);
  }

  private void parseTemplate(Node node, TemplateRootBase parent, String project)
  {
    NamedNodeMap nodes = node.getAttributes();
    String expression = getExpressionAttr(nodes);
    boolean onlineTemplate = getOnlineTemplateAttr(nodes);
    TemplateBase template = createTemplate(project, expression,onlineTemplate);

    parseTemplateBase(node, parent, project, template);
  }

  private String getExpressionAttr(NamedNodeMap nodes)
  {
    String expression ="";
    Node attr = nodes.getNamedItem(ATTRIBUTE_EXPRESSION);
    if (attr != null)
    {
      expression = attr.getNodeValue();
    }
    return expression;
  }

  private boolean getOnlineTemplateAttr(NamedNodeMap nodes) {
    boolean onlineTemplate = true;
    Node attr = nodes.getNamedItem(ATTRIBUTE_ONLINE_TEMPLATE);
    if (attr != null)
    {
      onlineTemplate = Boolean.valueOf(attr.getNodeValue());
    }
    return onlineTemplate;
  }

  private void parseTemplateBase(Node node, TemplateRootBase parent, String project, TemplateBase result) {
    // The template is added to its parent before its description, icon and image are set.
    parent.addTemplate(result);
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node child = list.item(i);
      if (child.hasChildNodes())
      {
        String childName = child.getNodeName();
        if (TAG_DESCRIPTION.equals(childName))
        {
          String description = child.getFirstChild().getNodeValue().trim();
          result.setDescription(description);
        }
        else if (TAG_ICON.equals(childName))
        {
          String icon = child.getFirstChild().getNodeValue().trim();
          result.setIcon(icon);
        }
        else if (TAG_IMAGE.equals(childName))
        {
          String image = child.getFirstChild().getNodeValue().trim();
          result.setImage(image);
        }
      }
    }
  }

  private void parseFolders(Node node, RuntimeProjectInformationBase result)
  {
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node child = list.item(i);
      String childName = child.getNodeName();
      if (TAG_FOLDER.equals(childName))
      {
        parseFolder(child, result);
      }
    }
  }

  private void parseFolder(Node node, RuntimeProjectInformationBase result)
  {
    NamedNodeMap nodes = node.getAttributes();
    Node attr = nodes.getNamedItem(ATTRIBUTE_EXPRESSION);
    String expression = "";
    if (attr != null)
    {
      expression = attr.getNodeValue();
    }
    FolderSelector folder = createFolderSelector(expression);
    // The folder selector is registered before its restrictions are parsed; those restrictions go
    // to this selector, not to the project.
    result.addFolderSelector(folder);
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node child = list.item(i);
      String childName = child.getNodeName();
      if (TAG_RESTRICTIONS.equals(childName))
      {
        parseRestrictions(child, result, folder);
      }
    }
  }

  private void parseRestrictions(Node node, RuntimeProjectInformationBase result, FolderSelector folder)
  {
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node child = list.item(i);
      String childName = child.getNodeName();
      if (TAG_RESTRICTION.equals(childName))
      {
        parseRestriction(child, result, folder);
      }
    }
  }

  /**
   * Parses a restriction entry into a user selector.
   *
   * @param child Restriction node.
   * @param result Project information that receives the selector if no folder is given.
   * @param folder may be null
   */
  private void parseRestriction(Node child, RuntimeProjectInformationBase result, FolderSelector folder) {
    NamedNodeMap nodes = child.getAttributes();
    Node attr = nodes.getNamedItem(ATTRIBUTE_EXPRESSION);
    String expression = "";
    if (attr != null)
    {
      expression = attr.getNodeValue();
    }
    UserSelector selector = createUserSelector(expression);
    // Without a folder the selector restricts the whole project.
    if (folder == null)
    {
      result.addUserSelector(selector);
    }
    else
    {
      folder.addUserSelector(selector);
    }
  }

  private void parseDescription(Node node, RuntimeProjectInformationBase result)
  {
    // getTextContent is not trimmed, so surrounding whitespace is kept, unlike the template texts.
    result.setDescription(node.getTextContent());
  }

  private void parseType(Node node, RuntimeProjectInformationBase result)
  {
    // Upper-casing makes the element case-insensitive: "library" gives LIBRARY. An unknown name
    // makes valueOf throw IllegalArgumentException, which is not caught and leaves read.
    String value = node.getTextContent().trim().toUpperCase(Locale.ROOT);
    ProjectType projectType = ProjectType.valueOf(value);
    if (projectType != null)
    {
      result.setProjectType(projectType);
    }
  }

  private void parseIcon(Node node, RuntimeProjectInformationBase result)
  {
    result.setIcon(node.getTextContent());
  }

  private void parseTestDocument(Node node, RuntimeProjectInformationBase result)
  {
    result.setTestDocument(node.getTextContent());
  }


}
