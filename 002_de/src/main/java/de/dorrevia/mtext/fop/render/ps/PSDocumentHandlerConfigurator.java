/*
 * Applies this project's PostScript output options on top of FOP's own PS configuration: a PPD
 * file name, paper-source and output-tray mappers, an alias image resource mapper, and named
 * finishing presets. Everything is read from the renderer configuration element for the handler's
 * MIME type. Each finishing preset is built from its command children and registered by name with
 * the handler's finishing manager. Those commands are inner-class objects of that same manager, so
 * they share its snippet library and deferred output.
 */
package de.dorrevia.mtext.fop.render.ps;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.fop.render.OutputTrayMapper;
import de.dorrevia.mtext.fop.render.PaperSourceMapper;
import de.dorrevia.mtext.format.extensions.finishing.FinishingControlExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.ps.PSRendererConfigurator;
import org.apache.fop.util.LogUtil;

/**
 * PS document handler configurator specifically for the PS document handler, using a PS renderer internally.
 */
@SuppressWarnings("deprecation")
public class PSDocumentHandlerConfigurator
        extends PSRendererConfigurator {
    public PSDocumentHandlerConfigurator(FOUserAgent userAgent) {
        super(userAgent);
    }

    /**
     * FOP's configuration runs first, so the settings below are applied after it.
     */
    @Override
    public void configure(IFDocumentHandler documentHandler) throws FOPException {
        // Allow FOP's built-in configuration to work.
        super.configure(documentHandler);

        // Act on our own configuration options.
        Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());
        // Without a renderer element for this MIME type, only FOP's own configuration is applied.
        if (cfg != null) {
            PSDocumentHandler psDocumentHandler = (PSDocumentHandler) documentHandler;
            try {
                Configuration child;

                // Passing false means a missing element yields null, so the PPD file name is set
                // only when the element is present.
                child = cfg.getChild("ppd-file", false);
                if (child != null) {
                    psDocumentHandler.setPPDFileName(child.getValue());
                }

                // config: paper sources
                PaperSourceMapper paperSourceMapper = new PaperSourceMapper(documentHandler);
                // The one-argument getChild creates an empty element when it is absent, so the
                // mapper always receives a configuration and never null.
                Configuration paperSources = cfg.getChild("paper-sources");
                paperSourceMapper.put(paperSources);
                psDocumentHandler.setPaperSourceMapper(paperSourceMapper);

                // config: output trays
                OutputTrayMapper outputTrayMapper = new OutputTrayMapper(documentHandler);
                Configuration outputTrays = cfg.getChild("output-trays");
                outputTrayMapper.put(outputTrays);
                psDocumentHandler.setOutputTrayMapper(outputTrayMapper);

                // config: generic resources
                Configuration resources = cfg.getChild("resources");
                PSAliasImageResourceMapper aliasImageMapper = new PSAliasImageResourceMapper();
                aliasImageMapper.configure(resources);
                psDocumentHandler.setAliasImageResourceMapper(aliasImageMapper);

                // config: finishing presets
                Configuration[] finishingPresets;
                // Passing true gives an empty element when none is configured, so there are zero
                // presets and the loop does not run.
                finishingPresets = cfg.getChild("finishing-presets", true).getChildren("finishing-preset");
                for (Configuration finishingPreset : finishingPresets) {
                    configureFinishingPreset(psDocumentHandler, finishingPreset);
                }
            } catch (ConfigurationException e) {
                // With strict user-config validation this is rethrown and stops configuration;
                // otherwise it is only logged, and any remaining settings are skipped.
                LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
            } catch (IOException e) {
                // I/O problems are always handled strictly, regardless of the validation setting.
                LogUtil.handleException(log, e, true);
            }
        }
    }

    /**
     * Builds one preset from the child elements of a finishing-preset element and registers it
     * under its name attribute. The commands keep the order of their elements.
     */
    private static void configureFinishingPreset(
            PSDocumentHandler psDocumentHandler,
            Configuration finishingPresetConfig)
            throws ConfigurationException {
        // Name
        String name = finishingPresetConfig.getAttribute("name");
        // An empty name is rejected because presets are looked up by this name.
        if (name == null || name.isEmpty()) {
            throw new ConfigurationException("Invalid finishing preset: Missing name.", finishingPresetConfig);
        }

        // The same manager instance is the outer object of every command built for this preset.
        PSFinishingManager finishingManager = psDocumentHandler.getFinishingManager();

        // List of commands
        List<PSFinishingManager.PSFinishingCommand> finishingCommands = new ArrayList<>();

        // Parse PS finishing preset commands
        Configuration[] psFinishingCommandsConfig = finishingPresetConfig.getChildren();
        for (Configuration psFinishingCommandConfig : psFinishingCommandsConfig) {
            String commandElementName = psFinishingCommandConfig.getName();
            // There is no default branch, so children with any other element name are silently
            // skipped.
            switch (commandElementName) {
                case "ppd-invocation": {
                    PSFinishingManager.PSFinishingCommand ppdInvocation = makePPDFinishingInvocation(
                            finishingManager,
                            psFinishingCommandConfig
                    );
                    finishingCommands.add(ppdInvocation);
                    break;
                }
                case "ps-snippet-invocation": {
                    PSFinishingManager.PSFinishingCommand psSnippetInvocation = makePSFinishingSnippetInvocation(
                            finishingManager,
                            psFinishingCommandConfig
                    );
                    finishingCommands.add(psSnippetInvocation);
                    break;
                }
            }
        }

        // Assemble
        PSFinishingManager.PSFinishingPreset finishingPreset =
                new PSFinishingManager.PSFinishingPreset(finishingCommands);

        // Configure
        finishingManager.configureFinishingPreset(name, finishingPreset);
    }

    /**
     * Maps the START boundary to the option-start value and END to option-end. At render time, the
     * command asks the printer for the PS code of the named PPD feature with that option.
     */
    private static PSFinishingManager.PPDFinishingInvocation makePPDFinishingInvocation(
            PSFinishingManager finishingManager,
            Configuration ppdInvocationConfig) throws ConfigurationException {
        // "Feature" name attribute
        String feature = ppdInvocationConfig.getAttribute("feature");
        if (feature == null || feature.isEmpty()) {
            throw new ConfigurationException("Invalid PPD invocation: Missing feature.", ppdInvocationConfig);
        }

        // Boundary option names
        String optionStart = ppdInvocationConfig.getChild("option-start").getValue();
        // As with option-start, a missing element is created empty by getChild rather than
        // returned as null.
        String optionEnd = ppdInvocationConfig.getChild("option-end").getValue();

        // Map boundaries to options
        Map<FinishingControlExtension.FinishingBoundary, String> boundaryOptions =
                new EnumMap<>(FinishingControlExtension.FinishingBoundary.class);
        boundaryOptions.put(FinishingControlExtension.FinishingBoundary.START, optionStart);
        boundaryOptions.put(FinishingControlExtension.FinishingBoundary.END, optionEnd);

        // The qualified inner-class creation binds the invocation to this particular manager and
        // its document handler.
        return finishingManager.new PPDFinishingInvocation(feature, boundaryOptions);
    }

    /**
     * Maps START and END to snippet URIs. Creating the invocation already registers both URIs with
     * the manager's snippet library, keyed by the URI itself.
     */
    private static PSFinishingManager.PSFinishingSnippetInvocation makePSFinishingSnippetInvocation(
            PSFinishingManager finishingManager,
            Configuration psSnippetInvocationConfig) throws ConfigurationException {
        // PS snippets for boundaries
        String snippetStartURI = psSnippetInvocationConfig.getChild("ps-snippet-start").getValue();
        String snippetEndURI = psSnippetInvocationConfig.getChild("ps-snippet-end").getValue();

        // Map boundaries to snippet URIs
        Map<FinishingControlExtension.FinishingBoundary, String> boundarySnippetURIs =
                new EnumMap<>(FinishingControlExtension.FinishingBoundary.class);
        boundarySnippetURIs.put(FinishingControlExtension.FinishingBoundary.START, snippetStartURI);
        boundarySnippetURIs.put(FinishingControlExtension.FinishingBoundary.END, snippetEndURI);

        // Assemble
        return finishingManager.new PSFinishingSnippetInvocation(boundarySnippetURIs);
    }
}
