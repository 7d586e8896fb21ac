package de.dorrevia.mtext.editor.ui;

import java.util.ArrayList;

/**
 * This class provides a queue of actions, that have to 
 * be executed.
 */
class ActionQueue {

	/**
	 * Class for containing an editor action including data.
	 */
	static class Action {

		/**
		 * The action.
		 */
		private final EditorAction mEditorAction;
		
		/**
		 * The optional data.
		 */
		private final Object mData;
		
		/**
		 * The optional execution result.
		 */
		private Object mExecutionResult;
		
		/**
		 * True, if the action has already been executed.
		 */
		private boolean mExecuted;
		
		/**
		 * Creates a new action object.
		 * 
		 * @param action	the editor action
		 * @param data		optional data possibly needed by the action
		 */
		Action(final EditorAction action, final Object data) {
			mEditorAction = action;
			mData = data;
		}

		/**
		 * Returns the editor action.
		 * 
		 * @return the action part of this action
		 */
		EditorAction getEditorAction() {
			return mEditorAction;
		}
		
		/**
		 * Returns the optional data.
		 * 
		 * @return the optional data
		 */
		Object getData() {
			return mData;
		}
		
		/**
		 * Returns the execution result.
		 * 
		 * @return the result of the execution
		 */
		synchronized Object getExecutionResult() {
			return mExecutionResult;
		}
		
		/**
		 * Sets the execution result and notifies all threads waiting on this action. 
		 *  
		 * @param executionResult	the result of the execution
		 */
		synchronized void setExecutionResult(final Object executionResult) {
			// Setting mExecuted separates "executed with a null result" from "not executed yet".
			// notifyAll on this action's own monitor wakes threads waiting for its result.
			mExecutionResult = executionResult;
			mExecuted = true;
			notifyAll();
		}
		
		
		/**
		 * Returns, whether the action has already been executed.
		 * 
		 * @return true, if the action has already been executed
		 */
		synchronized boolean isExecuted() {
			return mExecuted;
		}
	}
	
	/**
	 * The list of queued actions.
	 */
	private final ArrayList mActions = new ArrayList();
	
	/**
	 * Pushes a new action onto the queue.
	 * 
	 * @param action	the action to be executed
	 * @param data		optional data for the action
	 * 
	 * @return   the new action object 
	 */
	Action push(final EditorAction action, final Object data) {
		Action result = new Action(action, data);
		// Adding and notifying under the same lock that pop waits on means a consumer that found
		// the list empty cannot miss this wakeup.
		synchronized (mActions) {
			mActions.add(result);
			mActions.notifyAll();
		}
		return result;
	}
	
	/**
	 * Pops an action from the queue for execution. The method
	 * waits until there is an action in the queue.
	 * 
	 * @return   the new action object or null, if the thread
	 *            has been interrupted
	 */
	Action pop() {
		
		synchronized (mActions) {
			// A loop rather than a single check, so a spurious wakeup, or another consumer taking
			// the item first, sends the thread back to waiting.
			while (mActions.size() == 0) {
				try {
					mActions.wait();
				} catch (InterruptedException e) {
					// Interruption ends the wait with null instead of an action; callers take null
					// as the signal to stop popping.
					return null;
				}
			}
			// Removing index 0 takes the oldest entry, so actions run in push order (FIFO).
			return (Action) mActions.remove(0);
		}
	}
}
