package de.dorrevia.mtext.util.synchronization;

/**  Implements semaphores as a synchronization mechanism.
*/
public class Semaphore {
    private int mCounter;

	/**  Constructor for semaphore. Semaphore is initialized with value zero.
	*/
	public Semaphore() {
		this(0);
	}

	/**  Constructor for semaphore.
			@param i Initial number for semaphore.
	*/
	public Semaphore(int i)	{
		if(i < 0) {
			throw new IllegalArgumentException(i + " < 0");
		}
		mCounter = i;
    }

	/**  Releases the semaphore.
			Thread is not blocked by that operation.
	*/
	public synchronized void release()	{
		if(mCounter == 0) {
			notifyAll();
		}
		mCounter++;
    }

	/** Acquires the semaphore. This method blocks the thread and waits, until
			other thread(s) released the semaphore.
	*/
	public synchronized void acquire() throws InterruptedException	{
		while(mCounter == 0) {
			wait();
		}
		mCounter--;
    }

	/**  Returns the value of the semaphore.
			@return Value of the semaphore.
	*/
	public synchronized int getValue()	{
		return mCounter;
    }


	/**  Sets a value to the semaphore.
			Take care with this method, by misuse you run easily into concurrent
			read/write conflicts. This should be used with extreme care and
			situations where value must be set.
			@param val New Value of the semaphore.
	*/
	public synchronized void setValue(int val)	{
		mCounter = val;
    }

	/**  Returns true if semaphore is already set. This means, the semaphore counter is equal to zero.
			@return True if counter is equal to zero, false in all other cases.
	*/
	public synchronized boolean isBlocked() {
		if (mCounter == 0)	{
			return true;
		}
		else	{
			return false;
		}
	}
}
