/*
 * Reads the HTML renderer's user configuration and copies its settings onto an HTMLDocumentHandler
 * before output starts. configure looks up the configuration block by the handler's MIME type,
 * then sets doc-info defaults, font fallback, packing, referenced images, soft hyphens and the
 * replacement character in that order, adding CSS and template settings for structured handlers. A
 * ConfigurationException at any step skips every setting after it and goes to LogUtil, which
 * depends on the factory's strict-validation flag.
 */
package de.dorrevia.mtext.fop.render.html;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.util.LogUtil;

/**
 * This class handles the configuration for the HTML document handler used both
 * for the structured (CSS) and the unstructured HTML output.
 */
public class HTMLDocumentHandlerConfigurator
        extends AbstractRendererConfigurator
        implements IFDocumentHandlerConfigurator {

    /**
     * Main Constructor
     * @param userAgent    reference to the user agent
     */
    public HTMLDocumentHandlerConfigurator(FOUserAgent userAgent) {
        super(userAgent);
    }

    /**
     * Configures the given <code>documentHandler</code> with user specific settings.
     * @see IFDocumentHandlerConfigurator#configure(IFDocumentHandler)
     */
    @Override
    public void configure(IFDocumentHandler documentHandler)
            throws FOPException {
        // With no configuration block for this MIME type the handler keeps its field defaults:
        // fallback fonts on, packing off, soft hyphens enabled.
        Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());
        if (cfg != null) {

            HTMLDocumentHandler htmlDocumentHandler = (HTMLDocumentHandler) documentHandler;

            try {
                // Set doc-info stuff
                Configuration docInfo = cfg.getChild("doc-info");
                if (docInfo != null) {
                    String defaultTitle = docInfo.getChild("title").getValue(null);
                    // stringEmpty also treats whitespace-only values as missing, so a title of "
                    // " falls back just like an absent one.
                    if (HTMLDocumentHandler.stringEmpty(defaultTitle)) {
                        defaultTitle = "M/TEXT Document";
                    }
                    htmlDocumentHandler.setDefaultTitle(defaultTitle);
                    String defaultAuthor = docInfo.getChild("author").getValue(null);
                    if (HTMLDocumentHandler.stringEmpty(defaultAuthor)) {
                        defaultAuthor = "Acme Example Corp";
                    }
                    htmlDocumentHandler.setDefaultAuthor(defaultAuthor);
                    String copyright = docInfo.getChild("copyright").getValue(null);
                    htmlDocumentHandler.setCopyright(copyright);
                }

                // Set the specify fallback font
                boolean specifyFallbackFont = cfg.getChild("specify-fallback-font").getValueAsBoolean(true);
                htmlDocumentHandler.setSpecifyFallbackFont(specifyFallbackFont);

                // Setup isPacked option
                boolean isOutputPacked = cfg.getChild("is-packed").getValueAsBoolean(false);
                // Takes effect only if set before startDocument, which picks the packing or
                // embedding generator once.
                htmlDocumentHandler.setPackedOutputEnabled(isOutputPacked);

                // Setup referenced images
                Configuration[] cfgRefImages = cfg.getChildren("referenced-images");
                for (Configuration cfgRefImage : cfgRefImages) {
                    Configuration[] cfgRefImageMatches = cfgRefImage.getChildren("match");
                    for (Configuration cfgRefImageMatch : cfgRefImageMatches) {
                        // Without a default, a missing image-name attribute throws
                        // ConfigurationException, which aborts the rest of this method's settings.
                        String imageName = cfgRefImageMatch.getAttribute("image-name");
                        // A missing base-uri stays null here and ReferencedImage turns it into an
                        // empty string; image-name is used as a regular expression by
                        // ReferencedImage.matches.
                        String baseUri = cfgRefImageMatch.getAttribute("base-uri", null);
                        htmlDocumentHandler.addReferencedImage(
                                new HTMLDocumentHandler.ReferencedImage(imageName, baseUri));
                    }
                }

                // -----------------------------------------
                // Setup stuff for structured HTML generation
                // -----------------------------------------
                if (htmlDocumentHandler instanceof HTMLStructuredDocumentHandler) {

                    // force accessibility for structured HTML
                    userAgent.setAccessibility(Boolean.TRUE);

                    // Accessibility on the user agent is forced on just above, so structured
                    // output always gets it, whatever the user configured.
                    HTMLStructuredDocumentHandler htmlStructuredDocumentHandler =
                            (HTMLStructuredDocumentHandler) htmlDocumentHandler;

                    // setup referenced CSS files
                    Configuration[] cfgRefStyles = cfg.getChildren("referenced-css");
                    for (Configuration cfgRefStyle : cfgRefStyles) {
                        boolean inline = cfgRefStyle.getChild("embedded").getValueAsBoolean(false);
                        boolean isTransformationEnabled = cfgRefStyle.getChild("css-transformation-enabled").getValueAsBoolean(false);
                        String styleUri = cfgRefStyle.getChild("uri").getValue(null);
                        // Each referenced-css entry is handled on its own, and one without a uri
                        // child is skipped while the embedded and transformation flags default to
                        // false.
                        if (styleUri != null) {
                            htmlStructuredDocumentHandler.addRreferencedStyles(styleUri, inline, isTransformationEnabled);
                        }
                    }

                    // setup Html template
                    cfgRefStyles = cfg.getChildren("html-template");
                    for (Configuration cfgRefStyle : cfgRefStyles) {
                        String htmlTemplateUri = cfgRefStyle.getChild("uri").getValue(null);
                        if (htmlTemplateUri != null) {
                            htmlStructuredDocumentHandler.addHtmlTemplate(htmlTemplateUri);
                        }
                    }
                }
                // soft hyphen
                boolean disableSoftHyphen = cfg.getChild("disable-soft-hyphen").getValueAsBoolean(false);
                // Set after the structured-only block, so it applies to both handler kinds unless
                // an earlier step failed.
                htmlDocumentHandler.setSoftHyphenDisabled(disableSoftHyphen);

                // Replacement character
                userAgent.setReplacementCharacter(getReplacementCharacter(cfg));
            } catch (ConfigurationException e) {
                // When strict validation is on, LogUtil rethrows the error as an exception; when
                // it is off, the error is logged and configuration ends here.
                LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
            }
        }
    }
}
