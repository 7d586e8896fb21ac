package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;
import de.dorrevia.util.context.ContextException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Main class of DBBrowser
 */

public class DBBrowser
{
	/**
	 * Matched case-insensitively; the value after the prefix keeps its case.
	 */
	private static final String OPTION_LANGUAGE = "/x:";
	
	private DBBrowserWindow mWindow = null;
	private Window mParent = null;
	private boolean mDisposeParent = false;

	/**
	 * Shows a browse window.
	 * 
	 * @param nativeApplicationWindow
	 *            the mText application window which functions as parent for the browse dialog. This can be null if 
	 * 		      you want always a normal application dialog to appear. 
	 * @param options 
	 *            space separated options (for example <code>/x:language</code>)        
	 * @return true if a line was successfully selected, false otherwise
	 * @throws DBBrowserException if any exception occurred   
	 */
	public static boolean browse(IWindow nativeApplicationWindow, String options) throws DBBrowserException
	{
		try
		{
			Window parent = null;
			// Only an AWT Window is usable as parent; anything else leaves parent null, and an
			// invisible frame is used instead.
			if (nativeApplicationWindow != null && nativeApplicationWindow.getNativeControl() instanceof Window)
			{
				parent = (Window)nativeApplicationWindow.getNativeControl();
			}
			return executeBrowse(options, parent);
		
		}
		catch (DBBrowserException ex)
		{
			// Passed on as is, so it is not wrapped a second time; only other exceptions are
			// logged and wrapped.
			throw ex;
		}
		catch (Exception ex)
		{
			Log.warn("unexpected exception: ", ex);
			throw new DBBrowserException(ex.getMessage(), ex);
		}
	}

	/**
	 * Creates the invisible frame lazily and marks it for disposal. A parent given by the caller
	 * is never disposed by release().
	 */
	protected Window getParentFrame()
	{
		if (mParent == null)
		{
			mParent = getDummyParentFrame();
			mDisposeParent = true;
		}
		return mParent;
	}
	
	/**
	 * Resets both fields, so a second call does nothing.
	 */
	private void release()
	{
		if (mParent != null && mDisposeParent)
		{
			mDisposeParent = false;
			mParent.dispose();
			mParent = null;
		}
	}
	
	/**
	 * Execute the database browse.
	 * 
	 * @return true if a line was successfully selected, false otherwise
	 */
	private static boolean executeBrowse(String options, Window parent) throws DBBrowserException
	{
		DBBrowser dbBrowser = new DBBrowser(options, parent);
		try
		{
			return dbBrowser.execute();
		}
		finally
		{
			// Runs on success, cancel and failure alike, so the invisible frame is always
			// disposed.
			dbBrowser.release();
		}
	}
	
	// Invisible frame used as parent when no parent window is given
	private Frame getDummyParentFrame()
	{
		return new Frame()
		{
			private static final long serialVersionUID = 2204033066781859594L;
			
			// Empty so the invisible frame never appears, even while it owns the dialog.
			public void show()
			{
			}

			@Override
			public void dispose() 
			{
				// Any exception while disposing is swallowed, so release() in a finally block
				// cannot replace the result or exception of execute().
				try
				{	
					this.getToolkit().getSystemEventQueue();
					super.dispose();
				}
				catch (Exception e)
				{
				}
			}		
		};
	}
	
	private String mOptions = null;
	private CallType mCallType = null;
	
	/**
	 * Constructor.
	 * 
	 * @param options options string
	 * @param parent the parent window, may be null
	 */
	protected DBBrowser(String options, Window parent)
	{
		this.mCallType 		= CallType.MTEXT;
		this.mOptions 		= options;
		this.mParent 		= parent;
		this.mDisposeParent = false;
	}
	
