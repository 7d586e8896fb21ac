package de.dorrevia.mtext.afpbox.validator;

import java.util.List;

/**
 * A suite collecting several validation tasks.
 */
public interface AFPValidationTaskSuite {
	
	/**
	 * @return list of validation tasks in the suite.
	 */
	List<Class<?>> validationTasks();
	
}
