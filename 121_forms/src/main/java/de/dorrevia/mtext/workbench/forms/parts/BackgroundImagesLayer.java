package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Layer;

import java.util.ArrayList;
import java.util.List;

/**
 * The background images are displayed in a separate layer that 
 * may be moved above the layers - otherwise you might not have
 * a chance to show the contents of another layer if the background
 * image is painted over the other layer.
 */
public class BackgroundImagesLayer extends AbstractPageLayer
{

    /**
     * a background image always keeps the background layer in
     * place - simple "fill" on top is not possible.
     * 
     * @return false
     */
    protected boolean fillBackground()
    {
        // The page is not filled first, so the layers below this one stay visible.
        return false;
    }
    
    /**
     * @return the list of Layer objects which might be painted on this layer
     */
    protected List<Layer> getVisibleLayers()
    {
        List<Layer>     result = new ArrayList<Layer>();
        
        // Only image content is rendered on this layer.
        result.add(Layer.IMAGES);
        
        return result;
    }

    
}
