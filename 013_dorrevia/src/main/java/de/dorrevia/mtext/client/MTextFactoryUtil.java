package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.ReadinessCheckResult;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.client.talker.ClientCommunicationFactory;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistrar;
import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.TaskInitData;
import de.dorrevia.mtext.clientserver.TaskReadinessCheckData;
import de.dorrevia.mtext.clientserver.TaskResultReadinessCheck;
import de.dorrevia.mtext.clientserver.TaskResultSet;

import java.util.Properties;

/**
 * Call init() before first use; it has no body, so calling it only loads this class and runs the
 * static block below.
 */
public class MTextFactoryUtil {
	static {
		// Runs once per class loader, before any method of this class can run.
		ClientTalkerRegistrar.register();
	}

	public static void init() {
	}

	/**
	 * Sends the init task with the given login data to the server.
	 */
	public static TaskResultSet sendInit(ClientCommunication comm, String name, String password, boolean autoLogin,
			boolean autoCreateHomeFolder, boolean isOfflineClient) throws MTextCommunicationException {
		MTextRequestData request = new MTextRequestData();
		TaskInitData init = new TaskInitData();
		init.setUserName(name);
		init.setPassword(password);
		init.setAutoLogin(autoLogin);
		init.setAutoCreateHomeFolder(autoCreateHomeFolder);
		init.setOfflineClient(isOfflineClient);
		request.addTaskData(init);
		return comm.execute(request, true);
	}

	/**
	 * Pings the M/TEXT server.
	 * 
	 * @param mtxOptions
	 *            the options to use for communication with m/text.
	 * @param readinessCheck
	 *            whether or not to also perform a readiness check (connect to configuration,
	 *            notification channel, M/USER server and database).
	 * @return the result of the readiness check, or null if readinessCheck is false.
	 * @throws ClientConfigurationException
	 *             if the connection to the server fails.
	 */
	public static ReadinessCheckResult ping(MTextOptions mtxOptions, boolean readinessCheck)
			throws ClientConfigurationException {
		CommOptions mtxCommOptions = mtxOptions.getCommOptions();
		ClientCommunication comm = ClientCommunicationFactory.connect(mtxCommOptions, false);

		try {
			MTextRequestData request = new MTextRequestData();
			// Without a readiness check the request carries no task, so an empty request serves as
			// a plain ping.
			if (readinessCheck) {
				TaskReadinessCheckData task = new TaskReadinessCheckData();
				request.addTaskData(task);
			}
			TaskResultSet execResult = comm.execute(request, true);
			// A null result counts as failure for a plain ping as well.
			if (execResult == null) {
				throw new MTextCommunicationException("ERROR: Server did not respond with any results.");
			}
			// Returns before the count check, so an empty result set is accepted for a plain ping.
			if (!readinessCheck) {
				return null;
			}
			if (execResult.getCount() == 0) {
				throw new MTextCommunicationException("ERROR: Server did not respond with any results.");
			}
			// Expects the first result to be the readiness check result; any other type throws
			// ClassCastException.
			TaskResultReadinessCheck taskResult = (TaskResultReadinessCheck) execResult.getResult(0);
			return new ReadinessCheckResultImpl(taskResult);
		} finally {
			// Runs on every path, including the exceptions thrown above.
			comm.cleanup();
		}
	}

	public static boolean isPropertyTrue(Properties configuration, String propertyName) {
		// A null configuration or a missing property gives false.
		return configuration == null ? false : isPropertyTrue(configuration.getProperty(propertyName));
	}

	public static boolean isPropertyTrue(String value) {
		// Accepts "1", or "true"/"yes" in any case; null, "0", "on" and " true" with a space give
		// false.
		if ("1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
			return true;
		}
		return false;
	}

	public static void checkLogin(String name, String password) throws IllegalArgumentException {
		// Only null is rejected; empty strings pass.
		if (name == null || password == null) {
			throw new IllegalArgumentException("Missing user name or password in connect().");
		}
	}
}
