/*
 * Designer tree object for block images that adds an editable hyperlink property to the shared
 * image behaviour and lets chart images be found by their chart. Hyperlink reads and writes map
 * between the property sheet's empty string and the element's null, and writes are applied as an
 * Operation through changePropertyValue. findByElement is extended so that a tree search for a
 * Chart stops at the image that embeds it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/** AbstractObject class for <code>Image</code> elements.
 *  
 */
public class ImageObject extends AbstractImageObject<Image> 
{
    public ImageObject(Image element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }
    
    @Override
    public Class<? extends Style> getStyleClass()
    {
        return ImageStyle.class;
    }
        
    @Override
    public Object getPropertyValue(Object propertyId) 
    {
        if (PropertyDescriptors.HYPERLINK_PROPERTY.equals(propertyId))
        {
            String hyperlink = mElement.getHyperlink();
            // A missing hyperlink is shown as an empty string rather than null.
            return (hyperlink == null) ? "" : hyperlink;
        }
        else
        {
            return super.getPropertyValue(propertyId);
        }
    }    

    @Override
    public void applyPropertyValue(Object propertyId, Object value) 
    {
        if (PropertyDescriptors.HYPERLINK_PROPERTY.equals(propertyId))
        {
            String hyperlink = (String) value;
            // Clearing the field stores null instead of an empty script, the reverse of the
            // mapping in getPropertyValue.
            if (Utils.isEmpty(hyperlink))
            {
                hyperlink = null;
            }
            changePropertyValue(modifyHyperlink(hyperlink));
        }
        else
        {
            super.applyPropertyValue(propertyId, value);
        }
    }

    private Operation modifyHyperlink(String value) 
    {
        // The text is wrapped as a Script before it is set; the element returns the Operation that
        // changePropertyValue applies.
        return mElement.setHyperlink(Script.fromString(value));
    }
    
    /**
     * Override for the image for the images referencing <code>Chart</code>s
     * to return this image object for a given chart being the inline image data obj in 
     * the image itself.
     */
    @Override
    public AbstractObject findByElement(Object element)
    {
        if (element instanceof Chart)
        {
            Image image = getElement();
            // Only images whose type equals the charts type string are checked, and the match is
            // by equals on the inline data object; any other element or a mismatch continues with
            // the inherited search.
            if (image.getType() != null && image.getType().equals("urn:dorrevia:mtext:tonic:charts"))
            {
                Object inlineImageDataObj = image.getInlineImageDataObj();
                if (inlineImageDataObj != null && inlineImageDataObj instanceof Chart)
                {
                    if (inlineImageDataObj.equals(element))
                        return this;
                }
            }
        }
        return super.findByElement(element);
    }
}
