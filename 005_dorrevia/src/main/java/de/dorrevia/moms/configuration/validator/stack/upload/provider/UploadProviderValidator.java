package de.dorrevia.moms.configuration.validator.stack.upload.provider;

import de.dorrevia.moms.configuration.extension.api.AttributePurchaser;
import de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration.IResourceConfiguration;
import de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration.IUploadProvider;
import de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration.UploadDirectoryConfiguration;
import de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration.UploadFileConfiguration;
import de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration.UploadResourceConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the Upload-File, Upload-Directory and Upload-Resource elements under element, turns each
 * into an IResourceConfiguration added to uploadProvider, and registers every runtime parameter or
 * resource name it needs with fileUploadValidator. Problems go into the shared
 * invalidConfigurationInfos collection.
 */
public class UploadProviderValidator
{
  private static final String UPLOAD_FILE_ELEMENT = "Upload-File";
  private static final String UPLOAD_DIRECTORY_ELEMENT = "Upload-Directory";
  private static final String UPLOAD_RESOURCE_ELEMENT = "Upload-Resource";
  private static final String RESOURCE_NAME_NOT_FOUND = "FtpExtension.resourceName.not.found";
  private static final String FILE_NAME_NOT_FOUND = "FtpExtension.filename.not.found";
  private static final String DIRECTORY_PATH_NOT_FOUND = "FtpExtension.direcotry.path.not.found";
  private static final String DIRECTORY_PATH_ON_SERVER_NOT_FOUND = "FtpExtension.direcotry.path.on.server.not.found";
  private static final String RESOURCENAME_ON_SERVER_NOT_FOUND = "FtpExtension.resourcename.on.server.not.found";

  /**
   * The same XML attribute name as XML_ATTR_RESOURCENAME_ON_SERVER_IS_RUNTIME. File, directory and
   * resource elements all use this one attribute to mark their server-side name as a runtime
   * parameter.
   */
  private static final String XML_ATTR_DIRECTORY_PATH_ON_SERVER_IS_RUNTIME_PARAMETER = "name-on-server-is-runtime-parameter";
  private static final String XML_ATTR_USE_TMP_FILE_EXTENSION = "use-tmp-extension";
  private static final String XML_ATTR_DIRECTORY_PATH = "directory-resource-path";
  private static final String XML_ATTR_DIRECTORY_PATH_ON_SERVER = "server-directory";
  private static final String XML_ATTR_DIRECTORY_FILTER_IS_RUNTIME_PARA = "direcotry-filter-is-runtimeparameter";
  private static final String XML_ATTR_REGEX_FILTER = "directory-filter";

  private static final String XML_ATTR_RESOURCENAME_ON_SERVER = "resource-name-on-server";
  private static final String XML_ATTR_RESOURCENAME = "resource-name";
  private static final String XML_ATTR_RESOURCENAME_ON_SERVER_IS_RUNTIME = "name-on-server-is-runtime-parameter";
  private static final String RES_IS_RUNTIMEPARA_HINT = "FtpExtension.resource.is.runtimeparameter.hint";

  private static final String XML_ATTR_FILE_RESOURCE_NAME = "file-name";
  private static final String XML_ATTR_IS_RUNTIME_PARAMETER = "isRuntimeParameter";
  private static final String XML_ATTR_FILE_NAME_ON_SERVER = "file-name-on-server";
  private static final String XML_ATTR_FTP_FILE_MAINTAIN_FILENAME = "keep-file-name";
  private static final String FILENAME_ON_SERVER_IS_NOT_SET_AND_MAINTAINFILENAME_IS_FALSE = "FtpExtension.filenameonserverisnotsetandmaintainfileisfalse";

  private Element element;
  private Element parentElementWithNodeId;
  private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
  private NodeResolver nodeResolver;
  private IUploadProvider uploadProvider;
  private String parentInfo;
  private IFileUploadValidator fileUploadValidator;

