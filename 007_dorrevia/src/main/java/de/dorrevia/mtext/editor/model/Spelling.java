/*
 * Queues document ranges that await spell checking while online spelling is on, for a consumer
 * that blocks in nextDamage until a region arrives. addDamage merges a range into a queued region
 * that holds one of its ends, or appends it. The document listener registered in the constructor
 * shifts queued ranges on insertions and removals, so the offsets follow the text. The region list
 * is the lock for all access and the monitor for wait and notify.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;

class Spelling {
    private boolean mOnlineSpelling = false;
    private final ArrayList mDamagedRegions;
    private final DocumentChangeListener mChangeListener;

    Spelling(Document document) {
        mChangeListener = new SpellDocumentChangeListener();
        document.addDocumentChangeListener(mChangeListener);

        mDamagedRegions = new ArrayList();
    }

    boolean isOnlineSpelling() {
        return mOnlineSpelling;
    }

    /**
     * Turning spelling off discards every queued region. Turning it back on requeues nothing, so
     * ranges changed while it was off are not tracked.
     */
    void setOnlineSpelling(boolean value) {
        mOnlineSpelling = value;
        if (!value) {
            synchronized (mDamagedRegions) {
                mDamagedRegions.clear();
            }
        }
    }

    /**
     * Ignored while online spelling is off. Only the first region that contains from, or else to,
     * is widened. A range that encloses a region without ending inside it is appended separately.
     * With 10..20 queued, 15..30 makes 10..30, 5..15 makes 5..20, and 5..25 adds a new entry.
     */
    void addDamage(int from, int to) {
        if (mOnlineSpelling) {
            synchronized (mDamagedRegions) {
                int cnt = mDamagedRegions.size();
                for (int i = 0; i < cnt; i++) {
                    Damage damage = (Damage) mDamagedRegions.get(i);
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
                // Only appends notify, since widening a region leaves the queue length unchanged;
                // one thread blocked in nextDamage is woken.
                mDamagedRegions.notify();
            }
        }
    }

    /**
     * The while loop rechecks the size after every wakeup, so a spurious wakeup, or a region taken
     * by another consumer, sends the thread back to waiting. InterruptedException from wait
     * propagates.
     */
    Damage nextDamage() throws InterruptedException {
        Damage result;
        synchronized (mDamagedRegions) {
            while (mDamagedRegions.size() == 0) {
                mDamagedRegions.wait();
            }
            result = (Damage) mDamagedRegions.get(0);
            mDamagedRegions.remove(0);
        }
        return result;
    }

    private class SpellDocumentChangeListener implements DocumentChangeListener {
        @Override
        public void documentPartChanged(Document changedPart, AbstractDocumentPart sender) {
        }

        @Override
        public void elementsInserted(Document sender, boolean pendingChanges, AbstractDocumentPart topLevelElement, int position,
                int length) {
            if (pendingChanges) {
                return;
            }

            synchronized (mDamagedRegions) {
                int cnt = mDamagedRegions.size();
                for (int i = 0; i < cnt; i++) {
                    Damage damage = (Damage) mDamagedRegions.get(i);
                    // Regions starting after position shift by length, and regions reaching past
                    // it stretch. Inserting 5 at 12 turns 20..30 into 25..35, and 10..15 or 12..15
                    // into 10..20 or 12..20, while 8..12 stays unchanged.
                    if (damage.mFrom > position) {
                        damage.mFrom += length;
                        damage.mTo += length;
                    } else if (damage.mTo > position) {
                        damage.mTo += length;
                    }
                }
            }
        }

        @Override
        public void elementsRemoved(Document sender, boolean pendingChanges, AbstractDocumentPart topLevelElement, int position,
                int length) {
            if (pendingChanges) {
                return;
            }

            synchronized (mDamagedRegions) {
                int cnt = mDamagedRegions.size();
                for (int i = 0; i < cnt; i++) {
                    Damage damage = (Damage) mDamagedRegions.get(i);
                    // Mirrors insertion: removing 5 at 12 turns 20..30 into 15..25 and 10..15 into
                    // 10..12; bounds inside the removed range collapse to its start.
                    if (damage.mFrom > position) {
                        damage.mFrom = Math.max(position, damage.mFrom - length);
                        damage.mTo = Math.max(position, damage.mTo - length);
                    } else if (damage.mTo > position) {
                        damage.mTo = Math.max(position, damage.mTo - length);
                    }
                }
            }
        }

        @Override
        public void updateFinished(Document document) {
        }

        @Override
        public void spellCheckStateChanged(Document document, int offset, int length) {
        }

        @Override
        public void documentNameChanged(Document document, DocumentName oldName, DocumentName newName) {
        }
    };

    /**
     * Mutable offset range. The enclosing class widens and shifts mFrom and mTo directly; the
     * getters give read access.
     */
    static class Damage {
        private int mFrom;
        private int mTo;

        Damage(int from, int to) {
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
}
