package de.dorrevia.mtext.workbench.afpviewer.views.descriptors;

import de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors.DecodableMetadataValueEditor;

import java.nio.charset.Charset;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A descriptor that allows the selection of a {@link Charset} in which the contained data
 * must be decoded.
 */
public class NOPValuePropertyDescriptor extends MetadataValuePropertyDescriptor
{

  /** The charset that is used per default; will be the original charset. */
  private final Charset mOriginalCharset;

  /** The data to decode manually. */
  private final byte[] mData;

  /**
   * Creates a descriptor with the given ID, display name and category.
   *
   * @param originalCharset The original charset, also used as the ID of the property
   * @param displayName The descriptor's name as displayed in the property sheet (must not be {@code null})
   * @param data the data for the value (binary data; bytes)
   * @param category the category of the descriptor
   */
  public NOPValuePropertyDescriptor(Charset originalCharset, String displayName, byte[] data,
                                    String category)
  {
    // The charset also serves as the property id, so descriptors with the same charset share an
    // id.
    super(originalCharset, displayName, category);
    mOriginalCharset = originalCharset;
    // The array is kept by reference, not copied. Every editor created below decodes this same
    // array.
    mData = data;
  }

  /**
   * Returns a new cell editor for this property, or <code>null</code> if it is
   * a read-only property.  The editor is configured to display any property values,
   * and to return them via <code>getValue</code>. The <code>create</code> method
   * must be called before <code>getValue</code>; this allows any number
   * of editors to be allocated for the same property.
   * <p>
   * Note that descriptors are shared across all property sources for a particular
   * type of object, so the editor return should not depend on the particular
   * property source.
   * </p>
   *
   * @param parent the parent control for the editor
   * @return the cell editor for this property sheet entry, or <code>null</code>
   * if this is a read-only property
   * @see CellEditor#create
   */
  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    // Each call yields a fresh editor that gets the original charset and data again. A charset
    // chosen in an earlier editor is not carried over.
    return new DecodableMetadataValueEditor(parent, mOriginalCharset, mData);
  }

}
