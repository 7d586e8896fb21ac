package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.logging.Log;
import de.dorrevia.moms.client.ocl.model.OCLCmd;

/**
 * Basic class for every parser used for processing of certain
 * OCL lines (one execution unit of the parser framework). This base
 * class provides some basic functions but main action is performed
 * inside the concrete implementation of method parseOCL.
 * 
 *
 */
public abstract class OCLLineParser {
	
	/**
	 * Shared first keyword that every MSPLIT line parser checks for.
	 */
	public static final String TOKEN_MSPLIT = "MSPLIT";	
	
	private OCLParserContext oclContext;
	protected Log logger;
    protected ExtensionContext extensionContext;
	
	public OCLLineParser() {
		oclContext = null;
	}

	public void setLogger(Log logger) {
		this.logger = logger;
	}
    
    public void setExtensionContext(ExtensionContext extensionContext) {
        this.extensionContext = extensionContext;
    }
	
	protected OCLParserContext getOclContext() {
		return oclContext;
	}

	protected void setOclContext(OCLParserContext oclContext) {
		this.oclContext = oclContext;
	}

	/**
	 * Requires a context set by execute, otherwise oclContext is null.
	 */
	protected void addOCLCommand(OCLCmd oclCommand) {
		oclContext.getOclCommands().add(oclCommand);
	}
	
	/**
	 * Stores the context before parsing so that getOclContext and addOCLCommand work on the
	 * current line. It remains stored after the call returns.
	 */
	public boolean execute(OCLParserContext oclContext) throws OCLSyntaxException {
		setOclContext(oclContext);
		
		return parseOCL();
	}		

	/**
	 * Overwrite this method in derived classes.
	 * Return values:
	 * true: OCL line was processed
	 * false: OCL line not processed by this parser.
	 */
	public abstract boolean parseOCL() throws OCLSyntaxException;
}
