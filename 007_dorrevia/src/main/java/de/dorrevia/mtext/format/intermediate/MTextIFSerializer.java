package de.dorrevia.mtext.format.intermediate;

import com.sun.xml.fastinfoset.sax.SAXDocumentSerializer;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.format.render.IFPainterProtectedBlank;
import de.dorrevia.mtext.format.render.IFPainterProtectedTab;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontManager;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFSerializer;
import org.apache.fop.render.java2d.Base14FontCollection;
import org.apache.fop.render.java2d.Java2DFontMetrics;

/**
 * Writes the intermediate format with its own MIME type, using Fast Infoset whenever the target is
 * a stream.
 */
public class MTextIFSerializer extends IFSerializer 
    implements IFPainterProtectedBlank, IFPainterProtectedTab
{
    public static final String MIME_TYPE = "application/X-mtext-intermediate-format";
    
    private FontInfo mFontInfo;
    private boolean mMetricsCorrectionEnabled;

    /** {@inheritDoc} */
    public void setResult(Result result) throws IFException
    {
        // Only the output stream of a StreamResult is used; SAX, DOM and other results pass
        // through unchanged.
        if(result instanceof StreamResult)
        {
            // Streams are written as Fast Infoset
            StreamResult streamResult = (StreamResult)result;

            SAXDocumentSerializer documentSerializer = new SAXDocumentSerializer();
            documentSerializer.setOutputStream(streamResult.getOutputStream());
            super.setResult(new SAXResult(documentSerializer));
        }
        else
        {
            super.setResult(result);
        }
    }
    
	/** {@inheritDoc} */
    public FontInfo getFontInfo()
    {
        return mFontInfo;
    }
    
    /**
     * Sets the font info for the current document.
     * @param fontInfo font info
     */
    public void setFontInfo(FontInfo fontInfo)
    {
        this.mFontInfo = fontInfo;
    }

	/** {@inheritDoc} */
    public String getMimeType()
    {
        return MIME_TYPE;
    }

    /**
     * Enables/disables metrics correction configuration
     * @param metricsCorrectionEnabled true if configuration is enabled
     */
    public void setMetricsCorrectionEnabled(boolean metricsCorrectionEnabled)
    {
        mMetricsCorrectionEnabled = metricsCorrectionEnabled;
    }
    
    boolean isMetricsCorrectionEnabled()
    {
        return mMetricsCorrectionEnabled;
    }

    @Override
    public IFDocumentHandlerConfigurator getConfigurator()
    {
        // Wraps the standard configurator so that the settings specific to this format are read
        // first.
        return new Configurator(getUserAgent(), super.getConfigurator());
    }
    
    private static class Configurator extends AbstractRendererConfigurator implements
            IFDocumentHandlerConfigurator
    {
        private IFDocumentHandlerConfigurator mDelegate;
        
        /**
         * Main constructor.
         * 
         * @param userAgent the user agent
         */
        public Configurator(FOUserAgent userAgent, IFDocumentHandlerConfigurator delegate)
        {
            super(userAgent);
            mDelegate = delegate;
        }

        public void configure(IFDocumentHandler documentHandler) throws FOPException
        {
            if (documentHandler instanceof MTextIFSerializer)
            {
                // Settings are looked up by this handler's MIME type, and nothing is changed when
                // there is no entry.
                Configuration cfg = getConfig(documentHandler.getMimeType());
                if (cfg != null)
                {
                    ((MTextIFSerializer)documentHandler).setMetricsCorrectionEnabled(
                            cfg.getChild("enable-metrics-correction").getValueAsBoolean(false));

                    // Accessibility is switched on the shared user agent, so this affects the
                    // whole run; it stays off unless the element says true.
                    userAgent.setAccessibility(
                            cfg.getChild("enable-document-structure-information").getValueAsBoolean(false));
                }
            }
            // The delegate always runs, including for handlers of other types.
            mDelegate.configure(documentHandler);
        }

        /**
         * The intermediate format is painted by the preview, which takes the Base-14 fonts from
         * Java2D (AbstractPreviewDocumentHandler), so it is laid out with those: a font that the set
         * lacks is measured in the face that the preview paints in its place. Configured fonts are
         * measured from their files, as the preview measures them.
         */
        @Override
        protected FontCollection createBase14FontCollection(FontManager fontManager)
        {
            return new Base14FontCollection(Java2DFontMetrics.createFontMetricsGraphics2D());
        }
    }
}
