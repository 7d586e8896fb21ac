/*
 * Runs a task with try-with-resources, so close is called even when run throws; if both throw,
 * close's exception is added as suppressed to run's exception.
 */
package de.dorrevia.mtext.util.exceptions;

public class SafeTryFinally {
	private SafeTryFinally() {
	}

	public static <E extends Exception> void runTask(CloseableTask<E> task) throws E {
		try (CloseableTask<E> taskToClose = task) {
			task.run();
		}
	}

	public static interface CloseableTask<E extends Exception> extends AutoCloseable {
		public void run() throws E;

		@Override
		public void close() throws E;

	}

}
