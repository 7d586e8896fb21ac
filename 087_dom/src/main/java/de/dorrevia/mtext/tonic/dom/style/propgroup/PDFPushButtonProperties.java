/*
 * Declares three Color descriptors under the PDFPushButtonPropertyGroup ID and gathers them in
 * ALL. Each descriptor gets its own ColorConverter instance.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;

public interface PDFPushButtonProperties {

    String ID = "PDFPushButtonPropertyGroup";

    /**
     * All three pass null as the fourth argument. Their integers 87 to 89 follow the 81 to 86 run
     * of PDFGlobalEventsProperties.
     */
    Property<Color, PDFPushButtonPropertyGroup> ACTIVE_COLOR = new Property<Color, PDFPushButtonPropertyGroup>(ID, "PDFPushButton.ACTIVE_COLOR", Color.class, null, "ActiveColor", new ColorConverter(), 87);

    Property<Color, PDFPushButtonPropertyGroup> ACTIVE_BORDER_COLOR = new Property<Color, PDFPushButtonPropertyGroup>(ID, "PDFPushButton.ACTIVE_BORDER_COLOR", Color.class, null, "ActiveBorderColor", new ColorConverter(), 88);

    Property<Color, PDFPushButtonPropertyGroup> ACTIVE_BACKGROUND_COLOR = new Property<Color, PDFPushButtonPropertyGroup>(ID, "PDFPushButton.ACTIVE_BACKGROUND_COLOR", Color.class, null, "ActiveBackgroundColor", new ColorConverter(), 89);

    /**
     * The trailing comma adds nothing, so ALL has three entries.
     */
    Property[] ALL = new Property[] {
            ACTIVE_COLOR,
            ACTIVE_BORDER_COLOR,
            ACTIVE_BACKGROUND_COLOR,
    };
    
}
