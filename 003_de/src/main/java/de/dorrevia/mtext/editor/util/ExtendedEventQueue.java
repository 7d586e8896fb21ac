package de.dorrevia.mtext.editor.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;

public class ExtendedEventQueue extends EventQueue {

	private ExtendedEventQueue() {
	}
	
	public static SecondaryLoop createSecondaryLoop(Component c) {
		// Off the dispatch thread, a plain wait/notify loop is enough. On it, AWT's secondary loop
		// keeps events flowing while enter() blocks.
		if (!EventQueue.isDispatchThread()) {
			// Must not run inside an event dispatching thread because this would block it
			return createBlockingSecondaryLoop();
		} else {
			// uses java.awt.SecondaryLoop so that events keep being dispatched
			return createJava7SecondaryLoop();
		}
	}

	private static SecondaryLoop createBlockingSecondaryLoop() {
		return new SecondaryLoop() {
			private boolean exited;

			@Override
			public void exit() {
                synchronized(this) {
					exited = true;
					notifyAll();
                }
			}

			@Override
			public void enter() {
                synchronized(this) {
					try {
						// The flag keeps an exit() called before enter(). An interrupt ends this wait
						// and the interrupt status is restored.
						while (!exited) {
							wait();
						}
						exited = false;
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
                }
			}
		};
	}
	
	private static SecondaryLoop createJava7SecondaryLoop() {
		EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		final java.awt.SecondaryLoop secondaryLoop = eventQueue.createSecondaryLoop();
		return new SecondaryLoop() {
			@Override
			public void exit() {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						secondaryLoop.exit();
					}
				};
				// exit() is posted to the event queue, so the loop ends on the dispatch thread
				// after the events already queued.
				EventQueue.invokeLater(r);
			}
			
			@Override
			public void enter() {
				secondaryLoop.enter();
			}
		};		
	}
}
