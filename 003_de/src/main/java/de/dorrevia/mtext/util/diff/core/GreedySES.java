/*
 * Finds a longest common subsequence of two IDiffStrings by divide and conquer on the shortest
 * edit script. findLCS sizes the shared forward and reverse diagonal arrays once from the total
 * length. internalFindLCS then asks findMiddleSnake for a run of equal elements in the middle of
 * an optimal edit path. It recurses on the parts before and after that run and reports the run
 * between them, so matches reach the collector in increasing order on both sides. When at most one
 * edit remains, a direct walk finds the matches. finish is called on the collector once, after the
 * whole recursion.
 */
package de.dorrevia.mtext.util.diff.core;

/**
 * This class implements greedy SES algorithm to find longest common subsequences of pair of strings.
 * 
 */
public class GreedySES<E>
{
	/**
	 * Largest edit count searched; sub-problems are shorter, so arrays sized from it fit every
	 * recursion level.
	 */
	private final int MAX_D;
	/**
	 * Maps a diagonal k = x - y, which can be negative, to array index k + ZERO_OFFSET.
	 */
	private final int ZERO_OFFSET;
	private final IDiffLCSCollector mOut;
	private final IDiffComparator   mComparator;
	/**
	 * Last element read from each string, handed back to elementAt on the next read.
	 */
	private E mElementA;
	private E mElementB;
	
	/**
	 * Furthest x reached per diagonal; shared across recursion levels because each findMiddleSnake
	 * call is done with them before the recursion calls it again.
	 */
	private int mForwardV  [];
	private int mReverseV  [];
	
	
	public static <E> void findLCS(IDiffString<E> strA, IDiffString<E> strB, IDiffLCSCollector out, IDiffComparator<E> comparator)
	{
		// lengthA + lengthB edits (delete all of A, insert all of B) bound any edit script, so the
		// search loop can always reach a meeting point.
		GreedySES<E> instance = new GreedySES<E>(strA.length() + strB.length(), out, comparator);
		instance.internalFindLCS(strA, strB);
		// Also runs for empty input, which reports no match.
		out.finish();
	}

	public static <E> void findLCS(IDiffString<E> strA, IDiffString<E> strB, IDiffLCSCollector out)
	{
		findLCS(strA, strB, out, null);
	}
	
	private GreedySES(int MAX_D, IDiffLCSCollector out, IDiffComparator<E> comparator)
	{
		mOut         = out;
		mComparator  = (comparator != null) ? comparator : new SimpleDiffComparator<E>();
		this.MAX_D   = MAX_D;
		ZERO_OFFSET  = MAX_D;
		mElementA    = null;
		mElementB    = null;
		
		// forward search from the start of strA and strB
        mForwardV   = new int[ZERO_OFFSET + MAX_D + 1];  
        // reverse search from the end of strA and strB
        mReverseV   = new int[ZERO_OFFSET + MAX_D + 1];  
	}
	
