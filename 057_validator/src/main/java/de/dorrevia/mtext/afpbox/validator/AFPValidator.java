/*
 * Static entry points that run a given set of validation task classes against an AFP document,
 * either from a file parsed into a DOM first or from an already built root node, and return the
 * resulting report.
 */
package de.dorrevia.mtext.afpbox.validator;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.core.AFPValidationRunner;
import de.dorrevia.mtext.afpbox.validator.core.AFPValidationTaskLookup;
import de.dorrevia.mtext.afpbox.validator.core.CompiledValidationTaskCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class AFPValidator {
	
	private AFPValidator() {}
	
	public static Collection<Class<?>> defaultTasks() {
		return AFPValidationTaskLookup.getValidationTasks();
	}
	
	public static AFPValidationReport validate(File file, AFPValidationConfig config, Collection<Class<?>> validationTasks) throws IOException {
		// The stream stays open until validation returns and is closed even if parsing or
		// validation throws.
		try (InputStream in = new FileInputStream(file)) {
			AFPObjectNode node = AFPBoxDOMLayer.buildDOM(in);
			return validate(node, config, validationTasks);
		}
	}
	
	public static AFPValidationReport validate(AFPObjectNode node, AFPValidationConfig config, Collection<Class<?>> validationTasks) {
		// Task classes are compiled afresh on each call.
		CompiledValidationTaskCollection tasks = new CompiledValidationTaskCollection(validationTasks);
		AFPValidationRunner validationRunner = new AFPValidationRunner(tasks, null);
		return validationRunner.process(node, config);
	}
	
}
