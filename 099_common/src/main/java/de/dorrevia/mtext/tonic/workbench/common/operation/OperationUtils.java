package de.dorrevia.mtext.tonic.workbench.common.operation;

import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;

/**
 * Helpers that identify operations by comparing their name() strings. Names must match exactly,
 * including case.
 */
public class OperationUtils
{
	/**
	 * Maps a style operation to the property name to select, or returns null when nothing matches.
	 * The order of the checks matters: isOperationType also searches contained operations, so a
	 * complex operation holding both a parent change and an ID change yields "Parent".
	 */
	public static String getAdditionalPropertyNameToSelect(Operation operation)
	{
		String result = null;

		if (isOperationType(operation, "AbstractStyle.ChangeParentStyleOperation")
				|| isOperationType(operation, "AbstractStyle.AddParentStyleNameOperation"))
			result = "Parent";
		else if (isOperationType(operation, "AbstractStyle.ChangeStyleIdOperation"))
			result = "ID";
		else if (isOperationType(operation, "AbstractStyle.ChangeStyleIndexOperation"))
			result = "Index";
		else if(isOperationType(operation, "AbstractStyle.ChangeStyleNumberingLevelOperation"))
			result = "NumberingLevel";
		else if(isOperationType(operation, "AbstractStyle.ChangeStyleFieldTypeOperation"))
			result = "FieldType";
		else if(isOperationType(operation, "AbstractStyle.changeStyleNameOperation"))
			result = "Name";
		else if(isOperationType(operation, "AbstractStyleVariant.ChangeStyleVariantMinMediaWidthOperation"))
			result = "MinMediaWidth";
		else if(isOperationType(operation, "AbstractStyle.changeStyleTitleOperation"))
			result = "Title";

		return result;
	}
	/**
	 * Test if the operation, or one of the operations contained in it, is of
	 * the given type.
	 * 
	 * @param operation
	 *            the operation.
	 * @param typeName
	 *            the name of the operation type to check for.
	 * @return true if the operation or one of its contained operations is of
	 *         the given type, otherwise false.
	 */
	public static boolean isOperationType(Operation operation, String typeName)
	{
		// Decorators are unwrapped first, so a decorated operation matches by its base operation's
		// name.
		operation = OperationUtils.getBaseOperation(operation);
		String name = operation.name();
		boolean result = typeName.equals(name);
		
		if (result == false && operation instanceof ComplexOperation)
		{
			// Depth-first search of the contained operations that stops at the first hit. An empty
			// list leaves the result false.
			for (Operation o : ((ComplexOperation) operation).getOperationList())
			{
				result |= isOperationType(o, typeName);
				if (result)
					break;
			}
		}
		return result;

	}

	/**
	 * Get the base operation included in the given operation's decorators.
	 * 
	 * @param operation
	 *            the operation to search in.
	 * @return the base operation.
	 */
	public static Operation getBaseOperation(Operation operation)
	{
		Operation result = AbstractOperationDecorator.getBaseOperation(operation);
		return result;
	}
	/**
	 * Unlike isOperationType, this compares only the given operation's own name. It does not
	 * unwrap decorators or search contained operations.
	 */
	public static boolean isInsertStylePropertyOperation(Operation operation)
	{
		return operation.name().equals("AbstractStyle.InsertStylePropertyOperation");
	}
	public static boolean isInsertStyleVariantPropertyOperation(Operation operation)
	{
		return operation.name().equals("AbstractStyleVariant.InsertStyleVariantPropertyOperation");
	}

	public static boolean isChangeStylePropertyOperation(Operation operation)
	{
		return isOperationType(operation, "AbstractStyle.ChangeStylePropertyOperation");
	}
	
	public static boolean isChangeStyleVariantPropertyOperation(Operation operation)
	{
		return isOperationType(operation, "AbstractStyleVariant.ChangeStyleVariantPropertyOperation");
	}

	/**
	 * Checks the object exactly as given, without unwrapping decorators or searching complex
	 * operations.
	 */
	public static boolean isSwitchToConstantValueOperation(Operation operation)
	{
		if (!(operation instanceof AbstractStyle.ChangeStylePropertyOperation))
			return false;
		if (((AbstractStyle.ChangeStylePropertyOperation) operation).isSetToConstantValue())
			return true;
		return false;
	}	
}
