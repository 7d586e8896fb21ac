/*
 * Wraps an input stream with push-back of any length, insertion of extra bytes and one-byte
 * peeking, while reporting the position reached in the underlying input. Pushed-back bytes sit at
 * the tail of a growable array and are served before the delegate is read. Bytes unread after
 * coming from the delegate lower the position and raise it again once re-read, while bytes given
 * to insert leave it unchanged.
 */
package de.dorrevia.mtext.pclbox.raw;

import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

final class PCLInputStreamWrapper extends InputStream
{
   /**
    * Starting capacity of the push-back buffer; ensureFreeSpace grows it when more room is needed.
    */
   private static final int INITIAL_BUFFER_SIZE = 64;

   private final InputStream mDelegate;
   /**
    * Bytes taken from the delegate minus those unread again; trackPositionUnread keeps it from
    * going below zero.
    */
   private int mTrackedPosition = 0;
   /**
    * Number of bytes at the tail of the push-back buffer that were unread from actual input and
    * must be added back to the position when re-read.
    */
   private int mTrackedPushBackSize = 0;
   /**
    * While true, unread bytes count as actual input and lower the position; insert clears it so
    * inserted bytes never move the position.
    */
   private boolean mIsReadingActualInput = false;
   private byte[] mPushBackBuffer = new byte[INITIAL_BUFFER_SIZE];
   /**
    * Buffered bytes occupy the indices from the cursor to the end; a cursor equal to the length
    * means empty, and each unread moves it down.
    */
   private int mPushBackCursor = INITIAL_BUFFER_SIZE;

   public PCLInputStreamWrapper(InputStream in)
   {
      mDelegate = new BufferedInputStream(in);
   }

   /**
    * Look ahead by one byte without getting past the current position.
    */
   public int peek() throws IOException
   {
      int result = read();
      // At end of input read gives -1, which unread ignores, so peek returns -1 and changes
      // nothing.
      unread(result);
      return result;
   }

