/*
 * Immutable pair of horizontal and vertical anchoring modes, each of which is either absolute or
 * relative. isAbsolute is always the negation of isRelative.
 */
package de.dorrevia.mtext.editor.model;

public class Anchor {
	private final Horizontal mHorizontal;
	private final Vertical mVertical;
	
	public static enum Horizontal {
		ABSOLUTE, RELATIVE;

		public boolean isAbsolute() {
			return !isRelative();
		}

		public boolean isRelative() {
			return RELATIVE.equals(this);
		}
	}
	
	/**
	 * Each constant overrides isRelative: ABSOLUTE and ABSOLUTE_BASELINE are absolute, while
	 * RELATIVE and RELATIVE_TOP are relative.
	 */
	public static enum Vertical {
		ABSOLUTE {
			@Override
			public boolean isRelative() {
				return false;
			}
		}, 
		ABSOLUTE_BASELINE {
			@Override
			public boolean isRelative() {
				return false;
			}
		}, 
		RELATIVE {
			@Override
			public boolean isRelative() {
				return true;
			}
		},
		RELATIVE_TOP {
			@Override
			public boolean isRelative() {
				return true;
			}
		};

		public boolean isAbsolute() {
			return !isRelative();
		}

		public abstract boolean isRelative();
	}
	
	public Anchor(Horizontal horizontal, Vertical vertical) {
		mHorizontal = horizontal;
		mVertical = vertical;
	}
	
	public static final Anchor ABSOLUTE = new Anchor(Horizontal.ABSOLUTE, Vertical.ABSOLUTE);
	
	/**
	 * An absolute Y maps to ABSOLUTE_BASELINE rather than ABSOLUTE, so new Anchor(true, true) has
	 * a different vertical mode from Anchor.ABSOLUTE.
	 */
	public Anchor(boolean absoluteX, boolean absoluteY) {
		this(absoluteX ? Horizontal.ABSOLUTE : Horizontal.RELATIVE, absoluteY ? Vertical.ABSOLUTE_BASELINE : Vertical.RELATIVE);
	}
	
	public Horizontal getHorizontal() {
		return mHorizontal;
	}

	public Vertical getVertical() {
		return mVertical;
	}
	
}
