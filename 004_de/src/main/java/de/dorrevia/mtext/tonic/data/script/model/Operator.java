/*
 * Lists the comparison operators of the script language, each carrying the token getString emits.
 * toString returns that token, so operators concatenate straight into script text. Each
 * case-insensitive constant shares its token with its case-sensitive twin; the difference shows
 * only where SimpleCondition lowercases the operands. The static helpers classify operators for
 * rendering and validation: EMPTY and NOT_EMPTY take no right operand, and the startsWith,
 * endsWith and includes family take it as a method argument. resolveOperator narrows an operator
 * to what a DataType supports.
 */
package de.dorrevia.mtext.tonic.data.script.model;

import de.dorrevia.mtext.tonic.data.DataType;

public enum Operator {
	EQUAL {
		@Override
		public String getString() {
			return "==";
		}
	},
	
	/**
	 * Has the same token as EQUAL, so getString cannot tell the two apart; use the constant itself
	 * or isCaseInsensitive.
	 */
	EQUAL_CASE_INSENSITIVE {
		@Override
		public String getString() {
			return "==";
		}
	},
	
	NOT_EQUAL {
		@Override
		public String getString() {
			return "!=";
		}
	},
	
	NOT_EQUAL_CASE_INSENSITIVE {
		@Override
		public String getString() {
			return "!=";
		}
	},
	
	STARTS_WITH {
		@Override
		public String getString() {
			return "startsWith";
		}
	},

	STARTS_WITH_CASE_INSENSITIVE {
		@Override
		public String getString() {
			return "startsWith";
		}
	},
	
	ENDS_WITH {
		@Override
		public String getString() {
			return "endsWith";
		}
	},
	
	ENDS_WITH_CASE_INSENSITIVE {
		@Override
		public String getString() {
			return "endsWith";
		}
	},
	
	CONTAINS {
		@Override
		public String getString() {
			return "includes";
		}
	},
	
	CONTAINS_CASE_INSENSITIVE {
		@Override
		public String getString() {
			return "includes";
		}
	},
	
	LESS {
		@Override
		public String getString() {
			return "<";
		}
	},
	
	LESS_OR_EQUAL {
		@Override
		public String getString() {
			return "<=";
		}
	},
	
	GREATER {
		@Override
		public String getString() {
			return ">";
		}
	},
	
	GREATER_OR_EQUAL {
		@Override
		public String getString() {
			return ">=";
		}
	},
	
	EMPTY {
		@Override
		public String getString() {
			// The token carries its own parentheses because these operators render as a
			// no-argument method call on the left operand.
			return "isEmpty()";
		}
	},
	
	NOT_EMPTY {
		@Override
		public String getString() {
			return "notEmpty()";
		}
	}
	;
	
	public abstract String getString();
	
	/**
	 * Because toString is overridden, only name(), not toString(), yields a string that valueOf
	 * accepts.
	 */
	@Override
	public String toString() {
		return getString();
	}
	
	public static boolean isSingleOperandOperator(Operator operator) {
		switch (operator) {
		case EMPTY:
		case NOT_EMPTY:
			return true;
		default:
			return false;
		}
	}
	
	public static boolean isMethodParameterOperator(Operator operator) {
		switch (operator) {
		case STARTS_WITH:
		case STARTS_WITH_CASE_INSENSITIVE:
		case ENDS_WITH:
		case ENDS_WITH_CASE_INSENSITIVE:
		case CONTAINS:
		case CONTAINS_CASE_INSENSITIVE:
			return true;
		default:
			return false;
		}
	}
	
	public static boolean isCaseInsensitive(Operator operator) {
		switch (operator) {
		case EQUAL_CASE_INSENSITIVE:
		case NOT_EQUAL_CASE_INSENSITIVE:
		case STARTS_WITH_CASE_INSENSITIVE:
		case ENDS_WITH_CASE_INSENSITIVE:
		case CONTAINS_CASE_INSENSITIVE:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns unchanged any operator without a case-insensitive twin, such as LESS or EMPTY, and
	 * any operator that is already case-insensitive.
	 */
	public static Operator getCaseInsesitive(Operator operator) {
		switch (operator) {
		case EQUAL:
			return EQUAL_CASE_INSENSITIVE;
		case NOT_EQUAL:
			return NOT_EQUAL_CASE_INSENSITIVE;
		case STARTS_WITH:
			return STARTS_WITH_CASE_INSENSITIVE;
		case ENDS_WITH:
			return ENDS_WITH_CASE_INSENSITIVE;
		case CONTAINS:
			return CONTAINS_CASE_INSENSITIVE;
		default:
			return operator;
		}
	}

	/**
	 * TEXT keeps every operator. BOOLEAN allows only == and !=, and anything else becomes EQUAL.
	 * Other types turn a case-insensitive != into NOT_EQUAL and only the other case-insensitive
	 * operators into EQUAL. dataType must not be null.
	 */
	public static Operator resolveOperator(Operator operator, DataType dataType) {
		if (operator == null) {
			return null;
		}
		switch (dataType) {
		case TEXT:
			return operator;
			
		case BOOLEAN:
			return EQUAL == operator || NOT_EQUAL == operator ? operator : EQUAL;
			
		default:
			// For example, CONTAINS_CASE_INSENSITIVE with NUMBER becomes EQUAL, while plain
			// CONTAINS is kept.
			return NOT_EQUAL_CASE_INSENSITIVE == operator ? NOT_EQUAL
					: isCaseInsensitive(operator) ? EQUAL : operator;
		}
	}
}