  /**
   * Stores references only. Every AttributePurchaser created later appends to the caller's
   * invalidConfigurationInfos.
   */
  public UploadProviderValidator(Element element, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver,IUploadProvider uploadProvider, String parentInfo, IFileUploadValidator fileUploadValidator, Element parentElementWithNodeId)
  {
    this.element = element;
    this.invalidConfigurationInfos = invalidConfigurationInfos;
    this.nodeResolver = nodeResolver;
    this.uploadProvider = uploadProvider;
    this.parentInfo = parentInfo;
    this.fileUploadValidator = fileUploadValidator;
    this.parentElementWithNodeId = parentElementWithNodeId;
  }

  /**
   * Adds files first, then directories, then resources. getElementsByTagName matches descendants
   * at any depth in document order, so the provider receives the configurations in that order. A
   * missing element type simply adds nothing.
   */
  public void parseResouce2Upload()
  {
    NodeList nl = element.getElementsByTagName(UPLOAD_FILE_ELEMENT);
    addAllFileConfig(nl);
    nl = element.getElementsByTagName(UPLOAD_DIRECTORY_ELEMENT);
    addAllDirectoryConfig(nl);
    nl = element.getElementsByTagName(UPLOAD_RESOURCE_ELEMENT);
    addAllResourceConfig(nl);
  }

  private void addAllDirectoryConfig(NodeList fileConfigElements)
  {
    for (int i = 0; i < fileConfigElements.getLength(); i++)
    {
      // The cast holds because getElementsByTagName returns only Element nodes. Each element gets
      // its own AttributePurchaser bound to it.
      uploadProvider.addResourceConfigurationToUpload(createDirectoryConfiguration(new AttributePurchaser((Element) fileConfigElements.item(i), invalidConfigurationInfos, nodeResolver, parentInfo, parentElementWithNodeId)));
    }

  }

  private void addAllResourceConfig(NodeList fileConfigElements)
  {
    for (int i = 0; i < fileConfigElements.getLength(); i++)
    {
      uploadProvider.addResourceConfigurationToUpload(createResourceConfiguration(new AttributePurchaser((Element) fileConfigElements.item(i), invalidConfigurationInfos, nodeResolver, parentInfo, parentElementWithNodeId)));
    }

  }


  private void addAllFileConfig(NodeList fileConfigElements)
  {
    for (int i = 0; i < fileConfigElements.getLength(); i++)
    {
      uploadProvider.addResourceConfigurationToUpload(createFileConfig(new AttributePurchaser((Element) fileConfigElements.item(i), invalidConfigurationInfos, nodeResolver, parentInfo, parentElementWithNodeId)));
    }
  }

