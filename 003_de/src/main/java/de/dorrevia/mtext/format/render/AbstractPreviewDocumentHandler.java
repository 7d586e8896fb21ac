/*
 * An abstract base for FOP intermediate-format document handlers used for preview, reporting its
 * own MIME type. The constructor stores the font manager and configuration and reads the
 * replacement character from the configuration. setContext passes that character on to the user
 * agent. getConfigurator returns a configurator whose setupFontInfo fills a FontInfo with Java2D
 * base-14 fonts plus the fonts listed in the stored configuration, then gives it to the document
 * handler. Font info is stored through setFontInfo or setDefaultFontInfo and read back with
 * getFontInfo.
 */
package de.dorrevia.mtext.format.render;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.editor.model.FontManager;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontInfoConfigurator;
import org.apache.fop.fonts.FontResolver;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.DefaultFontResolver;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandler;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.java2d.Base14FontCollection;
import org.apache.fop.render.java2d.ConfiguredFontCollection;
import org.apache.fop.render.java2d.Java2DFontMetrics;
import org.apache.fop.render.java2d.Java2DUtil;

public abstract class AbstractPreviewDocumentHandler
    extends AbstractIFDocumentHandler
{

    // our mime-type
    private static final String MIME_TYPE = "application/X-mtext-intermediate-format";

    // font information used to create the handler
    protected FontInfo mFontInfo;

    // allows to get the registered fonts in mtext
    protected final FontManager mFontManager;

    /**
     * Read for the replacement character and for the configured font list.
     */
    protected final Configuration mConfiguration;

    // contains the character to use as character replacement
    // if a character is not supported and the definition
    // of replacing characters is enabled
    protected Character mReplacementCharacter;

    /**
     * Create a document handler for the preview with the given font manager.
     * @param fontManager the font manager
     */
    public AbstractPreviewDocumentHandler(FontManager fontManager, Configuration configuration)
    {
        super();
        mFontManager = fontManager;
        mConfiguration = configuration;
        // Read once here and applied to the user agent later, in setContext.
        mReplacementCharacter = AbstractRendererConfigurator.getReplacementCharacter(configuration);
    }

    /**
     * @see org.apache.fop.render.intermediate.AbstractIFDocumentHandler#getConfigurator()
     */
    public IFDocumentHandlerConfigurator getConfigurator()
    {
        return new AbstractRendererConfigurator(getUserAgent())
        {
            public void fillFontInfoFromConfiguration(FontInfo fontInfo, Configuration cfg)
                throws FOPException
            {
                // Uses the FOP factory's font manager, not mFontManager.
                org.apache.fop.fonts.FontManager fontManager = userAgent.getFactory().getFontManager();
                // configure base-14 font collection
                Graphics2D graphics2D = Java2DFontMetrics.createFontMetricsGraphics2D();
                List<FontCollection> fontCollections = new ArrayList<FontCollection>();
                fontCollections.add(new Base14FontCollection(graphics2D));
                // configure and add configured font collection
                if (cfg != null)
                {
                    // Configured fonts are added only when a configuration is present; with a null
                    // configuration only base-14 fonts are set up.
                    FontResolver fontResolver = new DefaultFontResolver(userAgent);
                    List fontList = buildFontList(cfg, fontResolver);
                    fontCollections.add(new ConfiguredFontCollection(fontResolver, fontList));
                }
                // Base-14 fonts are passed to setup first and configured fonts second.
                fontManager.setup(fontInfo, fontCollections.toArray(new FontCollection[fontCollections.size()]));
            }

            public void setupFontInfo(IFDocumentHandler documentHandler, FontInfo fontInfo)
                throws FOPException
            {
                // Uses the handler's stored configuration in every case.
                fillFontInfoFromConfiguration(fontInfo, AbstractPreviewDocumentHandler.this.mConfiguration);
                documentHandler.setFontInfo(fontInfo);

            }

            protected List<EmbedFontInfo> buildFontList(Configuration cfg, FontResolver fontResolver)
                throws FOPException
            {
                FopFactory factory = AbstractPreviewDocumentHandler.this.getUserAgent().getFactory();
                org.apache.fop.fonts.FontManager fontManager = factory.getFontManager();
                if (fontResolver == null)
                {
                    // Never reached from fillFontInfoFromConfiguration, which always passes a
                    // resolver.
                    fontResolver = org.apache.fop.fonts.FontManager.createMinimalFontResolver();
                }
                // Font configuration is validated strictly only when the factory validates user
                // configuration strictly.
                boolean strict = factory.validateUserConfigStrictly();
                FontInfoConfigurator fontInfoConfigurator = new FontInfoConfigurator(cfg, fontManager,
                                                                                     fontResolver, strict, false, null);

                List<EmbedFontInfo> fontInfoList = new ArrayList<EmbedFontInfo>();
                // The configurator adds one EmbedFontInfo entry to the list for each font it finds
                // in the configuration.
                fontInfoConfigurator.configure(fontInfoList);

                return fontInfoList;
            }

            // No further settings are applied to the handler; font setup happens only in
            // setupFontInfo.
            public void configure(IFDocumentHandler document)
                throws FOPException
            {
            }
        };
    }

    /**
     * Returns the font information.
     */
    public FontInfo getFontInfo()
    {
        return mFontInfo;
    }

    /**
     * Returns the MIME type of the image format that is output.
     * 
     * @return the MIME type.
     */
    public String getMimeType()
    {
        return MIME_TYPE;
    }

    public void setDefaultFontInfo(FontInfo fontInfo)
    {
        // Builds Java2D-based default font info from the given font info and stores the result in
        // place of any earlier value.
        FontInfo fi = Java2DUtil.buildDefaultJava2DBasedFontInfo(fontInfo, getUserAgent());
        setFontInfo(fi);
    }

    /**
     * Sets document's font information.
     * @param fontInfo the font info.
     */
    public void setFontInfo(FontInfo fontInfo)
    {
        mFontInfo = fontInfo;
    }

    public void setContext(IFContext context)
    {
        super.setContext(context);
        FOUserAgent agent = getUserAgent();
        // The user agent can be null; the replacement character is then not applied.
        if (agent != null)
        {
            agent.setReplacementCharacter(mReplacementCharacter);
        }
    }
}
