package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.exceptions.AFPTripletContextException;
import de.dorrevia.mtext.afpbox.internal.common.Sets;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.DefaultSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.IteratorToSFIteratorAdapter;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.StructuredFieldIterator;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContextUtil;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A leaf node holds the structured field(s) of a single, non-object entry in the AFP tree. Leaf
 * nodes are added as children (or as the begin) of an {@link AFPObjectNode}.
 * 
 * @see BuildDOMSFHandler
 */
public final class AFPLeafNode extends AFPNode {

	/*
	 * Types of structured fields whose data does not need to be rewritten when the parent triplet
	 * context changes.
	 */
	private static final Set<Integer> TYPE_IDS_TRIPLET_CONTEXT_SAFE = Sets.newUnmodifiableHashSet(new Integer[] {
			0xD3A692,
			0xD3ABEB,
			0xD3AB92,
			0xD3A088,
			0xD3ABBB,
			0xD3ABFB,
			0xD3A7A8,
			0xD3B288,
			0xD3A6AF,
			0xD3A7AF
	});

	/*
	 * Types of structured fields that cannot be adapted to a changed parent triplet context.
	 */
	private static final Set<Integer> TYPE_IDS_TRIPLET_CONTEXT_ERROR = Sets.newUnmodifiableHashSet(new Integer[] {
			0xD3B1DF,
			0xD3B15F,
			0xD3ABEA
	});

	/**
	 * The underlying structured fields. Segmented data may consist of more than one entry.
	 */
	private List<StructuredField> mStructuredFields = new ArrayList<>();

	/**
	 * Creates a new leaf node with an empty parent triplet context.
	 */
	public AFPLeafNode(StructuredField... structuredFields) {
		this(new TripletContext(), structuredFields);
	}

	public AFPLeafNode(TripletContext parentTripletContext, StructuredField... structuredFields) {
		this(parentTripletContext, Arrays.asList(structuredFields));
	}

	public AFPLeafNode(List<StructuredField> structuredFields) {
		this(new TripletContext(), structuredFields);
	}

	public AFPLeafNode(TripletContext parentTripletContext, List<StructuredField> structuredFields) {
		super(parentTripletContext);
		// getTypeID reads the first field, so an empty list is rejected here rather than failing
		// later with an index error.
		if (structuredFields.isEmpty()) {
			throw new IllegalArgumentException("Leaf node must contain at least one structured field.");
		}
		mStructuredFields = structuredFields;
	}

	@Override
	public int getTypeID() {
		// A segmented leaf takes the type of its first field. The constructor guarantees that at
		// least one field exists.
		return mStructuredFields.get(0).mTypeID;
	}

	public List<StructuredField> getStructuredFields() {
		return Collections.unmodifiableList(mStructuredFields);
	}

	public StructuredFieldAccessor accessor() {
		// getParentTripletContext returns a copy, so setting the type ID here never changes the
		// stored context.
		TripletContext tripletContext = getParentTripletContext();
		tripletContext.mTypeID = getTypeID();
		return new DefaultSFAccessor(tripletContext, mStructuredFields);
	}

	@Override
	protected void doAdaptToParentTripletContext(TripletContext newTripletContext) throws IOException {
		// A compatible context needs no rewrite, and the stored context is left as it is.
		if (TripletContextUtil.isCompatible(getParentTripletContext(), newTripletContext)) {
			return;
		}

		// Types in the error set fail outright. Types in the safe set skip the rewrite but still
		// take over the new context below.
		if (TYPE_IDS_TRIPLET_CONTEXT_ERROR.contains(getTypeID())) {
			throw new AFPTripletContextException("Triplet context mismatch and cannot be fixed.");
		} else if (!TYPE_IDS_TRIPLET_CONTEXT_SAFE.contains(getTypeID())) {
			ParsedTripletInfo info = SFTripletUtil.readAndParse(accessor());
			// A fresh accessor is built for the rewrite instead of reusing the one that was just
			// read.
			StructuredField structuredField = SFTripletUtil.replaceWithParsed(accessor(), info, new TripletContext(newTripletContext));

			// The rewritten data replaces all previous (possibly segmented) structured fields.
			mStructuredFields = Collections.singletonList(structuredField);
		}

		// This runs only after a successful rewrite. If reading or rewriting throws, both the
		// fields and the stored context stay unchanged.
		doSetParentTripletContext(newTripletContext);
	}

	@Override
	protected StructuredFieldIterator newStructuredFieldIterator() {
		return IteratorToSFIteratorAdapter.fromIterable(mStructuredFields);
	}

	@Override
	public AFPLeafNode clone() {
		return new AFPLeafNode(getParentTripletContext(), mStructuredFields);
	}

	@Override
	public String toString() {
		return "AFPLeafNode " + SFTypeIDs.toString(getTypeID()) + "@" + Integer.toHexString(hashCode());
	}
}
