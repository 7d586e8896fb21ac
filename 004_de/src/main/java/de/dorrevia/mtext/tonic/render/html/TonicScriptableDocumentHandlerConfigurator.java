/*
 * Reads the renderer configuration for the handler's MIME type and copies its settings onto a
 * TonicScriptableDocumentHandler: a required Freemarker template URI, an optional newline style
 * and an optional output format. Each setting is looked up as a child element without
 * auto-creation, so an absent element comes back null. A missing or unparseable value becomes an
 * FOPException. If there is no configuration for the MIME type, the handler is left unchanged.
 */
package de.dorrevia.mtext.tonic.render.html;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.render.html.ftl.FreemarkerOptions;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * Configures TonicScriptableDocumentHandler instances.
 * Provides settings for Freemarker integration (template location, options).
 */
public class TonicScriptableDocumentHandlerConfigurator extends AbstractRendererConfigurator
{
    /**
     * Creates a new instance.
     * @param userAgentParam user agent to use for configuring renderers
     */
    public TonicScriptableDocumentHandlerConfigurator(FOUserAgent userAgentParam)
    {
        super(userAgentParam);
    }

    /** {@inheritDoc}. Renderer options:
     * <ul>
     *     <li>freemarker-template: mandatory</li>
     *     <li>newline-style: optional</li>
     *     <li>output-format: optional</li>
     * </ul>
     * */
    public void configure(IFDocumentHandler documentHandler) throws FOPException
    {
        Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());

        // The cast runs before the null check, so a handler of any other type fails here with
        // ClassCastException even when no configuration exists.
        TonicScriptableDocumentHandler scriptableDocumentHandler = (TonicScriptableDocumentHandler)documentHandler;

        // Without a renderer configuration nothing is set
        if (cfg != null)
        {
            // Mandatory setting: name of freemarker template
            Configuration freemarkerTemplate = cfg.getChild("freemarker-template", false);
            if (freemarkerTemplate == null)
                throw new FOPException("TONIC Scriptable Renderer Configuration: Freemarker template attribute 'uri' is missing.");
            String uri = freemarkerTemplate.getAttribute("uri", null);
            // An empty uri attribute is rejected the same way as a missing one, so the template
            // name is never blank.
            if (uri != null && uri.length() > 0)
                scriptableDocumentHandler.setFreemarkerTemplate(DocumentName.fromResourceName(uri));
            else
                throw new FOPException("TONIC Scriptable Renderer Configuration: Freemarker template attribute 'uri' is missing.");

            // Optional setting: newline style configuration
            Configuration newLines = cfg.getChild("newline-style", false);
            if (newLines != null)
            {
                String newLinesValue = newLines.getValue(null);
                // Missing text, empty text or "default" in any letter case leaves the handler's
                // newline style as it already was.
                if (newLinesValue != null
                    && newLinesValue.length() > 0
                    && !newLinesValue.equalsIgnoreCase("default"))
                {
                    try
                    {

                        // Upper-casing makes the lookup case-insensitive, provided the enum
                        // constants are upper-case; valueOf throws IllegalArgumentException for
                        // unknown names, which is rethrown as FOPException.
                        scriptableDocumentHandler.setNewLineStyle(NewLineUnificationWriter.NewLineStyle.valueOf(newLinesValue.toUpperCase()));
                    }
                    catch (IllegalArgumentException iae)
                    {
                        throw new FOPException("TONIC HTML Renderer Configuration: Invalid value of 'newline-style' configuration element - '"
                                + newLinesValue + "'.");
                    }
                }
            }

            // Optional setting: output format
            Configuration outputFormat = cfg.getChild("output-format", false);
            if (outputFormat != null)
            {
                String value = null;
                try
                {
                    // getValue() without a default throws ConfigurationException when the element
                    // has no text, so an empty output-format element ends in the outer catch with
                    // value still null.
                    value = outputFormat.getValue();
                    FreemarkerOptions.ProducedFormat producedFormat;
                    try
                    {
                        // Unlike newline-style, the text is not upper-cased here, so it must match
                        // a ProducedFormat constant name exactly, including case.
                        producedFormat = FreemarkerOptions.ProducedFormat.valueOf(value);
                        // The constant is translated to its Freemarker format and stored in the
                        // options object returned by the handler.
                        scriptableDocumentHandler.getFreemarkerOptions().setOutputFormat(producedFormat.getFreemarkerFormat());
                    }
                    catch (IllegalArgumentException iae)
                    {
                        throw new FOPException("Unknown output format: '" + value + "'.", iae);
                    }
                }
                catch (ConfigurationException iae)
                {
                    throw new FOPException("Error parsing output format: '" + value + "'.", iae);
                }
            }
        }
    }
}
