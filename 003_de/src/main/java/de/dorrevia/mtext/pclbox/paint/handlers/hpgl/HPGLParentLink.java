package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.color.PCLPaletteManager;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLSoftFontManager;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLPatternManager;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLPositionManager;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlManager;

/**
 * Link from the HP-GL/2 painting side to the PCL painter that embeds it, giving access to the
 * page state that both languages share.
 */
public interface HPGLParentLink
{
    PCLPageLayout.PCLPageLayoutResolver getPageLayoutResolver();

    PCLPositionManager getPositionManager();

    PCLPatternManager getPatternManager();

    PCLPaletteManager getPaletteManager();

    PCLSoftFontManager getSoftFontManager();

    PCLMergeControlManager getMergeControlManager();
}
