/*
 * Holds a running page and document total with the time of the latest addition, plus a
 * SQLException and a DML command label that can be attached after a failed write. Additions change
 * this object in place and return it, so a map merge can keep the same instance as its value.
 * getFullString wraps toString in a bracketed line with a date and destination.
 */
package de.dorrevia.countingengine;

import java.sql.SQLException;
import java.sql.Timestamp;

public class Counter {

    private long mPages;

    private long mDocuments;

    private Timestamp mLastTimeFormatted;

    private SQLException mException;

    private String mDMLCommand;

    public Counter( final long pPages, final long pDocuments, final Timestamp pLastTimeFormatted ) {
        mPages = pPages;
        mDocuments = pDocuments;
        mLastTimeFormatted = pLastTimeFormatted;
    }

    /**
     * Adds to both totals and replaces the timestamp with the given one, even if it is older; for
     * example 3 pages, 1 document plus 2, 1 gives 5, 2.
     */
    public Counter addPagesAndDocuments( final long pPages, final Timestamp pLastTimeFormatted, final long pDocuments ) {
        mPages += pPages;
        mDocuments += pDocuments;
        mLastTimeFormatted = pLastTimeFormatted;
        return this;
    }

    public Counter addPagesAndDocuments( final Counter pCounter ) {
        // Folds another counter in; its timestamp becomes this counter's latest.
        return addPagesAndDocuments( pCounter.getPages(), pCounter.getLastTimeFormatted(), pCounter.getDocuments() );
    }

    public long getPages() {
        return mPages;
    }

    public long getDocuments() {
        return mDocuments;
    }

    public Timestamp getLastTimeFormatted() {
        return mLastTimeFormatted;
    }

    public void setException( final SQLException pException ) {
        mException = pException;
    }

    public void setDMLCommand( final String pDMLCommand ) {
        mDMLCommand = pDMLCommand;
    }

    public SQLException getException() {
        return mException;
    }

    public String getDMLCommand() {
        return mDMLCommand;
    }

    public String getFullString( final String pDate, final String pDestination ) {
        final StringBuilder entryInformation = new StringBuilder();
        entryInformation.append( "[date=" );
        entryInformation.append( pDate );
        entryInformation.append( "| " );
        entryInformation.append( "destination=" );
        entryInformation.append( pDestination );
        entryInformation.append( "| " );
        entryInformation.append( toString() );
        entryInformation.append( "]" );
        return entryInformation.toString();
    }

    @Override
    public String toString() {
        // A null timestamp prints as "null" through string concatenation.
        return "pages=" + mPages + "| documents=" + mDocuments + "| lastTimeFormatted=" + mLastTimeFormatted;
    }
}
