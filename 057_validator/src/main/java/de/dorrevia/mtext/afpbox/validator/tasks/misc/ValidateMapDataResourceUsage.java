/*
 * Validates each Map Data Resource leaf by parsing it and running it through the paint layer's map
 * data resource processing. A processing failure of type AFPException is turned into a validation
 * error on that node.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.paint.container.AFPPaintMapDataResourceUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;

/**
 * Validates map data resources.
 */
public class ValidateMapDataResourceUsage {

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @InjectAFPHelper
    private AFPPaintContextFactory mPaintContextFactory;

    @AFPValidation
    public void validateMapDataResource(@WithAFPNodes(13872067) AFPLeafNode mdr) throws Exception {
        MapDataResource mapDataResource = new MapDataResource(mdr.accessor());
        try {
            // A fresh child context per call keeps one resource's processing separate from the
            // next.
            AFPPaintMapDataResourceUtil.processMapDataResource(mapDataResource, mPaintContextFactory.newChildContext());
        } catch (AFPException e) {
            // Only AFPException is reported here; other exception types are not caught and leave
            // the method.
            mContext.logError(mdr, e.getMessage());
        }
    }
}
