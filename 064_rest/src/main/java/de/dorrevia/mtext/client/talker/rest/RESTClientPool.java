/*
 * Keeps a shared, process-wide pool of idle JAX-RS clients so that talkers can reuse them instead
 * of building a new one for each request. Talkers register through incTalkerCount and unregister
 * through decTalkerCount, and each change updates the target pool size. checkout takes an idle
 * client or creates one through the supplied factory. checkin either queues the client again or
 * closes it, depending on the current target size.
 */
package de.dorrevia.mtext.client.talker.rest;

import de.dorrevia.mtext.util.debug.Debug;

import jakarta.ws.rs.client.Client;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class RESTClientPool {

  private static volatile boolean DEBUG =
      Debug.isTraceEnabled()
          && "true".equals(System.getProperty("de.dorrevia.mtext.restclient.debug"));

  private static final ConcurrentLinkedQueue<Client> QUEUE = new ConcurrentLinkedQueue<>();
  /**
   * Counts the queued clients separately from the queue, so that sizing checks avoid
   * ConcurrentLinkedQueue.size(), which walks the whole queue.
   */
  private static final AtomicInteger QUEUE_SIZE = new AtomicInteger();
  private static final AtomicInteger TALKER_COUNT = new AtomicInteger();
  private static volatile int POOL_SIZE;
  private static final int CONFIGURED_POOL_SIZE;

  static {
    var pooSizeCfg = System.getProperty("de.dorrevia.mtext.restclient.poolsize");
    // Default is 4; a property value that is not a number is ignored and the default stays.
    int poolSize = 4;
    if (pooSizeCfg != null) {
      try {
        poolSize = Integer.parseInt(pooSizeCfg);
      } catch (NumberFormatException nfe) {
      }
    }
    POOL_SIZE = poolSize;

    CONFIGURED_POOL_SIZE = poolSize;
  }

  /** Do not allow RESTClientPool objects */
  private RESTClientPool() {}

  public static Client checkout(Supplier<Client> createFunc) {
    var result = QUEUE.poll();
    if (result != null) {
      var size = QUEUE_SIZE.decrementAndGet();
      if (DEBUG) {
        Debug.message("RESTClientPool: Reuse at checkout " + size, 5);
      }
      return result;
    }

    if (DEBUG) {
      Debug.message("RESTClientPool: Create at check-out ", 5);
    }
    return createFunc.get();
  }

  public static void checkin(Client client) {
    var size = QUEUE_SIZE.get();
    // A client is closed only when the idle count is above the smaller of the target size and the
    // talker count. With a target of 4 and one talker, an idle count of 1 still enqueues, which
    // makes 2; the next check-in sees 2 > 1 and closes.
    if (size > Math.min(POOL_SIZE, TALKER_COUNT.get())) {
      client.close();
      if (DEBUG) {
        Debug.message("RESTClientPool: Close at check-in " + size, 5);
      }
    } else {
      size = QUEUE_SIZE.incrementAndGet();
      QUEUE.offer(client);
      if (DEBUG) {
        Debug.message("RESTClientPool: Enqueue at check-in " + size, 5);
      }
    }
  }

  public static void incTalkerCount() {
    var current = TALKER_COUNT.incrementAndGet();
    var goodPoolSize = guessGoodPoolSize(current);
    if (goodPoolSize > POOL_SIZE) {
      POOL_SIZE = goodPoolSize;
    }
    if (DEBUG) {
      Debug.message("RESTClientPool: Increment talker count " + current, 5);
    }
  }

  /**
   * Steps the size up with the talker count: for example 3 talkers give 2, 5 give 4, 12 give 8 and
   * 20 give 16.
   */
  private static int guessGoodPoolSize(int talkerCount) {
    if (talkerCount < 4) {
      return 2;
    }
    if (talkerCount < 8) {
      return 4;
    }
    if (talkerCount < 16) {
      return 8;
    }
    return 16;
  }

  public static void decTalkerCount() {
    var current = TALKER_COUNT.decrementAndGet();
    // Unlike the increment, this can shrink the size, but never below the configured value. With a
    // configured value of 4 and 9 remaining talkers, the size is max(8, 4) = 8, and idle clients
    // above 8 are closed by the loop below.
    POOL_SIZE = Math.max(guessGoodPoolSize(current), CONFIGURED_POOL_SIZE);
    if (DEBUG) {
      Debug.message("RESTClientPool: Increment talker count " + current, 5);
    }
    while (POOL_SIZE < QUEUE_SIZE.get()) {
      var c = QUEUE.poll();
      if (c == null) break;

      var size = QUEUE_SIZE.decrementAndGet();
      if (DEBUG) {
        Debug.message("RESTClientPool: Shrinking queue " + size, 5);
      }
      c.close();
    }
  }

  /**
   * Closes every idle client; clients that are checked out at this moment are not affected.
   */
  public static void clearPool() {
    if (DEBUG) {
      Debug.message("RESTClientPool: clearPool() ", 5);
    }
    while (QUEUE.size() != 0) {
      var c = QUEUE.poll();
      if (c == null) break;
      QUEUE_SIZE.decrementAndGet();
      c.close();
    }
  }
}
