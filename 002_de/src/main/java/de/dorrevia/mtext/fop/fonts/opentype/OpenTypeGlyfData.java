/*
 * Models one glyph record: a signed contour count, a bounding box and a body whose type depends on
 * the count. Loading reads the count first and lets GlyphDataContainer pick a composite body for a
 * negative count or a simple body otherwise. It then continues with the remaining fields in
 * stream-format order. A composite body forms a chain of components: each CompositeGlyphData reads
 * its flags, sizes its arguments and transform from them, and holds the next component when more
 * follow. A load length of zero marks an empty glyph, which loads, saves and measures as nothing,
 * so setLoadLength must be called before load.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OpenTypeGlyfData extends OpenTypeFontObject {

	/**
	 * Signed count that is read before every other field; a negative value selects the composite
	 * body.
	 */
	private TTFShortValue mNumOfContours = new TTFShortValue(0);
	private TTFShortValue mXmin = new TTFShortValue(0);
	private TTFShortValue mYmin = new TTFShortValue(0);
	private TTFShortValue mXmax = new TTFShortValue(0);
	private TTFShortValue mYmax = new TTFShortValue(0);
	private GlyphDataContainer mGlyphData = new GlyphDataContainer();

	public OpenTypeGlyfData() {
	}

	/**
	 * Copy constructor.
	 * @param other Content of other is copied into this object.
	 */
	public OpenTypeGlyfData(OpenTypeGlyfData other) {
		if (null != other) {
			try {
				// Copy by writing the other glyph to a buffer and loading it back
				int length = (int) other.getLoadLength();
				// The buffer is sized from other's load length, and this object gets the same
				// length before loading, since a length of zero would make doLoad skip the data
				// and leave an empty glyph. If other is null, the object keeps its default empty
				// state.
				ByteArrayOutputStream out = new ByteArrayOutputStream(length);
				TTFFileWriter writer = new TTFFileWriter(out);
				other.save(writer);
				writer.close();
				
				ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
				setLoadLength(length);
				load(new TTFFileReader(in));
				
			} catch (IOException e) {
				// The constructor declares no checked exceptions, so a failed write and read-back
				// surfaces as a RuntimeException.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The order of this array is the order in which fields are read and written: the header values
	 * first, then the body container.
	 */
	protected LoadableObject[] doGetStreamFormat() {
		return new LoadableObject[] { 
				mNumOfContours, 
				mXmin, 
				mYmin, 
				mXmax, 
				mYmax, 
				mGlyphData
		};
	}

	private abstract class GlyphData extends OpenTypeFontObject {
	}

	private class SimpleGlyphData extends GlyphData {
		public SimpleGlyphData(int contours) {
		}
	}
	
	/**
	 * One component of a composite glyph; mNext links the components into a chain that ends at the
	 * first component whose FLAGS_MORE_COMPONENTS bit is clear.
	 */
	public class CompositeGlyphData extends GlyphData {
		
		/* Component flag constants - start */ 
		public static final int FLAGS_ARGS_WORDS = 0x1;
		public static final int FLAGS_HAVE_SCALE = 0x8;
		public static final int FLAGS_MORE_COMPONENTS = 0x20;
		public static final int FLAGS_HAVE_XY_SCALE = 0x40;
		public static final int FLAGS_HAVE_TWO_BY_TWO = 0x80;
		/* Component flag constants - end */ 

		private final TTFUShortValue mFlags = new TTFUShortValue();
		private final TTFUShortValue mGlyphIndex = new TTFUShortValue();
		
		/**
		 * Optional field whose concrete type is chosen at load time; while no value is set, it
		 * reads, writes and measures zero bytes.
		 */
		private class VariableArg<ValueType extends LoadableObject> extends OpenTypeFontObject {
			private ValueType mValue = null; 
			
			public void setArgType(ValueType value) {
				mValue = value;
				// The size depends on the chosen type, so the stored size is discarded.
				invalidateSize();
			}

			@Override
			protected VariableArg<ValueType> doLoad(TTFFileReader in) throws IOException {
				if (hasArg()) {
					mValue.load(in);
				}
				return this;
			}

			@Override
			protected void doSave(TTFFileWriter out) throws IOException {
				super.doSave(out);
				if (hasArg()) {
					mValue.save(out);
				}
			}
			
			@Override
			protected int doGetSize() {
				if (hasArg()) {
					return mValue.getSize();
				} else {
					return 0;
				}
			}
			
			public boolean hasArg() {
				return (null != mValue);
			}

			public ValueType getArg() {
				return mValue;
			}
		}
		
		private final VariableArg<TTFIntStreamValue> mArg1 = new VariableArg<TTFIntStreamValue>();
		private final VariableArg<TTFIntStreamValue> mArg2 = new VariableArg<TTFIntStreamValue>();
		private final VariableArg<TTFStringValue> mTransformationOption = new VariableArg<TTFStringValue>();
		private final VariableArg<CompositeGlyphData> mNext = new VariableArg<CompositeGlyphData>();

		protected LoadableObject[] doGetStreamFormat() {
			return new LoadableObject[] { 
					mFlags, 
					mGlyphIndex, 
					mArg1, 
					mArg2, 
					mTransformationOption, 
					mNext 
			};
		}
		
		public int getGlyphIndex() {
			return mGlyphIndex.getValue();
		}
		
		public CompositeGlyphData setGlyphIndex(int glyphIndex) {
			mGlyphIndex.setValue(glyphIndex);
			return this;
		}
		
		public CompositeGlyphData() {
		}
		
		public boolean hasNext() {
			return mNext.hasArg();
		}
		
		public CompositeGlyphData getNext() {
			return mNext.getArg();
		}

		/**
		 * Offset 0 means a fresh read: the flags are read alone first because they decide the
		 * types of the following fields, then the base continues from entry 1. Example: flags 0x21
		 * give word-sized arguments, a transform of size 0 and a further component loaded into
		 * mNext.
		 */
		protected LoadableObject doLoad(TTFFileReader in, int offset) throws IOException {
			if (0 != offset) {
				return super.doLoad(in, offset);
			}
			
			mFlags.load(in);
			if (checkFlag(FLAGS_MORE_COMPONENTS)) {
				mNext.setArgType(new CompositeGlyphData());
			} else {
				mNext.setArgType(null);
			}
			
			if (checkFlag(FLAGS_ARGS_WORDS)) {
				mArg1.setArgType(new TTFUShortValue());
				mArg2.setArgType(new TTFUShortValue());
			} else {
				mArg1.setArgType(new TTFByteValue());
				mArg2.setArgType(new TTFByteValue());
			}
			
			// The bits are checked from the largest form to the smallest, so if several transform
			// bits are set, the two-by-two form wins; the sizes are 8, 4, 2 or 0.
			if (checkFlag(FLAGS_HAVE_TWO_BY_TWO)) {
				mTransformationOption.setArgType(new TTFStringValue(8));
			} else if (checkFlag(FLAGS_HAVE_XY_SCALE)) {
				mTransformationOption.setArgType(new TTFStringValue(4));
			} else if (checkFlag(FLAGS_HAVE_SCALE)) {
				mTransformationOption.setArgType(new TTFStringValue(2));
			} else {
				mTransformationOption.setArgType(new TTFStringValue(0));
			}
			
			// The field types just changed, so the size must be recomputed.
			invalidateSize();
			
			return super.doLoad(in, 1);
		}
		
		/**
		 * True when any bit of flag is set in the loaded flags value.
		 */
		private boolean checkFlag(int flag) {
			return (0 != (mFlags.getValue() & flag));
		}
	}
	
	/**
	 * Holds the body chosen by the contour count: mImpl is the active body, and mCompositeData
	 * refers to the same object when it is composite and is null otherwise.
	 */
	private class GlyphDataContainer extends OpenTypeFontObject {
		private GlyphData mImpl = null;
		private CompositeGlyphData mCompositeData = null;

		/**
		 * A negative count gives a fresh composite body; any other count gives a simple body and
		 * clears the composite reference, so isComposite follows the latest count.
		 */
		public void setNumContours(int contours) {
			if (contours < 0) {
				mImpl = mCompositeData = new CompositeGlyphData();
			} else {
				mCompositeData = null;
				mImpl = new SimpleGlyphData(contours);
			}
			invalidateSize();
		}
		
		/**
		 * Until setNumContours has been called, mImpl is null and the body counts as zero bytes
		 * and is neither read nor written.
		 */
		protected int doGetSize() {
			if (null != mImpl) {
				return mImpl.getSize();
			} else {
				return 0;
			}
		}

		protected GlyphDataContainer doLoad(TTFFileReader in) throws IOException {
			if (null != mImpl) {
				mImpl.load(in);
			}
			invalidateSize();
			return this;
		}
		
		protected void doSave(TTFFileWriter out) throws IOException {
			if (null != mImpl) {
				mImpl.save(out);
			}
		}
		
		public boolean isComposite() {
			return (null != mCompositeData);
		}
		
		public CompositeGlyphData getCompositeData() {
			return mCompositeData;
		}
	}

	/**
	 * A zero load length stands for a glyph without data, so no bytes are read for it.
	 */
	@Override
	protected LoadableObject doLoad(TTFFileReader in) throws IOException {
		/* Do nothing for empty glyf data. */
		if (getLoadLength() > 0) {
			return super.doLoad(in);
		} else {
			return this;
		}
	}

	@Override
	protected void doSave(TTFFileWriter out) throws IOException {
		/* Do not save anything for empty glyf data. */
		if (getLoadLength() > 0) {
			super.doSave(out);
		}
	}
	
	@Override
	protected int doGetSize() {
		/* Do nothing for emtpy glyf data */
		if (getLoadLength() > 0) {
			return super.doGetSize();
		} else {
			return 0;
		}
	}

	/**
	 * The contour count is read before the other fields because setNumContours needs it to pick
	 * the body type; a nonzero offset is passed straight to the base.
	 */
	@Override
	protected LoadableObject doLoad(TTFFileReader in, int offset) throws IOException {
		if (0 != offset) {
			return super.doLoad(in, offset);
		}
		
		mNumOfContours.load(in);
		
		mGlyphData.setNumContours(mNumOfContours.getValue());
		
		return super.doLoad(in, 1);
	}

	/**
	 * False for simple glyphs and for empty glyphs, whose body is never set.
	 */
	public boolean isComposite() {
		return mGlyphData.isComposite();
	}

	public CompositeGlyphData getCompositeData() {
		return mGlyphData.getCompositeData();
	}
	
	/**
	 * Width is xmax minus xmin; for example, xmin -10 and xmax 500 give 510. Height is computed
	 * the same way from the y values.
	 */
	public int getWidth() {
		return mXmax.getValue() - mXmin.getValue();
	}

	public int getHeight() {
		return mYmax.getValue() - mYmin.getValue();
	}
}
