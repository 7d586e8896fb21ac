/*
 * Looks up the renderer configuration stored under the handler's MIME type and, when it names an
 * image directory, makes sure that directory exists before passing its path to the MTXM document
 * handler. Configuration problems go to FOP's LogUtil, which throws or only logs depending on
 * strict user-config validation.
 */
package de.dorrevia.mtext.fop.render.mtxm;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.util.LogUtil;

/**
 * MTXM document handler configurator to apply user configurations
 * to the MTXM document handler instances.
 *
 */
public class MTXMDocumentHandlerConfigurator extends AbstractRendererConfigurator
        implements IFDocumentHandlerConfigurator {


    /**
     * Main constructor.
     * @param userAgent the user agent
     */
    public MTXMDocumentHandlerConfigurator(FOUserAgent userAgent) {
        super(userAgent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings("SECPTI")
    public void configure(IFDocumentHandler documentHandler) throws FOPException {
        Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());

        if (cfg != null) {
            final MTXMDocumentHandler mtxmDocumentHandler = (MTXMDocumentHandler) documentHandler;
            try {
                // Passing false makes getChild return null for a missing element instead of an
                // empty child, so the null check below can detect that no directory was
                // configured.
                Configuration cfgImageDir = cfg.getChild("image-directory", false);
                if (cfgImageDir == null) {
                    log.warn("Directory for extracted images is not specified in config file! Images will not be extracted and stored!");
                }
                else {
                    String extractedImageDir = cfgImageDir.getValue();
                    File dir = new File(extractedImageDir);
                    // A path that exists as a plain file also reaches mkdirs, which then fails and
                    // raises the ConfigurationException.
                    if (!dir.exists() || !dir.isDirectory()) {
                        boolean isDirCreated = dir.mkdirs();
                        if (!isDirCreated) {
                            throw new ConfigurationException("Directory " + extractedImageDir + " doesn't exist and cannot be created!");
                        }
                    }
                    mtxmDocumentHandler.setExtractedImageDir(extractedImageDir);
                }
            } catch (ConfigurationException e) {
                // Under strict validation this ends configuration with an exception; otherwise it
                // only logs, and the handler keeps a null extracted image directory.
                LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
            }
        }
    }
}
