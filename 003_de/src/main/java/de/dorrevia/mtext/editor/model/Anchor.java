package de.dorrevia.mtext.editor.model;

/**
 * The anchor position. Defines how an object is positioned on the page.
 */
public class Anchor {
	/** Vertical anchor */
	public enum Vertical {
		/** Object is anchored to baseline of surrounding text */
		ABSOLUTE {
			@Override
			public boolean isRelative() {
				return false;
			}
		},
		/** Object is anchored to text baseline instead of object baseline (baseline defaults to bottom) */
		ABSOLUTE_BASELINE {
			@Override
			public boolean isRelative() {
				return false;
			}
		},
		/** Object is anchored to baseline of last line of text */
		RELATIVE {
			@Override
			public boolean isRelative() {
				return true;
			}
		},
		/** Object is anchored to top of last line of text */
		RELATIVE_TOP {
			@Override
			public boolean isRelative() {
				return true;
			}
		};

		/**
		 * Checks whether vertical anchor is absolute.
		 */
		public boolean isAbsolute() {
			return !isRelative();
		}

		/**
		 * Checks whether vertical anchor is relative.
		 */
		public abstract boolean isRelative();
	}

	/** Horizontal anchor. */
	public enum Horizontal {
		/** Object is anchored to left position of current line */
		ABSOLUTE,
		/** Object is anchored to current insert position of text */
		RELATIVE;

		/**
		 * Checks whether horizontal anchor is absolute.
		 */
		public boolean isAbsolute() {
			return !isRelative();
		}

		/**
		 * Checks whether horizontal anchor is relative.
		 */
		public boolean isRelative() {
			// Only RELATIVE is relative; every other constant counts as absolute.
			return RELATIVE.equals(this);
		}
	}

	private final Horizontal mHorizontal;
	private final Vertical mVertical;

	public Anchor(Horizontal horizontal, Vertical vertical) {
		mHorizontal = horizontal;
		mVertical = vertical;
	}

	/** Default absolute anchor */
	public static final Anchor ABSOLUTE = new Anchor(Horizontal.ABSOLUTE, Vertical.ABSOLUTE);

	public Anchor(boolean absoluteX, boolean absoluteY) {
		// An absolute Y maps to ABSOLUTE_BASELINE, so this never equals the vertical part of
		// Anchor.ABSOLUTE.
		this(absoluteX ? Horizontal.ABSOLUTE : Horizontal.RELATIVE, absoluteY ? Vertical.ABSOLUTE_BASELINE
				: Vertical.RELATIVE);
	}

	/**
	 * Gets horizontal anchor.
	 */
	public Horizontal getHorizontal() {
		return mHorizontal;
	}

	/**
	 * Gets vertical anchor.
	 */
	public Vertical getVertical() {
		return mVertical;
	}
}