	/**
	 * Execute the command line program.
	 * @return true if at least one item is selected, false if the user clicked cancel
	 * 
	 * @throws DBBrowserException in case of other problems
	 */
	@SuppressFBWarnings(value = {"SECPTI"})
	public boolean execute() throws DBBrowserException
	{
		try
		{
			Config config = new Config(mCallType);
			
			File paramFile = new File(config.getParameterFile());
			// The parameters must be read first because the control file name is taken from them.
			Properties params = ParametersFile.readParameters(paramFile, config.getParameterFileEncoding(), mCallType);
			try
			{
				File controlFile = new File(config.getControlFile(params));
				ControlData controlData = ControlData.readControlData(controlFile, mCallType);
				processOptions(controlData, mOptions);
				DataSetup dataSetup = controlData.getDataSetup();
				VariablesList variables = controlData.getVariables(); 
	      		
	      		DataSession session = DataSession.connect(getParentFrame(), dataSetup);
	      		try
	      		{
	      			QueryResult result = session.executeQuery(params);
	      			try
	      			{
	      				if (!selectValues(controlData, result))
	      				{
	      					// On cancel no parameters are written, but result and session are
	      					// still released by the finally blocks.
	      					return false;
	      				}
	      				result.evaluateVariables(variables);
	      				Properties evaluated = variables.getAsProperties(params);
	      				// A null message marks a successful run.
	      				ParametersFile.writeParameters(paramFile, config.getParameterFileEncoding(), mCallType, evaluated, null);
	      			}
	      			finally
	      			{
	      				// The result is released before the session it came from.
	      				result.release();
	      			}
	      		}
	      		finally
	      		{
	      			session.release();
	      		}
	                
	            return true;
			}
			catch (Exception e) 
			{
				// Any failure after the parameters were read writes them back unchanged together
				// with the error message, then is rethrown. A failure while reading them is not
				// written back.
				String message = getErrorMessage(e);
				ParametersFile.writeParameters(paramFile, config.getParameterFileEncoding(), mCallType, params, message);
				throw e;
			}
		}
		catch (NoDataFoundException ex)
		{
			// Passed on unwrapped, unlike other exceptions, which become DBBrowserException.
			Log.warn("found no relevant data. " + ex.toString());
			throw ex;
		}
		catch (ContextException ex)
		{
			Log.warn("configuration error: " + ex.toString());
			throw new DBBrowserException(ex.getMessage(), ex);
		}
		catch (Exception ex)
		{
			Log.error("an error occurred:", ex);
			throw new DBBrowserException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Get the error message of a exception (getLocalizedMessage), falling back to its causes.
	 * @param except the exception
	 * @return the message, an empty string if none is found, or null if the exception is null
	 */
	private String getErrorMessage(Throwable except)
	{
		if (except == null)
		{
			return null;
		}
		// Walks the cause chain to the first non-null message, e.g. a wrapper with no message
		// around a cause with "disk full" gives "disk full".
		String result = except.getLocalizedMessage();
		if (result == null)
		{
			Throwable reason = except.getCause();
			if (reason == null)
			{
				return "";
			}
			return getErrorMessage(reason);
		}
		return result;
	}
	
	/**
	 * Evaluate the given space separated options and apply the known ones to the control data.
	 * 
	 * @param control the control data to be modified
	 * @param options the options to be evaluated
	 */
	private void processOptions(ControlData control, String options)
	{
		if (options == null) return;
		StringTokenizer tokizer = new StringTokenizer(options, " ");
		while (tokizer.hasMoreTokens())
		{
			// StringTokenizer skips repeated spaces. Unknown options are ignored; "/X:EN" sets
			// language "EN".
			String option = tokizer.nextToken().trim();
			String cooked = option.toLowerCase();
			if (cooked.startsWith(OPTION_LANGUAGE))
			{
				control.getFormSetup().setLanguage(option.substring(OPTION_LANGUAGE.length()));
			}
		}
	}
	
	/**
	 * Perform the selection. If needed it shows a {@link DBBrowserWindow} and waits until the user has chosen
	 * some values.
	 * 
	 * @param result the result to choose from
	 * @return true if the changes should be applied to the given result
	 * @throws Exception if any problem occurrs
	 */
	private boolean selectValues(ControlData controlData, QueryResult result) throws Exception
	{
		FormSetup formSetup = controlData.getFormSetup();
		if (isWindowNeeded(result, formSetup))
		{
			SelectValuesRunnable r = new SelectValuesRunnable(formSetup, result);
			SwingUIUpdate.modifyUI(r, true);
			// Exceptions from the window are caught by the runnable and rethrown here.
			if (r.getException() != null)
			{
				throw r.getException();
			}
			return r.isConfirmed();
		}
		else
		{
			// Reached only for a single result with showing disabled, so that result is taken
			// without asking.
			return !result.isEmpty();
		}
	}

	/**
	 * Checks if a selection window needs to be shown.
	 * 
	 * @param result the result to choose from
	 * @return true if there are several results, or a single or no result and the form setup asks to show it.
	 * @throws Exception if no data was found and the window is not to be shown, or on internal failure
	 */
	private boolean isWindowNeeded(QueryResult result, FormSetup formSetup) throws Exception
	{
		// The order matters: several results always show the window, then the single and empty
		// cases follow the form setup.
		if (result.areMoreResultsAvailable()) return true;
		if (result.isSingleResultAvailable()) return formSetup.isShowSingleEnabled();
		if (result.isEmpty())
		{
			if (formSetup.isShowNoneEnabled())
			{
				return true;
			}
			throw new NoDataFoundException();
		}
		// The result reported none of the three states.
		throw new Exception("Internal failure");
	}

	protected DBBrowserWindow getWindow()
	{
		return mWindow;
	}

	private final class SelectValuesRunnable implements Runnable
	{
		private final FormSetup mFormSetup;
		private final QueryResult mResult;
		/**
		 * Stays false if the window throws.
		 */
		private boolean mConfirmed;
		private Exception mException;

		private SelectValuesRunnable(FormSetup formSetup, QueryResult result)
		{
			this.mFormSetup = formSetup;
			this.mResult = result;
		}

		@Override
		public void run()
		{
			Window parent = getParentFrame();
			DBBrowserWindow window;
			// The parent is either the caller's Window or the invisible Frame. Any other kind of
			// Window fails the cast.
			if (parent instanceof Dialog)
			{
				window = new DBBrowserWindow((Dialog)parent, mFormSetup);
			}
			else
			{
				window = new DBBrowserWindow((Frame)parent, mFormSetup);
			}
			window.setLocationRelativeTo(parent);
			// Only set while the dialog is open, so getWindow() returns null before and after the
			// selection.
			mWindow = window;
			try
			{
				// Blocks until the modal dialog is hidden by OK, Cancel or closing.
				mConfirmed = window.selectValues(mResult);
			}
			catch(Exception e)
			{
				mException = e;
			}
			mWindow = null;
		}

		public boolean isConfirmed()
		{
			return mConfirmed;
		}

		public Exception getException()
		{
			return mException;
		}
	}
}
