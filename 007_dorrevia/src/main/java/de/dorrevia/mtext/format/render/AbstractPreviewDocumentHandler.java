/*
 * Base for document handlers that write a custom intermediate MIME type and manage their own
 * fonts. The Avalon configuration given at construction is kept and used twice: its replacement
 * character is read right away and handed to the user agent whenever a context is set, and its
 * font settings are applied when FOP asks the configurator from getConfigurator to set up font
 * info. Font info can also be set directly or built as FOP's default Java2D font info.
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

public abstract class AbstractPreviewDocumentHandler extends AbstractIFDocumentHandler {

    /**
     * Set only through setFontInfo or setDefaultFontInfo, and null until one of them runs.
     */
    protected FontInfo mFontInfo;
    protected final FontManager mFontManager;
    protected final Configuration mConfiguration;
    /**
     * Read once from mConfiguration in the constructor and reapplied to each new user agent in
     * setContext.
     */
    protected Character mReplacementCharacter;

    private final static String MIME_TYPE = "application/X-mtext-intermediate-format";

    public AbstractPreviewDocumentHandler(FontManager fontManager, final Configuration configuration) {
        mFontManager = fontManager;
        mConfiguration = configuration;
        mReplacementCharacter = AbstractRendererConfigurator.getReplacementCharacter(mConfiguration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFDocumentHandlerConfigurator getConfigurator() {

        // A new configurator is created on each call, bound to the user agent current at that
        // moment.
        return new AbstractRendererConfigurator(getUserAgent()) {

            /**
             * {@inheritDoc}
             */
            @Override
            public void fillFontInfoFromConfiguration(FontInfo fontInfo, Configuration cfg) throws FOPException {
                org.apache.fop.fonts.FontManager fontManager = userAgent.getFactory().getFontManager();

                // Base-14 fonts are always registered, measured with a Graphics2D made for font
                // metrics; configured fonts are added only when a configuration is given.
                Graphics2D graphics2D = Java2DFontMetrics.createFontMetricsGraphics2D();
                List<FontCollection> fontCollections = new ArrayList<FontCollection>();
                fontCollections.add(new Base14FontCollection(graphics2D));
                if (cfg != null) {
                    FontResolver fontResolver = new DefaultFontResolver(userAgent);
                    List fontList = buildFontList(cfg, fontResolver);
                    fontCollections.add(new ConfiguredFontCollection(fontResolver, fontList));
                }

                // Both collections are handed to FOP's font manager, which fills fontInfo; with
                // cfg null only the Base-14 fonts are used.
                fontManager.setup(fontInfo, fontCollections.toArray(new FontCollection[fontCollections.size()]));

            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void configure(IFDocumentHandler documentHandler) throws FOPException {
                // Niemanden zu informieren
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setupFontInfo(IFDocumentHandler documentHandler, FontInfo fontInfo) throws FOPException {
                // The configuration passed to the handler's constructor is used here, not one
                // looked up by MIME type, and the filled FontInfo is then stored on the given
                // handler.
                fillFontInfoFromConfiguration(fontInfo, mConfiguration);
                documentHandler.setFontInfo(fontInfo);
            }

            /**
             * Build a list of EmbedFontInfo objects basing on the configuration
             * 
             * @param cfg
             *            the renderer configuration
             * @param fontResolver
             *            the font resolver, a minimal one is used if null
             * @return the font list
             * @throws FOPException
             *             if something's wrong with the config data
             */
            protected List<EmbedFontInfo> buildFontList(Configuration cfg, FontResolver fontResolver) throws FOPException {
                // The factory comes from the outer handler's user agent, while
                // fillFontInfoFromConfiguration reads it from the configurator's own userAgent
                // field.
                FopFactory factory = AbstractPreviewDocumentHandler.this.getUserAgent().getFactory();
                org.apache.fop.fonts.FontManager fontManager = factory.getFontManager();
                if (fontResolver == null) {
                    fontResolver = org.apache.fop.fonts.FontManager.createMinimalFontResolver();
                }
                // Strictness follows the factory's setting for validating user configuration.
                boolean strict = factory.validateUserConfigStrictly();
                FontInfoConfigurator fontInfoConfigurator = new FontInfoConfigurator(cfg, fontManager, fontResolver,
                        strict, false, null);
                List<EmbedFontInfo> fontInfoList = new java.util.ArrayList<EmbedFontInfo>();
                // The configurator fills the new list in place, and that list is returned.
                fontInfoConfigurator.configure(fontInfoList);

                return fontInfoList;
            }

        };

    }

    public FontInfo getFontInfo() {
        return mFontInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }

    public void setDefaultFontInfo(FontInfo fontInfo) {
        // Builds FOP's default Java2D font info from the given one and stores the result through
        // setFontInfo, which subclasses may override.
        FontInfo fi = Java2DUtil.buildDefaultJava2DBasedFontInfo(fontInfo, getUserAgent());
        setFontInfo(fi);
    }

    public void setFontInfo(FontInfo fontInfo) {
        mFontInfo = fontInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContext(IFContext context) {
        // The superclass stores the context first, so getUserAgent returns the agent it carries;
        // when that agent is null, the replacement character is not applied.
        super.setContext(context);
        FOUserAgent agent = getUserAgent();
        if (agent != null) {
            agent.setReplacementCharacter(mReplacementCharacter);
        }
    }

}
