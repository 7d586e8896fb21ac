/*
 * Declares what a search tree folder offers: the way up through _getParent, the way down through
 * subfolders and resources, and subfolders and resources taken together as indexed and counted
 * children. It also gives the folder's query, quick-search text and factory. Every content
 * accessor declares IOException. The name, description, resource type, factory, refresh,
 * _getParent and the quick-search setter do not.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A folder of a search tree: its children are its subfolders followed by its resources.
 */
public interface SearchTreeFolderBase
{
  Object _getParent();

  void refresh();

  /**
   * Returns Object because, as the interface comment states, a child is either a subfolder or a
   * resource, with subfolders first.
   */
  Object getChild(int index) throws IOException;

  ListIterator getSubFolderIterator() throws IOException;

  List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException;

  List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException;

  boolean hasSubFolders() throws IOException;

  boolean hasResources() throws IOException;

  SearchTreeFolderBase getSubFolder(int index) throws IOException;

  SearchTreeFolderBase getSubFolder(String name) throws IOException;

  ListIterator<IResourceInfo> getResourceIterator() throws IOException;

  List<IResourceInfo> getResourcesAsList() throws IOException;

  ResourceType getResourceType();

  int getChildIndex(Object child) throws IOException;

  Iterator<Object> getChildren() throws IOException;

  boolean hasChildren() throws IOException;

  int getChildrenCount() throws IOException;

  String getName();

  String getDescription();

  ListFilter getQuery() throws IOException;

  void setQuickSearchFilter(String filter);

  boolean hasManualSubfolders() throws IOException;

  SearchTreeFactoryBase getFactory();
}
