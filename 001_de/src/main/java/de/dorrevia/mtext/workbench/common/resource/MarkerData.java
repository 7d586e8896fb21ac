/*
 * Holds a detached snapshot of a workspace marker. createFrom reads the resource, attributes,
 * creation time, type, existence flag and id from a live IMarker once, and the object then answers
 * IMarker queries from those copies. Setters change only the local attribute map; delete does
 * nothing, isSubtypeOf always answers false and getAdapter returns null.
 */
package de.dorrevia.mtext.workbench.common.resource;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;

public class MarkerData implements IMarker
{
  private final IResource mResource;
  /**
   * Owned copy of the marker's attributes; entries are copied in, so writes here never reach the
   * source marker.
   */
  private final Map<String, Object> mAttributes = new HashMap<String, Object>();
  private boolean mExists;
  private long mCreationTime;
  private long mId;
  private String mType;

  private MarkerData(
    IResource resource,
    Map<String, Object> attributes,
    boolean exists,
    long creationTime,
    long id,
    String type)
  {
    mResource = resource;
    // A null map leaves the snapshot with no attributes.
    if (attributes != null) {
      mAttributes.putAll(attributes);
    }
    mExists = exists;
    mCreationTime = creationTime;
    mId = id;
    mType = type;
  }

  /**
   * A CoreException from any of the reads propagates, so no snapshot is made for a marker that
   * cannot be read.
   */
  public static MarkerData createFrom(IMarker marker) throws CoreException
  {
    IResource resource = marker.getResource();
    Map<String, Object> attributes = marker.getAttributes();
    long creationTime = marker.getCreationTime();
    String type = marker.getType();
    // Recorded at capture time; later deletion of the source marker is not reflected by exists().
    boolean exists = marker.exists();
    long id = marker.getId();

    return new MarkerData(resource, attributes, exists, creationTime, id, type);
  }

  /**
   * @see IMarker#delete
   */
  @Override
  public void delete() throws CoreException
  {
  }

  /**
   * @see IMarker#exists
   */
  @Override
  public boolean exists()
  {
    return mExists;
  }

  /**
   * @see IMarker#getAttribute(String)
   */
  @Override
  public Object getAttribute(String attributeName) throws CoreException
  {
    return mAttributes.get(attributeName);
  }

  /**
   * @see IMarker#getAttribute(String, int)
   */
  @Override
  public int getAttribute(String attributeName, int defaultValue)
  {
    Object attribute = mAttributes.get(attributeName);

    // Only a stored Integer counts: a value saved as the String "5" makes getAttribute(name, 0)
    // return 0.
    if (attribute instanceof Integer) {
      return ((Integer) attribute).intValue();
    }
    else {
      return defaultValue;
    }
  }

  /**
   * @see IMarker#getAttribute(String, String)
   */
  @Override
  public String getAttribute(String attributeName, String defaultValue)
  {
    Object attribute = mAttributes.get(attributeName);

    // Any non-String value, or a missing key, yields defaultValue.
    if (attribute instanceof String) {
      return (String) attribute;
    }
    else {
      return defaultValue;
    }
  }

  /**
   * @see IMarker#getAttribute(String, boolean)
   */
  @Override
  public boolean getAttribute(String attributeName, boolean defaultValue)
  {
    Object attribute = mAttributes.get(attributeName);

    if (attribute instanceof Boolean) {
      return ((Boolean) attribute).booleanValue();
    }
    else {
      return defaultValue;
    }
  }

  /**
   * @see IMarker#getAttributes()
   */
  @Override
  public Map<String, Object> getAttributes() throws CoreException
  {
    // Returns the internal map itself, so changes made by the caller alter this snapshot.
    return mAttributes;
  }

  /**
   * @see IMarker#getAttributes(String[])
   */
  @Override
  public Object[] getAttributes(String[] attributeNames) throws CoreException
  {
    Assert.isNotNull(attributeNames);
    // The result has one slot per requested name, in the same order; names with no entry leave
    // null in their slot.
    Object[] result = new Object[attributeNames.length];
    for (int i = 0, sizei = attributeNames.length; i < sizei; i++) {
      result[i] = mAttributes.get(attributeNames[i]);
    }
    return result;
  }

  /**
   * @see IMarker#getCreationTime()
   */
  @Override
  public long getCreationTime() throws CoreException
  {
    return mCreationTime;
  }

  /**
   * @see IMarker#getId()
   */
  @Override
  public long getId()
  {
    return mId;
  }

  /**
   * @see IMarker#getResource()
   */
  @Override
  public IResource getResource()
  {
    return mResource;
  }

  /**
   * @see IMarker#getType()
   */
  @Override
  public String getType() throws CoreException
  {
    return mType;
  }

  /**
   * @see IMarker#isSubtypeOf(String)
   */
  @Override
  public boolean isSubtypeOf(String superType) throws CoreException
  {
    // Answers false even when superType equals this marker's own type.
    return false;
  }

  /**
   * @see IMarker#setAttribute(String, int)
   */
  @Override
  public void setAttribute(String attributeName, int value)
    throws CoreException
  {
    // The int is boxed to Integer, which getAttribute(String, int) reads back.
    mAttributes.put(attributeName, value);
  }

  /**
   * @see IMarker#setAttribute(String, Object)
   */
  @Override
  public void setAttribute(String attributeName, Object value)
    throws CoreException
  {
    // Stores the value as given, so a later typed getter returns its default unless the stored
    // type matches.
    mAttributes.put(attributeName, value);
  }

  /**
   * @see IMarker#setAttribute(String, boolean)
   */
  @Override
  public void setAttribute(String attributeName, boolean value)
    throws CoreException
  {
    // Stored as Boolean, matching what getAttribute(String, boolean) accepts.
    mAttributes.put(attributeName, value);
  }

  /**
   * @see IMarker#setAttributes(String[], Object[])
   */
  @Override
  public void setAttributes(String[] attributeNames, Object[] values)
    throws CoreException
  {
    Assert.isNotNull(attributeNames);
    Assert.isNotNull(values);
    // These checks run before any write, so a null argument or a length mismatch leaves the map
    // unchanged.
    Assert.isTrue(attributeNames.length == values.length);
    for (int i = 0, sizei = attributeNames.length; i < sizei; i++) {
      mAttributes.put(attributeNames[i], values[i]);
    }
  }

  /**
   * @see IMarker#setAttributes(Map)
   */
  @Override
  public void setAttributes(Map<String, ? extends Object> attributes)
    throws CoreException
  {
    // Attributes are replaced: existing keys that are absent from the given map are removed, and
    // null clears all attributes.
    mAttributes.clear();
    if (attributes != null) {
      mAttributes.putAll(attributes);
    }
  }

  /**
   * @see IAdaptable#getAdapter(Class)
   */
  @Override
  public <T> T getAdapter(Class<T> adapter)
  {
    return null;
  }
}
