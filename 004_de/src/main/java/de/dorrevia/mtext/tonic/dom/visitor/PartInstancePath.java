/*
 * Tracks the current part instance during a walk over nested part instances, treating that
 * instance's chain of `getParent` links as the path. Equality, hashing, `endsWith` and `Backup`
 * all compare only the innermost instance, by identity. `push` and `pop` move the current
 * instance, and `pop` steps to the parent or to null once the parent is no longer a part instance.
 * Three caches sit beside it: a reusable `Backup`, a root-first path list, and the outermost
 * instance. `push` and `pop` keep the list in step while it exists, and `restore` drops it.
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

public class PartInstancePath implements Context
{
    /**
     * Innermost instance of the path; null stands for an empty path.
     */
    protected AbstractPartInstance mInstance;

    /**
     * Handed out by `backup()` and reset whenever `mInstance` changes through `push` or `pop`.
     */
    private Backup mCachedBackup;
    /**
     * Root-first list, built lazily by `getPath`; `push` appends to it, so it matches the parent
     * chain only when the pushed instance is a child of the previous one.
     */
    private LinkedList<AbstractPartInstance> mCachedPath;
    private AbstractPartInstance mCachedFirst;

    public PartInstancePath()
    {
        mInstance = null;
    }

    public PartInstancePath(AbstractPartInstance<?> currentInstance)
    {
        mInstance = currentInstance;
    }

    public AbstractPartInstance getCurrent() {
        return mInstance;
    }

    public void push(AbstractPartInstance instance)
    {
        mInstance = instance;
        mCachedBackup = null;
        if (mCachedPath != null)
            mCachedPath.addLast(instance);
    }


    public void pop()
    {
        if (mInstance != null)
        {
            Element parent = mInstance.getParent();
            if (parent instanceof AbstractPartInstance)
            {
                mInstance = (AbstractPartInstance) parent;
            }
            else
            {
                mInstance = null;
                // Leaving the outermost instance empties the path, so the cached first instance no
                // longer applies.
                mCachedFirst = null;
            }
            if (mCachedPath != null)
                mCachedPath.removeLast();
        }
        mCachedBackup = null;
    }


    public PartInstancePath copy()
    {
        // Only the current instance is carried over; the copy rebuilds its caches lazily.
        return new PartInstancePath(mInstance);
    }


    /**
     * Snapshot of a path's innermost instance, so two backups are equal only when they hold the
     * same object.
     */
    public static class Backup
    {
        private final AbstractPartInstance mInstance;

        public Backup(AbstractPartInstance instance)
        {
            mInstance = instance;
        }


        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            Backup other = (Backup) obj;
            if (other.mInstance == mInstance)
                return true;

            return false;
        }


        public boolean isSamePath(PartInstancePath instancePath)
        {
            if (instancePath.mInstance == mInstance)
                return true;
            return false;
        }


        @Override
        public int hashCode()
        {
            return Objects.hashCode(mInstance);
        }


        public AbstractPartInstance peek()
        {
            return mInstance;
        }
    }


    public Backup backup()
    {
        // The same `Backup` object is returned until the current instance changes.
        if (mCachedBackup != null)
            return mCachedBackup;

        mCachedBackup = new Backup(mInstance);
        return mCachedBackup;
    }


    public void restore(Backup backup)
    {
        // The path and first-instance caches are dropped because the restored instance may lie on
        // another branch; the backup itself stays valid as the cache.
        mInstance = backup.mInstance;
        mCachedBackup = backup;
        mCachedPath = null;
        mCachedFirst = null;
    }


    public Backup backupAndRestore(Backup backup)
    {
        // Returning the prior state lets the caller undo this later with `restore(result)`.
        Backup result = backup();
        restore(backup);
        return result;
    }


    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof PartInstancePath))
            return false;

        PartInstancePath otherPath = (PartInstancePath) other;
        if (otherPath.mInstance == mInstance)
            return true;
        return false;
    }


    @Override
    public int hashCode()
    {
        return Objects.hashCode(mInstance);
    }


    public boolean endsWith(PartInstancePath instancePath)
    {
        // True when both paths share the same innermost instance, including when both are empty.
        if (instancePath.mInstance == mInstance)
            return true;
        else
            return false;
    }


    private AbstractPartInstance findMatching(Predicate<? super AbstractPartInstance> predicate)
    {
        // Walks outward from the innermost instance and returns the first instance that matches;
        // returns null on an empty path or when nothing matches.
        Element currentElement = mInstance;
        while (currentElement instanceof AbstractPartInstance)
        {
            AbstractPartInstance currentInstance = (AbstractPartInstance) currentElement;
            if (predicate.test(currentInstance))
                return currentInstance;

            currentElement = currentInstance.getParent();
        }
        return null;
    }


    protected boolean hasMatching(Predicate<AbstractPartInstance> predicate)
    {
        if (findMatching(predicate) != null)
            return true;
        else
            return false;
    }


    public void traverse(Consumer<AbstractPartInstance> consumer)
    {
        Element currentElement = mInstance;
        while (currentElement instanceof AbstractPartInstance)
        {
            AbstractPartInstance current = (AbstractPartInstance) currentElement;
            consumer.accept(current);
            currentElement = current.getParent();
        }
    }


    public static class InstancePathMarker extends PartInstancePath
    {
        private boolean mIsConsumed;

        public InstancePathMarker(PartInstancePath breakPattern)
        {
            // A null pattern gives an empty marker.
            super(breakPattern != null ? breakPattern.copy().mInstance : null);
        }


        public void setConsumed()
        {
            mIsConsumed = true;
        }


        public boolean isConsumed()
        {
            return mIsConsumed;
        }


        public boolean isMatchFor(AbstractPartInstance instance)
        {
            // Matches the instance anywhere on the parent chain, whereas `isExactMatchFor` checks
            // only the innermost one.
            return hasMatching(aInstance -> aInstance == instance);
        }


        public boolean isExactMatchFor(AbstractPartInstance instance)
        {
            if (this.mInstance == instance)
                return true;
            return false;
        }
    }


    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("PartInstancePath:");
        if (mInstance != null)
        {
            result.append("\n");
            AbstractPartInstance e = mInstance;
            // Shows only the innermost instance, not the whole chain.
            result.append(e.getClass().getName());
            result.append("@");
            result.append(e.hashCode());
        }
        return result.toString();
    }


    private List<AbstractPartInstance> getPath()
    {
        if (mCachedPath == null)
        {
            mCachedPath = new LinkedList<>();
            // `traverse` goes from the innermost instance outward, and `addFirst` reverses that
            // order; for a chain R > A > B the list becomes [R, A, B].
            traverse(instance -> mCachedPath.addFirst(instance));
        }
        return mCachedPath;
    }


    public AbstractPartInstance findPartInstanceForPart(AbstractPart part)
    {
        return findMatching(instance -> instance.getPart() == part);
    }


    public boolean startsWith(PartInstancePath other)
    {
        Iterator<AbstractPartInstance> thisPathIterator = getPath().iterator();
        Iterator<AbstractPartInstance> otherPathIterator = other.getPath().iterator();
        // Only the common prefix is compared: [R, A, B] against [R, A] gives true, [R] against [R,
        // A] also gives true, and an empty path starts with any path.
        while (thisPathIterator.hasNext() && otherPathIterator.hasNext())
        {
            if (!(thisPathIterator.next() == otherPathIterator.next()))
            {
                return false;
            }
        }
        return true;
    }


    public AbstractPartInstance getFirst()
    {
        if (mInstance == null)
            return null;

        if (mCachedFirst == null)
        {
            if (mCachedPath != null)
            {
                // The cached list is root-first, so its head is the outermost instance.
                mCachedFirst =  mCachedPath.getFirst();
            }
            else
            {
                // Without the list, the innermost `RootPartInstance` on the chain is taken, which
                // is null if there is none.
                mCachedFirst = findMatching(instance -> instance instanceof RootPartInstance);
            }
        }
        return mCachedFirst;
    }
}
