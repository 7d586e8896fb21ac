package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.Resource;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.Messages;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.text.MessageFormat;

public class ResourceMetadataProvider
{
	/**
	 * Same as the full overload with docInstantiating and filterEmptyMultipleInst false,
	 * backupInherited false, filterSpecialValues true and skipComputeValues false.
	 */
	public static MetadataNodeInstance loadResourceMetadata( DocumentName resourceName, ResourceType resourceType, IResourceProvider resourceProvider )
		throws ProviderException, IOException
	{
		return loadResourceMetadata( resourceName, resourceType, resourceProvider, false, false );
	}

	public static MetadataNodeInstance loadResourceMetadata( DocumentName resourceName, ResourceType resourceType, IResourceProvider resourceProvider, boolean docInstantiating, boolean filterEmptyMultipleInst )
		throws ProviderException, IOException
	{
		// Defaults to backupInherited false, filterSpecialValues true and skipComputeValues false.
		return loadResourceMetadata( resourceName, resourceType, resourceProvider, docInstantiating, filterEmptyMultipleInst, false, true );
	}

	public static MetadataNodeInstance loadResourceMetadata( DocumentName resourceName, ResourceType resourceType, IResourceProvider resourceProvider, boolean docInstantiating, boolean filterEmptyMultipleInst,
		boolean backupInherited, boolean filterSpecialValues )
		throws ProviderException, IOException
	{
		// Defaults skipComputeValues to false.
		return loadResourceMetadata( resourceName, resourceType, resourceProvider, docInstantiating, filterEmptyMultipleInst,
			backupInherited, filterSpecialValues, false );
	}

	/**
	 * Liest die Metadaten einer Ressource.
	 *
	 * @param resourceName PNU des Metadaten enthaltenen Publikationsobjektes
	 * @param resourceType Typ der Ressource, die Metadaten enthält. Gültige Typen sind
	 * DOCUMENT_DATA_BINDING, MODEL, TONIC_MODEL, TONIC_TEMPLATE, DATA_SOURCE, METADATA_CONTAINER,
	 * alle anderen sind verboten
	 * @param resourceProvider Resource-Provider für das Laden der Metadaten
	 * @param docInstantiating <code>true</code> wenn für die Dokumenterzeugung gelesen werden soll
	 * @param filterEmptyMultipleInst
	 * @param backupInherited verborgene, vererbte Daten zur Speicherung mitführen
	 * @param filterSpecialValues sollen Spezialwerte gemerkt und bereinigt werden
	 * @param skipComputeValues
	 * @return kompletter Baum an Metadaten; wenn keine Metadaten für die Ressource gepflegt wurden,
	 * ein leerer Metadatenbaum
	 *
	 * @throws ProviderException
	 * @throws IOException
	 */
	public static MetadataNodeInstance loadResourceMetadata(DocumentName resourceName, ResourceType resourceType, IResourceProvider resourceProvider, boolean docInstantiating,
															  boolean filterEmptyMultipleInst, boolean backupInherited, boolean filterSpecialValues, boolean skipComputeValues)
		throws ProviderException, IOException
	{
		MetadataNodeInstance result;
		IResource metadataContainer;
		int nodeResourceType;
		int insertToDocResourceType = -1;

		// Maps the resource type to the metadata node type. insertToDocResourceType stays -1
		// unless a data binding or template is read for document creation. METADATA_CONTAINER uses
		// -1 as the node type, and every other type is rejected.
		switch (resourceType)
		{
			case DOCUMENT_DATA_BINDING:
			case TONIC_TEMPLATE:
				nodeResourceType = MetadataNode.METADATA_RESOURCETYPE_DATABINDING;
				if (docInstantiating)
					insertToDocResourceType = MetadataNode.METADATA_RESOURCETYPE_DATABINDING;
				break;

			case MODEL:
			case TONIC_MODEL:
				nodeResourceType = MetadataNode.METADATA_RESOURCETYPE_MODEL;
				break;

			case DATA_SOURCE:
				nodeResourceType = MetadataNode.METADATA_RESOURCETYPE_DATASOURCE;
				break;

			case METADATA_CONTAINER:
				nodeResourceType = -1;
				break;

			default:
				throw new ProviderException(MessageFormat.format( "Metadata for resource type {0} are not supported.",
						resourceType ), MessageFormat.format(Messages.getString("ResourceMetadataProvider.RESOURCE_NOT_SUPPORTED"), resourceType));
		}

		try
		{
			// ermitteln der PNU des Metadatencontainers
			DocumentName metadataResourceName = resourceName.getName().endsWith(".metadata") ? resourceName
				: MetadataBuilder.getResourceMetadataName( resourceName, resourceType );
			metadataContainer = resourceProvider.loadResource( null, metadataResourceName, ResourceType.METADATA_CONTAINER );
		}
		catch (ResourceNotFoundException e)
		{
			// kein Metadatencontainer angelegt
			metadataContainer = new Resource( resourceName, -1, -1, null, null )
			{
				@Override
				public ResourceType getResourceType()
				{
					return resourceType;
				}
			};
		}

		result = MetadataBuilder.loadMetadata( metadataContainer, resourceProvider, nodeResourceType,
			insertToDocResourceType, filterEmptyMultipleInst, backupInherited, filterSpecialValues, skipComputeValues );
		// Never returns null: a missing result becomes an empty metadata tree.
		if (result == null)
			result = MetadataBuilder.createEmptyMetadata();

		return result;
	}

