package de.dorrevia.mtext.fop.render.ps;

import de.dorrevia.fop.printer.featureprovider.ps.PSPrinter;
import de.dorrevia.mtext.fop.util.SnippetLibrary;
import de.dorrevia.mtext.format.extensions.finishing.FinishingControlExtension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.ps.PSRenderingUtil;
import org.apache.fop.render.ps.extensions.PSSetupCode;
import org.apache.xmlgraphics.ps.PSGenerator;

/**
 * Manages PS finishing for a PS document handler.
 */
public final class PSFinishingManager {
    private final PSDocumentHandler mDocumentHandler;
    /**
     * Insertion order is kept, so presets validate in registration order.
     */
    private final Map<String, PSFinishingPreset> mFinishingPresets = new LinkedHashMap<>();
    private final SnippetLibrary<String> mSnippetLibrary;
    /**
     * Boundary commands are buffered here and reach the real output only through
     * flushDeferredBoundaries.
     */
    private final ByteArrayOutputStream mDeferredOutput = new ByteArrayOutputStream();
    private final PSGenerator mDeferredGenerator = new PSGenerator(mDeferredOutput);

    public PSFinishingManager(final PSDocumentHandler documentHandler) {
        mDocumentHandler = documentHandler;
        mSnippetLibrary = new SnippetLibrary<>(mDocumentHandler);
    }

    /**
     * Register a finishing preset.
     *
     * @param name            Name of finishing preset
     * @param finishingPreset Preset object
     */
    public void configureFinishingPreset(final String name, final PSFinishingPreset finishingPreset) {
        // Registering an existing name replaces the earlier preset.
        mFinishingPresets.put(name, finishingPreset);
    }

    /**
     * Validate already registered finishing presets. Uses the document handler's printer object, if any.
     *
     * @throws IFException Thrown to prevent rendering upon finishing configuration errors
     */
    public void validateFinishingPresets() throws IFException {
        // Stops at the first preset that fails, so later presets stay unchecked.
        for (PSFinishingPreset finishingPreset : mFinishingPresets.values()) {
            finishingPreset.validate();
        }
    }

    /* ______________________ 1. PS finishing operations ____________________________________________ */

    /**
     * Handle enqueueing of proper PS commands for finishing.
     *
     * @param finishingPresetName Finishing preset to use
     * @param finishingBoundary   Is either the start or the end boundary
     */
    public void enqueueFinishingBoundary(
            final String finishingPresetName,
            final FinishingControlExtension.FinishingBoundary finishingBoundary) throws IFException {
        // Get preset object by name
        PSFinishingPreset finishingPreset = mFinishingPresets.get(finishingPresetName);
        // An unknown preset name is ignored without error.
        if (finishingPreset == null) {
            // nothing to do
            return;
        }

        // Handle preset
        finishingPreset.handleFinishingBoundary(finishingBoundary);
    }

    /**
     * Flush all deferred boundary commands. Commands are written to the given PSGenerator.
     *
     * @param gen PSGenerator
     */
    public void flushDeferredBoundaries(final PSGenerator gen) throws IFException {
        // If the write throws, reset is skipped and the buffered commands stay for a later flush.
        // After success each command is emitted exactly once.
        try {
            gen.writeByteArr(mDeferredOutput.toByteArray());
            mDeferredOutput.reset();
        } catch (IOException e) {
            throw new IFException(e.getMessage(), e);
        }
    }

    /**
     * Single PS finishing command.
     */
    public interface PSFinishingCommand {
        /**
         * Validate that this command is possible for the current printer.
         *
         * @throws IFException Validation failed
         */
        void validate() throws IFException;

        /**
         * Handle this command assuming that rendering is actually happening.
         *
         * @param finishingBoundary Is either the start or the end boundary
         */
        void handleFinishingBoundary(
                final FinishingControlExtension.FinishingBoundary finishingBoundary) throws IFException;
    }

    /**
     * PS finishing preset consisting of several commands.
     */
    public static final class PSFinishingPreset implements PSFinishingCommand {
        private final List<PSFinishingCommand> mCommands;

        public PSFinishingPreset(final List<PSFinishingCommand> commands) {
            // This is a read-only view of the caller's list, not a copy.
            mCommands = Collections.unmodifiableList(commands);
        }

        @Override
        public void validate() throws IFException {
            for (PSFinishingCommand command : mCommands) {
                command.validate();
            }
        }

