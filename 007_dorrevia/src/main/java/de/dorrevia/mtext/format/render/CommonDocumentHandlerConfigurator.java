package de.dorrevia.mtext.format.render;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.resource.SubstituteImageResourceMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.PrintRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.util.LogUtil;

/**
 * <p>
 * Diese Klasse besitzt einen Zeiger auf den tatächlichen Konfigurator. Aus dem gespeicherten IFDocumentHandler wird der Renderer gezogen und konfiguriert dieses. Der Renderer ist selber ein CommonDocumentHandler, deswegen
 * kann wieder der Konvertierte Renderer bearbeitet werden. Es muss sichergestellt sein, daO die benötigten Konfigurationen auch in diesem enthalten sind. Eventuell sollte ein Deep-clone verwendet werden.
 * </p>
 */
public class CommonDocumentHandlerConfigurator extends PrintRendererConfigurator {

    /**
     * Configures only CommonDocumentHandler instances (setupFontInfo also one inside FOP's
     * proxies); any other handler is ignored by every method here except
     * fillFontInfoFromConfiguration.
     */
    private static Log log = LogFactory.getLog(CommonDocumentHandlerConfigurator.class);

    private final IFDocumentHandlerConfigurator mDelegate;

    public CommonDocumentHandlerConfigurator(FOUserAgent userAgent, IFDocumentHandlerConfigurator delegate) {
        super(userAgent);
        mDelegate = delegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(IFDocumentHandler documentHandler) throws FOPException {
        if (documentHandler instanceof CommonDocumentHandler) {
            CommonDocumentHandler commonHandler = (CommonDocumentHandler) documentHandler;
            // The wrapped handler is configured by the delegate before the key handler and image
            // mapper are set up.
            mDelegate.configure(commonHandler.getDelegateHandler());

            // The renderer config is looked up by the wrapper's MIME type. Without one, only the
            // delegate configuration applies.
            Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());
            if (cfg != null) {
                try {
                    KeyHandler keyHandler = commonHandler.getKeyHandler();
                    // The key handler and image mapper are optional; each is skipped when null.
                    if (keyHandler != null) {
                        keyHandler.configure(cfg, documentHandler.getMimeType());
                    }
                    SubstituteImageResourceMapper imageMapper = commonHandler.getSubstituteImageResourceMapper();
                    if (imageMapper != null) {
                        // Only the "resources" child is passed to the image mapper.
                        Configuration resources = cfg.getChild("resources");
                        imageMapper.configure(resources);
                    }
                } catch (ConfigurationException e) {
                    // Configuration errors are either logged or rethrown, depending on strict
                    // user-config validation.
                    LogUtil.handleException(log, e, userAgent.getFactory()
                            .validateUserConfigStrictly());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupFontInfo(IFDocumentHandler documentHandler, FontInfo fontInfo) throws FOPException {
        documentHandler = CommonDocumentHandler.unwrap(documentHandler);
        if (documentHandler instanceof CommonDocumentHandler) {
            CommonDocumentHandler commonHandler = (CommonDocumentHandler) documentHandler;
            // Font setup goes to the wrapped handler, not to the wrapper.
            mDelegate.setupFontInfo(commonHandler.getDelegateHandler(), fontInfo);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillFontInfoFromConfiguration(FontInfo fontInfo, Configuration cfg) throws FOPException {
        // Forwarded unchanged, regardless of the handler type.
        mDelegate.fillFontInfoFromConfiguration(fontInfo, cfg);
    }

}
