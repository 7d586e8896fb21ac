/*
 * Represents a folder listing as a resource: entries for its resources and subfolders, kept in
 * insertion order, plus the raw content that getSource reads. Entries are added through the
 * protected add overloads and looked up by DocumentName or FolderName. releaseContent drops the
 * raw content, so getSource only works before that call.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFolderHashResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class FolderHashResource extends Resource implements IFolderHashResource {
	/**
	 * LinkedHashMap keeps insertion order for iteration. Adding a name again replaces its value
	 * but keeps its first position.
	 */
	private final HashMap<DocumentName, ResourceInfo> mResources = new LinkedHashMap<DocumentName, ResourceInfo>();
	private final HashMap<FolderName,FolderInfo> mSubfolders = new LinkedHashMap<FolderName,FolderInfo>();

	/**
	 * Null after releaseContent, after which getSource fails.
	 */
	protected Content mContent;
	
	public FolderHashResource(DocumentName documentName, long documentId, long version, Date validSince, String contentHash, Content content) {
		super(documentName, documentId, version, validSince, contentHash);
		
		mContent = content;
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.FOLDER_HASH;
	}
	
	protected void add(ResourceInfo resource) {
		mResources.put(resource.getName(), resource);
	}

	protected void add(FolderInfo folder) {
		mSubfolders.put(folder.getFolderName(), folder);
	}	

	public Iterable<ResourceInfo> getResources() {
		return mResources.values();
	}
	
	public Iterator<ResourceInfo> getResourceIterator() {
		return mResources.values().iterator();
	}

	public Iterable<FolderInfo> getSubfolders() {
		return mSubfolders.values();
	}

	public Iterator<FolderInfo> getSubfolderIterator() {
		return mSubfolders.values().iterator();
	}

	/**
	 * The overloads split by key type: a DocumentName looks in resources and a FolderName looks in
	 * subfolders.
	 */
	public ResourceInfo get(DocumentName document) {
		return mResources.get(document);
	}

	public boolean contains(DocumentName document) {
		return mResources.containsKey(document);
	}

	public FolderInfo get(FolderName folder) {
		return mSubfolders.get(folder);
	}

	public boolean contains(FolderName folder) {
		return mSubfolders.containsKey(folder);	
	}

	@Override
	public Source getSource() {
		return new StreamSource(mContent.getMainContentStream());
	}
	
	public void releaseContent() {
		mContent = null;
	}
}