	private void internalFindLCS(IDiffString<E> strA, IDiffString<E> strB)
	{		
		final int strALength = strA.length();
		final int strBLength = strB.length();
		
		final int beginIndexA = strA.getBeginIndex();
		final int beginIndexB = strB.getBeginIndex();
		
		// An empty side has no common elements.
		if (strALength <= 0 || strBLength <= 0)
		{
			return;
		}
			
		int[] snake = findMiddleSnake(strA, strB);
		if (snake == null)
		{				
			// no common subsequence
			return;
		}
		
		// process sub-problems
		
		if (snake[3] > 1)
		{		
			// process part before snake
			{
				// The snake starts at (snake[0], snake[1]); everything before it on both sides is
				// a sub-problem of its own.
				IDiffString<E> strAPart1 = strA.substring(0, snake[0]);
				IDiffString<E> strBPart1 = strB.substring(0, snake[1]);
				internalFindLCS(strAPart1, strBPart1);
			}
			
			// process snake
			for (int i=0; i<snake[2]; i++)
			{
				final int posA = snake[0] + i;
				final int posB = snake[1] + i;
				
				// Reported after the first part's matches and before the second part's, keeping
				// the overall order.
				mOut.processMatch(beginIndexA + posA, beginIndexB + posB);
			}
			
			// process part after snake
			{
				final int beginIndexOfBPartB = snake[1] + snake[2];
				final int beginIndexOfBPartA = snake[0] + snake[2];
				
				IDiffString<E> strAPart2 = strA.substring(beginIndexOfBPartA, strALength);
				IDiffString<E> strBPart2 = strB.substring(beginIndexOfBPartB, strBLength);
				internalFindLCS(strAPart2, strBPart2);				
			}
		}
		else
		{
			// only zero or one edit to transform strA into strB
			
			if (strALength < strBLength)
			{		
				// skip character that's inserted into strB
				int posA = 0;
				int posB = 0;
				// With at most one edit and A shorter, B is A with one element inserted: for A
				// "abc" and B "abxc" the walk matches (0,0) and (1,1), skips x at posB 2, then
				// matches (2,3).
				while (posA < strALength)
				{
				    mElementA = strA.elementAt(posA, mElementA);
				    mElementB = strB.elementAt(posB, mElementB);
					// Since at most one edit remains, the single inserted element is the only
					// mismatch met, so posB stays inside B.
					while (!mComparator.areElementsEqual(mElementA, mElementB))
					{
						posB++;
						
						mElementB = strB.elementAt(posB, mElementB);
					}
					mOut.processMatch(beginIndexA + posA, beginIndexB + posB);
					posA++;
					posB++;
				}
			}
			else
			{
				// skip character that is removed from A
				int posA = 0;
				int posB = 0;
				// Equal lengths only get here with no edit, where every pair matches; otherwise A
				// is longer and its one extra element is skipped.
				while (posB < strBLength)
				{
				    mElementA = strA.elementAt(posA, mElementA);
				    mElementB = strB.elementAt(posB, mElementB);
					while (!mComparator.areElementsEqual(mElementA, mElementB))
					{
						posA++;
						
						mElementA = strA.elementAt(posA, mElementA);
					}
					mOut.processMatch(beginIndexA + posA, beginIndexB + posB);
					posA++;
					posB++;
				}
			}
		}
	}
		

