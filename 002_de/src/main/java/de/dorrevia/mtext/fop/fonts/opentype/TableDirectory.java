/*
 * Reads, holds and writes a font's table directory and the tables it points to. Loading reads
 * directory entries until the stream reaches the first table's data, then loads each table through
 * a per-tag handler. Handlers whose layout depends on other tables load those first. The ordered
 * list and the tag index must always hold the same number of tables. Saving recomputes each
 * entry's offset from the table order, then writes the entries, any blank slots and the table
 * bodies.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

public class TableDirectory extends OpenTypeFontObject {

	/**
	 * Single table directory entry
	 */
	public static class DirTabEntry extends OpenTypeFontObject {

		/**
		 * A tag of four spaces marks a blank directory slot; doLoad counts such entries instead of
		 * loading a table.
		 */
		private TTFStringValue mTag = new TTFStringValue("    ");
		private TTFULongValue mCheckSum = new TTFULongValue(0);
		private TTFULongValue mOffset = new TTFULongValue(0);
		private TTFULongValue mLength = new TTFULongValue(0);

		@Override
		protected LoadableObject[] doGetStreamFormat() {
			return new LoadableObject[] {
				mTag,
				mCheckSum,
				mOffset,
				mLength,
			};
		}

		/**
		 * Get the tag of the table the entry refers to.
		 * @return The tag of the table, the entry refers to.
		 */
		public String getTag() { return mTag.getValue(); }

		/**
		 * Set the tag of the table the entry refers to.
		 * @param tag The tag of the table, the entry refers to.
		 * @return This DirTabEntry.
		 */
		public DirTabEntry setTag(String tag) {
			mTag.setValue(tag);
			return this;
		}

		/**
		 * Get the checksum of the table the entry refers to.
		 * @return The checksum of the table the entry refers to.
		 */
		public long getChecksum() { return mCheckSum.getValue(); }

		/**
		 * Set the checksum of the table the entry refers to.
		 * @param checksum The checksum of the table the entry refers to.
		 * @return This DirTabEntry.
		 */
		public DirTabEntry setChecksum(int checksum) {
			mCheckSum.setValue(checksum);
			return this;
		}
		/**
		 * Get the offset of the table the entry refers to.
		 * @return The offset of the table, the entry refers to.
		 */
		public long getOffset() { return mOffset.getValue(); }

		/**
		 * Set the offset of the table the entry refers to.
		 * @param offset The offset of the table, the entry refers to.
		 * @return This DirTabEntry.
		 */
		public DirTabEntry setOffset(int offset) {
			mOffset.setValue(offset);
			return this;
		}

		/**
		 * Get the length of the table the entry refers to.
		 * @return The length of the table, the entry refers to.
		 */
		public long getLength() { return mLength.getValue(); }

		/**
		 * Set the length of the table the entry refers to.
		 * @param length The length of the table, the entry refers to.
		 * @return This DirTabEntry.
		 */
		public DirTabEntry setLength(int length) {
			mLength.setValue(length);
			return this;
		}
	}

	/**
	 * Entry with blank tag and zero values, used both as the fixed entry size in offset and size
	 * sums and as the record written for each blank slot.
	 */
	private final static DirTabEntry EMPTY_ENTRY = new DirTabEntry();

	/**
	 * Tables in the order their bodies are written: zero-offset tables first, then the rest by
	 * ascending file offset.
	 */
	private ArrayList<OpenTypeTable> mTables = new ArrayList<OpenTypeTable>(32);
	private TreeMap<String, OpenTypeTable> mTableIndex = new TreeMap<String, OpenTypeTable>();

	private static class TableHandlersMap extends HashMap<String, OpenTypeTable> {

		public TableHandlersMap() {
			super(20);
		}

		public TableHandlersMap put(OpenTypeTable table) {
			this.put(table.getTag(), table);
			return this;
		}
	}

	/**
	 * Returns new handler instances on each call, keyed by tag; tags missing here are loaded as a
	 * plain OpenTypeTable by loadSingleTable.
	 */
	protected HashMap<String, OpenTypeTable> getTableHandlers() {
		return new TableHandlersMap()
			.put(new OpenTypeCmapTable())
			.put(new OpenTypeCvtTable())
			.put(new OpenTypeFpgmTable())
			.put(new OpenTypeGdirTable())
			.put(new OpenTypeGlyfTable())
			.put(new OpenTypeHeadTable())
			.put(new OpenTypeHheaTable())
			.put(new OpenTypeHmtxTable())
			.put(new OpenTypeMaxpTable())
			.put(new OpenTypeLocaTable())
			.put(new OpenTypeNameTable())
			.put(new OpenTypeOS2Table())
			.put(new OpenTypePcltTable())
			.put(new OpenTypePostTable())
			.put(new OpenTypePrepTable());
	}

	@Override
	protected LoadableObject[] doGetStreamFormat() {
		return null;
	}
	private final static boolean PRESERVE_EMPTY_TAGS = true;

	/**
	 * Number of blank directory slots kept so a saved directory has as many entries as the loaded
	 * one.
	 */
	private int mEmptyTags = 0;
	
	@Override
	protected LoadableObject doLoad(TTFFileReader in) throws IOException {
		DirTabEntry entry;
		long offset;
		HashMap<String, DirTabEntry> dirTabEntries = new HashMap<String, DirTabEntry>(32);
		{
			String tag;
			long lowestOffset = Long.MAX_VALUE; 
			// The directory has no entry count here; reading stops once the position reaches the
			// lowest nonzero table offset seen, e.g. 5 entries after a 12-byte header end at 92,
			// which is where a table starting at 92 begins.
			for (mEmptyTags = 0; in.getPosition() < lowestOffset; ) {
				entry = new DirTabEntry();
				entry.load(in);
				if ("    ".equals(tag = entry.getTag())) {
					if (PRESERVE_EMPTY_TAGS) mEmptyTags++;
					continue;
				}
				else if (null != dirTabEntries.get(tag)) {
					throw new OpenTypeIOException(
						"Duplicate table '" + tag + "' in the of the OpenType font (not allowed)!");
				}
				// Zero offsets are ignored, since they would stop the scan at once.
				if ((0 != (offset = entry.getOffset())) && (offset < lowestOffset)) {
					lowestOffset = offset;
				}
				dirTabEntries.put(tag, entry);
			}
		}
		TreeMap<Long, OpenTypeTable> tableOrder = new TreeMap<Long, OpenTypeTable>();
		HashMap<String, OpenTypeTable> handlers = getTableHandlers();
		mTables.clear();
		mTableIndex.clear();
		// Each call removes at least the entry it is given, and dependency loads may remove more,
		// so the map empties and the loop ends.
		while (!dirTabEntries.isEmpty()) {
			loadSingleTable(in,
				dirTabEntries.values().iterator().next().getTag(),
				dirTabEntries,
				handlers,
				tableOrder);
		}
		// Added after the zero-offset tables that loadSingleTable already appended, which keeps
		// those first.
		mTables.addAll(tableOrder.values());
		checkTabCounts();
		invalidateSize();
		return this;
	}

	/**
	 * Returns null when the tag has no remaining entry, either because the font lacks it or
	 * because it was already taken out and loaded.
	 */
	private OpenTypeTable loadSingleTable(
		TTFFileReader in,
		String entryTag,
		HashMap<String, DirTabEntry> dirTabEntries,
		HashMap<String, OpenTypeTable> handlers,
		TreeMap<Long, OpenTypeTable> tableOrder
	) throws IOException {
		DirTabEntry entry;
		OpenTypeTable handler;
		long entryOffset, entryLength;
		// Removing the entry before loading stops a dependency chain from loading the same table
		// twice.
		if (null == (entry = dirTabEntries.remove(entryTag))) {
			return null;
		}
		entryOffset = entry.getOffset();
		entryLength = entry.getLength();
		// The offset and the table's end must fit in an int because seek takes an int; for example
		// offset 2147483640 with length 20 is rejected.
		if ((entryOffset < 0) || (entryLength < 0) ||
			(entryOffset > Integer.MAX_VALUE) || (entryLength > Integer.MAX_VALUE - entryOffset)) {
			throw new OpenTypeIOException(
				"Invalid offset (" + entryOffset + ") or length (" + entryLength + ") of table '" + entryTag + "' in the OpenType font!");
		}
		if (null == (handler = handlers.get(entryTag))) {
			handler = new OpenTypeTable(entryTag);
		}
		else if (handler instanceof OpenTypeHmtxTable) {
			// hmtx needs hhea's metric count to size its arrays before reading.
			OpenTypeHheaTable hhea = (OpenTypeHheaTable)ensureTableLoaded(in, "hhea", dirTabEntries, handlers, tableOrder, "hmtx"); 
			((OpenTypeHmtxTable)handler).reallocate(entry.getLength(), hhea.getNumOfMetrics());
		}
		else if (handler instanceof OpenTypeGlyfTable) {
			final OpenTypeGlyfTable glyf = (OpenTypeGlyfTable)handler;
			final OpenTypeMaxpTable maxp = (OpenTypeMaxpTable)ensureTableLoaded(in, "maxp", dirTabEntries, handlers, tableOrder, "glyf");
			glyf.setCount(maxp.getNumOfGlyphs());
			OpenTypeLocaTable loca = (OpenTypeLocaTable)ensureTableLoaded(in, "loca", dirTabEntries, handlers, tableOrder, "glyf");
			glyf.setLocaTable(loca);
		}
		else if (handler instanceof OpenTypeLocaTable) {
			final OpenTypeLocaTable loca = (OpenTypeLocaTable)handler;
			final OpenTypeHeadTable head = (OpenTypeHeadTable)ensureTableLoaded(in, "head", dirTabEntries, handlers, tableOrder, "loca");
			loca.setFormat(head.getIndexToLocFormat());
			OpenTypeMaxpTable maxp = (OpenTypeMaxpTable)ensureTableLoaded(in, "maxp", dirTabEntries, handlers, tableOrder, "loca");
			// loca has one more entry than there are glyphs, so the last glyph's length can be
			// taken from the next offset.
			loca.setCount(maxp.getNumOfGlyphs() + 1);
		}
		in.seek((int)entryOffset);
		handler.setLoadLength(entryLength);
		// load may return a different object than the handler, so the returned one is what gets
		// indexed and ordered.
		handler = (OpenTypeTable)handler.load(in);
		mTableIndex.put(entryTag, handler);
		// Tables at offset zero have no data position and keep the order in which they were
		// loaded.
		if (entryOffset > 0) {
			tableOrder.put(entryOffset, handler);
		}
		else {
			mTables.add(handler);
		}
		return handler;
	}

	/**
	 * Uses the indexed table if present, otherwise loads it now, and fails with the requesting
	 * table's tag when the font has no such table.
	 */
	private OpenTypeTable ensureTableLoaded(
		TTFFileReader in,
		String tableTag,
		HashMap<String, DirTabEntry> dirTabEntries,
		HashMap<String, OpenTypeTable> handlers,
		TreeMap<Long, OpenTypeTable> tableOrder,
		String currentTable
	) throws IOException {
		OpenTypeTable table = mTableIndex.get(tableTag);
		if (null == table) {
			table = loadSingleTable(in, tableTag, dirTabEntries, handlers, tableOrder);
		}
		if (null == table) {
			throw new OpenTypeIOException(
				"The table '" + tableTag + "', which is required to be loaded before '" + currentTable + "', was not found in the font!");
		}
		return table;
	}

	/**
	 * Runs before every size, save and count operation, so a mismatch between list and index
	 * surfaces as an internal error.
	 */
	private void checkTabCounts() {
		if (PRESERVE_EMPTY_TAGS &&
			(mTables.size() != mTableIndex.size()) ) {
			throw new RuntimeException(
				"Internal error - different counts of the tables (" + mTables.size() + ") and index tables (" + mTableIndex.size() + ")!");
		}
	}
	
	@Override
	protected void doSave(TTFFileWriter out) throws IOException {
		checkTabCounts();
		final OpenTypeHmtxTable hmtx = (OpenTypeHmtxTable)getMandatoryTable("hmtx");
		final OpenTypeHheaTable hhea = (OpenTypeHheaTable)getMandatoryTable("hhea");
		// Syncs hhea with the current hmtx count before any sizes or checksums are taken from the
		// tables.
		hhea.setNumOfMetrics(hmtx.getCount());
		final TreeMap<String, DirTabEntry> dirTabEntries = new TreeMap<String, DirTabEntry>();
		// Table data starts right after the directory: with 2 blank slots and 10 tables the first
		// body begins 192 bytes past the current position.
		int tableOffset = out.getPosition() + (EMPTY_ENTRY.getSize() * (mEmptyTags + mTables.size()));
		for (OpenTypeTable table: mTables) {
			DirTabEntry entry = new DirTabEntry();
			String tableTag = table.getTag();
			int tableSize = table.getSize();
			// Empty tables get offset 0 and checksum 0, which on reload keeps them out of the
			// offset order.
			entry
				.setTag(tableTag)
				.setOffset(0 < tableSize ? tableOffset : 0)
				.setLength(tableSize)
				.setChecksum(0 < tableSize ? table.getChecksum() : 0);
			dirTabEntries.put(tableTag, entry);
			// Offsets advance in mTables order, the same order the bodies are written below, so
			// each entry points at its own body.
			tableOffset += table.getLength();
		}
		// The TreeMap writes the entries sorted by tag, independent of the body order.
		for (DirTabEntry entry: dirTabEntries.values()) {
			entry.save(out);
		}
		for (int i = 0; i < mEmptyTags; i++) {
			EMPTY_ENTRY.save(out);
		}
		for (OpenTypeTable table: mTables) {
			table.save(out);
		}
	}

	@Override
	protected final int doGetSize() {
		checkTabCounts();
		// Counts one entry per blank slot and per table, plus each table's size.
		int size = EMPTY_ENTRY.getSize() * (mEmptyTags + mTables.size());
		for (OpenTypeTable table: mTables) {
			size += table.getSize();
		}
		return size;
	}

	/**
	 * getTables returns mTables itself, the same list doSave iterates.
	 */
	public int getTableCount() { checkTabCounts(); return mTables.size(); }

	public OpenTypeTable getTable(String tag) { return mTableIndex.get(tag); }

	public OpenTypeTable getMandatoryTable(String tag) {
		OpenTypeTable table = getTable(tag);
		if (null == table) {
			throw new NullPointerException("Mandatory table '" + tag + "' not found in the table directory!");
		}
		return table;
	}

	public TableDirectory add(OpenTypeTable table) {
		if (null == table) {
			return this;
		}
		int idxOld;
		String tag = table.getTag();
		OpenTypeTable old = mTableIndex.get(tag);
		// A replacement keeps the old table's position, so the body order and the other offsets do
		// not shift.
		if (null != old) {
			idxOld = mTables.indexOf(old);
			mTables.remove(idxOld);
			mTables.add(idxOld, table);
		}
		else {
			// A new table takes up one blank slot, so while slots remain the directory keeps its
			// entry count.
			if (mEmptyTags > 0) mEmptyTags--;
			mTables.add(table);
		}
		mTableIndex.put(tag, table);
		checkTabCounts();
		invalidateSize();
		return this;
	}

	/**
	 * Does nothing when there is no head table.
	 */
	public TableDirectory updateChecksum(OpenTypeFontObject total, boolean updateAdjustment) {
		OpenTypeHeadTable table = (OpenTypeHeadTable)getTable("head");
		if (null != table) {
			table.updateChecksum(total, updateAdjustment);
		}
		return this;
	}
	
	public Collection<OpenTypeTable> getTables() {
		return mTables;
	}

	public TableDirectory setTables(Collection<OpenTypeTable> tables) {
		// Blank slots are dropped, so the directory holds exactly the given tables in the given
		// order.
		mEmptyTags = 0;
		mTables.clear();
		mTableIndex.clear();
		for (OpenTypeTable table: tables) {
			add(table);
		}
		return this;
	}

}
