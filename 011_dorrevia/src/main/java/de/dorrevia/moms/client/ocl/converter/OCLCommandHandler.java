/*
 * Receives document, page and OCL-line events as an OCLHandler and OCLEmptyBackPageHandler. Each
 * line is parsed by the first matching parser in a fixed chain, and the resulting commands go to a
 * shared OCL2ControlJobManager. At document end the built ControlJob is stored in the extension
 * context's user data under CTX_CTRL_JOB_OBJECT_KEY. setContext must come before documentStarted,
 * which reads the context. Lines starting with MSPLIT IEBP lose the IEBP argument; when
 * willHaveEmptyBackPage was signalled, they are held back and replayed at the next pageStarted, so
 * they apply to the generated empty back page.
 */
package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.client.ocl.model.OCLCmd;
import de.dorrevia.moms.client.ocl.parser.OCLAddVirtualTargetLineParser;
import de.dorrevia.moms.client.ocl.parser.OCLArchiveInformationLineParser;
import de.dorrevia.moms.client.ocl.parser.OCLDuplicateLineParser;
import de.dorrevia.moms.client.ocl.parser.OCLInstructionLineParser;
import de.dorrevia.moms.client.ocl.parser.OCLLineParser;
import de.dorrevia.moms.client.ocl.parser.OCLParameterLineParser;
import de.dorrevia.moms.client.ocl.parser.OCLParserContext;
import de.dorrevia.moms.client.ocl.parser.OCLReplaceLineParser;
import de.dorrevia.moms.client.ocl.parser.OCLSyntaxException;
import de.dorrevia.moms.client.ocl.parser.OCLTargetLineParser;
import de.dorrevia.moms.client.ocl.parser.OCLVirtualTargetLineParser;
import de.dorrevia.mtext.format.ext.OCLEmptyBackPageHandler;
import de.dorrevia.mtext.format.ext.OCLHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * OCLCommandHandler.
 */
