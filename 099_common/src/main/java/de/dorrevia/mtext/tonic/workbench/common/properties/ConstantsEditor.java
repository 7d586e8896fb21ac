package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle.StyleOperation;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Constants.ConverterBasedSupportsConstants;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper for editing global constants.
 */
public class ConstantsEditor {
	
	private Constants mConstants;
	
	/**
	 * Creates an editor for the given constants.
	 */
	public ConstantsEditor(Constants constants) {
		mConstants = constants;
	}
	
	/**
	 * Checks, whether the given operation is related to global constants.
	 */
	public static boolean isConstantsRelatedOperation(Operation operation) {
		// Only the four operation types created by this editor count as constants-related.
		if (!(operation instanceof CreateNewConstantOperation) &&
				!(operation instanceof ChangeConstantValueOperation) &&
				!(operation instanceof DeleteConstantOperation) &&
				!(operation instanceof ChangeConstantNameOperation))
			return false;
		else
			return true;
	}

	/**
	 * Adds a new Constant.
	 * 
	 * @param name String name of the constant
	 * @param value String the raw value of the constant; it is delocalized
	 * 			if the value type is a UnitValue.
	 * @param valueType Class of the constant's value
	 * @see Constants
	 */
	public Operation addConstant(final String name, final String value, final Class valueType) {
		// Only builds the operation; the constants change when its doRedo runs.
		CreateNewConstantOperation operation = new CreateNewConstantOperation(name, value, valueType);
		
		return operation;
	}
	
	/**
	 * Deletes an existing constant.
	 * 
	 * @see Constants
	 */
	public Operation deleteConstant(final AbstractConstant constant) {
		DeleteConstantOperation operation = new DeleteConstantOperation(constant);
		
		return operation;
	}
	
	/**
	 * Changes the value of an existing constant.
	 * 
	 * @param name String name of the constant
	 * @param newValue String the new raw value of the constant
	 * @see Constants
	 */
	public Operation changeConstantValue(final String name, final String newValue) {
		ChangeConstantValueOperation operation = new ChangeConstantValueOperation(name, newValue);
		
		return operation;
	}
	
	/**
	 * Changes the name of an existing constant.
	 * 
	 * @param styleCollection The StyleCollection that contains the styles to change
	 * @param oldName Name of the constant to change
	 * @param newName New name of the constant
	 * @return the list of operations to be performed or null, if the new name already exists as a constant
	 * @see Constants
	 */
	public List<Operation> changeConstantName(final StyleCollection styleCollection, final String oldName, final String newName) {
		// don't do anything, if the constant already exists
		if (mConstants.getConstant(newName) != null) {
			return null;
		}

		// The rename operation comes first, followed by one property change per style that
		// references the old name.
		List<Operation> result = new ArrayList<>();

		// change name of the constant
		result.add(new ChangeConstantNameOperation(oldName, newName));

		// change all style properties that use this name
		for (Style style : styleCollection.getChildren()) {
			result.addAll(createChangeConstantNameOperations(style, oldName, newName));
		}
		
		return result;
	}
	
	/**
	 * Walks the style and its child element styles recursively. Styles that are not AbstractStyle
	 * produce no operations and their children are not visited.
	 */
	private List<Operation> createChangeConstantNameOperations(final Style style, final String oldName, final String newName) {
		List<Operation> result = new ArrayList<>();
		
		// search in all properties
		PropertyValues propertyValues = style.getLocalPropertyValues();
		for (Property property : propertyValues.keysIterable()) {
			Object value = propertyValues.get(property);
			// Only values that reference a constant whose name equals oldName exactly are
			// rewritten.
			if (value instanceof ConverterBasedSupportsConstants && ((ConverterBasedSupportsConstants) value).getConstantName().equals(oldName)) {
				// perform the change
				ConverterBasedSupportsConstants newValue = createNewConstantValue((ConverterBasedSupportsConstants) value, newName);
				// A value that could not be rebuilt via reflection is skipped without an
				// operation.
				if (newValue != null && style instanceof AbstractStyle) {
					StyleOperation operation = ((AbstractStyle) style).changeStyleProperty(null, style, property,
							value, newValue, null, new ArrayList<>());
					((List) result).add(operation);
				}
			}
		}
		if (style instanceof AbstractStyle) {
			for (Object child : ((AbstractStyle) style).getChildElementsStyles())
				if (child instanceof Style)
					result.addAll(createChangeConstantNameOperations((Style) child, oldName, newName));
		}
		
		return result;
	}
	
	/**
	 * Builds a value of the same class that refers to newConstantName by calling its first public
	 * constructor with that name. Returns null if the call throws one of the caught reflection
	 * exceptions.
	 */
	public static ConverterBasedSupportsConstants createNewConstantValue(ConverterBasedSupportsConstants constantValue,
			String newConstantName) {
		// the first public constructor is expected to accept the name of the constant
		Constructor[] constructors = constantValue.getClass().getConstructors();
		Object result = null;
		try {
			result = constructors[0].newInstance(newConstantName);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
		}
		return (ConverterBasedSupportsConstants) result;
	}

