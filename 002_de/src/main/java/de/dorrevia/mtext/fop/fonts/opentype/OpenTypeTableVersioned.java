package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;

/**
 * Class for OpenType font tables with version attribute.
 * <p>
 * IMPORTANT: This class can be used as base class to associate a multiple version implementation
 * of a base class as described below. For such functionality a copy constructor needs to be implemented.<br>
 * For each derived table the version must only represent the most basic version the table class supports and
 * the version handler take care of the various supported extensions.
 */
public abstract class OpenTypeTableVersioned extends OpenTypeTable {

	/**
	 * Baseline version this implementation supports; the loader compares handlers by it and checks
	 * the file's version against it.
	 */
	private int mExpectedVersion;
	private TTFIntStreamValue mVersion;

	/**
	 * Get the version of the loaded (or created) table.
	 * @return The version of the loaded (or created) table. If the table was not loaded and has
	 * no other version assigned the version for the version implementation returned by the default
	 * constructor will be returned.
	 */
	public final int getVersion() {
		return mVersion.getValue();
	}

	protected OpenTypeTableVersioned(String tag, TTFIntStreamValue version) {
		super(tag);
		if (null == version) {
			throw new IllegalArgumentException("OpenType table version cannot be null!");
		}
		mVersion = version;
		// Taken from the constructor's value before any load, so it stays fixed while mVersion is
		// later overwritten by the loaded version.
		mExpectedVersion = version.getValue();
	}

	@Override
	protected LoadableObject[] doGetStreamFormat() {
		return new LoadableObject[]{mVersion};
	}

	/**
	 * Get an array of handlers for the specific version implementations of the class.
	 * <p>
	 * For calling method {@link #doLoad(TTFFileReader, int)} this method will be called first and in case of a
	 * non-null result the version handler whose version is equal the current file version or next lower than the
	 * current file version will be loaded and returned by the load method. If no entry in the array returned by
	 * this method fulfills this criteria the this instance is loaded.<br>
	 * @return A array of handlers for the specific version implementations of the class or null if the class
	 * has only one version implementation.
	 */
	protected OpenTypeTableVersioned[] getVersionHandlers() {
		return null;
	}

	@Override
	protected LoadableObject doLoad(TTFFileReader in, int offset) throws IOException {
		// A non-zero offset means the version has already been read (the dispatch below calls
		// doLoad(in, 1)), so only the remaining fields are loaded.
		if (0 != offset) {
			checkSize();
			return super.doLoad(in, offset);
		}
		else {
			// An empty table reads nothing, not even the version.
			if (0 == getSize()) {
				return this;
			}
			// The version must be read first because it decides which handler loads the rest.
			checkSize(mVersion);
			mVersion.load(in);
			OpenTypeTableVersioned handler = this;
			OpenTypeTableVersioned[] handlers = getVersionHandlers();
			if (null != handlers) {
				// Picks the handler with the highest expected version not above the file version.
				// Only handlers above this instance's expected version can win; otherwise this
				// instance loads itself.
				for (OpenTypeTableVersioned current: handlers) {
					if ((mVersion.getValue() >= current.mExpectedVersion) &&
						(current.mExpectedVersion > handler.mExpectedVersion)) {
						handler = current;
					}
				}
			}
			// The handler shares the loaded version object, so getVersion() and saving report the
			// file's version.
			handler.mVersion = mVersion;
			// A file version below the handler's baseline is always invalid. A higher one is
			// invalid only when mustHaveExactVersion() is true.
			if ((handler.mVersion.getValue() < handler.mExpectedVersion) ||
				(mustHaveExactVersion() && (handler.mVersion.getValue() != handler.mExpectedVersion))) {
					handleInvalidValue("version", handler.mVersion, handler.mExpectedVersion);
			}
			// The handler is a separate instance and needs this table's load length to know its
			// extent.
			handler.setLoadLength(this.getLoadLength());
			// May return an object other than this; callers must use the returned instance.
			return handler.doLoad(in, 1);
		}
	}

	/**
	 * Specify if versions different than the version reported by the default constructor are considered a version
	 * mismatch.
	 * @return true to only accept versions that are equals than the version reported by the default constructor,
	 * false to also accept values higher than the version reported by the default constructor. The default
	 * implementation for this method returns false.
	 */
	protected boolean mustHaveExactVersion() {
		return false;
	}
}
