/*
 * Holds the state of one print job: the document handler that writes the output, an optional OCL
 * handler, post-processors, the errors gathered while formatting, and extension and accessibility
 * data. endJob closes the job in a fixed order: first the document handler, then an OCL handler of
 * the print-job kind, then every post-processor. The remaining getters and setters only carry
 * objects that other formatting code shares for the length of the job.
 */
package de.dorrevia.mtext.format;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.ext.ErrorAwarePostProcessor;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;
import de.dorrevia.mtext.format.ext.OCLHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.fop.accessibility.StructureTree;
import org.apache.fop.render.intermediate.IFException;


public class PrintJobContext {

    /**
     * Whatever writes the job's output; endJob calls it before any post-processor runs.
     */
    public static interface ClosableJobContext {

        void endJob() throws IFException;
    }


    private PostProcessor[] mPostProcessors;
    private ClosableJobContext mHandler;

    /**
     * Errors gathered over the job through addErrors; handed to error-aware post-processors at the
     * end of the job.
     */
    private final List<Exception> mErrors = new ArrayList<>();
    /**
     * True by default, so error-aware post-processors receive the error list unless it is switched
     * off.
     */
    private boolean mPassErrors = true;

    private OCLHandler mOclHandler;

    private FormatterExtensionContext mExtensionContext;
    private StructureTree mStructureTree;

    public ClosableJobContext getDocumentHandler() {
        return mHandler;
    }

    public void setDocumentHandler(ClosableJobContext handler) {
        this.mHandler = handler;
    }

    public PostProcessor[] getPostProcessors() {
        return mPostProcessors;
    }

    public void setPostProcessors(PostProcessor... postProcessor) {
        this.mPostProcessors = postProcessor;
    }

    /**
     * The order matters: output is closed before post-processors run. If any step throws, the
     * later steps are skipped and the handler and post-processors are not cleared.
     */
    public void endJob() throws IFException, ExtensionException {
        if (mHandler != null) {
            mHandler.endJob();
        }

        // Only a PrintJobOclHandler gets an endJob call; other OCL handlers are left as they are.
        if (mOclHandler != null && mOclHandler instanceof PrintJobOclHandler) {
            PrintJobOclHandler printJobOclHandler = (PrintJobOclHandler) mOclHandler;
            printJobOclHandler.endJob();
        }

        if (mPostProcessors != null) {
            for (PostProcessor postProcessor : mPostProcessors) {
                if (postProcessor instanceof ErrorAwarePostProcessor) {
                    // The post-processor gets the error list itself, filled by every addErrors
                    // call made before this point.
                    if (mPassErrors) {
                        ((ErrorAwarePostProcessor)postProcessor).setErrors(mErrors);
                    }
                }
                postProcessor.postProcess();
            }
        }

        // Clearing these means a second endJob call no longer ends the handler or runs the
        // post-processors again.
        mHandler = null;
        mPostProcessors = null;
    }

    public void addErrors(List<MTextFormatException> errors) {
        mErrors.addAll(errors);
    }

    public void setPassErrors(boolean passErrors) {
        this.mPassErrors = passErrors;
    }

    public OCLHandler getOclHandler() {
        return mOclHandler;
    }

    public void setOclHandler(OCLHandler oclHandler) {
        this.mOclHandler = oclHandler;
    }

    public void setExtensionContext(FormatterExtensionContext extensionContext) {
        this.mExtensionContext = extensionContext;
    }

    public FormatterExtensionContext getExtensionContext() {
        return mExtensionContext;
    }

    public StructureTree getStructureTree() {
        return mStructureTree;
    }

    public void setStructureTree(StructureTree structureTree) {
        this.mStructureTree = structureTree;
    }
}
