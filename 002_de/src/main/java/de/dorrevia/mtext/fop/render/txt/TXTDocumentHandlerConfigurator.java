/*
 * Copies text-output options from the renderer configuration onto a TXTDocumentHandler. The
 * configuration is looked up by the handler's MIME type, and each boolean option defaults to false
 * when its child is absent. An optional paragraph-styles block becomes a map from upper-cased
 * style names to blank-line-number strings. Any option that depends on the structure tree also
 * switches accessibility on in the user agent. Configuration errors go to LogUtil together with
 * the factory's strict-validation setting.
 */
package de.dorrevia.mtext.fop.render.txt;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.util.LogUtil;

/**
 * Configurator for {@link TXTDocumentHandler}
 */
public class TXTDocumentHandlerConfigurator extends AbstractRendererConfigurator 
                    implements IFDocumentHandlerConfigurator {

    /**
     * Main constructor
     * @param userAgent the user agent
     */
    public TXTDocumentHandlerConfigurator(FOUserAgent userAgent) {
        super(userAgent);
    }

    /**
     * 
     * {@inheritDoc}
     * @see org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator
     *          #configure(org.apache.fop.render.intermediate.IFDocumentHandler)
     */
    public void configure(IFDocumentHandler documentHandler) throws FOPException {
        // With no configuration for this MIME type the handler keeps its field defaults and
        // accessibility is left unchanged.
        Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());
        if (cfg != null) {
            try {
                // The handler must be a TXTDocumentHandler; any other type fails the cast with a
                // ClassCastException, which the catch below does not handle.
                TXTDocumentHandler txtDocumentHandler = (TXTDocumentHandler)documentHandler;

                // synchronize soft hyphen flag
                boolean disableSoftHyphen = cfg.getChild("disable-soft-hyphen").getValueAsBoolean(false);
                txtDocumentHandler.setSoftHyphenDisabled(disableSoftHyphen);

                // allow the configuration of empty line between paragraphs, requires
                // access to structure tree (use accessibility for that)
                boolean insertEmptyLine = cfg.getChild("insert-paragraph-blank-line").getValueAsBoolean(false);
                txtDocumentHandler.setEmptyLineBetweenParagraphs(insertEmptyLine);

                // synchronize ascii normalization flag
                boolean convertToAscii = cfg.getChild("convert-to-ascii").getValueAsBoolean(false);
                txtDocumentHandler.setConvertToAscii(convertToAscii);

                // allow further configure options
                Configuration parStyles = cfg.getChild("paragraph-styles", false);
                Map<String, String> paragraphStyleMap = null;
                if (parStyles != null) {
                    paragraphStyleMap = new HashMap<String, String>();
                    Configuration style[] = parStyles.getChildren("style");
                    for (Configuration c : style) {
                        // getAttribute without a default throws ConfigurationException when the
                        // attribute is missing, which skips every setting that follows, including
                        // the style map itself.
                        String className = c.getAttribute("name");
                        String number = c.getAttribute("blank-line-number");
                        // For example, name="heading" with blank-line-number="2" is stored as
                        // "HEADING" mapped to "2"; a later style whose upper-cased name matches
                        // overwrites the earlier entry.
                        paragraphStyleMap.put(className.toUpperCase(), number);
                    }
                    txtDocumentHandler.setParagraphStyle(paragraphStyleMap);
                }
                boolean concatenateParLines = cfg.getChild("concatenate-paragraph-lines")
                                                .getValueAsBoolean(false);
                txtDocumentHandler.setConcatenateParagraphLines(concatenateParLines);
                // For example, concatenate-paragraph-lines true with the other two options unset
                // still turns accessibility on.
                if (insertEmptyLine || paragraphStyleMap != null || concatenateParLines) {
                    // these options need the structure tree
                    userAgent.setAccessibility(true);
                }

            } catch (ConfigurationException e) {
                LogUtil.handleException(log, e, userAgent.getFactory()
                                                .validateUserConfigStrictly());
            }
        }
    }

}