	/**
	 * Internal implementation of the an operation which adds a new Constant.
	 * 
	 */
	public class CreateNewConstantOperation extends AbstractOperation {

		private AbstractConstant mNewConstant;
		
		/**
		 * The constant object is created once here, so undo and redo add and remove the same
		 * instance.
		 */
		public CreateNewConstantOperation(String name, String value, Class valueType) {
			super(false, null);

			createNewConstant(name, value, valueType);
		}
		
		public AbstractConstant getNewConstant() {
			return mNewConstant;
		}
		
    	@Override
    	protected TreePosition doUndo(Element dom) throws OperationFailedException {
    		mConstants.removeConstant(mNewConstant);
    		
    		return null;
    	}

    	@Override
    	protected TreePosition doRedo(Element dom) throws OperationFailedException {
    		mConstants.addConstant(mNewConstant);
    		
    		return null;
    	}

        private void createNewConstant(final String name, final String value, final Class valueType) {
        	String realValue = value;
        	
        	// Only values of UnitValue types are delocalized; all others are stored as given.
        	if (realValue != null && UnitValue.class.isAssignableFrom(valueType)) {
        		realValue = UnitValueActionAdapter.delocalize(realValue);
        	}
        	
        	// A value type missing from VALUE_CLASS_MAP, or a failing (String name, String value)
        	// constructor, leaves mNewConstant null.
        	Class constClass = Constants.VALUE_CLASS_MAP.get(valueType);
        	
        	if (constClass != null) {
        		try {
        			Constructor constructor = constClass.getConstructor(new Class[]{String.class, String.class});
        			mNewConstant = (AbstractConstant) constructor.newInstance(new Object[]{name, realValue});
        		} catch (Exception e) {
        			mNewConstant = null;
        		}
        	}
        }
	}

	/**
	 * Internal implementation of the an operation which changes the value of a Constant.
	 * 
	 */
	private class ChangeConstantValueOperation extends AbstractOperation {

		private AbstractConstant mConstant;
		private String mNewValue;
		private String mOldValue;
		
		/**
		 * The name must exist. The old raw value is captured now, so undo restores the value as it
		 * was when the operation was built.
		 */
		public ChangeConstantValueOperation(String constantName, String newValue) {
			super(false, null);

			mNewValue = newValue;
			mConstant = mConstants.getConstant(constantName);
			mOldValue = mConstant.getRawValue();
		}
		
    	@Override
    	protected TreePosition doUndo(Element dom) throws OperationFailedException {
    		
    		mConstant.setRawValue(mOldValue);
    		
    		return null;
    	}

    	@Override
    	protected TreePosition doRedo(Element dom) throws OperationFailedException {
    		
    		mConstant.setRawValue(mNewValue);
    		
    		return null;
    	}
	}

	/**
	 * Internal implementation of the an operation which deletes a Constant.
	 * 
	 */
	private class DeleteConstantOperation extends AbstractOperation {
		
		private AbstractConstant mToBeDeleted;
		
		/**
		 * Keeps the deleted instance so undo re-adds the very same object.
		 */
		public DeleteConstantOperation(AbstractConstant toBeDeleted) {
			super(false, null);

			mToBeDeleted = toBeDeleted;
		}
		
    	@Override
    	protected TreePosition doUndo(Element dom) throws OperationFailedException {
    		mConstants.addConstant(mToBeDeleted);
    		
    		return null;
    	}

    	@Override
    	protected TreePosition doRedo(Element dom) throws OperationFailedException {
    		mConstants.removeConstant(mToBeDeleted);
    		
    		return null;
    	}
	}

	/**
	 * Internal implementation of the an operation which changes the name
	 * of a Constant.
	 * 
	 */
	private class ChangeConstantNameOperation extends AbstractOperation {

		private String mOldName;
		private String mNewName;
		private AbstractConstant mToBeChanged;
		
		/**
		 * The constant is resolved by its old name here, so this must be built before the rename
		 * is applied.
		 */
		public ChangeConstantNameOperation(String oldName, String newName) {
			super(false, null);

			mOldName = oldName;
			mNewName = newName;
			mToBeChanged = mConstants.getConstant(mOldName);
		}
		
    	@Override
    	protected TreePosition doUndo(Element dom) throws OperationFailedException {

    		// Name and storage key are changed together so that lookups by name keep finding the
    		// constant after undo and redo.
    		mToBeChanged.setName(mOldName);
    		mConstants.getStorage().changeKey(mNewName, mOldName, mToBeChanged);

    		return null;
    	}

    	@Override
    	protected TreePosition doRedo(Element dom) throws OperationFailedException {

    		mToBeChanged.setName(mNewName);
    		mConstants.getStorage().changeKey(mOldName, mNewName, mToBeChanged);

    		return null;
    	}
	}
}
