/*
 * Runs a template's data binding for one test case as an Eclipse debug process. Once resumed, a
 * background job looks up the configured test case in the template's test case file and loads the
 * data binding. It pushes exception handler, user information, document name, designer and
 * debugging contexts onto the shared ContextRegistry, opens the content designer editor on the UI
 * thread and executes the binding. The process and its job share the launch parameters; the
 * terminated flag and job state are read and changed under the process's monitor. CREATE, RESUME,
 * CHANGE and TERMINATE events go through DebugPlugin so the debug UI can follow the process.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.format.data.DocumentDataBindingExecutor;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.DesignerSupport;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.TestCaseManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerEditorInput;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.DocumentNameContextDOMImpl;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.xml.sax.SAXException;

/** IProcess that executes a template's data binding for a selected test case in debug mode. */
public class TonicScriptDebugProcess extends PlatformObject implements IProcess {
	/**
	 * Raw map of string attributes filled by setAttribute; null keys are ignored, null values are
	 * stored.
	 */
	private HashMap attributes = new HashMap();
	private ILaunch mLaunch;
	/**
	 * Set only by terminate(); isTerminated also reports true whenever the job state is NONE.
	 */
	private boolean terminated;
	private Job mJob;
	/**
	 * Set by markTerminating and only read back by isTerminating; it does not cancel the job.
	 */
	private boolean mTerminating;
	private ExecuteTemplateConfigurationParameters mParameters;

	public TonicScriptDebugProcess(ILaunch launch, boolean suspended) {
		mLaunch = launch;
		
		mParameters = new ExecuteTemplateConfigurationParameters(launch.getLaunchConfiguration());
		// mParameters must be assigned first, because getLabel, used here as the job name, reads
		// the template location and test case from it.
		mJob = new ExecuteTemplateJob(this.getLabel());
		
		fireEvent(DebugEvent.CREATE);
		// A suspended process schedules nothing until resume() is called, so CREATE is always
		// fired before any RESUME.
		if (!suspended) {
			resume();
		}
	}
	
	protected void fireEvent(int kind) {
		fireEvent(new DebugEvent(this, kind));
	}

	/**
	 * Inner job that reads the enclosing process's parameters and fires its debug events from the
	 * job thread.
	 */
	final class ExecuteTemplateJob extends Job {
		public ExecuteTemplateJob(String name) {
			super(name);
		}

