/*
 * Extends a watermark definition with the instances created for it, stored per page number and
 * section, plus one instance marked as its initial occurrence.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Watermark extends WatermarkDefinition {

    
    private Map mInstances = new HashMap(); 
    private WatermarkInstance mInitialOccurrenceInstance;

    public Watermark(String modelName, int left, int top, WatermarkLayerType layer) {
        super(modelName, left, top, layer);
    }

	public Point getPosition() {
		return new Point(getLeft(), getTop());
	}

    public WatermarkInstance getInstance(int pageNumber, DocumentSection section) {
        // InstanceKey pairs the page number with the section; the lookup returns null when no
        // instance was set for that pair.
        return (WatermarkInstance) mInstances.get(new AbstractPageHeader.InstanceKey(pageNumber, section));
    }

    void setInstance(int pageNumber, DocumentSection section, WatermarkInstance instance) {
        mInstances.put(new AbstractPageHeader.InstanceKey(pageNumber, section), instance);
    }
    
    public WatermarkInstance getFirstInstance() {
        // HashMap values come in no fixed order, so this is any stored instance and not
        // necessarily the one added first; it is null when none are stored.
        Iterator i = mInstances.values().iterator();
        if (i.hasNext()) return (WatermarkInstance) i.next();
        return null;
    }

    public WatermarkInstance getInitialOccurrenceInstance() {
        return mInitialOccurrenceInstance;
    }

    public void setInitialOccurrenceInstance(WatermarkInstance initialOccurrenceInstance) {
        mInitialOccurrenceInstance = initialOccurrenceInstance;
    }

	
}