	/**
	 * Find the middle snake.
	 * 
	 * @param strA
	 * 
	 * @param strB
	 * 
	 * @return the middle snake. A structure - (x,y,length,D).
	 */
	private int[] findMiddleSnake(IDiffString<E> strA, IDiffString<E> strB)
	{	
		int strALength = strA.length();
		int strBLength = strB.length();
		// The reverse search starts at (lenA, lenB), which lies on diagonal k = delta.
		final int delta = strALength - strBLength;
		
	    // An edit script's length has the parity of delta, so odd delta means the paths first meet
	    // during a forward step, and even delta during a reverse step.
	    final boolean isDeltaOdd = (delta % 2) != 0;
	    
	    // Seeds so that at d = 0 the forward step on k = 0 starts at x = 0 and the reverse step
	    // starts at x = lenA.
	    mForwardV[ZERO_OFFSET + 1] = 0;
	    mReverseV[ZERO_OFFSET + delta - 1] = strALength;
	    

	    int[] snake = new int[4];
	    
	    // Each round extends both searches by one edit; meeting in round d means 2d-1 edits
	    // (forward) or 2d (reverse).
	    for (int d = 0; d < MAX_D; d++)  
	    {  
	        // forward
	        for (int k = -d; k <= d; k += 2)
	        {  
	        	final int arrayIndex = ZERO_OFFSET + k;
	        	
	            int x;
	            
	            // At the band edges only one neighbour diagonal exists; otherwise the one with the
	            // larger x is extended.
	            if (k != -d && (k == d || mForwardV[arrayIndex - 1] >= mForwardV[arrayIndex + 1]))
	            	// move rightward from k-1 line, x keeps the largest value
	                x = Math.min(strALength, mForwardV[arrayIndex - 1] + 1);
	            else  
	            	// move downward from k+1 line
	                x = mForwardV[arrayIndex + 1];  

	            int y = x - k;  

	            // start of snake
	            snake[0] = x;  // save x  
	            snake[1] = y;  // save y  
	            snake[2] = 0;  // clear length
	            
	            while ((x < strALength) && (y < strBLength))  
	            {  
			        mElementA = strA.elementAt(x, mElementA);
			        mElementB = strB.elementAt(y, mElementB);
	                if (!mComparator.areElementsEqual(mElementA, mElementB)) {
	                	break;
	                }

	                x++;  
	                y++;  
		            snake[2]++; // increment length
	            }  
	            mForwardV[arrayIndex] = x;
	            
	            // check for center snake
	            if (isDeltaOdd && (k >= delta - (d-1)) && (k <= delta + (d-1)) &&
	            	(x >= mReverseV[arrayIndex]))
	            {
	            	// For "abc" and "abxc", delta is -1: round 0 slides forward to (2,2) and back
	            	// to (2,3), and in round 1 diagonal -1 steps down to (2,3), slides over c to
	            	// (3,4) and meets, returning [2,3,1,1].
	            	snake[3] = d * 2 - 1; // save SES length
	            	return snake;
	            }
	        }  
	        
	        // reverse
	        int mind = Math.max(-d, -ZERO_OFFSET - delta + 1);  
	        int maxd = Math.min(d, ZERO_OFFSET - delta - 1);  
	        for (int k = mind; k <= maxd; k += 2)
	        {  
	        	// Reverse diagonals are indexed by their absolute diagonal k + delta, so both
	        	// arrays use the same index for the same diagonal.
	        	final int arrayIndex = ZERO_OFFSET + k + delta;
	        	
	            int x;
	            // Mirrors the forward choice, keeping the smaller x.
	            if (k != d && (k == -d || mReverseV[arrayIndex - 1] >= mReverseV[arrayIndex + 1]))
	                x = Math.max(0, mReverseV[arrayIndex + 1] - 1);
	            else  
	                x = mReverseV[arrayIndex - 1];
	            
	            int y = x - (k + delta);

	            snake[2] = 0; // clear length
	            
	            // Slides backwards, comparing the elements just before (x, y).
	            while (x > 0 && y > 0)  
	            {  
			        mElementA = strA.elementAt(x - 1, mElementA);
			        mElementB = strB.elementAt(y - 1, mElementB);
	                if (!mComparator.areElementsEqual(mElementA, mElementB)) {
	                	break;
	                }
	                
	                x--;  
	                y--;  
		            snake[2]++; // increment length
	            }
	            // After sliding back, (x, y) is where the snake starts, so snake[0] and snake[1]
	            // mean the same thing in both directions.
	            snake[0] = x;  // save x  
	            snake[1] = y;  // save y  
	            mReverseV[arrayIndex] = x;
	            
	            // check for center snake
	            if (!isDeltaOdd && 
	            	(k + delta >= -d) && (k + delta <= d) &&
	            	(x <= mForwardV[arrayIndex]))
	            {
	            	snake[3] = d * 2; // save SES length
	            	return snake;
	            }
	        }
	    }
	    
	    return null;
	}

	
	
	
	public static <E> int findLCSLength(IDiffString<E> strA, IDiffString<E> strB)
	{
		// Each reported match is one LCS element, so the count is the LCS length, e.g. 3 for "abc"
		// and "abxc".
		LCSLengthCollector lengthCollector = new LCSLengthCollector();
		findLCS(strA, strB, lengthCollector);
		return lengthCollector.getResult();
	}
	
    private final static class LCSLengthCollector implements IDiffLCSCollector
    {
    	public LCSLengthCollector()
    	{
    		mResult = 0;
    	}
    	
    	private int mResult;
    	
    	public void processMatch(int posA, int posB)
    	{
    		mResult++;
    	}
    	
    	public void finish()
    	{
    	}
    	
    	public int getResult()
    	{
    		return mResult;
    	}
    }
}
