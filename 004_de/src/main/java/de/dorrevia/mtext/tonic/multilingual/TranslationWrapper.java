/*
 * Queues CSV entries sharing one default content and counts those still unused.
 */
package de.dorrevia.mtext.tonic.multilingual;

import java.util.LinkedList;
import java.util.Queue;

class TranslationWrapper {
  final Queue<CSVTranslationEntry> mQueue = new LinkedList<>();
  int mToUse = 0;
}
