/*
 * Keeps the queue of text ranges still waiting for online spellcheck and hands them to the
 * checking thread. addDamage() merges a new range into a queued one it touches, or appends it and
 * wakes a waiter. nextDamage() blocks until a range exists and removes the oldest. A listener
 * registered on the document shifts queued ranges when text is inserted or removed. Every access
 * to the queue synchronizes on the list, which also serves as the wait and notify object.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;

/**
 * Subsystem of Document performing basic functions for document spellcheck.
 *
 */
class Spelling {
	private final DocumentChangeListener mChangeListener;
	/**
	 * Raw list of Damage entries; its monitor guards the contents and the range fields inside
	 * them.
	 */
	private final ArrayList mDamagedRegions;
	private boolean mOnlineSpelling = false;

	Spelling(final Document document) {
		mChangeListener = new SpellDocumentChangeListener();
		document.addDocumentChangeListener(mChangeListener);
		mDamagedRegions = new ArrayList();
	}

	boolean isOnlineSpelling() {
		return mOnlineSpelling;
	}

	void setOnlineSpelling(final boolean value) {
		mOnlineSpelling = value;
		// Turning the feature off drops all pending ranges; turning it on again does not re-queue
		// anything.
		if (!value) {
			synchronized (mDamagedRegions) {
				mDamagedRegions.clear();
			}
		}
	}

	/**
	 * Does nothing while online spelling is off. The first queued range holding from gets its end
	 * extended; otherwise the first holding to gets its start extended. E.g. with [10,20] queued,
	 * [15,30] gives [10,30] and [5,12] gives [5,20]. A range enclosing both ends, like [5,30], is
	 * appended separately.
	 */
	void addDamage(final int from, final int to) {
		if (mOnlineSpelling) {
			synchronized (mDamagedRegions) {
				final int cnt = mDamagedRegions.size();
				for (int i = 0; i < cnt; i++) {
					final Damage damage = (Damage) mDamagedRegions.get(i);
					if (damage.mFrom <= from && damage.mTo >= from) {
						if (damage.mTo < to) {
							damage.mTo = to;
						}
						return;
					} else if (damage.mFrom <= to && damage.mTo >= to) {
						if (damage.mFrom > from) {
							damage.mFrom = from;
						}
						return;
					}
				}
				mDamagedRegions.add(new Damage(from, to));
				// Only an appended range wakes a waiter; a merged range is already in the queue.
				mDamagedRegions.notify();
			}
		}
	}

	@SuppressWarnings("unchecked")
	Damage nextDamage() throws InterruptedException {
		synchronized (mDamagedRegions) {
			// The loop re-checks after each wakeup; wait() releases the lock so addDamage() can
			// add meanwhile.
			while (mDamagedRegions.size() == 0) {
				mDamagedRegions.wait();
			}
			// Oldest range first; once removed it is no longer shifted by document edits.
			final Damage result = (Damage) mDamagedRegions.get(0);
			mDamagedRegions.remove(0);
			return result;
		}
	}

	/**
	 * Mutable range whose bounds are changed by the enclosing class under the list lock while it
	 * is queued.
	 */
	static class Damage {
		private int mFrom;
		private int mTo;

		Damage(final int from, final int to) {
			mFrom = from;
			mTo = to;
		}

		int getFrom() {
			return mFrom;
		}

		int getTo() {
			return mTo;
		}

	}

	private class SpellDocumentChangeListener implements DocumentChangeListener {

		SpellDocumentChangeListener() {
		}

		/**
		 * Only insertion and removal affect queued ranges; the other notifications are ignored.
		 */
		@Override
		public void documentPartChanged(final Document document, final AbstractDocumentPart part) {
		}

		@Override
		public void elementsInserted(
				final Document document,
				final boolean updatePending,
				final AbstractDocumentPart part,
				final int offset,
				final int length) {
			// Inserts reported with an update pending leave the queue unchanged.
			if (updatePending) {
				return;
			}
			synchronized (mDamagedRegions) {
				final int cnt = mDamagedRegions.size();
				for (int i = 0; i < cnt; i++) {
					final Damage damage = (Damage) mDamagedRegions.get(i);
					// Example, 5 chars inserted at 10: [12,20] becomes [17,25], [10,20] and [8,15]
					// grow to [10,25] and [8,20], and [3,10] stays.
					if (damage.mFrom > offset) {
						damage.mFrom += length;
						damage.mTo += length;
					} else if (damage.mTo > offset) {
						damage.mTo += length;
					}
				}
			}
		}

		@Override
		public void elementsRemoved(
				final Document document,
				final boolean updatePending,
				final AbstractDocumentPart part,
				final int offset,
				final int length) {
			if (updatePending) {
				return;
			}
			synchronized (mDamagedRegions) {
				final int cnt = mDamagedRegions.size();
				for (int i = 0; i < cnt; i++) {
					final Damage damage = (Damage) mDamagedRegions.get(i);
					// Mirror of insertion: later regions move back, bounds inside the deleted range
					// collapse to its start.
					if (damage.mFrom > offset) {
						// Example, 5 chars removed at 10: [12,20] becomes [10,15] because 7 is
						// clamped to 10, and [8,13] becomes [8,10].
						damage.mFrom = Math.max(offset, damage.mFrom - length);
						damage.mTo = Math.max(offset, damage.mTo - length);
					} else if (damage.mTo > offset) {
						damage.mTo = Math.max(offset, damage.mTo - length);
					}
				}
			}
		}

		@Override
		public void spellCheckStateChanged(final Document document, final int offset, final int length) {
		}

		@Override
		public void updateFinished(final Document document) {
		}

		@Override
		public void documentNameChanged(final Document document, final DocumentName oldName, final DocumentName newName) {

		}
	}
}
