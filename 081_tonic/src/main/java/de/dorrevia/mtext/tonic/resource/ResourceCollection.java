/*
 * Wraps a list of serializable resources. The list is kept as given, not copied, so later changes
 * to it show through getItems.
 */
package de.dorrevia.mtext.tonic.resource;

import java.util.List;

/**
 * A collection of serializable resources.
 */
public class ResourceCollection {

  private final List<SerializableResource> mItems;

  public ResourceCollection(List<SerializableResource> items) {
    mItems = items;
  }

  public List<SerializableResource> getItems() {
    return mItems;
  }
  
}
