/*
 * Tracks the part instance currently being visited. The full chain of instances is never stored;
 * it is derived by following getParent from the current instance for as long as the parent is a
 * part instance. pop moves to the tree parent instead of undoing a stack entry, so a push must be
 * given an instance whose parent is the previous current one if pops are to return there.
 * Equality, hashing, backups and markers all compare only the current instance, by identity. A
 * cached backup, a root-first path list and the outermost instance are computed lazily, and push,
 * pop and restore keep or drop these caches.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class PartInstancePath implements Context {

    /**
     * The innermost instance of the path. Null means the path is empty.
     */
    protected AbstractPartInstance mInstance;

    /**
     * Repeated backup() calls return this same object until push, pop or restore moves the path.
     */
    private Backup mCachedBackup;

    /**
     * A root-first list, built lazily by getPath. Push and pop only keep it in step once it
     * exists.
     */
    private LinkedList<AbstractPartInstance> mCachedPath;

    private AbstractPartInstance mCachedFirst;

    public PartInstancePath() {
        mInstance = null;
    }

    public PartInstancePath(AbstractPartInstance<?> instance) {
        mInstance = instance;
    }

    public AbstractPartInstance getCurrent() {
        return mInstance;
    }

    public void push(AbstractPartInstance instance) {
        mInstance = instance;
        mCachedBackup = null;
        if (mCachedPath != null) {
            // The cached outermost instance is left alone here, because pushing a child below the
            // current instance does not change its outermost ancestor.
            mCachedPath.addLast(instance);
        }
    }

    public void pop() {
        // Popping an empty path changes nothing except dropping the cached backup. Reaching a
        // non-instance parent empties the path and clears the outermost cache.
        if (mInstance != null) {
            Element parent = mInstance.getParent();
            if (parent instanceof AbstractPartInstance) {
                mInstance = (AbstractPartInstance) parent;
            } else {
                mInstance = null;
                mCachedFirst = null;
            }

            if (mCachedPath != null) {
                mCachedPath.removeLast();
            }
        }
        mCachedBackup = null;
    }

    public PartInstancePath copy() {
        // Only the current instance is carried over. The copy rebuilds its own caches when they
        // are needed.
        return new PartInstancePath(mInstance);
    }

    /**
     * Snapshots one current instance so a path can later be reset to it. Equality is identity of
     * that instance.
     */
    public static class Backup {
        private final AbstractPartInstance mInstance;

        public Backup(AbstractPartInstance instance) {
            mInstance = instance;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Backup other = (Backup) obj;
            return other.mInstance == mInstance;
        }

        public boolean isSamePath(PartInstancePath other) {
            return other.mInstance == mInstance;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mInstance);
        }

        public AbstractPartInstance peek() {
            return mInstance;
        }
    }

    public Backup backup() {
        if (mCachedBackup != null) {
            return mCachedBackup;
        } else {
            mCachedBackup = new Backup(mInstance);
            return mCachedBackup;
        }
    }

    public void restore(Backup backup) {
        mInstance = backup.mInstance;
        mCachedBackup = backup;
        // The new instance may lie on another branch, so the path and outermost caches are
        // dropped. The given backup becomes the cached one.
        mCachedPath = null;
        mCachedFirst = null;
    }

    /**
     * Swaps states. It returns a snapshot of the position before the jump, and passing that
     * snapshot to restore later undoes it.
     */
    public Backup backupAndRestore(Backup backup) {
        Backup result = backup();
        restore(backup);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        // instanceof also admits InstancePathMarker, whose consumed flag plays no part in
        // equality.
        if (!(other instanceof PartInstancePath)) {
            return false;
        }
        PartInstancePath otherPath = (PartInstancePath) other;
        return otherPath.mInstance == mInstance;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mInstance);
    }

    public boolean endsWith(PartInstancePath other) {
        return other.mInstance == mInstance;
    }

    private AbstractPartInstance findMatching(Predicate<AbstractPartInstance> predicate) {
        // The walk goes from the innermost instance outward and returns the nearest match. It
        // stops at the first ancestor that is not a part instance.
        for (Element current = mInstance; current instanceof AbstractPartInstance; current = ((AbstractPartInstance) current).getParent()) {
            AbstractPartInstance currentInstance = (AbstractPartInstance) current;
            if (predicate.test(currentInstance)) {
                return currentInstance;
            }
        }
        return null;
    }

    protected boolean hasMatching(Predicate<AbstractPartInstance> predicate) {
        return findMatching(predicate) != null;
    }

    public void traverse(Consumer<AbstractPartInstance> consumer) {
        for (Element current = mInstance; current instanceof AbstractPartInstance; current = ((AbstractPartInstance) current).getParent()) {
            AbstractPartInstance currentInstance = (AbstractPartInstance) current;
            consumer.accept(currentInstance);
        }
    }

    /**
     * Holds a snapshot of another path's current instance plus a consumed flag that its owner
     * sets. A null pattern gives an empty marker.
     */
    public static class InstancePathMarker extends PartInstancePath {

        private boolean mIsConsumed;

        public InstancePathMarker(PartInstancePath breakPattern) {
            super(breakPattern != null ? breakPattern.copy().mInstance : null);
        }

        public void setConsumed() {
            mIsConsumed = true;
        }

        public boolean isConsumed() {
            return mIsConsumed;
        }

        public boolean isMatchFor(AbstractPartInstance instance) {
            // This is true when the instance is the marker's current instance or any part instance
            // enclosing it. isExactMatchFor accepts only the current instance.
            return hasMatching(current -> current == instance);
        }

        public boolean isExactMatchFor(AbstractPartInstance instance) {
            return mInstance == instance;
        }

    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("PartInstancePath:");

        if (mInstance != null) {
            result.append("\n").append(mInstance.getClass().getName()).append("@").append(mInstance.hashCode());
        }

        return result.toString();
    }

    private List<AbstractPartInstance> getPath() {
        if (mCachedPath == null) {
            mCachedPath = new LinkedList<>();
            // The traversal runs from innermost to outermost, and adding each instance at the
            // front leaves the list ordered root first.
            traverse(instance -> mCachedPath.addFirst(instance));
        }
        return mCachedPath;
    }

    public AbstractPartInstance findPartInstanceForPart(AbstractPart part) {
        return findMatching(instance -> instance.getPart() == part);
    }

    public boolean startsWith(PartInstancePath other) {

        Iterator<AbstractPartInstance> thisPathIterator = getPath().iterator();
        Iterator<AbstractPartInstance> otherPathIterator = other.getPath().iterator();

        // Comparison is by identity and stops at the shorter path, so a longer other path or an
        // empty one also yields true. For example, this [A,B] against [A,B,C] is true, and against
        // [A,C] is false.
        while (thisPathIterator.hasNext() && otherPathIterator.hasNext()) {
            if (thisPathIterator.next() != otherPathIterator.next()) {
                return false;
            }
        }
        return true;
    }

    public AbstractPartInstance getFirst() {
        if (mInstance == null) {
            return null;
        }

        if (mCachedFirst == null) {
            if (mCachedPath != null) {
                mCachedFirst = mCachedPath.getFirst();
            } else {
                // Without a cached list, this takes the nearest RootPartInstance among the
                // ancestors. A null result is not cached, so the search is repeated on the next
                // call.
                mCachedFirst = findMatching(instance -> instance instanceof RootPartInstance);
            }
        }
        return mCachedFirst;
    }
}
