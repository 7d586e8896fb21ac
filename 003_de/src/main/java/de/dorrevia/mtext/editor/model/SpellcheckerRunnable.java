/*
 * Runs a background loop that takes damaged text ranges from the document's Spelling queue and
 * checks them with the engine, recording errors on the document. run() blocks in nextDamage()
 * while nothing is queued. Each range then goes through repareDamage(), which first checks word by
 * word and then, if the engine knows blacklist entries for the document locale, checks whole text
 * chunks for blacklisted word groups. terminate() sets the stop flag and interrupts the thread
 * only while it is blocked waiting; the resulting InterruptedException ends run(). The flag and
 * the sleeping state are guarded by this object's monitor.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mspell.MSpellBlacklistResult;
import de.dorrevia.mspell.MSpellBlacklistWord;
import de.dorrevia.mtext.editor.device.Point;

import java.util.List;
import java.util.Locale;

public class SpellcheckerRunnable implements Runnable {
	private final SpellcheckerEngine mEngine;
	private final Spelling mTarget;
	private final Document mDocument;

	/**
	 * Set only by terminate(); read before each wait and between words, so a long range stops part
	 * way.
	 */
	private boolean mTerminated;
	/**
	 * True only while run() is inside nextDamage(), so terminate() interrupts the waiting thread
	 * and not an engine or document call.
	 */
	private boolean mSleeping;

	/**
	 * Thread that entered run(); it is the one terminate() interrupts.
	 */
	private Thread mCheckingThread;

	public SpellcheckerRunnable(final Document document, final SpellcheckerEngine engine) {
		mEngine = engine;
		mTarget = document.getSpelling();
		mDocument = document;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run() {
		// The interrupt sent by terminate() surfaces here as InterruptedException from
		// nextDamage() and simply ends the loop.
		try {
			mCheckingThread = Thread.currentThread();
			while (!isTerminated()) {
				// The flag test and setting mSleeping share terminate()'s lock, so either
				// terminate() sees the thread sleeping and interrupts it, or this check sees the
				// flag and breaks.
				synchronized (this) {
					if (mTerminated) {
						break;
					}
					mSleeping = true;
				}
				final Spelling.Damage damage;
				try {
					damage = mTarget.nextDamage();
				} finally {
					synchronized (this) {
						mSleeping = false;
					}
				}

				if (mEngine != null) {
					if (!isTerminated()) {
						repareDamage(damage);
					}
				}
			}
		} catch (final InterruptedException e) {
		}
	}

	/**
	 * Scans the range as the half-open span from..to, first word by word, then chunk by chunk for
	 * blacklisted groups.
	 */
	private void repareDamage(final Spelling.Damage damage) {
		int pos = damage.getFrom();
		int to = damage.getTo();

		final Locale locale = mDocument.getLocale();

		while (pos < to && pos > -1) {
			if (isTerminated()) {
				return;
			}
			final Word found = mDocument.getNextWord(pos, mEngine, true);
			if (found == null) {
				break;
			}
			final Locale wordLocale = found.getLocale();
			if (found.length() > 0) {

				final SpellcheckerResult res = mEngine.checkWord(
				// If we have no locale, use the document locale.
						wordLocale == null ? locale : wordLocale,
						found.getText(),
						found.isSentenceStart(),
						found.isURI());

				final int resId = res.getIdent();
				switch (resId) {
				case 1:
					// mark the whole word
					mDocument.addSpellingError(found.getWordStart(), found.length(), null, false);
					break;
				case 2:
					// mark only the first character
					mDocument.addSpellingError(found.getWordStart(), 1, null, false);
					break;
				default:
					break;
				}
			}
			// Forces progress of at least one character; e.g. pos 10 with a next word start of 10
			// continues at 11, so the loop cannot stall.
			pos = Math.max(found.getNextWordStart(), pos + 1);
		}

		pos = damage.getFrom();

		if (isTerminated()) {
			return;
		}

		if (mEngine.isBlackListEmpty(locale)) {
			// no blacklist word is known.
			return;
		}

		// Black list check requires paragraph wise proccessing.
		pos = damage.getFrom();
		// Moves forward from the range start until some position yields a paragraph; its X value
		// becomes the start of the chunk scan.
		Point par = null;
		while (pos < to) {
			par = mDocument.getParagraphAt(pos);
			if (par != null) {
				break;
			}
			pos++;
		}
		if (par != null) {
			pos = par.getX();
			while (pos < to && pos > -1) {
				final Word next = mDocument.getTextChunkAt(pos);
				final Locale wordLocale = next.getLocale();
				final String text = next.getText();
				if (text != null && text.length() > 0) {
					final List<MSpellBlacklistResult> res = mEngine.checkForBlacklistedWords(wordLocale == null ? locale
							: wordLocale,
							text,
							false);
					if (!res.isEmpty()) {
						for (final MSpellBlacklistResult black : res) {
							// Spans all words of one hit; e.g. "ab" at 4 and "xyz" at 10 give
							// firstPos 4 and lastPos 13, so nine characters are marked. Indices
							// are relative to the chunk, hence the added pos.
							int firstPos = -1;
							int lastPos = -1;
							for (final MSpellBlacklistWord word : black.getWords()) {
								if (firstPos == -1 || firstPos > word.getSourceIndex()) {
									firstPos = word.getSourceIndex();
								}
								if (lastPos == -1 || lastPos < word.getSourceIndex()) {
									lastPos = word.getSourceIndex() + word.getWord().length();
								}
							}
							// A hit is marked only if the engine does not report its document text
							// as locally ignored for the document locale.
							if (!mEngine.isLocalyIgnored(locale, mDocument.getAsText(firstPos + pos, lastPos + pos))) {
								mDocument.addSpellingError(firstPos + pos,
										lastPos - firstPos,
										black.getSuggestions(),
										true);
							}
						}
					}
				}

				// Continues with the chunk that follows the current one until the range end is
				// passed.
				pos = next.getNextWordStart();
			}
		}
	}

	public void terminate() {
		synchronized (this) {
			mTerminated = true;
			if (mSleeping) {
				mCheckingThread.interrupt();
			}
		}
	}

	public boolean isTerminated() {
		return mTerminated;
	}
}
