package de.dorrevia.mtext.fop.render.pcl.fonts;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationUtil;
import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The TFM metrics are parsed in the constructor. The typeface and the additional metrics are each
 * resolved lazily, once.
 */
public class PCLPrinterFont extends PCLTypeface
{
    private static Log log = LogFactory.getLog(PCLPrinterFont.class);
    
    /**
     * Retrieves the font metrics of a printer font.
     */
    private final TFMFontMetrics mMetrics;

    /**
     * Retrieves the URL where to retrieve the font.
     */
    private final String mMetricsUrl;

    /**
     * Stream which provides the additional metrics.
     */
    private final InputStream mAdditional;

    /**
     * Retrieves the URL where to retrieve the underline attributes.
     */
    private final String  mAdditionalUrl;

    /**
     * Retrieves ID selection of the typeface in the TFM resource, 
     * or null for default tag. 
     */
    private final String  mTypefaceId;
    
    /**
     * The font codepage, null if not set yet.
     */
    private PCLCodepage mCodepage;
    
    /**
     * Constructor.
     * @param  metrics        Stream which provides the metrics
     * @param  metricsUrl     URL for TFM-metrics
     * @param  additional     Stream which provides additional metrics (units and underline)
     * @param  additionalUrl  URL for additional metrics
     * @param  typefaceId     ID selection of the typeface, or null for default tag
     * @param  dpi            Factor to transform x-coordinates
     * @param  unitsOfMeasure Unit converter from the TFM font to points
     * @throws IOException    Loading the metrics failed
     */
    public PCLPrinterFont(InputStream metrics, String metricsUrl,
                                InputStream additional, String additionalUrl,
                                String typefaceId, float dpi, float unitsOfMeasure) 
                        throws IOException
    {
        mMetricsUrl = metricsUrl;
        mAdditionalUrl = additionalUrl;
        // The TFM is parsed up front, so a bad metrics stream fails in the constructor, while the
        // additional stream stays unread until first needed.
        mMetrics = new TFMFontMetrics(metrics, dpi, unitsOfMeasure);
        mAdditional = additional;
        mTypefaceId = typefaceId;
    }

    /** {@inheritDoc} */
    public int getFontId(int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return PCLTypefaceInfo.getDefaultTypeface().getValue();
        // The selection string must be a decimal integer, otherwise NumberFormatException.
        return Integer.parseInt(typeface.getGeneralInfo()
                        .getTypefaceSelectionString());
    }

    /** {@inheritDoc} */
    public PCLCodepage getCodepage(int size)
    {
        // The first static codepage is chosen on first use and cached; size has no effect.
        if(null == mCodepage)
            mCodepage = getCodepages(size).iterator().next();
        return mCodepage;
    }

    public void setCodepage(int size, PCLCodepage codepage)
    {
        // Only codepages from the static list can be set.
        if(!getCodepages(size).contains(codepage))
            throw new FontRuntimeException("Codepage '"
                + codepage.getCodepage()
                + "' not available!");
        mCodepage = codepage;
    }
    
    /** {@inheritDoc} */
    public Collection<PCLCodepage> getCodepages(int size)
    {
        // The same collection is returned for every size.
        return PCLCodepage.getStaticCodepages();
    }

    /** {@inheritDoc} */
    public String getEncoding()
    {
        return null;
    }
    
    /**
     * Font-Metrics
     */
    private boolean typefaceLoaded = false;
    private TFMFontMetrics.TFMTypeface mTypeface = null;

    /**
     * Retrieve the typeface used in the TFM, or null if missing.
     * @return the typeface, null if none specified 
     *                      (for getting default typeface)
     */
    public TFMFontMetrics.TFMTypeface getTypeface()
    {
        // The lookup runs only once, so a missing typeface is logged once and null stays cached.
        if(!typefaceLoaded)
        {
            mTypeface = mMetrics.getTypeface(mTypefaceId);
            if(null == mTypeface)
            {
                String typefaceIdMsg = null == mTypefaceId ? ""
                    : "(ID='" + mTypefaceId + "') ";
                log.error("No typeface "
                    + typefaceIdMsg
                    + "found in the font metrics '"
                    + mMetricsUrl.toString() + "'");
            }
            typefaceLoaded = true;
        }
        return mTypeface;
    }

    /**
     * Additional Font-Metrics
     */
    private boolean mAdditionalLoaded = false;
    private TFMFontMetricsAdditional mAdditionalMetrics = null;
    
