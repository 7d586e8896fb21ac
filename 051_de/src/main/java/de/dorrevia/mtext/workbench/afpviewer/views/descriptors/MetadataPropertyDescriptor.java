package de.dorrevia.mtext.workbench.afpviewer.views.descriptors;

import de.dorrevia.mtext.workbench.afpviewer.Messages;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * A property descriptor for a MTEXT Forms metadata object that can be used in a property sheet.
 * This entry in a property sheet represents the <strong>name</strong> of the property. It will be
 * associated to a {@link MetadataPropertySource} in a property sheet. <br>
 * <strong>Note, </strong> that only the keys are stored.
 */
public class MetadataPropertyDescriptor extends TextPropertyDescriptor
{

  /** The category name. */
  private final String mCategoryName;

  /**
   * Creates a descriptor with the given ID, display name, and category string.
   *
   * @param id The name of the property, must not be {@code null}
   * @param displayName The descriptor's name as displayed in the property sheet, must not be {@code null}
   * @param category The name of the category; will be set to the default category if {@code null}
   */
  public MetadataPropertyDescriptor(Object id, String displayName, String category)
  {
    super(id, displayName);
    // A null category is replaced by the localized default category, so properties without a
    // category are still grouped.
    mCategoryName = (category != null) ? category :
      Messages.getString("AFPViewer.Metadata.CategoryDefault");
  }

  @Override
  public String getCategory()
  {
    return mCategoryName;
  }

  /**
   * Gets a string representation of this object.
   */
  @Override
  public String toString()
  {
    // Example: id "a", display name "b" and category "c" give MetadataPropertyDescriptor[ID=a,
    // DIS=b, CAT=c].
    return String.format("MetadataPropertyDescriptor[ID=%s, DIS=%s, CAT=%s]",
        getId(), getDisplayName(), mCategoryName);
  }

  /**
   * The categorized metadata properties are <strong>read-only</strong>.
   */
  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    // Returning no editor keeps this name entry read-only in the property sheet.
    return null;
  }

}