public class OCLCommandHandler 
	implements OCLHandler, OCLEmptyBackPageHandler
{
	@Deprecated
	public static final String CTX_CTRL_JOB_KEY = "ControlJob";
	/**
	 * Removed at documentStarted and put back only after a successful documentEnded, so a failed
	 * document leaves no control job under this key.
	 */
	public static final String CTX_CTRL_JOB_OBJECT_KEY = "ControlJobO";
	
	/** 
	 * Argument directly following the command name to indicate that it should be applied to the following empty back page.
	 * E.g. MSPLIT IEBP
	 */
	public static final String OCL_COMMAND_ARGUMENT_INCLUDE_EMPTY_BACK_PAGE = "IEBP";

	/**
	 * The complete command together with the include empty back page argument.
	 */
	private static final String OCL_COMMAND_ARGUMENT_INCLUDE_EMPTY_BACK_PAGE_SEARCH = "MSPLIT " + OCL_COMMAND_ARGUMENT_INCLUDE_EMPTY_BACK_PAGE;

	/**
	 * One manager is reused across documents; documentStarted resets its buffers.
	 */
	private final OCL2ControlJobManager ocl2controlJobManager;
	
	/**
	 * One context is reused for every line and cleared before each parse.
	 */
	private final OCLParserContext parserContext;
	private final Log logger;
	
	/**
	 * stores the extension context in the setContext() method
	 */
	private ExtensionContext context = null;
	
	/**
	 * If true the next page will be a generated empty back page
	 */
	private boolean shiftCommandsToEmptyBackPage;
	
	/**
	 * Collects the OCL commands which will be applied to the generated empty back page
	 */
	private List<String> commandsToShiftToEmptyBackPage = new ArrayList<String>();

	/**
	 * Different parsers to parse the OCL commands.
	 */
	private final OCLLineParser[] mParsers = new OCLLineParser[]{
		new OCLParameterLineParser(),
		new OCLDuplicateLineParser(),
		new OCLReplaceLineParser(),
		new OCLInstructionLineParser(),
		new OCLVirtualTargetLineParser(),
		new OCLAddVirtualTargetLineParser(),
		new OCLArchiveInformationLineParser(),
		new OCLTargetLineParser()};
	
	/**
	 * Constructor.
	 * @throws ExtensionException
	 */
	public OCLCommandHandler() 
		throws ExtensionException
	{
		// Created first because the catch blocks below already log through it.
		logger = LogFactory.getLog("MOMS.CLIENT.OCLHANDLER");

		// register the logger to all parsers
		for (OCLLineParser lParser : mParsers)
		{
			// Parsers get the logger here and the extension context later in setContext.
			lParser.setLogger(logger);
		}

		try {
			ocl2controlJobManager = new OCL2ControlJobManager();
		} catch (Exception lEx) {
			logger.log(Level.FATAL, "OCLCommandHandler - Couldn't create OCL2ControlJob - " + lEx.getMessage());
			throw new ExtensionException("Unable to create control job handler: " + lEx.getMessage(), lEx);
		}
		
		try
		{
			parserContext = new OCLParserContext();
		}
		catch (Exception lEx)
		{
			logger.log(Level.FATAL, "OCLCommandHandler - Chain exception - " + lEx.getMessage());
			throw new ExtensionException("Unable to create command processing chain: " + lEx.getMessage(), lEx);
		}
	}

	@Override
	public void setContext(ExtensionContext aContext) {
		if (logger.isDebugEnabled())
		{
			logger.debug(this.getClass().getSimpleName() + ": setting context " + aContext + ".");
		}
		this.context = aContext;
		for (OCLLineParser lParser : mParsers) { 
			lParser.setExtensionContext(aContext);
		}
	}

	@Override
	public void configure(Element aConfigurationNode) {
	}

	@Override
	public void documentStarted() 
		throws ExtensionException 
	{
		logger.log(Level.DEBUG, "Document started.");
		// Clears values from the previous document so they cannot carry over; context must already
		// have been set.
		context.getUserData().remove("ConfidentialityLevel");
		context.getUserData().remove(CTX_CTRL_JOB_OBJECT_KEY);
		context.getUserData().remove("ISTACK_TARGET_ORDER");
		context.getUserData().remove("ISTACK_TARGET_ABORT_AFTER_ERROR");
		context.getUserData().remove("ISTACK_THROW_EXCEPTION");
		// Resets any empty-back-page deferral left over from the previous document.
		shiftCommandsToEmptyBackPage = false;
		commandsToShiftToEmptyBackPage.clear();
		ocl2controlJobManager.documentStarted();
	}

	@Override
	public void documentEnded() 
		throws ExtensionException 
	{
		logger.log(Level.DEBUG, "Document ended.");

		// Commands still waiting at the end would be lost, so this fails. A pending flag with no
		// stored commands is allowed.
		if( shiftCommandsToEmptyBackPage && commandsToShiftToEmptyBackPage.size() > 0 ) {
			logger.log(Level.ERROR, "documentEnded - no generated empty back page arrived to apply the commands to shift to it.");
			throw new ExtensionException("No generated empty back page arrived to apply the commands to shift to it.");
		}
		
		if (context == null)
		{
			logger.log(Level.ERROR, "documentEnded - Extension context not set.");
			throw new ExtensionException("Extension context not set.");
		}
		
		try
		{
			ocl2controlJobManager.documentEnded();
			context.getUserData().put(CTX_CTRL_JOB_OBJECT_KEY, ocl2controlJobManager.getControlJob());
		} catch(NoTargetsControlJobException lEx) {
			logger.log(Level.ERROR, "documentEnded - " + lEx.getMessage());
			throw new ExtensionException(Messages.getString("OCLCommandHandler.NO_TARGETS_DEFINED")); //$NON-NLS-1$
		} catch (Exception lEx)
		{
			logger.log(Level.ERROR, "documentEnded - " + lEx.getMessage());
			throw new ExtensionException(lEx);
		}
	}

	@Override
	public void pageStarted() throws ExtensionException
	{
		logger.log(Level.DEBUG, "Page started.");

		try {
			// The manager's new page list is opened before the deferred commands are replayed, so
			// those commands land on this page.
			ocl2controlJobManager.pageStarted();
		} catch(Exception lEx) {
			logger.log(Level.ERROR, "pageStarted - " + lEx.getMessage());
			throw new ExtensionException(lEx);
		}
		if (shiftCommandsToEmptyBackPage) {
			// Cleared before the replay, so a shiftable command seen while replaying or later on
			// this page is applied directly instead of being deferred again.
			shiftCommandsToEmptyBackPage = false;
			if( commandsToShiftToEmptyBackPage.size() > 0 ) {
				logger.debug("Shifted commands will now be applied to the generated empty back page.");
			}
			for( String lOclShifted : commandsToShiftToEmptyBackPage ) {
				handleOCL(lOclShifted);
			}
		}
		// Emptied on every page start, so deferred commands are applied at most once.
		commandsToShiftToEmptyBackPage.clear();
	}

	@Override
	public void pageEnded() throws ExtensionException{
		logger.log(Level.DEBUG, "Page ended.");
		try {
			ocl2controlJobManager.pageEnded();
		} catch(Exception lEx) {
			logger.log(Level.ERROR, "pageEnded - " + lEx.getMessage());
			throw new ExtensionException(lEx);
		}	

	}

	@Override
	public void handleOCL(String aOcl) 
		throws ExtensionException 
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Handle OCL - " + aOcl);
		}
		
		// real handling of the OCL command will be postponed if the command was flagged with the OCL_COMMAND_ARGUMENT_INCLUDE_EMPTY_BACK_PAGE
		aOcl = handleShiftableCommand(aOcl);
		// Null means the command was stored for the next generated empty back page.
		if(aOcl == null) {
			// command was stored in the commandsToShiftToEmptyBackPage
			return;
		}
		
		try {
			try {
				// Drops commands left from the previous line so each line's output is forwarded
				// only once.
				parserContext.clearOclCommands();
				parserContext.setOclLine(aOcl);
				// When no parser accepts the line, nothing is forwarded and no error is raised.
				if(execute(parserContext)) {
					for (Iterator<OCLCmd> lIt = parserContext.getOclCommands().iterator(); lIt.hasNext();) {
						OCLCmd lOCLCmd = lIt.next();
						ocl2controlJobManager.handleOCLCommand(lOCLCmd);
					}
				}
			} catch(OCLSyntaxException lEx) {
				// Syntax errors keep their own message, while other failures include the offending
				// line. The outer catch logs every ExtensionException once before rethrowing it.
				throw new ExtensionException("Wrong OCL syntax: " + lEx.getMessage(), lEx);
			} catch (Exception lEx) {
				throw new ExtensionException("OCL processing failed: " + aOcl + ": " + lEx.getMessage(), lEx);
			}
		} catch(ExtensionException lEx) {
			logger.log(Level.ERROR, "handleOCL - Exception while handling OCL - " + lEx.getMessage());
			throw lEx;
		}
	}

	private boolean execute(OCLParserContext aChainContext) 
		throws OCLSyntaxException
	{
		for (OCLLineParser lParser : mParsers)
		{
			// The order of mParsers decides precedence: the first parser that accepts the line
			// ends the search.
			if (lParser.execute(parserContext))
		    {
		    	return true;
		    }
		}
		return false;
	}

	
	@Override
	public void willHaveEmptyBackPage() {
		logger.debug("Next page will be a generated empty back page.");
		// Only sets the flag; handleShiftableCommand decides per line whether to defer.
		shiftCommandsToEmptyBackPage = true;
	}	
	
	private String handleShiftableCommand(String aOcl) {
		// Uppercasing makes the prefix test case-insensitive, while the splice keeps the caller's
		// casing. Example: "msplit iebp X" becomes "msplit" plus " X", giving "msplit X".
		if(aOcl.toUpperCase().startsWith(OCL_COMMAND_ARGUMENT_INCLUDE_EMPTY_BACK_PAGE_SEARCH)) {
			aOcl = aOcl.substring(0, "MSPLIT".length()) + aOcl.substring(OCL_COMMAND_ARGUMENT_INCLUDE_EMPTY_BACK_PAGE_SEARCH.length());
			if(shiftCommandsToEmptyBackPage) {
				logger.debug("Command will be shifted to the following generated empty back page.");
				commandsToShiftToEmptyBackPage.add(aOcl);
				return null;
			} else {
				logger.debug("Command contains shift argument but is applied to current page because no empty back page will come.");
				return aOcl;
			}
		}
		return aOcl;
	}
}