    /**
     * Initialize the additional metrics source, if corresp. typeface found.
     * @param typeface main typeface, to find the corresponding additional metrics
     * @return the additional metrics, or null if no additional metrics 
     *              for the typeface provided
     */
    private TFMFontMetricsAdditional getAdditionalMetrics(TFMFontMetrics.TFMTypeface typeface)
    {
        // Attempted only once; after any failure null stays cached and the stream is not read
        // again.
        if(!mAdditionalLoaded)
        {
            try
            {
                // A missing stream is treated like a missing file and only logged at debug level.
                if(mAdditional == null)
                    throw new FileNotFoundException("file not found");
                Document document = DOMUtils.loadDocument(
                      new InputSource(mAdditional));
                Element root = document.getDocumentElement();
                Configuration cfg = ConfigurationUtil.toConfiguration(root);
                // A null typeface fails here and is reported by the general catch.
                String id = typeface.getId();
                // typeface 
                Configuration[] typefaces = cfg.getChildren("typeface");
                Configuration cfgTypeface = null;
                Configuration cfgTypefaceDefault = null;
                // The first entry with a matching ID wins. Of the entries without an ID, the first
                // one is kept as the default.
                for(Configuration typeCfg:typefaces)
                {
                    String cfgId = typeCfg.getAttribute("id", null);
                    if(null == cfgId)
                    {
                        if(null == cfgTypefaceDefault)
                            cfgTypefaceDefault = typeCfg;
                        else
                            log.error("Additional metrics '"
                                + mAdditionalUrl
                                + "': Multiple default typefaces (without typeface ID) not allowed - using the first default typeface.");
                        continue;
                    }
                    if(!cfgId.equals(id))
                        continue;
                    cfgTypeface = typeCfg;
                    break;
                }
                // The default entry applies only when no typeface ID was configured.
                if(null == cfgTypeface && null == mTypefaceId)
                    cfgTypeface = cfgTypefaceDefault;
                if(null == cfgTypeface)
                    log.warn("Typeface ID='" + id + "' not found in the additional metrics '"
                                                + mAdditionalUrl + "'");
                else
                    mAdditionalMetrics = new TFMFontMetricsAdditional(cfgTypeface,mAdditionalUrl,typeface);
            }
            catch (FileNotFoundException e)
            {
                log.debug("Additional metrics '" + mAdditionalUrl 
                            + "' not available (" 
                            + e.getMessage() + ")");
            }
            catch (Exception e)
            {
                log.error("Error loading additional metrics '" + mAdditionalUrl 
                        + "' (" + e.getMessage() + ")");
            }
            mAdditionalLoaded = true;
        }
        return mAdditionalMetrics;
    }

    /**
     * Last resolved index
     */
    private int lastIdx = 0;
    /**
     * Gets the index of a character, as used in the TFM file (its not the Unicode)
     * 
     * @param c character to map to an index number
     * @return index of the character in the symbol map, -1 if unknown
     */
    private int getCharIndex(TFMFontMetrics.TFMTypeface typeface, char c)
    {
        if(typeface == null)
            return -1;
        TFMFontMetrics.TFMTypeface.TFMSymbolInfo symbolInfo = typeface.getSymbolInfo();
        char[] symbolMap = symbolInfo.getSymbolMap();
        if(symbolMap == null)
            return -1;
        // Checks the last hit first so that runs of the same character skip the scan.
        if(c == symbolMap[lastIdx])
            return lastIdx;
        for(int idxSymbol = 0;idxSymbol < symbolMap.length;idxSymbol++)
            if(c == symbolMap[idxSymbol])
            {
                lastIdx = idxSymbol;
                return idxSymbol;
            }
        return -1;
    }
    
    /** {@inheritDoc} */
    public boolean hasChar(char c, int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        int idxChar = getCharIndex(typeface, c);
        if(idxChar >= 0)
            return true;
        // The additional metrics are consulted only for characters the TFM symbol map lacks.
        TFMFontMetricsAdditional additionalMetrics = getAdditionalMetrics(typeface);
        if(additionalMetrics != null)
            return additionalMetrics.hasChar(c);
        return false;
    }

    /** {@inheritDoc} */
    public char mapChar(char c, int size) 
    {
        if (hasChar(c, size)) 
        {
            return c;
        }
        // Characters the font cannot show are replaced by '#'.
        return '#';
    }