	/**
	 * Ersetzt im übergebenen Metadatenbaum den Platzhalter für den aktuellen User
	 * im Knoten MetadataNode.METADATA_ASSIGNEE_NAME durch die übergebene GUID.
	 *
	 * @param rootMetadata Metadaten-Wurzel, in der die Spzialwert-Ersetzung durchgeführt werden soll
	 * @param currentUserGuid GUID des aktuellen Users, mit der der Platzhalter für diesen Spezialwert
	 * ersetzt werden soll
	 */
	static public void replaceSpecialValues( MetadataNodeInstance rootMetadata, String currentUserGuid )
	{
		// ######MetadataNode.METADATA_ASSIGNEE_NAME Knoten#######################
		try
		{
			// get throws IndexOutOfBoundsException when the node is absent, and the catch below
			// treats that as nothing to replace. Only the 0th instance is checked, and only a
			// value equal to the current-user placeholder is replaced.
			DataProvider dataProvider = rootMetadata.get(MetadataNode.METADATA_ASSIGNEE_NAME, 0);
			if (dataProvider != null &&
				dataProvider.getValue().equals(MetadataNodeInstance.SYSTEM_METADATA_VALUE_CURRENT_USER))
			{
				DataModelNodeInstance node = (DataModelNodeInstance)dataProvider;
				// Wert 0-ter Instanz:
				node.setValue( currentUserGuid );
			}
		}
		catch (IndexOutOfBoundsException e)
		{} // alles in Ordnung, Knoten ist eben nicht vorhanden
	}

	/**
	 * Reads "project.metadata" in the given folder as a data binding for document creation. Never
	 * returns null: on a load error an empty provider named "Metadata" is returned.
	 */
	public static DataProvider loadDefaultDocumentMetadata( IResourceProvider resourceProvider, String guid, FolderName base )
	{
		DocumentName resourceName = new DocumentName(base, "project.metadata");

		DataProvider dataProvider = null;
		try
		{
			MetadataNodeInstance rootMetadata = loadResourceMetadata(resourceName, ResourceType.DOCUMENT_DATA_BINDING,
					resourceProvider, true, false);

			// HACK: der DataModel muss danach die richtige ResourceName haben
			((DataModel)rootMetadata.getNode()).setResourceName( resourceName.getFullName() );

			// The placeholder is replaced in the tree before the provider is built from it.
			replaceSpecialValues(rootMetadata, guid);

			dataProvider = DataModelNodeInstance.createFrom( rootMetadata.getNode(), rootMetadata );
		} catch (InvalidFolderNameException e)
		{
			;
		}
		catch (ProviderException e)
		{
			;
		}
		catch (IOException e)
		{
			;
		}
		if (dataProvider == null)
			dataProvider = new GenericDataProvider( "Metadata" );
		return dataProvider;
	}
}
