/*
 * Declares a handler for document keys that receives occurrences through handle, reports its
 * current scope and returns the metadata handlers matching an occurrence. It also defines
 * Occurrence, the scope marker that DocumentKeys uses as a map key.
 */
package de.dorrevia.mtext.format.render.metadata;

import java.util.Iterator;

import org.apache.fop.render.intermediate.IFException;

public interface KeyHandler
extends Configurable
{
    Configurable getKeysConfig();

    /**
     * Scope marker made of an id and a priority. It is immutable, so a clone is just a new
     * instance with the same two values.
     */
    class Occurrence implements Cloneable
    {
        private final String mId;
        private final int mPriority;

        public Occurrence( String id)
        {
            this( id, 0);
        }

        public Occurrence( String id, int priority)
        {
            mId = id;
            mPriority = priority;
        }

        public String getId()
        {
            return mId;
        }

        public int getPriority()
        {
            return mPriority;
        }

        public String toString()
        {
            return getId();
        }

        /**
         * Equality and hashCode depend only on the id, never on the priority, so two occurrences
         * with the same id and different priorities are the same map key; two null ids are equal.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (obj instanceof Occurrence) {
                Occurrence other = (Occurrence) obj;
                if (mId == null) {
                    if (other.mId == null)
                        return true;
                    return false;
                }
                return mId.equals( other.mId);
            }
            return false;
        }

        public int hashCode()
        {
            if ( mId != null)
            {
                return mId.hashCode();
            }

            return 0;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return new Occurrence(mId, mPriority);
        }
    }

    void handle( KeyHandler.Occurrence occurrence)
    throws IFException;

    /**
     * Return the {@link KeyMetadataHandler}s which match this occurrence.
     */
    Iterator<KeyMetadataHandler> getMetadataHandlers( KeyHandler.Occurrence occurrence);

    KeyHandler.Occurrence getCurrentScope();
}
