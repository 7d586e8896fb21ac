package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;

/**
 * Condition type.
 */
public enum ConditionType
{
	/** If condition. */
	CONDITION_IF,
	/** If not condition. */
	CONDITION_IFN,
	/** Or condition. */
	CONDITION_OR,
	/** Or not condition. */
	CONDITION_ORN,
	/** And condition. */
	CONDITION_AND,
	/** And not condition. */
	CONDITION_ANN,
	/** Not condition. */
	CONDITION_NOT;

	/**
	 * Converts a MText command to a corresponding condition type.
	 *
	 * @param command Command.
	 * @return Condition type.
	 */
	public static ConditionType fromMTextCommand(MTextCommand command)
	{
		// A null command fails here. Only the idents listed below map to a condition type.
		switch (command.getIdent())
		{
		case 5:
			return CONDITION_AND;
		case 6:
			return CONDITION_ANN;
		case 42:
			return CONDITION_IF;
		case 43:
			return CONDITION_IFN;
		case 65:
			return CONDITION_OR;
		case 66:
			return CONDITION_ORN;
		case 63:
			return CONDITION_NOT;
		}
		// Any other ident is not a condition and raises IllegalArgumentException.
		throw new IllegalArgumentException();
	}
}
