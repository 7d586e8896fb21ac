/*
 * Builds the property descriptors for a text chunk and adds them to the inherited collection in a
 * fixed order: width, font, text, horizontal alignment, vertical alignment and text colour. All
 * display names and alignment labels come from the forms plugin's localizator. A non-null id
 * prefixes every descriptor id and puts each descriptor in a category named after that id. A null
 * id uses the bare ids and sets no category.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;

import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * This is an implementation of a property descriptor factory for properties
 * of text chunk models.
 */
public class TextChunkPropertyDescriptor extends PropertySourceDescriptors
{
    
    /**
     * The id may be null, which selects the unprefixed branch below.
     */
    public TextChunkPropertyDescriptor(String id)
    {
        super("ID_TextFieldProperties");
        PropertyDescriptor descriptor;
        Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
        // Both label arrays are built once, before the branch, so the prefixed and unprefixed
        // alignment descriptors get the same three localized labels in the same order.
        final String[] HORIZONTAL_ALIGN_LABLES = new String[]
                    {
                        localizator.getString("ALIGN_LEFT"),
                        localizator.getString("ALIGN_CENTER"),
                        localizator.getString("ALIGN_RIGHT")
                    };
        final String[] VERTICAL_ALIGN_LABELS = new String[]
                        {
                            localizator.getString("ALIGN_UPPER"),
                            localizator.getString("ALIGN_VERT_CENTER"),
                            localizator.getString("ALIGN_LOWER")
                        };

        
        // Ids are joined with no separator, so id "Chunk1" yields descriptor ids such as
        // "Chunk1WIDTH_PROPERTY" and "Chunk1FONT_PROPERTY". The category is the localized category
        // name, a space, then the id.
        if (id != null)
        {
            String category = localizator.getString("TEXT_CHUNK_CATEGORY");
            // Width runs from 0 cm up to Double.MAX_VALUE cm, so in practice only negative widths
            // fall outside the bounds.
            descriptor = new UnitValuePropertyDescriptor(id + "WIDTH_PROPERTY",
                                                         localizator.getString("WIDTH_PROPERTY_NAME"),
                                                         new UnitValue(0.0, UnitValue.CM), 
                                                         new UnitValue(Double.MAX_VALUE, UnitValue.CM));
            // The category is set on each descriptor before it is added. All six share the same
            // category string, so they appear as one group per id.
            descriptor.setCategory(category + " " + id);
            this.add(descriptor);

            descriptor = new FontPropertyDescriptor(id + "FONT_PROPERTY",
                                                    localizator.getString("FONT_PROPERTY_NAME"));
            descriptor.setCategory(category + " " + id);
            this.add(descriptor);

            descriptor = new TextPropertyDescriptor(id + "TEXT_PROPERTY",
                                                    localizator.getString("TEXT_PROPERTY_NAME"));
            descriptor.setCategory(category + " " + id);
            this.add(descriptor);

            descriptor = new TextAlignPropertyDescriptor(id + "HORIZ_ALIGN_PROPERTY", 
                                                         localizator.getString("ALIGN_PROPERTY_NAME"), 
                                                         HORIZONTAL_ALIGN_LABLES);
            descriptor.setCategory(category + " " + id);
            this.add(descriptor);

            descriptor = new TextAlignPropertyDescriptor(id + "VERT_ALIGN_PROPERTY", 
                                                         localizator.getString("VERT_ALIGN_PROPERTY_NAME"), 
                                                         VERTICAL_ALIGN_LABELS);
            descriptor.setCategory(category + " " + id);
            this.add(descriptor);

            descriptor = new ExtendedColorPropertyDescriptor(id + "TEXT_COLOR_PROPERTY",
                                                             localizator.getString("TEXT_COLOR_PROPERTY_NAME"));
            descriptor.setCategory(category + " " + id);
            this.add(descriptor);
        }
        else
        {
            // Mirrors the prefixed branch with the same order, labels and width bounds but without
            // the id prefix or a category; a change to one branch needs the same change here to
            // keep both descriptor sets alike.
            descriptor = new UnitValuePropertyDescriptor("WIDTH_PROPERTY",
                                                         localizator.getString("WIDTH_PROPERTY_NAME"),
                                                         new UnitValue(0.0, UnitValue.CM), 
                                                         new UnitValue(Double.MAX_VALUE, UnitValue.CM));
            this.add(descriptor);

            descriptor = new FontPropertyDescriptor("FONT_PROPERTY",
                                                    localizator.getString("FONT_PROPERTY_NAME"));
            this.add(descriptor);

            descriptor = new TextPropertyDescriptor("TEXT_PROPERTY",
                                                    localizator.getString("TEXT_PROPERTY_NAME"));
            this.add(descriptor);

            descriptor = new TextAlignPropertyDescriptor("HORIZ_ALIGN_PROPERTY", 
                                                         localizator.getString("ALIGN_PROPERTY_NAME"), 
                                                         HORIZONTAL_ALIGN_LABLES);
            this.add(descriptor);

            descriptor = new TextAlignPropertyDescriptor("VERT_ALIGN_PROPERTY", 
                                                         localizator.getString("VERT_ALIGN_PROPERTY_NAME"), 
                                                         VERTICAL_ALIGN_LABELS);
            this.add(descriptor);

            descriptor = new ExtendedColorPropertyDescriptor("TEXT_COLOR_PROPERTY",
                                                             localizator.getString("TEXT_COLOR_PROPERTY_NAME"));
            this.add(descriptor);
        }
    }
}
