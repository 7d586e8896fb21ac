/*
 * Presents a document header from the server as resource information, forwarding name, description
 * and type to the inherited document accessors. The version list is not cached. Every call to
 * getResourceVersions sends a version-list task for this document's name and its folder's
 * qualified name. Each returned entry is turned into a ResourceVersionImpl that points back to
 * this resource.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.client.impl.server.AbstractResourceInformationImpl;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskResourceVersionListData;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultResourceVersion;
import de.dorrevia.mtext.clientserver.TaskResultResourceVersionList;
import de.dorrevia.mtext.internalapi.activation.IResourceInformation;
import de.dorrevia.mtext.internalapi.activation.IResourceVersion;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.List;

public class ResourceInformationImpl extends AbstractResourceInformationImpl implements
		IResourceInformation {

	public ResourceInformationImpl(MTextImpl mtext, FolderImpl folder, TaskResultDocHeader data) {
		super(mtext, folder, data);
	}

	@Override
	public String getQualifiedResourceName() throws MTextInstanceClosedException {
		return super.getQualifiedDocumentName();
	}

	@Override
	public String getResourceDescription() throws MTextInstanceClosedException {
		return super.getDocumentDescription();
	}

	@Override
	public String getResourceName() throws MTextInstanceClosedException {
		return super.getDocumentName();
	}

	@Override
	public ResourceType getResourceType() throws MTextInstanceClosedException {
		return super.getResourceType();
	}

	@Override
	public ReadOnlyListIterator getResourceVersions() {
		List<IResourceVersion> resourceList = new ArrayList<IResourceVersion>();

		TaskResourceVersionListData aData = new TaskResourceVersionListData();

		aData.setDocument(mName, -1, -1);
		aData.setFolder(getFolderImpl().getQualifiedName(), -1);

		// The task result is cast to the version-list type without a check, so any other result
		// type raises ClassCastException here.
		TaskResultResourceVersionList resultList = (TaskResultResourceVersionList) getMText().executeSingleTask(aData);

		TaskResultResourceVersion resultVersion = null;
		int size = resultList.getCount();

		// Versions are kept in the order the server returns them, and a count of zero gives an
		// empty iterator.
		for (int index = 0; index < size; index++) {
			resultVersion = resultList.getVersion(index);
			IResourceVersion version = createResourceVersion(resultVersion);
			resourceList.add(version);
		}

		return new ReadOnlyListIteratorImpl(resourceList.listIterator());
	}

	/**
	 * The id of whoever changed the version is resolved to a principal through the mtext instance,
	 * and the change date is converted to a timestamp. Description, password, charset, signature
	 * count and state are passed through unchanged.
	 */
	private IResourceVersion createResourceVersion(TaskResultResourceVersion src) {
		IResourceVersion result = new ResourceVersionImpl(src.getDocumentId(), src.getVersion(), this,
				getMText().getPrincipal(src.getChangedBy()), timestampFromDate(src.getChangeDate()),
				src.getDescription(), src.getPassword(), src.getCharset(), src.getSgnCount(), src.getState());
		return result;
	}

}
