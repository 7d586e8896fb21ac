/*
 * Models an M-Text debug run as an Eclipse IProcess and prepares the source content it executes.
 * The constructor wires a DebugProcessControl to console callbacks and to suspend callbacks that
 * fire RESUME/SUSPEND events. When a console is requested, it also exposes piped stdout/stderr
 * streams through an IStreamsProxy whose monitors read the other end of the pipes. It fetches the
 * model path and project on the display thread before the run starts, and both content builders
 * depend on them. getFileContent copies a test document and appends the model path unless a '#'
 * line already reaches it, directly or through indexed references. getTemporaryContent builds a
 * minimal document instead, and subclasses supply threads through createThread.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexer;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.internal.core.OutputStreamMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * <p>
 * This generic debug process represents a M-Text debug process from the debuggers perspective.<br>
 * It is like the debug process implementation like the internal data structure used by a
 * debugger process like GDB.
 * </p>
 */
public abstract class DebugProcess extends PlatformObject implements IProcess, IDebugElement {

	/**
	 * Lifecycle stages of the process; setProgress treats only TERMINATED specially, and every
	 * other value just fires a CHANGE event.
	 */
	enum DebugProcessProgress {
		INIT, EXECUTE, CLOSING, TERMINATED;
	};

	private final ILaunch mLaunch;
	private final DebugProcessControl mDebugger;
	/**
	 * Written by stderr and stdout and read through PipedInputStreams created in
	 * createStreamsProxy; without a connected reader a write throws IOException and the catch
	 * drops the text.
	 */
	private final PipedOutputStream mStdError = new PipedOutputStream();
	private final PipedOutputStream mStdOut = new PipedOutputStream();
	/**
	 * Null means text is encoded with the platform default charset.
	 */
	private final String mConsoleEncoding;
	private IStreamsProxy mStreamsProxy;

	/**
	 * Created lazily on the first setAttribute, so getAttribute must handle the null map.
	 */
	private HashMap<String, String> mAttributes;

	private DebugProcessProgress mProgress = DebugProcessProgress.INIT;
	private DebugRunnable mRunnable;
	protected String mTitle = "";
	private FolderName mProjectBase;
	/**
	 * Both stay fixed for the whole run and may be null when nothing was found; the content
	 * builders check them before use.
	 */
	private final String mDebugModelPath;
	private final String mCurrentProject;

	/**
	 * suspended is passed straight to DebugProcessControl, and initializeConsole decides both the
	 * console callbacks and whether a streams proxy exists.
	 */
	public DebugProcess(ILaunch launch, boolean suspended, boolean initializeConsole) {
		mLaunch = launch;
		mDebugger = new DebugProcessControl(
				initializeConsole ? createConsoleOutput() : null,
				createSuspendNotification(), suspended);
		if (initializeConsole) {
			mConsoleEncoding = launch.getAttribute(DebugPlugin.ATTR_CONSOLE_ENCODING);
			mStreamsProxy = this.createStreamsProxy(mStdOut, mStdError);
		} else {
			mConsoleEncoding = null;
			mStreamsProxy = null;
		}

		// find the active model file just before starting the launch;
		// this is proxied to the display thread
		FindSelectionRunnable findSelection = new FindSelectionRunnable();
		// syncExec blocks until the runnable has finished, which lets the final fields below be
		// assigned from its results in this constructor.
		Display.getDefault().syncExec(findSelection);
		mDebugModelPath = findSelection.getModelPath();
		mCurrentProject = findSelection.getProject();
	}

	public DebugRunnable getRunnable() {
		return mRunnable;
	}

	/**
	 * The runnable decides isTerminated and receives terminate requests; until it is set the
	 * process reports itself terminated.
	 */
	public void setRunnable(DebugRunnable runnable) {
		mRunnable = runnable;
	}

	public FolderName getProjectBase() {
		return mProjectBase;
	}

