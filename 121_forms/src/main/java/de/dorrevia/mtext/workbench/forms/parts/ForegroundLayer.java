/*
 * Page layer that leaves its background unfilled and shows only the barcode and text layers.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Layer;

import java.util.ArrayList;
import java.util.List;

public class ForegroundLayer extends AbstractPageLayer {

	@Override
	protected boolean fillBackground() {
		return false;
	}

	@Override
	protected List<Layer> getVisibleLayers() {
        List<Layer> result = new ArrayList<Layer>();
        result.add(Layer.BARCODES);
        result.add(Layer.TEXT);
        return result;
	}
}
