package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.format.datamapping.DataModelNode.FormatType;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loads the data node subtypes from a project by reading the corresponding XML data node subtypes configuration document.
 */
public class DataNodeSubtypesLoader
{
	public static final String ELEMENT_SUBTYPES = "DataNodeSubtypes";
	public static final String ELEMENT_SUBTYPE = "DataNodeSubtype";
	public static final String ELEMENT_SETTINGS = "Settings";
	public static final String ELEMENT_VALIDATION = "Validation";
	public static final String ELEMENT_FORMAT = "Format";
	public static final String ELEMENT_INPUT = "Input";
	public static final String ELEMENT_OUTPUT = "Output";
	public static final String ELEMENT_EDIT = "Edit";
	public static final String ELEMENT_DESCRIPTION = "Description";
	public static final String ATTRIBUTE_DATA_TYPE = "data-type";
	public static final String ATTRIBUTE_NAME = "name";

	private IResourceProvider mResourceProvider;
	private IResource mResource;
	private DocumentName mSubtypesDocumentName;
	
	/**
	 * Constructor.
	 * @param aResourceProvider the configuration resource provider that should be used to load the subtypes
	 */
	public DataNodeSubtypesLoader(IResourceProvider aResourceProvider)
	{
		this(aResourceProvider, ConfigurationResourceUtils.DATANODE_SUBTYPES_CONFIGURATION_DOCUMENT_NAME);
	}
	
	/**
	 * Constructor.
	 * @param aResourceProvider the configuration resource provider that should be used to load the subtypes
	 * @param aSubtypesDocName a configuration document which contains the subtypes; if null, the default configuration document name is used
	 */
	public DataNodeSubtypesLoader(IResourceProvider aResourceProvider, DocumentName aSubtypesDocName)
	{
		mResourceProvider = aResourceProvider;
		mSubtypesDocumentName = aSubtypesDocName;
		if (mSubtypesDocumentName == null)
		{
			mSubtypesDocumentName = ConfigurationResourceUtils.DATANODE_SUBTYPES_CONFIGURATION_DOCUMENT_NAME;
		}
	}
	
	/**
	 * Attempts to load the data node subtypes XML document.
	 * If the document has been loaded properly, an internal cache is established that keeps the
	 * subtypes and can be synchronized using the {@link #setCache(List)} call.
	 * @return a list of subtypes; null if the document is not found or has an unexpected root element
	 * @throws RuntimeException if the document cannot be loaded or parsed
	 */
	@SuppressWarnings("unchecked")
	public List<DataNodeSubtype> load()
	{
		try
		{
			// The resource is kept so setCache can update the user data of this same resource.
			mResource = mResourceProvider.loadResource(mSubtypesDocumentName.getFolderName(), mSubtypesDocumentName, ResourceType.GENERIC);
			Object userData = mResource.getUserData();
			// After the first parse the list is cached as user data. Later loads return that same
			// list instance without reparsing.
			if (userData instanceof List<?>)
			{
				return (List<DataNodeSubtype>)userData;
			}
			else
			{
				try
				{
					Document doc = DOMUtils.loadDocument(mResource.getSource());
					List<DataNodeSubtype> list = loadSubtypes(doc);
					// A null result (wrong root element) is stored too. Since null is not a List,
					// the next load parses again.
					mResource.setUserData(list);
					return list;
				}
				catch (SAXException | IOException se)
				{
					// Parse and I/O errors become ProviderException, which the outer catch
					// rethrows unchecked. Only a missing document gives null.
					throw new ProviderException(se);
				}
			}
		}
		catch (ResourceNotFoundException rnfe)
		{
			return null;
		}
		catch (ProviderException pe)
		{
			throw new RuntimeException(pe);
		}
	}
	
	/**
	 * Synchronizes the cached list of subtypes with the given list.
	 * @param aSubtypes the data node subtypes to be set as cache, see {@link #load()}; a shallow copy of the list is kept
	 */
	public void setCache(List<DataNodeSubtype> aSubtypes)
	{
		// Before a successful loadResource there is no resource, and the call has no effect.
		if (mResource != null)
		{
			// The list is copied but the subtypes are shared, so later edits to the list itself
			// are not seen until the next setCache.
			mResource.setUserData(new ArrayList<>(aSubtypes));
		}
	}
	
