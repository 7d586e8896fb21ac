/*
 * Wraps TestCaseManager.fillDataBindingProperties with the designer's fill-data-binding-properties
 * exception handler. The handler is initialised for the current template file, an
 * IllegalStateException is recorded on it and yields false, and the designer processes the
 * handler's errors in every case, including success.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

/**
 * Provides a specialised exception handling when a data binding is executed.
 * See {@link TestCaseManager#fillDataBindingProperties(TestCase, DocumentDataBinding)}.
 * 
 */
public final class FillDataBindingPropertiesExceptionHandlingDecorator {


	public static boolean fillDataBindingProperties(ContentDesigner designer, TestCase testCase, DocumentDataBinding dataBinding) {
		ContentDesignerExceptionHandler databindingHandler = designer
				.getExceptionHandler(ContentDesignerExceptionHandler.ExceptionHandlerType.FILL_DATA_BINDING_PROPERTIES);
		databindingHandler.init(designer.getCurrentTemplateFile());
		try {
			return TestCaseManager.fillDataBindingProperties(testCase, dataBinding);
		} catch (IllegalStateException e) {
			databindingHandler.handleUncategorizedException(e);
		} finally {
			designer.handleErrors(databindingHandler);
		}
		// Reached only after a caught IllegalStateException; other exceptions propagate once the
		// finally block has run.
		return false;
	}

}
