/*
 * Pairs a document name with a resource type as an immutable value whose equality and hash cover
 * both fields, so equal pairs collapse to one entry in hash-based collections.
 */
package de.dorrevia.mtext.prefs;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Objects;

public class FavouriteResource
{
  private final DocumentName mName;
  private final ResourceType mType;

  public FavouriteResource(DocumentName resourceName, ResourceType resourceType)
  {
    mName = resourceName;
    mType = resourceType;
  }

  public DocumentName getName()
  {
    return mName;
  }

  public ResourceType getType()
  {
    return mType;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mName, mType);
  }

  /**
   * Requires exactly the same class, compares names null-safely and compares types by reference.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FavouriteResource other = (FavouriteResource) obj;
    if (!Objects.equals(mName, other.mName) || mType != other.mType)
      return false;
    return true;
  }
}
