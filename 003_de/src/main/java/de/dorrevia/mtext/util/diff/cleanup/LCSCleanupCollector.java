/*
 * Groups incoming matches into runs of consecutive diagonal positions and forwards to the wrapped
 * collector only the runs whose total weight reaches a minimum. Subclasses can change the weights
 * and let canAppend extend a run across positions that are not adjacent. finish must be called
 * last, because the final run is forwarded only then.
 */
package de.dorrevia.mtext.util.diff.cleanup;

import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;

public class LCSCleanupCollector implements IDiffLCSCollector
{
    private final IDiffLCSCollector mCollector;

    private final int mMinCSWeight;

    /**
     * The run starts out empty at (0,0), so a first match at (0,0) extends that run.
     */
    int csBeginA     = 0;

    int csBeginB     = 0;

    int csLength     = 0;

    int csWeight     = 0;

    public LCSCleanupCollector( IDiffLCSCollector collector, int minCSWeight )
    {
        mCollector = collector;
        mMinCSWeight = minCSWeight;
    }
    
    protected int getElementWeight( int posA, int posB )
    {
        return 1;
    }
    
    protected boolean canAppend( int posA, int posB, int posA2, int posB2 )
    {
        return false;
    }

    public void processMatch( int posA, int posB )
    {
        // Because && binds tighter than ||, a match joins the run when it is the next diagonal
        // position or when canAppend accepts it.
        if ((csBeginA + csLength == posA) && (csBeginB + csLength == posB) || canAppend( csBeginA + csLength, csBeginB + csLength, posA, posB ))
        {
            csLength++;
            csWeight += getElementWeight( posA, posB );
        }
        else
        {
            flushCommonString();
            csBeginA = posA;
            csBeginB = posB;
            csLength = 1;
            csWeight = getElementWeight( posA, posB );
        }
    }

    public void finish()
    {
        flushCommonString();
        mCollector.finish();
    }

    // Nur weitergeben, wenn das Gewicht mindestens die Mindestgewichtung erreicht
    private final void flushCommonString()
    {
        // With a minimum of 3, the matches (4,7), (5,8) and (6,9) form one run with weight 3 that
        // is forwarded; a lone match has weight 1 and is dropped.
        if ( csWeight >= mMinCSWeight )
        {
            for ( int i = 0; i < csLength; i++ )
            {
                mCollector.processMatch( csBeginA + i, csBeginB + i );
            }
        }
    }
}