	void setProjectBase(FolderName value) {
		mProjectBase = value;
	}

	/**
	 * Creates the suspend notification.
	 */
	private SuspendNotification createSuspendNotification() {
		return new SuspendNotification() {
			@Override
			public void resumed() {
				DebugProcess.this.fireEvent(DebugEvent.RESUME);
			}

			@Override
			public void suspended() {
				DebugProcess.this.fireEvent(DebugEvent.SUSPEND);
			}
		};
	}

	/**
	 * Creates the console output channel.
	 */
	private ConsoleOutput createConsoleOutput() {
		return new ConsoleOutput() {
			@Override
			public void stderr(String line) {
				DebugProcess.this.stderr(line);
			}

			@Override
			public void stdout(String line) {
				DebugProcess.this.stdout(line);
			}
		};
	}

	public ILaunch getLaunch() {
		return mLaunch;
	}

	public DebugProcessControl getDebugger() {
		return mDebugger;
	}

	protected void fireEvent(int kind) {
		fireEvent(new DebugEvent(this, kind));
	}

	/**
	 * Outside a running debug plugin there is no manager and the event is dropped without error.
	 */
	protected void fireEvent(DebugEvent event) {
		DebugPlugin manager = DebugPlugin.getDefault();
		if (manager != null)
			manager.fireDebugEventSet(new DebugEvent[] { event });
	}

	/**
	 * Write data to stderr stream.
	 * @param text
	 */
	void stderr(String text) {
		try {
			// Only stderr also logs the text as a warning; stdout goes to the console alone.
			CommonPlugin.logWarning(getClass(), text);
			// Each call writes one line: text bytes in the console encoding, then the system line
			// separator.
			mStdError.write(mConsoleEncoding == null ? text.getBytes() : text.getBytes(mConsoleEncoding));
			mStdError.write(System.getProperty("line.separator").getBytes());
			// Flushing makes the bytes available to the monitor's reading side right away instead
			// of leaving them buffered.
			mStdError.flush();
		} catch (IOException e) {
			// Cannot access stream
		}
	}

	/**
	 * Write data to stdout stream.
	 * @param text
	 */
	void stdout(String text) {
		try {
			mStdOut.write(mConsoleEncoding == null ? text.getBytes() : text.getBytes(mConsoleEncoding));
			mStdOut.write(System.getProperty("line.separator").getBytes());
			mStdOut.flush();
		} catch (IOException e) {
			// Cannot access stream
		}
	}

	public String getAttribute(String key) {
		return (mAttributes == null) ? null : mAttributes.get(key);
	}

	public void setAttribute(String key, String value) {
		if (mAttributes == null)
			mAttributes = new HashMap<>();
		mAttributes.put(key, value);
	}

	public boolean canTerminate() {
		return !this.isTerminated();
	}

	public boolean isTerminated() {
		// With no runnable the process counts as terminated, so canTerminate returns false before
		// setRunnable is called.
		return (mRunnable == null) ? true : mRunnable.isTerminated();
	}

	/**
	 * Terminate the debug process. Also terminates the output streams (stderr/stdout).
	 */
	@Override
	public void terminate() throws DebugException {
		// Synchronized so that concurrent terminate calls do not shut down the streams twice.
		synchronized (this) {
			if (mRunnable != null) {
				mRunnable.terminate();
				if (mRunnable.isSuspended())
					mRunnable.resume();
			}
			// The casts hold because createMonitor builds _OutputStreamMonitor instances; each
			// monitor is killed before its pipe is closed.
			if (this.getStreamsProxy() != null) {
				((_OutputStreamMonitor) this.getStreamsProxy().getErrorStreamMonitor())
						.terminate();
				try {
					mStdError.close();
				} catch (IOException e) {
					// ignore
				}
				((_OutputStreamMonitor) this.getStreamsProxy().getOutputStreamMonitor())
						.terminate();
				try {
					mStdOut.close();
				} catch (IOException e) {
					// ignore
				}
				// Clearing the proxy makes a later terminate skip stream shutdown, and
				// getStreamsProxy returns null from now on.
				mStreamsProxy = null;
			}
		}
	}

