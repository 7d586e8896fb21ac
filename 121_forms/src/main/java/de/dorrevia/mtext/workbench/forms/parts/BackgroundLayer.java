package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Layer;

import java.util.ArrayList;
import java.util.List;

/**
 * The background is displayed in a separate layer that 
 * may be moved below the images and other covering layers,
 * leaving all the other objects basically untouched.
 */
public class BackgroundLayer extends AbstractPageLayer
{

    /**
     * the background layer fills the page background before painting.
     * 
     * @return true
     */
    protected boolean fillBackground()
    {
        // The page area is filled with the control colour and the white page before layer content.
        return true;
    }
    
    /**
     * @return the list of Layer objects which might be painted on this layer
     */
    protected List<Layer> getVisibleLayers()
    {
        List<Layer>     result = new ArrayList<Layer>();
        
        // Only the background layer content is rendered here.
        result.add(Layer.BACKGROUND);
        
        return result;
    }

    /**
     * the background layer also renders the document background.
     * 
     * @return true
     */
    protected boolean canRenderBackground()
    {
        // renderBufferredImage also calls renderBackground for this layer before the normal
        // render.
        return true;
    }

    
}