   @Override
   public int read() throws IOException
   {
      int result;
      if (mPushBackCursor < mPushBackBuffer.length)
      {
         result = ByteArrayUtil.getByte(mPushBackBuffer, mPushBackCursor++);
         fixTrackedPositionAfterRead();
      }
      else
      {
         result = mDelegate.read();
         if (result >= 0)
         {
            mIsReadingActualInput = true;
            mTrackedPosition++;
         }
      }
      return result;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException
   {
      if (off < 0 || len < 0 || len > b.length - off)
      {
         throw new IndexOutOfBoundsException();
      }

      int numBytesReadFromPushBack;
      {
         int pushBackAvailable = mPushBackBuffer.length - mPushBackCursor;
         numBytesReadFromPushBack = Math.min(len, pushBackAvailable);
         if (numBytesReadFromPushBack > 0)
         {
            System.arraycopy(mPushBackBuffer, mPushBackCursor, b, off, numBytesReadFromPushBack);
            mPushBackCursor += numBytesReadFromPushBack;
            off += numBytesReadFromPushBack;
            len -= numBytesReadFromPushBack;
            fixTrackedPositionAfterRead();
         }
      }
      // Also true for a request of zero bytes, which returns 0 without touching the delegate.
      if (len == 0)
      {
         return numBytesReadFromPushBack;
      }

      int numBytesReadFromActualInput = mDelegate.read(b, off, len);
      if (numBytesReadFromActualInput >= 0)
      {
         mIsReadingActualInput = true;
         mTrackedPosition += numBytesReadFromActualInput;
      }
      else if (numBytesReadFromPushBack > 0)
      {
         // End of the actual input: only the bytes from the push back buffer were read.
         return numBytesReadFromPushBack;
      }

      // With nothing from the push-back buffer and the delegate at its end, this is 0 + -1 = -1.
      return numBytesReadFromPushBack + numBytesReadFromActualInput;
   }

   public void insert(byte[] b) throws IOException
   {
      mIsReadingActualInput = false;
      unread(b);
   }

   public void unread(int b) throws IOException
   {
      if (b < 0)
      {
         return;
      }
      ensureFreeSpace(1);
      mPushBackCursor--;
      ByteArrayUtil.setByte(mPushBackBuffer, mPushBackCursor, b);
      trackPositionUnread(1);
   }

   public void unread(byte[] b) throws IOException
   {
      unread(b, 0, b.length);
   }

   public void unread(byte[] b, int off, int len) throws IOException
   {
      ensureFreeSpace(len);
      // New bytes go directly below the buffered ones, so they are read back first and keep their
      // own order.
      mPushBackCursor -= len;
      System.arraycopy(b, off, mPushBackBuffer, mPushBackCursor, len);
      trackPositionUnread(len);
   }

   @Override
   public long skip(long n) throws IOException
   {
      int numBytesSkippedInPushBack;
      {
         int pushBackAvailable = mPushBackBuffer.length - mPushBackCursor;
         numBytesSkippedInPushBack = (int) Math.min(n, pushBackAvailable);
         if (numBytesSkippedInPushBack > 0)
         {
            mPushBackCursor += numBytesSkippedInPushBack;
            n -= numBytesSkippedInPushBack;
            fixTrackedPositionAfterRead();
         }
      }
      if (n == 0)
      {
         return numBytesSkippedInPushBack;
      }

      // The delegate may skip fewer bytes than asked, so the sum reports what was actually
      // skipped.
      long numBytesSkippedInActualInput = mDelegate.skip(n);
      if (numBytesSkippedInActualInput > 0)
      {
         mIsReadingActualInput = true;
         mTrackedPosition += numBytesSkippedInActualInput;
      }

      return numBytesSkippedInPushBack + numBytesSkippedInActualInput;
   }

   private void fixTrackedPositionAfterRead()
   {
      // Tracked bytes are counted from the buffer's tail, so any excess over the bytes still
      // buffered has been consumed; e.g. 3 tracked with 1 left gives a correction of 2, added to
      // the position.
      int positionCorrection = Math.max(0, mTrackedPushBackSize - (mPushBackBuffer.length - mPushBackCursor));
      mTrackedPosition += positionCorrection;
      mTrackedPushBackSize -= positionCorrection;
      mIsReadingActualInput |= (positionCorrection > 0);
   }

   private void trackPositionUnread(int length)
   {
      if (!mIsReadingActualInput)
      {
         return;
      }
      // E.g. position 5, unreading 3: the position becomes 2 and the tracked size grows by 3.
      if (mTrackedPosition > length)
      {
         mTrackedPushBackSize += length;
         mTrackedPosition -= length;
      }
      else
      {
         // Unreading more than the position tracks only the position's worth, and later unreads
         // stop counting as actual input.
         mTrackedPushBackSize += mTrackedPosition;
         mTrackedPosition = 0;
         mIsReadingActualInput = false;
      }
   }

   public int getPosition()
   {
      return mTrackedPosition;
   }

   @Override
   public synchronized void close() throws IOException
   {
      mDelegate.close();
   }

   private void ensureFreeSpace(int requiredFreeSpace)
   {
      if (mPushBackCursor < requiredFreeSpace)
      {
         // E.g. length 64, cursor 2 (62 bytes held), 10 needed: the size is max(128, 72) = 128,
         // the 62 bytes move to the tail and the cursor becomes 66.
         int newPushBackBufferSize = Math.max(2 * mPushBackBuffer.length,
               requiredFreeSpace + mPushBackBuffer.length - mPushBackCursor);
         byte[] newPushBackBuffer = new byte[newPushBackBufferSize];
         int numPushBackBytes = mPushBackBuffer.length - mPushBackCursor;
         int newPushBackCursor = newPushBackBufferSize - numPushBackBytes;
         System.arraycopy(mPushBackBuffer, mPushBackCursor, newPushBackBuffer, newPushBackCursor,
               numPushBackBytes);
         mPushBackBuffer = newPushBackBuffer;
         mPushBackCursor = newPushBackCursor;
      }
   }
}
