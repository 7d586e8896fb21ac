/*
 * Base for a runnable that runs one document under the debugger. It passes suspend, resume,
 * terminate and console output through the shared DebugProcessControl, and holds the document's
 * initial source content until a subclass closes it.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.IOException;

abstract class DebugRunnable implements Runnable {

    private final DocumentName mDocumentName;

    private final DebugProcessControl mDebugger;
    
    private SourceContent mInitialContent;

    protected final DebugProcess mProcess;

    public DebugRunnable(DebugProcess process, DocumentName documentName, DebugProcessControl debugger, SourceContent initialContent) {
        mProcess = process;
        mDocumentName = documentName;
        mDebugger = debugger;
        mInitialContent = initialContent;
    }

    /**
     * Passes no context, so no step mode or breakpoint is checked; the call only blocks while the
     * controller is already suspended.
     */
    void waitForResume() {
        mDebugger.waitForResume(null);
    }

    void resume() {
        mDebugger.resume();
    }

    void stderr(String line) {
        mDebugger.writeMessage(IDebugger.MessageLevel.ERROR, line);
    }

    void stdout(String line) {
        mDebugger.writeMessage(IDebugger.MessageLevel.INFO, line);
    }

    boolean isTerminated() {
        return mDebugger.isTerminated();
    }

    boolean isSuspended() {
        return mDebugger.isSuspended();
    }

    DocumentName getDocumentName() {
        return mDocumentName;
    }

    void terminate() {
        mDebugger.terminate();
    }

    public DebugProcessControl getDebugger() {
        return mDebugger;
    }
    
    public SourceContent getInitialContent() {
        return mInitialContent;
    }

    /**
     * A failure to close is ignored, and the field is cleared so later calls do nothing.
     */
    protected void closeInitialContent() {
        if (mInitialContent != null) {
            try {
                mInitialContent.close();
            } catch (IOException e) {
            }
        }
        mInitialContent = null;
    }

	public DebugProcess getProcess() {
		return mProcess;
	}
	
	void setProgress(DebugProcess.DebugProcessProgress progress) {
		mProcess.setProgress(progress);
	}
}
