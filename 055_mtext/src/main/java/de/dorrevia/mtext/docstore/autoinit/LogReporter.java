/*
 * Implements ProcessReporter by writing each report as a log entry prefixed with the current
 * thread name. Successful commands go to debug, successful scripts to info, failed commands and
 * scripts to error, and free messages use the level given by the caller. The log is picked by the
 * class passed to the constructor or a setter. While no log is set, every report is silently
 * dropped.
 */
package de.dorrevia.mtext.docstore.autoinit;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

/** Reporte related to storage initializing onto the log for that the class has been assigned.
  */
public class LogReporter implements ProcessReporter
{
 private   Log   mLog = null;


/**
 * Leaves the log unset, so all reports are ignored until setParent or setParentClass is called.
 */
public LogReporter()
{
 mLog = null;
}

public LogReporter(Object  vParent)
{
 setParent(vParent);
}

public void   setParent(Object  vParent)
{
 // The log is chosen by the runtime class of the object, so vParent must not be null.
 mLog = LogFactory.getLog(vParent.getClass());
}

public void   setParentClass(Class  vParentClass)
{
 mLog = LogFactory.getLog(vParentClass);
}


@Override
public void   reportSQLSuccess(SQLProcessor  vProcessor, Context  vContext, String  vScriptName,
	int  vRowNumber, String  vCommand)
{
 if (mLog != null)
 	mLog.debug(Thread.currentThread().getName() + ": SQL command [" + vScriptName + ":" + vRowNumber + "][" + vCommand + "] executed.");
}


@Override
public void   reportSQLFailure(SQLProcessor  vProcessor, Context  vContext, String  vScriptName,
	int  vRowNumber, String  vCommand, Exception  vException)
{
 if (mLog != null)
 	mLog.error(Thread.currentThread().getName() + ": SQL command [" + vScriptName + ":" + vRowNumber
		+ "][" + vCommand + "] failed: " + vException.getLocalizedMessage());
}

@Override
public void   reportScriptSuccess(Context  vContext, String  vScriptName)
{
 if (mLog != null)
 	mLog.info(Thread.currentThread().getName() + ": SQL script [" + vScriptName + "] executed without serious failure.\n");
}

@Override
public void   reportScriptFailure(Context  vContext, String  vScriptName, Exception  vException)
{
 if (mLog != null)
 	mLog.error(Thread.currentThread().getName() + ": SQL script [" + vScriptName + "] failed: "
		+ vException.getLocalizedMessage() + "\n");
}


@Override
public void   reportMessage(Context  vContext, Level  vLevel, String  vMessage)
{
 if (mLog != null)
 	mLog.log(vLevel, Thread.currentThread().getName() + ": " + vMessage);
}

} // LogReporter
