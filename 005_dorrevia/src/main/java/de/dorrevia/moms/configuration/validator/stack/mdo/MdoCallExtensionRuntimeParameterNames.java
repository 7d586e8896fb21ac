package de.dorrevia.moms.configuration.validator.stack.mdo;

/**
 * The class holds static runtime parameter names that are used to create
 * parameters provided to the stack extension context.
 */
public class MdoCallExtensionRuntimeParameterNames {
	/**
	 * Each value is the key of a parameter passed to the stack extension context, so renaming one
	 * changes the key that readers must use.
	 */
	public static final String STACK_EXT_CTX_PARAM_NAME_MDOJOBID = "MdoJobId";
	public static final String STACK_EXT_CTX_PARAM_NAME_ACCOUNTING_NUMBERS = "AccountingNumbers";
	public static final String STACK_EXT_CTX_PARAM_NAME_DATE_OF_DISPATCH = "DateOfDispatch";
	public static final String STACK_EXT_CTX_PARAM_NAME_PIECES_OF_EVIDENCE = "PiecesOfEvidence";
}
