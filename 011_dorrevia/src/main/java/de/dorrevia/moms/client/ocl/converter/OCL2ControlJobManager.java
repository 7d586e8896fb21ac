/*
 * Collects each page's OCL commands in memory between documentStarted and documentEnded, then
 * replays them in page order into a fresh OCL2ControlJob to build the ControlJob. The expected
 * call order is documentStarted, then pageStarted before any handleOCLCommand for that page, and
 * finally documentEnded. Before the replay, each CTRL staple-off marker is moved to the page
 * before it and renamed LAST_STAPLED_PAGE. After the replay, any sheet whose pages carry both
 * staple on and staple off has staple cleared on both pages. getControlJob stays null until a
 * documentEnded call succeeds.
 */
package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.client.ocl.model.InstructionCmd;
import de.dorrevia.moms.client.ocl.model.OCLCmd;
import de.dorrevia.moms.controljob.handler.ControlJobHandler;
import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Page;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;

import java.util.ArrayList;
import java.util.List;

public class OCL2ControlJobManager {

	/**
	 * Page buffers in page order, one list per pageStarted call; created only in documentStarted,
	 * so pageStarted before it would hit a null list.
	 */
	private List<List<OCLCmd>> pageOclCommands;
	/**
	 * The list most recently added by pageStarted; handleOCLCommand appends here, so commands
	 * always belong to the last started page.
	 */
	private List<OCLCmd> currentPageOclCommands;
	private ControlJob controlJob;
	
	public OCL2ControlJobManager() {
		
	}
	
	public void documentStarted() {
		controlJob = null;
		pageOclCommands = new ArrayList<List<OCLCmd>>();
	}
	
	public void pageStarted() 
		throws OCL2ControlJobException 
	{
		currentPageOclCommands = new ArrayList<OCLCmd>();
		pageOclCommands.add(currentPageOclCommands);
	}

	public void handleOCLCommand(OCLCmd aOclCommand) throws OCL2ControlJobException {
		currentPageOclCommands.add(aOclCommand);
	}
	
	public void pageEnded() throws OCL2ControlJobException {
		
	}
	
	public void documentEnded() 
		throws OCL2ControlJobException 
	{
		// OCL2ControlJobException passes through unchanged, while any other exception, including
		// runtime ones, is wrapped so callers only need to handle the one type.
		try {
			_documentEnded();
		} catch(OCL2ControlJobException lEx) {
			throw lEx;
		} catch(Exception lEx) {
			throw new OCL2ControlJobException(lEx);
		}
	}

	public void _documentEnded() 
		throws OCL2ControlJobException 
	{
		// Must run before the replay, because the replay reads the buffered lists; moving commands
		// afterwards would not reach the control job.
		moveStapleOffCommandsToPreviousPages();
		OCL2ControlJob lOCL2ControlJob = new OCL2ControlJob();
		lOCL2ControlJob.documentStarted();
		
		for (List<OCLCmd> lCurrentPageOclCommands : pageOclCommands) {
			lOCL2ControlJob.pageStarted();
			for (OCLCmd lOCLCmd : lCurrentPageOclCommands) {
				lOCL2ControlJob.handleOCLCommand(lOCLCmd);
			}
			lOCL2ControlJob.pageEnded();
		}
		
		controlJob = lOCL2ControlJob.documentEnded();
		// Runs on the finished job because sheets and their page references exist only after
		// OCL2ControlJob has built them.
		removeStapleOnOfOnSameSheet(controlJob);
	}

	private void removeStapleOnOfOnSameSheet(ControlJob aControlJob) {
		for( Target lTarget : aControlJob.getTargets() ) {
			for( ControlElement lControlElement : lTarget.getControlElements()) {
				if(!(lControlElement instanceof Sheet)) {
					continue;
				}
				Sheet lSheet = (Sheet) lControlElement;
				
				Page lFrontPage = null;
				// Either page reference may be null, and each lookup result is null-checked below
				// before it is used.
				if(lSheet.getFrontPageRef() != null) {
					lFrontPage = ControlJobHandler.getPageById(aControlJob, lSheet.getFrontPageRef().getPageId());
				}
				
				Page lBackPage = null;
				if(lSheet.getBackPageRef() != null) {
					lBackPage = ControlJobHandler.getPageById(aControlJob, lSheet.getBackPageRef().getPageId());
				}
				
				boolean lStapleOnSet = false;
				boolean lStapleOffSet = false;

				// staple value 1: staple on, 2: staple off
				if( lFrontPage != null && lFrontPage.getStaple() == 1 ) {
					lStapleOnSet = true;
				}
				if( lFrontPage != null && lFrontPage.getStaple() == 2 ) {
					lStapleOffSet = true;
				}

				if( lBackPage != null && lBackPage.getStaple() == 1 ) {
					lStapleOnSet = true;
				}
				if( lBackPage != null && lBackPage.getStaple() == 2 ) {
					lStapleOffSet = true;
				}
				
				// if the pages of a sheet carry both a staple on and a staple off command
				// all staple related settings are removed from the pages that belong to the sheet.
				if( lStapleOnSet && lStapleOffSet ) {
					if( lFrontPage != null ) {
						lFrontPage.setStaple(0);
					}
					if( lBackPage != null ) {
						lBackPage.setStaple(0);
					}
				}
			}
		}
	}
	
	private void moveStapleOffCommandsToPreviousPages() 
		throws OCL2ControlJobException	
	{
		for(int i = 0; i < pageOclCommands.size(); i++) {
			// Null on the first page; it is never dereferenced there because a match at i == 0
			// throws instead.
			List<OCLCmd> lPreviousPageOclCommands = (i == 0 ? null : pageOclCommands.get(i-1));
			List<OCLCmd> lCurrentPageOclCommands = pageOclCommands.get(i);
			List<OCLCmd> lStapleOffCommandsToRemoveFromPage = new ArrayList<OCLCmd>();

			for( OCLCmd lOclCommand : lCurrentPageOclCommands) {
				if(!(lOclCommand instanceof InstructionCmd)) {
					continue;
				}
				InstructionCmd lInstructionCmd = (InstructionCmd) lOclCommand;
				
				// Both parameter spellings are matched case-insensitively, as is the name CTRL.
				if(	lInstructionCmd.getName().equalsIgnoreCase("CTRL") && (
						lInstructionCmd.getParameterA().equalsIgnoreCase("FIRST_NOT_STAPLED_PAGE") || 
						lInstructionCmd.getParameterA().equalsIgnoreCase("ERSTE_SEITE_NACH_HEFTEN")
				)) {
					// Matches are collected and removed after the loop, since removing from the
					// list during for-each iteration would throw ConcurrentModificationException.
					lStapleOffCommandsToRemoveFromPage.add(lInstructionCmd);
					if(i > 0) {
						// The same command object is renamed and appended to the previous page,
						// whose index was already visited, so it is never moved twice. Example:
						// [A], [B, CTRL FIRST_NOT_STAPLED_PAGE] becomes [A, CTRL
						// LAST_STAPLED_PAGE], [B].
						lInstructionCmd.setParameterA("LAST_STAPLED_PAGE");	
						lPreviousPageOclCommands.add(lInstructionCmd);
					} else {
						throw new OCL2ControlJobException("OCL command 'FIRST_NOT_STAPLED_PAGE' occurred on first page.");	
					}
				}
			}
			
			lCurrentPageOclCommands.removeAll(lStapleOffCommandsToRemoveFromPage);
		}
	}

	public ControlJob getControlJob() {
		return controlJob;
	}	
}
