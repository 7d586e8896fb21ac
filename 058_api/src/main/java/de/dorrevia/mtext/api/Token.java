package de.dorrevia.mtext.api;

/**
 * A token used to store the state of a {@link Scanner}.
 *  
 */
enum Token {
	/**
	 * Constants keep declaration order; reordering changes ordinal() and compareTo results for any
	 * code that uses them.
	 */
	FIELD_BOOLEAN,
	FIELD_NUMBER,
	FIELD_DATE,
	FIELD_STRING,
	FIELD_DOCUMENT_TYPE, // Pseudo field
	FIELD_DOCUMENT_IDENT, // Pseudo field
	PROPERTY,
	NUMBER,
	STRING,
	DATE,
	TRUE,
	FALSE,
	IS,
	LIKE,
	IN,
	EX,
	NOT,
	OR,
	AND,
	OLDER,
	THAN,
	NULL,
	EQUAL,
	NOT_EQUAL,
	LESS,
	LESS_OR_EQUAL,
	GREATER,
	GREATER_OR_EQUAL,
	LPAR,
	RPAR,
	COMMA,
	COLON,
	DASH,
	UNDERSCORE,
	LSQPAR,
	RSQPAR,
	EOL,
	ERROR
}