		/**
		 * Runs on the job thread. TERMINATE is fired on every outcome; on success and when an
		 * exception escapes, after the finally blocks have popped the contexts.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// The template location is resolved as a workspace-relative file; loadDataBinding
				// reuses the same string for the document name.
				IPath path = new Path(mParameters.getTemplateLocation());
				IFile dataBindingFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
				TestCases testCases = TonicWorkbenchCommonUtils.loadTestCases(TonicWorkbenchCommonUtils.getTestCaseFile(dataBindingFile));
				TestCase selectedTestCase = null;
				// The first test case whose name equals the configured name is used; a null
				// configured name never matches and ends as "TestCase not found."
				for (TestCase testCase : testCases.getItems()) {
					if (testCase.getName().equals(mParameters.getTestCase())) {
						selectedTestCase = testCase;
						break;
					}
				}
				if (selectedTestCase == null) {
					fireEvent(DebugEvent.TERMINATE);
					return new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.contentDesigner", "TestCase not found.");
				}
				// A SAXException while loading arrives here as IllegalStateException and is turned
				// into an ERROR status by the outer catch.
				DocumentDataBindingImpl dataBinding = loadDataBinding();
				TestCaseManager.fillDataBindingProperties(selectedTestCase, dataBinding);

			  // Pushed before every other context and popped in the outermost finally, so it stays
			  // registered while any of the others are in place.
			  ContextRegistry.getInstance().push(ContextExceptionHandler.class,
			        new DataExceptionHandler() {
			          public void handleUncategorizedException(Exception e)
			          {
			            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			          }

			          // Data exceptions are dropped without logging; only uncategorized ones reach
			          // the error log.
			          public void handleDataException(DataException e)
			          {
			          }

			        });

			  try {
				DocumentNameContextDOMImpl documentNameContext = new DocumentNameContextDOMImpl(
				    DocumentName.fromPath(dataBinding.getFullName()));
				ContextRegistry.getInstance().push(UserInformation.class,
	              new UserInformationProvider(CommonPlugin.getInstance()
	                  .getDocumentUserInformationProvider()));
	            ContextRegistry.getInstance().push(DocumentNameContext.class, documentNameContext);
	
	            DesignerSupport designModeSupport = new DesignerSupport();
	        	designModeSupport.addContext();
	        	
	            // Every context pushed in this block is popped in the finally below, so the early
	            // WARNING return still unwinds the registry.
	            ContextRegistry.getInstance().push(DebuggingContext.class, new DebuggingContext());
	            try {
	            	// Blocks until the UI thread has tried to open the editor, because
	            	// openDocument uses syncExec.
	            	openDocument(dataBindingFile, selectedTestCase);
					
					DocumentUserInformationProvider documentUserInformationProvider = CommonPlugin.getInstance()
					  .getDocumentUserInformationProvider();
					// The current user's GUID is passed to the executor as its context string.
					String context = documentUserInformationProvider.getCurrent().getGuid();
					DocumentDataBindingExecutor helper = new DocumentDataBindingExecutor();
					RootPartInstance partInstance = helper.getInstanceFromDataBinding(dataBinding,
							documentUserInformationProvider, context, CommonPlugin
		                    .getWorkbenchResourceProvider(), true);
					// A null result is reported as WARNING, not ERROR.
					if (partInstance == null) {
						fireEvent(DebugEvent.TERMINATE);
						return new Status(IStatus.WARNING, "de.dorrevia.mtext.tonic.workbench.contentDesigner", "Execution of databinding failed.");
					}
	            } finally {
	            	// On the null-result path TERMINATE has already been fired before these pops
	            	// run.
	            	ContextRegistry.getInstance().pop(UserInformation.class);
		            ContextRegistry.getInstance().pop(DocumentNameContext.class);
		            designModeSupport.removeContext();
		            ContextRegistry.getInstance().pop(DebuggingContext.class);
		        }
	          } finally {
	            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
	          }
			} catch (Exception e) {
				fireEvent(DebugEvent.TERMINATE);
				return new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.contentDesigner", e.getLocalizedMessage(), e);
			}	
			// Reached only when the executor returned a non-null part instance.
			fireEvent(DebugEvent.TERMINATE);
			return Status.OK_STATUS;
		}

		/**
		 * Builds the document name by prefixing "\\library" to the template location, so
		 * "/proj/t.xml" becomes the path "\\library/proj/t.xml". The definition is created from
		 * that name, with null as the first argument.
		 */
		public DocumentDataBindingImpl loadDataBinding() throws MTextException {
			try {  
			  DocumentDataBindingLoader loader = new DocumentDataBindingLoader(CommonPlugin
	            .getWorkbenchResourceProvider());
			  DocumentName documentName = DocumentName.fromPath("\\library"+mParameters.getTemplateLocation());
			  DataBindingDefinition definition = loader.createDocumentDataBindingDefinition(
					null, documentName.toString());
				DocumentDataBindingImpl dataBinding = new DocumentDataBindingImpl(documentName, 
					  definition, 
					  CommonPlugin.getWorkbenchResourceProvider());
			  return dataBinding;
			} catch (SAXException e) {
				CommonPlugin.logError(this.getClass(), "Error loading data binding information.", e);
				throw new IllegalStateException("Error loading data binding information.", e);
			}
		  }