  private IResourceConfiguration createFileConfig(AttributePurchaser attributePurchaser)
  {

    String fileName = attributePurchaser.getRequiredAttribute(XML_ATTR_FILE_RESOURCE_NAME, FILE_NAME_NOT_FOUND);
    // Boolean.parseBoolean is true only for "true" in any letter case. Values like "yes" or "1"
    // count as false.
    String isRunTimeStr = attributePurchaser.getAttribute(XML_ATTR_IS_RUNTIME_PARAMETER, "false");
    if (Boolean.parseBoolean(isRunTimeStr))
      fileUploadValidator.addRequestedRuntimeParameterName(fileName, uploadProvider.getEvent());

    String fileDestination = attributePurchaser.getAttributeWithoutLogging(XML_ATTR_FILE_NAME_ON_SERVER);
    // do not use getAttribute in this case, because this method is used to get the default value,
    // but we want to detect if it is set in the file. So we must use getAttributeWithoutLogging

    String nameOnServerIsRuntimeParameter = attributePurchaser.getAttribute(XML_ATTR_DIRECTORY_PATH_ON_SERVER_IS_RUNTIME_PARAMETER, "false");
    String useTmpFileExtension = attributePurchaser.getAttribute(XML_ATTR_USE_TMP_FILE_EXTENSION, "false");

    // the parameter name for the file destination
    if (Boolean.parseBoolean(nameOnServerIsRuntimeParameter))
      fileUploadValidator.addRequestedRuntimeParameterName(fileDestination, uploadProvider.getEvent());

    // fileDestination is null here when file-name-on-server is absent.
    UploadFileConfiguration result = new UploadFileConfiguration(Boolean.parseBoolean(isRunTimeStr), fileName, fileDestination, Boolean.parseBoolean(nameOnServerIsRuntimeParameter));

    // keep-file-name is checked only when written in the file. When it is absent,
    // setMaintainLocalFileName is never called and the configuration keeps its own default.
    String maintainFileName = attributePurchaser.getAttributeWithoutLogging(XML_ATTR_FTP_FILE_MAINTAIN_FILENAME);
    // do not use getAttribute in this case, because this method is used to get the default value,
    // but we want to detect if it is set in the file. So we must use getAttributeWithoutLogging

    if (maintainFileName != null)
    {
      // if the filename on server is not set and the maintain filename is false, add an error!
      if (Boolean.parseBoolean(maintainFileName) || (fileDestination !=null && fileDestination.length() > 0))
      {
        // this is either a valid state (maintainfilename is set) or we have no way to detect it! the reason is that there may be some
        // runtime parameters set in the servername
      }
      else
      {
        // Reached when keep-file-name is present but not "true" and no non-empty
        // file-name-on-server is given. For example, keep-file-name="false" with no server name
        // reports this error.
        attributePurchaser.addInfvalidConfigurationError(FILENAME_ON_SERVER_IS_NOT_SET_AND_MAINTAINFILENAME_IS_FALSE, XML_ATTR_FILE_NAME_ON_SERVER);
      }
      result.setMaintainLocalFileName(Boolean.parseBoolean(maintainFileName));
    }
    result.setUseTmpExtension(Boolean.parseBoolean(useTmpFileExtension));
    return result;
  }

  private IResourceConfiguration createDirectoryConfiguration(AttributePurchaser attributePurchaser)
  {
    // The local directory path is mandatory. If isRuntimeParameter is true, this value is
    // registered as the name of a runtime parameter.
    String directoryPath = attributePurchaser.getRequiredAttribute(XML_ATTR_DIRECTORY_PATH, DIRECTORY_PATH_NOT_FOUND);
    String isRuntimeParameter = attributePurchaser.getAttribute(XML_ATTR_IS_RUNTIME_PARAMETER, "false");
    if (Boolean.parseBoolean(isRuntimeParameter))
      fileUploadValidator.addRequestedRuntimeParameterName(directoryPath, uploadProvider.getEvent());

    String regexFilter = attributePurchaser.getAttributeWithoutLogging(XML_ATTR_REGEX_FILTER);
    // do not use getAttribute in this case, because this method is used to get the default value,
    // but we want to detect if it is set in the file. So we must use getAttributeWithoutLogging
    if (regexFilter != null)
    {
      // The filter's runtime flag is read only when a directory-filter is present. Without a
      // filter, nothing is registered for it.
      String regexFilterIsRuntimepara = attributePurchaser.getAttribute(XML_ATTR_DIRECTORY_FILTER_IS_RUNTIME_PARA, "false");
      // the parameter name of the regex filter
      if (Boolean.parseBoolean(regexFilterIsRuntimepara))
        fileUploadValidator.addRequestedRuntimeParameterName(regexFilter, uploadProvider.getEvent());
    }

    // the directory on server is required
    String directoryOnServer = attributePurchaser.getRequiredAttribute(XML_ATTR_DIRECTORY_PATH_ON_SERVER, DIRECTORY_PATH_ON_SERVER_NOT_FOUND);

    String nameOnServerIsRuntimePara = attributePurchaser.getAttribute(XML_ATTR_DIRECTORY_PATH_ON_SERVER_IS_RUNTIME_PARAMETER, "false");

    String useTmpFileExtension = attributePurchaser.getAttribute(XML_ATTR_USE_TMP_FILE_EXTENSION, "false");

    // the parameter name for the directory path on server
    if (Boolean.parseBoolean(nameOnServerIsRuntimePara))
      fileUploadValidator.addRequestedRuntimeParameterName(directoryOnServer, uploadProvider.getEvent());

    UploadDirectoryConfiguration result = new UploadDirectoryConfiguration(Boolean.parseBoolean(isRuntimeParameter), directoryPath, directoryOnServer);
    if (regexFilter != null)
      result.setRegexFilter(regexFilter);

    // Read again without a default, so setFilterIsRunTimepara is called only when the attribute is
    // written explicitly.
    String filterIsRunTimePara = attributePurchaser.getAttributeWithoutLogging(XML_ATTR_DIRECTORY_FILTER_IS_RUNTIME_PARA);

    // do not use getAttribute in this case, because this method is used to get the default value,
    // but we want to detect if it is set in the file. So we must use getAttributeWithoutLogging
    if (filterIsRunTimePara != null)
      result.setFilterIsRunTimepara(Boolean.parseBoolean(filterIsRunTimePara));

    if (nameOnServerIsRuntimePara != null)
      result.setNameOnServerIsRunTimeParameter(Boolean.parseBoolean(nameOnServerIsRuntimePara));

    result.setUseTmpExtension(Boolean.parseBoolean(useTmpFileExtension));
    return result;
  }

