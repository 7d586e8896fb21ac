package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;

/**
 * {@link PropertyGroup} which contains related properties that control output devices.
 *
 * @see OutputControlProperties
 */
public interface OutputControlPropertyGroup extends PropertyGroup {
    /**
     * @return page side
     */
    PageSide getPageSide();

    /**
     * @return used duplex mode
     */
    DuplexMode getDuplexMode();

    /**
     * @return source paper tray
     */
    String getPaperSource();

    /**
     * @return output receptacle
     */
    String getOutputTray();

    /**
     * @return name of used paper size e.g. A4
     */
    String getPaperSizeName();
}
