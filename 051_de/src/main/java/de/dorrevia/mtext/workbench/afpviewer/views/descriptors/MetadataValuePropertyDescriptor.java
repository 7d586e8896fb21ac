package de.dorrevia.mtext.workbench.afpviewer.views.descriptors;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors.MetadataValueEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property descriptor for the editing of a property object on a property sheet.
 * This entry in a property sheet represents the <strong>value</strong> of the property.
 * It will be associated to a {@link MetadataPropertySource} in a property sheet. <br>
 * <strong>Note</strong>, that only the keys are stored.
 */
public class MetadataValuePropertyDescriptor extends PropertyDescriptor
{

  /** The category name. */
  private final String mCategory;

  /**
   * Creates a descriptor with the given ID and display name.
   *
   * @param id The name of the property, must not be null
   * @param displayName
   *          The descriptor's name as displayed in the property sheet, must not be {@code null}
   * @param category The category to which this property belongs to as displayed in the property sheet
   */
  public MetadataValuePropertyDescriptor(Object id, String displayName, String category)
  {
    super(id, displayName);
    // Same fallback as the name descriptor: a null category becomes the localized default
    // category.
    mCategory = (category != null) ? category :
          Messages.getString("AFPViewer.Metadata.CategoryDefault");
  }

  /**
   * Gets the category to which this property belongs as displayed in the property sheet.
   *
   * @return the category to which this property belongs as displayed in the property sheet
   */
  @Override
  public String getCategory()
  {
    return mCategory;
  }

  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    // A new editor is returned on every call, so unlike the name descriptor, the value entry can
    // be opened in the property sheet.
    return new MetadataValueEditor(parent);
  }
}