  private IResourceConfiguration createResourceConfiguration(AttributePurchaser attributePurchaser)
  {
    String nameOfResource = attributePurchaser.getRequiredAttribute(XML_ATTR_RESOURCENAME, RESOURCE_NAME_NOT_FOUND);

    String isResourceNameRunTimepara = attributePurchaser.getAttribute(XML_ATTR_IS_RUNTIME_PARAMETER, "false");
    // Exactly one registration happens. A runtime-parameter name is registered as a parameter and
    // gets an informational hint. A literal name is registered as a requested resource.
    if (Boolean.parseBoolean(isResourceNameRunTimepara))
    {
      // add parameter to validator and add warning invalidation-info
      fileUploadValidator.addRequestedRuntimeParameterName(nameOfResource, uploadProvider.getEvent());
      attributePurchaser.addInfvalidConfigurationInfo(RES_IS_RUNTIMEPARA_HINT, XML_ATTR_IS_RUNTIME_PARAMETER);
    }
    else
    {
      /* the resource name is added to the requested resources */
      fileUploadValidator.addRequestedResourceName(nameOfResource, uploadProvider.getEvent());
    }
    // Required even when the local resource name is a runtime parameter.
    String nameOnSever = attributePurchaser.getRequiredAttribute(XML_ATTR_RESOURCENAME_ON_SERVER, RESOURCENAME_ON_SERVER_NOT_FOUND);

    String nameOnServerIsRuntimePara = attributePurchaser.getAttribute(XML_ATTR_RESOURCENAME_ON_SERVER_IS_RUNTIME, "false");

    String useTmpFileExtension = attributePurchaser.getAttribute(XML_ATTR_USE_TMP_FILE_EXTENSION, "false");

    // the parameter name for the resource name on server (if it is runtimeparameter)
    if (Boolean.parseBoolean(nameOnServerIsRuntimePara))
      fileUploadValidator.addRequestedRuntimeParameterName(nameOnSever, uploadProvider.getEvent());

    UploadResourceConfiguration result = new UploadResourceConfiguration(nameOfResource, nameOnSever);
    result.setNameOnServerRuntimePara(Boolean.parseBoolean(nameOnServerIsRuntimePara));
    result.setNameOfResourceIsRuntimePara(Boolean.parseBoolean(isResourceNameRunTimepara));
    result.setUseTmpExtension(Boolean.parseBoolean(useTmpFileExtension));
    return result;
  }
}