	private List<DataNodeSubtype> loadSubtypes(Document aDocument)
	{
		Element root = aDocument.getDocumentElement();
		// The root must be exactly "DataNodeSubtypes"; otherwise null is returned, as for a
		// missing document.
		if (!ELEMENT_SUBTYPES.equals(root.getNodeName()))
		{
			return null;
		}
		List<DataNodeSubtype> ret = new ArrayList<>();
		for (Node currNode = root.getFirstChild(); currNode != null; currNode = currNode.getNextSibling())
		{
			// Only direct DataNodeSubtype child elements are read, in document order. Text,
			// comments and other elements are skipped.
			if ((currNode.getNodeType() == Node.ELEMENT_NODE) && ELEMENT_SUBTYPE.equals(currNode.getNodeName()))
			{
				ret.add(loadSubtype(currNode));
			}
		}
		return ret;
	}
	
	private DataNodeSubtype loadSubtype(Node aNode)
	{
		// Both the name and data-type attributes must be present, since a missing one makes
		// getNamedItem return null and the next call throws.
		Node nameNode = aNode.getAttributes().getNamedItem(ATTRIBUTE_NAME);
		Node dataTypeNode = aNode.getAttributes().getNamedItem(ATTRIBUTE_DATA_TYPE);
		String dataTypeName = dataTypeNode.getTextContent();
		DataModelNodeDataType dataType = DataModelNodeDataType.TEXT;
		if (!StringUtilities.isEmpty(dataTypeName))
		{
			// The value must match an enum constant name exactly, or valueOf throws
			// IllegalArgumentException. An empty value keeps TEXT.
			dataType = DataModelNodeDataType.valueOf(dataTypeName);
		}
		DataNodeSubtype ret = new DataNodeSubtype(nameNode.getTextContent(), dataType);
		
		for (Node currNode = aNode.getFirstChild(); currNode != null; currNode = currNode.getNextSibling())
		{
			// Only the first Settings element is read; any later ones are ignored.
			if ((currNode.getNodeType() == Node.ELEMENT_NODE) && ELEMENT_SETTINGS.equals(currNode.getNodeName()))
			{
				loadSettings(currNode, dataType, ret);
				break;
			}
		}
		return ret;
	}
	
	private void loadSettings(Node aNode, DataModelNodeDataType aDataType, DataNodeSubtype aSubtype)
	{
		if (!ELEMENT_SETTINGS.equals(aNode.getNodeName()))
		{
			return;
		}
		
		for (Node currNode = aNode.getFirstChild(); currNode != null; currNode = currNode.getNextSibling())
		{
			if (currNode.getNodeType() == Node.ELEMENT_NODE)
			{
				// A later Validation or Format element overrides the values set by an earlier one.
				// Unknown elements are ignored.
				if (ELEMENT_VALIDATION.equals(currNode.getNodeName()))
				{
					loadValidation(currNode, aDataType, aSubtype);
				}
				else if (ELEMENT_FORMAT.equals(currNode.getNodeName()))
				{
					loadFormats(currNode, aDataType, aSubtype);
				}
				else if (ELEMENT_DESCRIPTION.equals(currNode.getNodeName()))
				{
					loadDescription((Element)currNode, aSubtype);
				}
			}
		}
	}
	
	private void loadDescription(Element aNode, DataNodeSubtype aSubtype)
	{
		String val = DOMUtils.getElementCDATAContent(aNode);
		aSubtype.setDescription(val);
	}
	
	private void loadFormats(Node aNode, DataModelNodeDataType aDataType, DataNodeSubtype aSubtype)
	{
		if (!ELEMENT_FORMAT.equals(aNode.getNodeName()))
		{
			return;
		}
		
		for (Node currNode = aNode.getFirstChild(); currNode != null; currNode = currNode.getNextSibling())
		{
			if (currNode.getNodeType() == Node.ELEMENT_NODE)
			{
				if (ELEMENT_INPUT.equals(currNode.getNodeName()))
				{
					aSubtype.setInputFormat(DataModelLoader.loadFormatData((Element)currNode, FormatType.INPUT_FORMAT, aDataType));
				}
				else if (ELEMENT_OUTPUT.equals(currNode.getNodeName()))
				{
					aSubtype.setOutputFormat(DataModelLoader.loadFormatData((Element)currNode, FormatType.OUTPUT_FORMAT, aDataType));
				}
				else if (ELEMENT_EDIT.equals(currNode.getNodeName()))
				{
					aSubtype.setEditFormat(DataModelLoader.loadFormatData((Element)currNode, FormatType.EDIT_FORMAT, aDataType));
				}
			}
		}
	}
	
	private void loadValidation(Node aNode, DataModelNodeDataType aDataType, DataNodeSubtype aSubtype)
	{
		// A fresh validation replaces the default one created by the DataNodeSubtype constructor.
		DataModelNodeValidation validation = new DataModelNodeValidation();
		DataModelLoader.loadValidation((Element)aNode, validation, aDataType);
		aSubtype.setValidation(validation);
	}
}
