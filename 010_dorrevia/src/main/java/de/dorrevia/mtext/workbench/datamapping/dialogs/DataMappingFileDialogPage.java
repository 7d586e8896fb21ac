/*
 * Provides the workspace file page for picking a data mapping. Its filter admits files of the
 * simple mapping resource type. When a data model filename is set, it admits only those whose
 * /Mapping/DataModel text equals that name and whose /Mapping/SourceRoot/@xpath is non-empty. The
 * filter parses each candidate as XML and caches the two extracted strings per file after a
 * successful parse. load and save move the chosen filename between the page's text field and a
 * DataMappingDialogData.
 */
package de.dorrevia.mtext.workbench.datamapping.dialogs;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.AbstractSelectionStatusDialogAdapter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialogPage;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.editors.DataMappingDialogData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DataMappingFileDialogPage extends WorkspaceFileDialogPage
  {
    public DataMappingFileDialogPage(AbstractSelectionStatusDialogAdapter dialog,
      IFile editedFile, String dataModelFilename)
      {
      // The filter is rooted at the edited file's project, or at no project when there is no
      // edited file.
      super(dialog, new DialogFilter(editedFile != null ? editedFile
        .getProject() : null, dataModelFilename), null, false, false);
      }

    protected Control createDialogArea(Composite parent)
      {
      final Composite composite = (Composite)super.createDialogArea(parent);
      applyDialogFont(composite);
      // Runs only after super.createDialogArea has built the page's controls and the dialog font
      // is applied.
      loadContents();
      return composite;
      }

    public static class DialogFilter extends ResourceTypeFileDialogFilter
      {
      /**
       * Compiled once per filter in the constructor and reused for every parsed file; evaluate
       * returns the string value, which is an empty string when the node is absent.
       */
      private XPathExpression XPATH_EXPRESSION_DATA_MODEL;

      private XPathExpression XPATH_EXPRESSION_SOURCE_ROOT_XPATH;

      private String mDataModelFilename;

      /**
       * Entries are never removed, so a successfully parsed file is not read again while this
       * filter lives; the cache holds file contents rather than match results, so it stays valid
       * when the data model filename changes.
       */
      private Map<IFile, DataMappingInfo> mMappingInfoMap = new HashMap<IFile, DataMappingInfo>();

      public DialogFilter(IProject rootProject, String dataModelFilename)
        {
        super(rootProject, WorkbenchResourceType.SIMPLE_MAPPING);

        mDataModelFilename = dataModelFilename;

        final XPath xPath = XPathFactory.newInstance().newXPath();

        try
          {
          XPATH_EXPRESSION_DATA_MODEL = xPath.compile("/Mapping/DataModel");
          XPATH_EXPRESSION_SOURCE_ROOT_XPATH = xPath.compile("/Mapping/SourceRoot/@xpath");
          }
        catch(XPathExpressionException e)
          {
          XPATH_EXPRESSION_DATA_MODEL = null;
          XPATH_EXPRESSION_SOURCE_ROOT_XPATH = null;
          }
        }

      /*
       * (non-Javadoc)
       * 
       * @see de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter#accept(org.eclipse.core.resources.IFile)
       */
      public boolean accept(IFile file)
        {
        // Uses the filename current at call time, so setDataModelFilename changes the result of
        // later calls.
        return accept(file, mDataModelFilename);
        }

      /**
       * Returns the cached info, or parses the file and caches the result; a read, parse or XPath
       * failure returns null and caches nothing, so the file is tried again on the next call.
       */
      private DataMappingInfo getMappingInfo(IFile file)
        {
        DataMappingInfo mappingInfo = mMappingInfoMap.get(file);

        if(mappingInfo != null)
          return mappingInfo;

        String dataModelFilename = null;
        String sourceRootPath = null;

        try
          {
          final Document document;

          try(final InputStream content = WorkspaceResourceUtils
            .getContent(file))
            {
            final DocumentBuilder documentBuilder = DOMUtils
              .newDocumentBuilder();
            document = documentBuilder.parse(content);
            }
          catch(IOException | SAXException | ParserConfigurationException e)
            {
            return null;
            }

          // Example: for <Mapping><DataModel>m.xml</DataModel><SourceRoot xpath="/a"/></Mapping>
          // this yields "m.xml" and then "/a".
          dataModelFilename = XPATH_EXPRESSION_DATA_MODEL
            .evaluate(document);
          sourceRootPath = XPATH_EXPRESSION_SOURCE_ROOT_XPATH
            .evaluate(document);
          }
        catch(XPathExpressionException e)
          {
          return null;
          }

        mappingInfo = new DataMappingInfo(dataModelFilename, sourceRootPath);
        mMappingInfoMap.put(file, mappingInfo);

        return mappingInfo;
        }

      private boolean calcResult(String dataModelFilename,
        DataMappingInfo mappingInfo)
        {
        return calcResult(dataModelFilename, mappingInfo.dataModelFilename,
          mappingInfo.sourceRootPath);
        }

      /**
       * The match is exact and case-sensitive: with the filter set to m.xml, a mapping naming
       * M.xml is rejected, as is one naming m.xml whose source root xpath is empty or absent.
       */
      private boolean calcResult(String dataModelFilename,
        String mappingDataModelFilename, String mappingSourceRootPath)
        {
        // accept only data mappings that match with the given data model and
        // have a source root
        if(dataModelFilename.equals(mappingDataModelFilename) &&
          !StringUtilities.isEmpty(mappingSourceRootPath))
          return true;

        return false;
        }

      /**
       * Check if the file is accepted with the available data model file.
       * 
       * @param file The file to be checked.
       * @param dataModelFilename The data model file to be matched.
       * @return True, if the file passes all filter rules.
       */
      public boolean accept(IFile file, String dataModelFilename)
        {
        // first check, if the file has the correct resource type
        boolean superAccept = super.accept(file);

        // Files of another resource type are rejected before any content is read.
        if(!superAccept)
          return false;

        // do not check the data model without data model filename
        if(StringUtilities.isEmpty(dataModelFilename))
          return superAccept;

        // Reached only with a non-empty filename, so only then is the file parsed.
        DataMappingInfo mappingInfo = getMappingInfo(file);

        if(mappingInfo != null)
          return calcResult(dataModelFilename, mappingInfo);

        // when the mapping info could not be read, then return false
        return false;
        }

      /**
       * Holds the raw strings read from one mapping file.
       */
      private static class DataMappingInfo
        {
        private String dataModelFilename;

        private String sourceRootPath;

        public DataMappingInfo(String dataModelFilename, String sourceRootPath)
          {
          this.dataModelFilename = dataModelFilename;
          this.sourceRootPath = sourceRootPath;
          }
        }

      /**
       * @return the mDataModelFilename
       */
      public String getDataModelFilename()
        {
        return mDataModelFilename;
        }

      /**
       * @param dataModelFilename the mDataModelFilename to set
       */
      public void setDataModelFilename(String dataModelFilename)
        {
        mDataModelFilename = dataModelFilename;
        }
      }

    public void load(DataMappingDialogData dataProvider)
      {
      // Overwrites the page's text field with the stored filename, which may be null.
      mFileTextContent = dataProvider.getFilename();
      }

    public void save(DataMappingDialogData dataProvider)
      {
      // An empty text field stores null rather than a resource name.
      final String resourceFileName = getResourceFileName(false);
      dataProvider
        .setFilename(StringUtilities.isEmpty(mFileTextContent) ? null
          : resourceFileName);
      }
  }
