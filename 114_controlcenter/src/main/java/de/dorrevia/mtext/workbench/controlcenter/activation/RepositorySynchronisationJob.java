/*
 * Runs one repository synchronisation against an MText activation server as an Eclipse background
 * job. Either constructor sets up the server, a synchronisation configuration and whether to show
 * results, and run() passes that configuration to the server's blocking synchronise call. The
 * success dialog and the failure dialog both open on the UI thread through syncExec, so the job
 * thread waits until the dialog code has run. A failure is reported only through the error dialog,
 * and the job returns OK in both cases.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.api.activation.ActivationConfigurationFactory;
import de.dorrevia.mtext.api.activation.MTextActivationServer;
import de.dorrevia.mtext.api.activation.RepositorySynchronisationException;
import de.dorrevia.mtext.client.impl.server.SynchronizationConfiguration;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.dialog.RepositorySynchronisationErrorDialog;
import de.dorrevia.mtext.workbench.controlcenter.dialog.RepositorySynchronisationResultDialog;

import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * This job repository-synchronises a given MText Server.
 * 
 */
public class RepositorySynchronisationJob extends Job
{
	/**
	 * The server that the configuration is created from and that run() synchronises. run() checks
	 * isClosed() on it first.
	 */
	MTextActivationServer mServer;
	
	/**
	 * When false, a successful run shows nothing. Errors still open the error dialog.
	 */
	private boolean mShowResults;
	
	/**
	 * Passed unchanged to the server. Its test-run flag also tells the result dialog how to
	 * present the returned documents.
	 */
	private SynchronizationConfiguration mConfiguration;

	/**
	 * @param server the MText server
	 * @param showResults if true, open a dialog showing the results
	 */
	public RepositorySynchronisationJob(String url, boolean testRun, boolean showResults, boolean completePackage, boolean mirrorProjectDeletions, boolean remoteAutoCleanup, Integer removeOlderThan, Properties customProperties, MTextActivationServer server)
	{
		super(Messages.getString("RepositorySynchronisationJob.JOB_NAME")); //$NON-NLS-1$
		
		mServer = server;
		mShowResults = showResults;
		// mServer must be assigned first, because createConfiguration() asks it for the
		// configuration factory.
		mConfiguration = createConfiguration();
		mConfiguration.setUrl(url);
		mConfiguration.setTestRun(testRun);
		mConfiguration.setCompletePackageMode(completePackage);
		mConfiguration.setMirrorProjectDeletions(mirrorProjectDeletions);
		mConfiguration.setRemoteAutoCleanup(remoteAutoCleanup);
		mConfiguration.setCustomProperties(customProperties);
		mConfiguration.setRemoveOlderThan(removeOlderThan);
	}
	
	/**
	 * Uses the caller's configuration as given, without copying it. Later changes the caller makes
	 * to it before run() are therefore seen by the job.
	 */
	public RepositorySynchronisationJob(SynchronizationConfiguration configuration, boolean showResults, MTextActivationServer server)
	{
		super(Messages.getString("RepositorySynchronisationJob.JOB_NAME")); //$NON-NLS-1$
		
		mShowResults = showResults;
		mServer = server;
		mConfiguration = configuration;
	}

	private SynchronizationConfiguration createConfiguration()
	{
		// Both results are cast down to the implementation types, so the server must supply those
		// concrete factory and configuration classes.
		ActivationConfigurationFactory factory = (ActivationConfigurationFactory) mServer.getConfigurationFactory();
		SynchronizationConfiguration synchConf = (SynchronizationConfiguration) factory.newSynchronizationConfiguration();
		return synchConf;
	}

	
	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		// A closed server ends the job with an ERROR status and opens no dialog.
		if (mServer.isClosed())
			return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.controlcenter", Messages.getString("RepositorySynchronisationJob.SERVER_CLOSED")); //$NON-NLS-1$
		
		try
		{
			// Run the synchronisation for the defined server
			final List<ActivatedDocumentName> documents = mServer.synchroniseRepositoryBlocking(mConfiguration);

			// Show results
			if (mShowResults)
			{
				// The document list is final so that the anonymous Runnable can capture it.
				Display.getDefault().syncExec(new Runnable()
				{
					public void run()
					{
						RepositorySynchronisationResultDialog repositorySynchronisationResultDialog = new RepositorySynchronisationResultDialog(
								null, documents, mConfiguration.isTestRun());
						repositorySynchronisationResultDialog.open();
					}
				});
			}
		}
		catch (final RepositorySynchronisationException e)
		{
			// Create status
			final Status status = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.controlcenter", e.getLocalizedMessage(), e); //$NON-NLS-1$
			// Only RepositorySynchronisationException is caught here. The error dialog gets the
			// remote exception class, its source stack trace and the status built above.
			Display.getDefault().syncExec(new Runnable()
			{
				public void run()
				{
					RepositorySynchronisationErrorDialog repositorySynchronisationErrorDialog = new RepositorySynchronisationErrorDialog(
							null, e.getExceptionClass(), String.format(Messages.getString("RepositorySynchronisationJob.ERROR_MSG"), e.getExceptionClass()), e.getSourceStackTrace(), status); //$NON-NLS-1$
					repositorySynchronisationErrorDialog.open();
				}
			});
		}

		// Reached both after success and after a reported failure.
		return Status.OK_STATUS;
	}

}
