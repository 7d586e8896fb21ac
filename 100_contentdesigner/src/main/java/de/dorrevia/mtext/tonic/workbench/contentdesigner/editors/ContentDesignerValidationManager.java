/*
 * Connects the content designer's data view to the data-validation framework. The constructor
 * gives the base manager the data view's language, keeps the provider so completion can be
 * announced, and installs a process-wide factory so validators made for validation-problem
 * exceptions are the designer's own subclass with its data-node flag set. That validator passes
 * each problem exception, and each data-node error while the plugin's show-validation-problems
 * setting is on, to the matching global handler.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.data.validation.ValidationProblemExceptionValidatorFactory;
import de.dorrevia.mtext.tonic.editor.controller.AbstractValidationManager;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.DataNodeValidationException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;

public class ContentDesignerValidationManager extends AbstractValidationManager {
	/**
	 * Notified when the data node validation has finished.
	 */
	private DataViewProvider mDataViewProvider;
	
	public ContentDesignerValidationManager(DataViewProvider dataViewProvider) {
		super( dataViewProvider.getLanguage(), null );
		mDataViewProvider = dataViewProvider;
		// The factory is static, so each new manager replaces the factory instance for the whole
		// process.
		ValidationProblemExceptionValidatorFactory.setInstance( new ContentDesignerValidationProblemExceptionValidatorFactory() );
	}
	
	public void showMessages() {
		// Messages are not shown here; the data view provider fires its validation-finished event
		// and its listeners react.
		mDataViewProvider.fireDataNodeValidationFinished();
	}
	
	
	public void popValidator() {
		// Pops the DataValidator entry from the shared ContextRegistry.
		ContextRegistry.getInstance().pop( DataValidator.class );
	}
	
	public boolean isValidated(DataNode dataNode) {
		// Delegates to the inherited mValidator.
		return mValidator.isValidated( dataNode );
	}

	protected DataValidator createValidator( Language language ) {
		// Validators created here have the data-node flag false.
		return new ContentDesignerDataValidator( language );
	}
	
	private static class ContentDesignerDataValidator extends DataValidator {
		
		/**
		 * True if the validator was created by the validation problem exception validator factory, otherwise false.
		 */
		private final boolean mValidatingDataNode;
		
		
		public ContentDesignerDataValidator(Language language) {
			this( language, false );
		}
		
		public ContentDesignerDataValidator(Language language, boolean validatingDataNode) {
			super(language);
			mValidatingDataNode = validatingDataNode;
		}
		
		/* Also passes the exception to the global handler.
		 */
		@Override
		public void addValidationProblemException(ValidationProblemException e) {
			super.addValidationProblemException( e );
			// The flag is true only for a factory-made validator while the setting is off: factory
			// validator with setting off gives true, with setting on gives false, and a validator
			// from createValidator always gives false.
			e.setFromDataNodeValidation( mValidatingDataNode && !ContentDesignerPlugin.getDefault().isShowValidationProblems() );
			ValidationProblemException.globalHandler( e );
		}
		
		@Override
		protected void addValidationError(ErrorKey errorKey, DataNodeError dataNodeError) {
			super.addValidationError(errorKey, dataNodeError);
			// The error is always recorded by the superclass first; it reaches the global
			// DataNodeValidationException handler only while the setting is on.
			if ( ContentDesignerPlugin.getDefault().isShowValidationProblems() )
				DataNodeValidationException.globalHandler( new DataNodeValidationException( dataNodeError.getDataNode(), dataNodeError.getMessage() ) );
		}
	}
	
	private static class ContentDesignerValidationProblemExceptionValidatorFactory extends ValidationProblemExceptionValidatorFactory {
		public DataValidator createValidationProblemExceptionValidator(Language lang) {
			return new ContentDesignerDataValidator( lang, true );
		}
	}
}
