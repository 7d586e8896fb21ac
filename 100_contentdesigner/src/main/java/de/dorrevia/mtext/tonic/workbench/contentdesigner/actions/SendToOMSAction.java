/*
 * Exports the content designer's current document in OMS form. run shows a busy cursor, calls
 * export and then, even if export fails, tells the listener the action ran with format name OMS.
 * export formats the document through TestDestinationAction.tonicFormat with an inner
 * post-processor that stores its extension context and a fresh byte buffer in the outer fields
 * mContext and mMFD; after the call export reads both, passes the bytes and the context's user
 * data to the helper's OMS export task, and shows any message that task sets.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.oms.OMSPostProcessor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

public class SendToOMSAction  extends AbstractAction implements TestDestinationActionHelper.ActiveServerAction {
	/**
     * Action id for this action.
     */
    public static final String ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SendToOMSAction";
    
    private TestDestinationActionHelper.ExecuteActionListener mListener;
    
    private TestDestinationActionHelper mTestDestinationActionHelper;

    private Destination mDestination;
    
    private ContentDesigner mContentDesigner;
    
    private ExtensionContext mContext;
    
    /**
     * Buffer holding the formatted output; replaced by prepareOutputStream on each format run and
     * read by export afterwards.
     */
    private ByteArrayOutputStream mMFD;
 
    /**
     * Constructor.
     *
     * @param shell the parent shell
     */
    public SendToOMSAction(
    		Shell shell,
    		TestDestinationActionHelper testDestinationActionHelper,
    		TestDestinationActionHelper.ExecuteActionListener listener,
    		ContentDesigner contentDesigner,
    		Destination destination
    		) {
        super(shell);
        mTestDestinationActionHelper = testDestinationActionHelper;
        mListener = listener;
        mContentDesigner = contentDesigner;
        mDestination = destination;
        
        // Lets the helper enable or disable this action as the active server changes.
        testDestinationActionHelper.initializeActiveServerAction(this);

        setActionDefinitionId(ACTION_DEFINITION_ID);
        this.setToolTipText(getText());
        // Label and tooltip both end with the current server name; the tooltip is taken from
        // getText before setText runs.
        this.setText(Messages
				.getString("SendToOMSAction.Title") + TestDestinationActionHelper.getServerName());
    }

    
    
    @Override
    public String getText() {
		return Messages
				.getString("SendToOMSAction.Title") + TestDestinationActionHelper.getServerName();

    }



	protected boolean isContentModification() {
        return false;
    }

	@Override
	public void run() {

			BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

				public void run() {
					try {
						export();
					} finally {
						// In finally, so the listener is notified even when export throws.
						if (mListener != null)
						{
							mListener.actionExecuted(getFormatName());
						}
					}
				}
			});
	}
		
		private void export() {
			final DocumentName documentName = mContentDesigner.getCurrentDocumentName();

			PostProcessor postProcessor = new SendToOMSPostProcessor();
			
			try
			{
				TestDestinationActionHelper.ExportToOmsMessage exportToOmsMessage = new TestDestinationActionHelper.ExportToOmsMessage() {
					
					StringBuilder mResult = new StringBuilder();

					// Each setMessage call replaces earlier text; with message "Sent {0} as {1}",
					// document A and id 42 the text becomes "Sent A as 42".
					public void setMessage(String message, String docName,
							String inputIDStr) {
						mResult = new StringBuilder();
						mResult.append(message.replace("{0}", docName).replace("{1}", inputIDStr));
						
					}
					
					public void setMessage(String message) {
						mResult = new StringBuilder();
						mResult.append(message);

					}
					@Override
					public String getMessage()
					{
						return mResult.toString();
					}
				};
				// mMFD and mContext are read right after this call, so they must have been set
				// through the post-processor during it.
				TestDestinationAction.tonicFormat(mContentDesigner, mDestination, null, postProcessor, null);
				byte[] mfd = mMFD.toByteArray();
				@SuppressWarnings("unchecked")
				Map<String, Object> extensionContextUserData = mContext.getUserData();
				TestDestinationActionHelper.createTaskExportToOMS(documentName, mfd, extensionContextUserData, exportToOmsMessage);
				// An empty message, which is also what remains when setMessage was never called,
				// shows no dialog.
				if (exportToOmsMessage.getMessage().length() > 0)
				{
					CommonPlugin.displayMessage(
							CommonPlugin.getActiveShell(),
							Messages
									.getString("SendToOMSAction.ConfirmationTitle"),
									exportToOmsMessage.getMessage());				
				}

			}catch (Exception e)
			{
				// Any exception from formatting or exporting goes to the helper's report, with no
				// file attached.
				mTestDestinationActionHelper.reportException((java.io.File)null, e);
			}
		}
	    protected String getMimeType() {
	        return "application/X-mtext-intermediate-format";
	    }
	    
	    protected String getFormatName() {
	        return "OMS";
	    }
	    
		@Override
		public ImageDescriptor getImageDescriptor() {
			return ContentDesignerPlugin
			.getImageDescriptor("icons/momsExport.gif");
		}
		

	    /**
	     * Collects the formatted output in memory and keeps its extension context in the outer
	     * action's fields.
	     */
	    private final class SendToOMSPostProcessor implements PostProcessor, OMSPostProcessor {

	    	public void setContext(ExtensionContext context) throws ExtensionException
	    	{
	    		mContext = context;
	    	}
	    	
	    	public void configure(Element configuration) throws ExtensionException
	    	{
	    		
	    	}

			public OutputStream prepareOutputStream() throws ExtensionException {
				mMFD = new ByteArrayOutputStream();
				return mMFD;
			}

			public void postProcess() throws ExtensionException
			{
			}

			/**
			 * Reports that no OMS input descriptor is needed but a control job is.
			 */
			public boolean needOMSInputDescriptor() {
				return false;
			}

			public boolean needControlJob() {
				return true;
			}
	    }
}