        @Override
        public void handleFinishingBoundary(
                final FinishingControlExtension.FinishingBoundary finishingBoundary) throws IFException {
            // Commands run in configured order for both the start and the end boundary.
            for (PSFinishingCommand command : mCommands) {
                command.handleFinishingBoundary(finishingBoundary);
            }
        }
    }

    /**
     * PS finishing command using PPD.
     */
    public final class PPDFinishingInvocation implements PSFinishingCommand {
        private final String mFeature;
        private final Map<FinishingControlExtension.FinishingBoundary, String> mBoundaryOptions;

        public PPDFinishingInvocation(
                final String feature,
                final Map<FinishingControlExtension.FinishingBoundary, String> boundaryOptions) {
            mFeature = feature;
            mBoundaryOptions = boundaryOptions;
        }

        @Override
        public void validate() throws IFException {
            // There can be no validation without a real printer object
            PSPrinter psPrinter = mDocumentHandler.getPSPrinter();
            // Without a printer, validation passes silently.
            if (psPrinter == null) {
                return;
            }

            // PS code is generated for every configured option only as a probe. The result is
            // discarded.
            for (String option : mBoundaryOptions.values()) {
                psPrinter.makeFeaturePSOutput(mFeature, option);
            }
        }

        @Override
        public void handleFinishingBoundary(
                final FinishingControlExtension.FinishingBoundary finishingBoundary) throws IFException {
            // No PS code can be generated without a real printer object
            PSPrinter psPrinter = mDocumentHandler.getPSPrinter();
            // Without a printer nothing is written at the boundary, and no error is raised.
            if (psPrinter == null) {
                return;
            }

            // Send due PS code
            String option = mBoundaryOptions.get(finishingBoundary);
            String psCode = psPrinter.makeFeaturePSOutput(mFeature, option);
            PSSetupCode extension = new PSSetupCode("Finishing: " + mFeature, psCode);
            try {
                // This writes to the deferred buffer, not the current page output.
                PSRenderingUtil.writeEnclosedExtensionAttachment(mDeferredGenerator, extension);
            } catch (IOException e) {
                throw new IFException(e.getMessage(), e);
            }
        }
    }

    /**
     * PS finishing command using PS snippets.
     */
    public final class PSFinishingSnippetInvocation implements PSFinishingCommand {
        private final Map<FinishingControlExtension.FinishingBoundary, String> mBoundarySnippetURIs;

        /**
         * The constructor registers each URI in the snippet library as both key and source.
         */
        public PSFinishingSnippetInvocation(
                final Map<FinishingControlExtension.FinishingBoundary, String> boundarySnippetURIs) {
            mBoundarySnippetURIs = boundarySnippetURIs;

            // Register the snippets
            for (String uri : boundarySnippetURIs.values()) {
                mSnippetLibrary.configureSnippet(uri, uri);
            }
        }

        @Override
        public void validate() throws IFException {
            // Validate
            for (String uri : mBoundarySnippetURIs.values()) {
                // Loading each snippet's code makes an unreadable snippet fail validation, before
                // rendering starts.
                SnippetLibrary.Snippet snippet = mSnippetLibrary.getSnippet(uri);
                try {
                    snippet.getSnippetCode();
                } catch (IOException e) {
                    throw new IFException(e.getMessage(), e);
                }
            }
        }

        @Override
        public void handleFinishingBoundary(
                final FinishingControlExtension.FinishingBoundary finishingBoundary) throws IFException {
            String uri = mBoundarySnippetURIs.get(finishingBoundary);
            // The configurator always maps both START and END, so a miss means the map was built
            // elsewhere.
            if (uri == null) {
                throw new IllegalStateException("This should never happen.");
            }

            // Write as Setup code output
            SnippetLibrary.Snippet snippet = mSnippetLibrary.getSnippet(uri);
            try {
                // PostScript wrapper. "[" pushes a mark, and "stopped" runs the snippet while
                // catching its errors. "cleartomark" then drops everything down to the mark,
                // including the boolean that stopped pushed.
                String psCode = "[{\n" + snippet.getSnippetCode() + "\n} stopped cleartomark\n";
                PSSetupCode extension = new PSSetupCode("Finishing snippet", psCode);
                PSRenderingUtil.writeEnclosedExtensionAttachment(mDeferredGenerator, extension);
            } catch (IOException e) {
                throw new IFException(e.getMessage(), e);
            }
        }
    }
}
