/*
 * Reads CommonPainter settings from the FopFactory's user configuration once, at construction:
 * page position offsets for odd and even pages, watermark definitions, font name aliases, whether
 * hidden content is shown and whether metrics correction is applied. The producer flags are set
 * through setters afterwards, and a non-null target-format flag overrides the metrics-correction
 * value read from the configuration. Without any user configuration every value keeps its default:
 * zero offsets, no watermarks or aliases, hidden content off and metrics correction off.
 */
package de.dorrevia.mtext.format.render;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.editor.model.WatermarkDefinition;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.image.FOPImageContext;
import org.apache.xmlgraphics.image.loader.ImageContext;

public class CommonPainterConfig
{
    private int                         mPagePosXOdd;
    private int                         mPagePosXEven;
    private int                         mPagePosYOdd;
    private int                         mPagePosYEven;
    private boolean                     mApplyMetricsCorrection;
    private List<WatermarkDefinition>   mWatermarks;
    private Map<String, String>         mFontNameAliases = new HashMap<>();
    private Boolean                     mTargetFormatProducer;
    private boolean                     mPreviewProducer;
    private boolean                     mShowHidden = false;
    
    CommonPainterConfig(FopFactory factory)
    {
        Configuration conf = factory.getUserConfig();
        if (conf != null)
        {
            Configuration pagePos;
            try
            {
                // A missing page-pos leaves all offsets at 0; a present one needs all four integer
                // attributes, otherwise a ConfigurationException ends reading.
                pagePos = conf.getChild("page-pos", false);
                if (pagePos != null)
                {
                    mPagePosXOdd = pagePos.getAttributeAsInteger("left-odd");
                    mPagePosYOdd = pagePos.getAttributeAsInteger("top-odd");
                    mPagePosXEven = pagePos.getAttributeAsInteger("left-even");
                    mPagePosYEven = pagePos.getAttributeAsInteger("top-even");
                }
                Configuration watermarks = conf.getChild("watermarkGroup", false);
                if (watermarks != null)
                {
                    Configuration[] watermarkList = watermarks.getChildren("watermark");
                    // The list is created only when at least one watermark exists; getWatermarks
                    // turns null into an empty list.
                    if (watermarkList.length > 0)
                    {
                        mWatermarks = new ArrayList<>();
                        for (Configuration watermark : watermarkList)
                        {
                            // left, top and resource are required; layer, page-orientation,
                            // page-side and paper-sources may be absent and then reach the
                            // definition as null.
                            int watermarkPosX = watermark.getAttributeAsInteger("left");
                            int watermarkPosY = watermark.getAttributeAsInteger("top");
                            String watermarkResourceURI = watermark.getAttribute("resource");
                            String watermarkLayerString = watermark.getAttribute("layer", null);
                            WatermarkLayerType watermarkLayerType = null;
                            if (watermarkLayerString != null)
                            {
                                watermarkLayerType = WatermarkLayerType.fromString(watermarkLayerString);
                            }
                            String pageOrientrationAttr = watermark.getAttribute("page-orientation", null);
                            String pageSideAttr = watermark.getAttribute("page-side", null);
                            String paperSourcesAttr = watermark.getAttribute("paper-sources", null);
                            mWatermarks.add(new WatermarkDefinition(
                                watermarkResourceURI, watermarkPosX, watermarkPosY, watermarkLayerType,
                                WatermarkDefinition.PageOrientation.fromConfigString(pageOrientrationAttr),
                                WatermarkDefinition.PageSide.fromConfigString(pageSideAttr), paperSourcesAttr));
                        }
                    }
                }
                Configuration fontNameAliases = conf.getChild("font-name-aliases", false);
                if (fontNameAliases != null)
                {
                    for (Configuration alias : fontNameAliases.getChildren("font-name-alias"))
                    {
                        // A repeated from-name keeps the last to-name.
                        mFontNameAliases.put(alias.getAttribute("from-name"), alias.getAttribute("to-name"));
                    }
                }
                Configuration showHidden = conf.getChild("show-hidden", false);
                if (showHidden != null)
                {
                    // Boolean.valueOf gives true only for the text true in any letter case; any
                    // other text gives false.
                    mShowHidden = Boolean.valueOf(showHidden.getValue());
                }
            }
            catch (ConfigurationException | IllegalArgumentException e)
            {
                // The first failure ends the whole try block, so settings before the bad element
                // are kept and those after it are not read; for example an invalid page-pos skips
                // watermarks, aliases and show-hidden.
                handleConfigException(factory, e);
            }
            // getChild without false yields an empty element when none exists, so a missing
            // setting means true; it is read even after a configuration error.
            mApplyMetricsCorrection = conf.getChild("apply-metrics-correction").getValueAsBoolean(true);
        }
    }
    
    public List<WatermarkDefinition> getWatermarks()
    {
        // Callers get a read-only view, never null.
        return mWatermarks == null ? Collections.<WatermarkDefinition>emptyList() : Collections.unmodifiableList(mWatermarks);
    }
    
    private void handleConfigException(FopFactory factory, Exception e)
    {
        // The destination is added to the warning only when the factory's image context is an
        // FOPImageContext.
        ImageContext context = factory.getImageContext();
        StringBuilder msg = new StringBuilder("Invalid configuration of \"page-pos\"");
        if (context instanceof FOPImageContext)
        {
            String destination = ((FOPImageContext)context).getDestination();
            msg.append(" for destination \""+destination+"\"");
        }
        msg.append(": ");
        Debug.warnException(msg.toString(), e);
    }

    int getPagePosXOdd()
    {
        return mPagePosXOdd;
    }

    int getPagePosYOdd()
    {
        return mPagePosYOdd;
    }

    boolean isApplyMetricsCorrection()
    {
        return mApplyMetricsCorrection;
    }

    public int getPagePosXEven()
    {
        return mPagePosXEven;
    }

    public int getPagePosYEven()
    {
        return mPagePosYEven;
    }

    /**
     * True turns metrics correction on and false turns it off, whatever the configuration said;
     * null leaves the configured value.
     */
    public void setTargetFormatProducer(Boolean targetFormatProducer)
    {
        if (targetFormatProducer != null)
        {
            mApplyMetricsCorrection = targetFormatProducer;
        }
        mTargetFormatProducer = targetFormatProducer;
    }

    public Map<String, String> getFontNameAliases()
    {
        // Returns the live map, not a copy.
        return mFontNameAliases;
    }
    
    public Boolean getTargetFormatProducer()
    {
        return mTargetFormatProducer;
    }

    public void setPreviewProducer(boolean previewProducer)
    {
        mPreviewProducer = previewProducer;
    }

    public boolean isPreviewProducer()
    {
        return mPreviewProducer;
    }
    
    public boolean isShowHidden()
    {
        return mShowHidden;
    }
}
