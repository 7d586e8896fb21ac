/*
 * Declares a configurable handler that is triggered for an Occurrence, provides the metadata
 * handlers for an occurrence and reports its current scope. Occurrence names a scope by id and
 * gives it a priority that DocumentKeys uses to order lookups.
 */
package de.dorrevia.mtext.format.render.metadata;

import java.util.Iterator;

import org.apache.fop.render.intermediate.IFException;

public interface KeyHandler extends Configurable {

	Configurable getKeysConfig();

	void handle(KeyHandler.Occurrence occurrence) throws IFException;

	Iterator<KeyMetadataHandler> getMetadataHandlers(Occurrence occurrence);

	Occurrence getCurrentScope();

	/**
	 * equals and hashCode use only the id, so priority does not affect map lookups; a null id
	 * equals only another null id and hashes to 0.
	 */
	public static class Occurrence implements Cloneable {
		private final String mId;
		private final int mPriority;

		/**
		 * Priority defaults to 0, below every standard occurrence.
		 */
		public Occurrence(String id) {
			this(id, 0);
		}

		public Occurrence(String id, int priority) {
			this.mId = id;
			this.mPriority = priority;
		}

		public String getId() {
			return mId;
		}

		public int getPriority() {
			return mPriority;
		}

		public String toString() {
			return getId();
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof Occurrence) {
				Occurrence other = (Occurrence) obj;
				if (this.mId == null) {
					return other.mId == null;
				}
				return this.mId.equals(other.mId);
			}
			return false;
		}

		public int hashCode() {
			if (this.mId != null) {
				return this.mId.hashCode();
			}
			return 0;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return new Occurrence(this.mId, this.mPriority);
		}
	}
}
