/*
 * Receives callbacks while storage scripts run: one for each SQL command with its script name,
 * line number and text, one for each finished or failed script, and free messages with a log
 * level.
 */
package de.dorrevia.mtext.docstore.autoinit;

import de.dorrevia.logging.Level;

/** Interface for actions during storage verification and creation.
 */
public interface ProcessReporter
{
 public void  reportSQLSuccess(SQLProcessor  vProcessor, Context  vContext, String  vScriptName,
	int  vRowNumber, String  vCommand);

 public void  reportSQLFailure(SQLProcessor  vProcessor, Context  vContext, String  vScriptName,
	int  vRowNumber, String  vCommand, Exception  vException);

 public void  reportScriptSuccess(Context  vContext, String  vScriptName);
 public void  reportScriptFailure(Context  vContext, String  vScriptName, Exception  vException);

 public void   reportMessage(Context  vContext, Level  vLevel, String  vMessage);

} // ProcessReporter
