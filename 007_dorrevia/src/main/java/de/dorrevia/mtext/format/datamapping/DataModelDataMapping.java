/*
 * Builds a stylesheet-driven data mapping from a mapping resource, a raw XML source or a ready
 * DataMappingModel. The constructors chain: a resource yields its Source, the Source is parsed
 * into a DOM Document, the Document is loaded into a DataMappingModel, and the model is converted
 * to a stylesheet handed to the superclass. When a model exists, the "produces data model" string
 * is built from it and written back to the resource, along with the JSON root flag. When there is
 * no model, that string is read from the resource instead.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.api.databinding.StyleSheetDataMapping;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.IMappingResource;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.misc.DOMXmlBuilder;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DataModelDataMapping extends StyleSheetDataMapping
{
	private DataMappingModel mMappingModel;
	private String mProducesDataModel;

	public DataModelDataMapping(String name, IResourceProvider resourceProvider, IMappingResource resource) throws ParserConfigurationException, ProviderException, IOException, SAXException
	{
		// A resource that already has templates passes a null source, so no model is loaded and
		// the produces-data-model value comes from the resource.
		this(name, resourceProvider, resource, (resource.getTemplates() != null) ? null : resource.getSource());
	}

	public DataModelDataMapping(String name, IResourceProvider resourceProvider, Source source) throws ParserConfigurationException, ProviderException, IOException, SAXException
	{
		this(name, resourceProvider, null, source);
	}

	private DataModelDataMapping(String name, IResourceProvider resourceProvider, IMappingResource resource, Source source) throws ParserConfigurationException, ProviderException, IOException, SAXException
	{
		this(name, resourceProvider, resource, (source == null) ? null : DOMUtils.loadDocument(source));
	}

	private DataModelDataMapping(String name, IResourceProvider resourceProvider, IMappingResource resource, Document mapping) throws ParserConfigurationException, ProviderException, IOException, SAXException
	{
		this(name, resourceProvider, resource, loadModel(resourceProvider, mapping));
	}

	public DataModelDataMapping(String name, IResourceProvider resourceProvider, DataMappingModel mappingModel) throws ParserConfigurationException, ProviderException, IOException, SAXException
	{
		this(name, resourceProvider, null, mappingModel);
	}

	private DataModelDataMapping(String name, IResourceProvider resourceProvider, IMappingResource resource, DataMappingModel mappingModel) throws ParserConfigurationException, ProviderException, IOException, SAXException
	{
		// The JSON root flag comes from the resource if one is given, otherwise from the model,
		// and defaults to true when both are null.
		super(name, getStylesheetSource(resourceProvider, mappingModel), resource != null ? resource.isAlwaysAddJsonRootElement() : mappingModel != null ? mappingModel.isAlwaysAddJsonRootElement() : true);
		mResource = resource;
		mMappingModel = mappingModel;
		if (mMappingModel != null)
		{
			mProducesDataModel = buildProducesDataModel();
			if (mResource != null)
			{
				mResource.setProducesDataModel(mProducesDataModel);
				mResource.setAlwaysAddJsonRootElement(mMappingModel.isAlwaysAddJsonRootElement());
			}
		}
		else if (mResource != null)
		{
			mProducesDataModel = mResource.getProducesDataModel();
		}
	}

	/**
	 * The result is the model's filename, with ":" and the path appended when a path is set; for
	 * example "model.dm" with path "/root" gives "model.dm:/root".
	 */
	private String buildProducesDataModel()
	{
		StringBuilder producesDataModel = new StringBuilder(mMappingModel.getDataModelFilename());
		if (mMappingModel.getDataModelPath() != null)
		{
			producesDataModel.append(':');
			producesDataModel.append(mMappingModel.getDataModelPath());
		}
		return producesDataModel.toString();
	}

	/**
	 * The model is converted into a DOM document through StyleSheetConverter and wrapped as a
	 * DOMSource; with no model the source is null.
	 */
	private static Source getStylesheetSource(IResourceProvider resourceProvider, DataMappingModel mappingModel) throws ParserConfigurationException, ProviderException, IOException
	{
		if (mappingModel == null)
			return null;
		StyleSheetConverter styleSheetConveter = new StyleSheetConverter(resourceProvider);
		DOMXmlBuilder domXmlBuilder = new DOMXmlBuilder();
		styleSheetConveter.convert(mappingModel, domXmlBuilder);
		return new DOMSource(domXmlBuilder.getDocument());
	}

	private static DataMappingModel loadModel(IResourceProvider resourceProvider, Document mapping) throws ProviderException, IOException
	{
		return (mapping == null) ? null : DataMappingLoader.loadDataMappingModel(mapping, resourceProvider);
	}

	protected void loadParamNames()
	{
		// Without a model no parameter names are added.
		if (mMappingModel != null)
		{
			for (String name : mMappingModel.getParamNames())
			{
				addParameterName(name);
			}
		}
	}

	DataMappingModel getMappingModel()
	{
		return mMappingModel;
	}

	public String getProducesDataModel()
	{
		return mProducesDataModel;
	}
}