	DebugProcessProgress getProgress() {
		return mProgress;
	}

	void setProgress(DebugProcessProgress progress) {
		mProgress = progress;
		// CHANGE is fired for every transition, so on TERMINATED listeners see CHANGE first and
		// TERMINATE after the controller is stopped.
		fireEvent(DebugEvent.CHANGE);

		if (DebugProcessProgress.TERMINATED.equals(progress)) {
			mDebugger.terminate();
			fireEvent(DebugEvent.TERMINATE);
		}
	}

	@Override
	public Object getAdapter(Class adapter) {
		if (ILaunch.class == adapter)
			return mLaunch;
		return super.getAdapter(adapter);
	}

	public IDebugTarget getDebugTarget() {
		return mLaunch.getDebugTarget();
	}

	public String getModelIdentifier() {
		return "de.dorrevia.mtext.workbench.debug";
	}

	/**
	 * The instance initializer creates both monitors when the proxy is built; createMonitor
	 * returns null if the PipedInputStream cannot be connected.
	 */
	private IStreamsProxy createStreamsProxy(final PipedOutputStream output,
			final PipedOutputStream error) {
		return new IStreamsProxy() {

			private final IStreamMonitor mErrorStreamMonitor;
			private final IStreamMonitor mOutputStreamMonitor;

			{
				mErrorStreamMonitor = createMonitor(error);
				mOutputStreamMonitor = createMonitor(output);
			}

			@Override
			public IStreamMonitor getErrorStreamMonitor() {
				return mErrorStreamMonitor;
			}

			/**
			 * Creates a monitor for the given stream
			 * @param forStream
			 */
			private IStreamMonitor createMonitor(PipedOutputStream forStream) {
				try {
					return new _OutputStreamMonitor(new PipedInputStream(forStream), mLaunch
							.getAttribute(DebugPlugin.ATTR_CONSOLE_ENCODING));
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			public IStreamMonitor getOutputStreamMonitor() {
				return mOutputStreamMonitor;
			}

			// Console input is discarded; the proxy only carries output.
			public void write(String input) throws IOException {
				// read only
			}
		};
	}

	/**
	 * Starts monitoring in its constructor, so reading begins as soon as the proxy exists;
	 * terminate makes the protected kill callable. A non-null encoding name is turned into a
	 * Charset with Charset.forName.
	 */
	private static class _OutputStreamMonitor extends OutputStreamMonitor {

		/**
		 * Constructor
		 * @param stream
		 * @param encoding
		 */
		public _OutputStreamMonitor(InputStream stream, String encoding) {
			super(stream, encoding == null ? null : java.nio.charset.Charset.forName(encoding));
			startMonitoring("WorkbenchOtputStreamMonitor");
		}

		/**
		 * Stops the monitoring.
		 */
		public void terminate() {
			super.kill();
		}
	}

	public IStreamsProxy getStreamsProxy() {
		return mStreamsProxy;
	}

	public String getTitle() {
		return mTitle;
	}

	void setTitle(String value) {
		mTitle = value;
	}

	/**
	 * Each subclass decides which thread type represents it in the given debug target.
	 */
	abstract DebugThread createThread(MTextDebugTarget target);

	/**
	 * Enhance the SourceContent so the content can be reused. I.e. getDocumentContent
	 * can be called more than once.
	 */
	class ReusableSourceContent extends SourceContent {

		/**
		 * Holds the document as bytes so each getDocumentContent call can start a fresh reader.
		 */
		private ByteArrayOutputStream mByteArrayOutputStream;

		public ReusableSourceContent(SourceContent sourceContent) {
			// Copies the embedded objects, data to close, serial index and properties, but not the
			// document reader, which is supplied later through setDocumentContent.
			super(sourceContent.getEmbeddedObjects(), sourceContent.getDataToClose(),
					sourceContent.getSerialInitialIndex(), sourceContent.getProperties());
		}

		/**
		 * Stores the given content so it can be read more than once.
		 */
		public void setDocumentContent(CharArrayReaderWriter charArrayReaderWriter) {
			try {
				mByteArrayOutputStream = new ByteArrayOutputStream();
				// getBytes uses the platform default charset, matching the default charset
				// InputStreamReader uses when getDocumentContent decodes, so the text round-trips.
				mByteArrayOutputStream
						.write(new String(charArrayReaderWriter.toCharArray()).getBytes());
			} catch (IOException e) {
				MTextDebugPlugin.logError(getClass(), "Failed to launch preview.", e);
				DebugProcess.this.stderr(e.getMessage());
				DebugProcess.this.fireEvent(DebugEvent.TERMINATE);
			}

		}

		/**
		 * Does nothing.
		 */
		public void setDocumentContent(Reader documentContent) {
			// ignore
		}

		/**
		 * Overrides.
		 */
		@Override
		public Reader getDocumentContent() {
			// Requires setDocumentContent(CharArrayReaderWriter) to have run first, since the byte
			// buffer is only created there.
			return new InputStreamReader(new ByteArrayInputStream(mByteArrayOutputStream
					.toByteArray()));
		}
	}

	/**
	 * Get the processed content of the given file.
	 * @param file
	 * @param scenario
	 * @throws CoreException
	 */
	ReusableSourceContent getFileContent(IFile file, String scenario) throws CoreException {
		// On either caught exception the error is logged, written to stderr and TERMINATE fired,
		// and content is returned as it stands, null if createSourceContent failed.
		ReusableSourceContent content = null;
		try {
			SourceContent sourceContent = TestDocumentContentManager.getInstance()
					.createSourceContent(file, scenario);

			content = new ReusableSourceContent(sourceContent);
			BufferedReader in = new BufferedReader(sourceContent.getDocumentContent());

			CharArrayReaderWriter rw = new CharArrayReaderWriter();
			String crlf = Constants.getSystemLineSeparator();
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			String expectedRef = null;
			IFile expectedFile = null;
			IProject project = null;
			// expectedRef is set only when both project and model path are known; otherwise lines
			// are copied unchanged and nothing is appended.
			if (mCurrentProject != null) {
				project = workspaceRoot.getProject(mCurrentProject);
				if (mDebugModelPath != null) {
					expectedRef = WorkspaceResourceUtils.resolveResourceReference(project,
							mDebugModelPath, ResourceType.MODEL, true, true);
					if (expectedRef != null)
						expectedFile = workspaceRoot.getFile(new Path(expectedRef));
				}
			}
			boolean referenceFound = false;
			String line;
			Set<IFile> verified = new HashSet<IFile>();
			while ((line = in.readLine()) != null) {
				// The untrimmed line is stored, so comments stay in the output; only the lookup
				// below uses the trimmed line.
				rw.append(line);
				// in case are going to check for reference compatibility:
				// process the line
				if (expectedRef != null && line.startsWith("#")) {
					// cut any comment
					int idx = line.indexOf(";");
					if (idx > -1)
						line = line.substring(0, idx);
					String ref = WorkspaceResourceUtils.resolveResourceReference(project, line,
							ResourceType.MODEL, true, true);
					if (expectedRef.equals(ref))
						referenceFound = true;

					// Once a match is found no further lines are searched; verified is shared
					// across lines, so each file is searched at most once per call.
					if (!referenceFound && ref != null) {
						IFile fileRef = workspaceRoot.getFile(new Path(ref));
						referenceFound = searchReferences(expectedFile, fileRef, verified);
					}
				}
				// Every copied line ends with the system separator, even when the source's last
				// line had none.
				rw.append(crlf);
			}
			// insert missing reference
			if (expectedRef != null && !referenceFound) {
				rw.append(mDebugModelPath);
				rw.append(crlf);
			}

			content.setDocumentContent(rw);
			// The base comes from the tested file's project, not from mCurrentProject.
			this.setProjectBase(FolderName.fromProjectName(file.getProject().getName(), true));
		} catch (IOException e) {
			MTextDebugPlugin.logError(getClass(), "Failed to launch preview.", e);
			this.stderr(e.getMessage());
			this.fireEvent(DebugEvent.TERMINATE);
		} catch (InvalidFolderNameException e) {
			MTextDebugPlugin.logError(getClass(), "Failed to launch preview.", e);
			this.stderr(e.getMessage());
			this.fireEvent(DebugEvent.TERMINATE);
		}
		return content;
	}

	/**
	 * Searches whether the given file references the selection model, directly or
	 * through its own references.
	 * @param expectedFile
	 * @param fileRef
	 * @param verified
	 * @return true if the selection model is referenced otherwise false
	 */
	private boolean searchReferences(IFile expectedFile, IFile fileRef, Set<IFile> verified) {
		// ignore cycles
		if (verified.contains(fileRef))
			return false;
		// Marking before searching stops cycles: for A referencing B referencing A, the second
		// visit to A returns false.
		verified.add(fileRef);

		// first iteration: try to find the resource and all its parents
		SourceIndexer index = DataDictionary.getDefault().getIndexer();
		List<IFile> refs = index.getModelReferences(null, fileRef);
		int size = refs.size();
		for (int i = 0; i < size; i++) {
			IFile next = refs.get(i);
			// expectedFile is non-null here, because getFileContent only calls this once
			// expectedRef, and thus expectedFile, is set; direct references are all checked before
			// any recursion.
			if (expectedFile.equals(next))
				return true;
		}

		// second iteration: search all parents recursively
		for (int i = 0; i < size; i++) {
			IFile next = refs.get(i);
			if (searchReferences(expectedFile, next, verified))
				return true;
		}
		return false;
	}

	/**
	 * Get the temporary content for the debug process.
	 */
	SourceContent getTemporaryContent() {
		// Without a model path the run cannot start: an error goes to stderr, TERMINATE is fired
		// and null is returned.
		if (this.getDebugModelPath() == null) {
			// marker not found or no model found in current selection
			this.stderr(Messages.getString("ExplainProcess.ERROR_NO_MODEL_TO_EXPLAIN"));
			this.fireEvent(DebugEvent.TERMINATE);
			return null;
		}

		// Build content
		CharArrayReaderWriter content = new CharArrayReaderWriter();
		try {
			// get the required information for the process
			FolderName projectBase = FolderName.fromProjectName(this.getCurrentProject(), true);
			// insert the project directive
			content.write(".BASE " + projectBase.getProjectName());
			content.write(Constants.getSystemLineSeparator());
			// add fragment if required
			if (projectBase.hasFragments()) {
				content.write(".FRAGMENT "
						+ ProjectFragmentUtils.getFragments(projectBase.getProjectFragments()));
				content.write(Constants.getSystemLineSeparator());
			}
			content.write(this.getDebugModelPath());
			content.write(Constants.getSystemLineSeparator());

			// keep base
			this.setProjectBase(projectBase);

			// use the created source content as content
			return new SourceContent(content.toReader());
		} catch (IOException e) {
			// cannot access resource
			this.stderr(e.getLocalizedMessage());
			// Unlike the missing-model case, no TERMINATE event is fired here.
			return null;
		} finally {
			// The return value, including content.toReader(), is computed before this finally
			// block closes the buffer.
			content.close();
		}
	}

	public String getDebugModelPath() {
		return mDebugModelPath;
	}

	public String getCurrentProject() {
		return mCurrentProject;
	}
}
