package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.api.Resource;
import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;

/**
 * Resource implementation that holds a {@link IResource} source. This source can be both
 * a {@link IDocumentResource document resource} or a {@link IResource plain resource}. The
 * later does not contain any metadata information.
 *
 */
public class ResourceImpl implements Resource
	{
	/**
	 * Resource representation.
	 */
	private final IResource					mResource;

	/**
	 * Resource information
	 */
	private final ResourceInformationImpl	mMetadata;

	/**
	 * Resource extracted from the given source in the provider.
	 *
	 * @param resource
	 *            resource representation.
	 * @param resourceProvider
	 *            provider to link metadata to.
	 * @param resourceType
	 *            type of resource resolved from the document name.
	 */
	public ResourceImpl(IResource resource, IResourceProvider resourceProvider, ResourceType resourceType)
		{
		mResource = resource;
		DocumentName docName = resource.getName();
		mMetadata = new ResourceInformationImpl(docName, resourceProvider, resourceType);
		// Only document resources carry title and description; for plain resources both stay unset
		// and the getters return "".
		if (mResource instanceof IDocumentResource)
			{
			mMetadata.setTitle(((IDocumentResource) mResource).getTitle());
			mMetadata.setDescription(((IDocumentResource) mResource).getDescription());
			}
		}

	@Override
	public String toString()
		{
		return mMetadata.getFullName() + " (" + mResource.getResourceType() + ")";
		}

	@Override
	public InputStream getStream() throws IOException
		{
		return mResource.getStream();
		}

	@Override
	public Source getSource()
		{
		return mResource.getSource();
		}

	@Override
	public ResourceInformation getInformation()
		{
		return mMetadata;
		}

	@Override
	public ResourceMetadata getMetadata()
		{
		return mMetadata.getMetadata();
		}


	/**
	 * Resource information that returns empty strings for missing title and
	 * description.
	 */
	private static class ResourceInformationImpl extends SearchTreeResource implements ResourceInformation
		{
		private final ResourceType mResourceType;

		public ResourceInformationImpl(DocumentName fullName, IResourceProvider resourceProvider, ResourceType resourceType)
			{
			super(fullName, resourceProvider);
			mResourceType = resourceType;
			}

		@Override
		public String getDescription()
			{
			String result = super.getDescription();
			// Null becomes "" so callers need no null check.
			return result == null ? "" : result;
			}

		@Override
		public String getTitle()
			{
			String result = super.getTitle();
			return result == null ? "" : result;
			}

		@Override
		protected String getUserRolesMetadataKey()
			{
			// DOCUMENT_DATA_BINDING shares the template roles key; all other types have no roles
			// key and return null.
			switch (mResourceType)
				{
				case TEMPLATE:
				case TONIC_TEMPLATE:
					return "TemplateRoles";

				case DOCUMENT_DATA_BINDING:
					return "TemplateRoles";

				case MODEL:
				case TONIC_MODEL:
					return "ModelRoles";

				default:
					return null;
				}
			}
		}
	}