    /** {@inheritDoc} */
    public int getAscender(int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return -1;
        int iValue = typeface.getMetrics().getLowercaseAscent();
        return typeface.recomputeSize(iValue,size);
    }

    /** {@inheritDoc} */
    public int getMaxAscent(int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return -1;
        int iValue = typeface.getMetrics().getUppercaseAccentHeight().shortValue();
        return typeface.recomputeSize(iValue,size);
    }

    /** {@inheritDoc} */
    public int getCapHeight(int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return -1;
        int iValue = typeface.getMetrics().getCapHeight();
        return typeface.recomputeSize(iValue,size);
    }

    /** {@inheritDoc} */
    public int getDescender(int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return -1;
        int iValue = typeface.getMetrics().getLowercaseDescent();
        return typeface.recomputeSize(iValue,size);
    }


    /** {@inheritDoc} */
    public int getWidth(int charCode, int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        int idxChar = getCharIndex(typeface,(char)charCode);
        int width = -1;
        TFMFontMetricsAdditional additionalMetrics = getAdditionalMetrics(typeface);
        // Additional metrics win when they cover the character and either override the TFM values
        // or the TFM lacks the character.
        if(additionalMetrics != null 
                        && additionalMetrics.hasChar((char)charCode)
                        && (additionalMetrics.rewriteValues() 
                                                || -1 == idxChar))
        {
            width = additionalMetrics.getWidth(charCode);
        }
        else
        {
            // Unknown characters give -1, unscaled.
            if(idxChar == -1)
                return -1;
            width = typeface.getCharacterMetrics().getCharacters()[idxChar].getWidth();
        }
        // Widths from both sources are scaled the same way.
        width = typeface.recomputeSize(width,size);
        return width;
    }

    /** {@inheritDoc} */
    public int getXHeight(int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return -1;
        int iValue =  typeface.getMetrics().getXHeight();
        return typeface.recomputeSize(iValue,size);
    }

    /** {@inheritDoc} */
    public double getPitch(int size) 
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return -1;
        double value =  typeface.getMetrics().getPitch();
        double pitchFop = typeface.recomputeSize(value,size);
        // Zero or near-zero pitch would divide by zero below.
        if(pitchFop < 1e-6)
            return 0.; // to avoid infinity result or division by zero
        // The result is inversely proportional to the scaled pitch, e.g. 600000 gives 120.
        return 72000000. / pitchFop;
    }
    
    /** {@inheritDoc} */
    public String getEmbedFontName() 
    {
        return null;
    }

    /** {@inheritDoc} */
    public Set getFamilyNames() 
    {
        return null;
    }

    /** {@inheritDoc} */
    public String getFullName() 
    {
        return mMetricsUrl;
    }
    
    /** {@inheritDoc} */
    public String getEncodingName() 
    {
        return null;
    }

    /**
     * Returns true if this font is proportional.
     *
     * @return true if this font is proportional
     */
    public boolean isProportional()
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return PCLTypefaceInfo.getDefaultTypeface().isProportional();
        int spacing = typeface.getMetrics().getSpacing().shortValue();
        // A spacing of 0 means proportional.
        return 0 == spacing;
    }

    /**
     * Returns the weight of this font.
     *
     * @return the weight of this font
     */
    public int getWeight()
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return super.getWeight();
        int stroke = typeface.getMetrics().getStrokeWeight().shortValue();
        // Stroke 128 gives 0 and 145 gives 1. Integer division truncates, e.g. 120 gives 0 and 111
        // gives -1.
        int weight = (stroke - 128) / 17;
        return weight;
    }

    /**
     * Returns the style of this font.
     *
     * @return the style of the font
     */
    public int getStyle()
    {
        TFMFontMetrics.TFMTypeface typeface = getTypeface();
        if(typeface == null)
            return super.getStyle();
        int appearance = typeface.getMetrics().getAppearanceWidth().shortValue();
        // Appearance width 142 gives 0 and 129 gives 1; any non-zero slant adds 1.
        int style = (142 - appearance) / 13; 
        int slant = typeface.getMetrics().getSlant().shortValue();
        style += 0 != slant ? 1:0;
        return style;
    }

    
    /**
     * Create a key to be used to store and find embedding specific informations
     * @param pointSize point size of the font to be embedded (currently unused)
     * @return always null, a printer font is not embedded
     */
    public EmbedInfoKey createEmbedInfoKey(int pointSize)
    {
        return null;
    }
    

}