		  /**
		   * Opens the editor without activating it (the false argument); a PartInitException is
		   * only logged, so execution continues without the editor.
		   */
		  private void openDocument(final IFile dataBindingFile, final TestCase selectedTestCase) {
		    final Workbench wb = Workbench.getInstance();
		    final ContentDesignerEditorInput editorInput = new ContentDesignerEditorInput(dataBindingFile, 
		    		selectedTestCase, ContentDesignerEditorInput.TargetEditorType.SCRIPTS);
		    wb.getDisplay().syncExec(new Runnable() {

		      public void run() {
		        BusyIndicator.showWhile(wb.getDisplay(), new Runnable() {

		          public void run() {
		            IWorkbenchPage page = wb.getActiveWorkbenchWindow().getActivePage();
		            try {
		              page.openEditor(editorInput, "de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner", false);
		            }
		            catch (PartInitException e) {
		              CommonPlugin.logError(getClass(), e.getMessage(), e);
		            }
		          }

		        });
		      }

		    });
		  }
	}
	
	/**
	 * IProcess yields this process, ILaunch its launch and IDebugTarget the launch's debug target;
	 * other types fall back to PlatformObject.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object getAdapter(Class adapter) {
		if (adapter == IProcess.class) {
			return this;
		} else if (adapter == ILaunch.class) {
			return mLaunch;
		} else if (adapter.equals(IDebugTarget.class)) {
			return mLaunch.getDebugTarget();
		}
		return super.getAdapter(adapter);
	}
	
	 /**
	  * Makes process transition to RUNNING state
	  */
	public void resume() {
		// The job is scheduled before RESUME is fired, so listeners are notified after the run has
		// been queued.
		mJob.schedule();
		fireEvent(new DebugEvent(this, DebugEvent.RESUME));
	}

	 /**
	  * Returns whether this process currently supports termination.
	  * 
	  * @return whether this process can be terminated
	  */
	public boolean canTerminate() {
		synchronized (this) {
			// A process created suspended has a job in state NONE, so it cannot be terminated and
			// counts as terminated until resume() schedules the job.
			return !terminated && mJob.getState() != Job.NONE;
		}
	}

	 /**
	  * Returns whether this process has terminated.
	  * 
	  * @return whether this process has terminated
	  */
	public boolean isTerminated() {
		synchronized (this) {
			return terminated || (mJob.getState() == Job.NONE);
	    }
	}
	
	/**
	 * Fires the given debug event.
	 * 
	 * @param event
	 *            debug event to fire
	 */
	void fireEvent(DebugEvent event) {
		DebugPlugin dp = DebugPlugin.getDefault();
		// When the debug plugin is not available the event is silently dropped.
		if (dp != null) {
			dp.fireDebugEventSet(new DebugEvent[] { event });
		}
	}
	
	public boolean isTerminating() {
		synchronized (this) {
		  return mTerminating;
		}
	}
	
	public void markTerminating() throws DebugException {
		synchronized (this) {
			mTerminating = true;
		}
	}

	public void terminate() throws DebugException {
		synchronized (this) {
			terminated = true;
			// terminated is set even when the job has already finished, so isTerminated reports
			// true right away.
			if (mJob.getState() != Job.NONE) {
				mJob.cancel();
			}
		}
	}
	
	public String getLabel() {
		// The label, also used as the job name, formats the message key with the template location
		// and test case name.
		return Messages.format("TonicScriptDebugProcess.LABEL", 
				mParameters.getTemplateLocation(), mParameters.getTestCase()); 
	}

	public ILaunch getLaunch() {
		return mLaunch;
	}

	public IStreamsProxy getStreamsProxy() {
		// No console streams are provided for this process.
		return null;
	}

	public void setAttribute(String key, String value) {
		if (key != null) {
			attributes.put(key, value);
			// CHANGE is fired on every put, even if the value is unchanged.
			fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
		}
	}

	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	public int getExitValue() throws DebugException {
		// Always 0, whatever status the job returned.
		return 0;
	}
	
	public String getTemplate() {
		return mParameters.getTemplateLocation();
	}
	
	/**
	 * Empty marker context, present in the registry under its own class only while the data
	 * binding runs in debug mode.
	 */
	public static class DebuggingContext implements Context {
	}
}
