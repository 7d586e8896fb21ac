/*
 * ParPartInstance is the instance node of a paragraph part: it is built through its builder,
 * dispatches visitor calls to the paragraph-instance callbacks, and keeps a set of names flagged
 * as generated marker starts. That set is created lazily on the first add and dropped back to null
 * by clear, so lookups must cope with both states.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.HashSet;
import java.util.Map;

public class ParPartInstance extends AbstractPartInstance<ParPartInstance> {

	public final static class UndeleteImpl extends AbstractPartInstanceUndeleteImpl<ParPartInstance, Builder> {

		protected UndeleteImpl(ParPartInstance element, Element parent) {
			super(element, parent);
		}

		@Override
		protected Builder createBuilder() {
			// The builder gets a null parent; the parent given to the constructor goes to the
			// superclass.
			return ParPartInstance.builder(null);
		}
	}

	public final static class Builder extends AbstractPartInstance.Builder<ParPartInstance, Builder> {

		protected Builder(AbstractPartInstanceParent parent) {
			super(parent);
		}

		@Override
		protected ParPartInstance createInstance() {
			return new ParPartInstance((AbstractPartInstanceParent) mParent);
		}
	}

	/**
	 * Null until the first name is added; as a set it stores each name once, however often it is
	 * added.
	 */
	private HashSet<String> mGeneratedMarkerStart;

	/**
	 * Don't create ParPartInstance instances directly but use the method
	 * <code>builder</code>.
	 * 
	 * @param parent
	 */
	protected ParPartInstance(AbstractPartInstanceParent parent) {
		super(parent);
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitParPartInstanceStart(this, userData);
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitParPartInstanceEnd(this, currentResult);
	}

	public static Builder builder(AbstractPartInstanceParent parent) {
		return new Builder(parent);
	}

	public void addGeneratedMarkerStart(String name) {
		// Lazy creation keeps instances that never flag a name free of an empty set.
		if (mGeneratedMarkerStart == null) {
			mGeneratedMarkerStart = new HashSet<String>();
		}

		mGeneratedMarkerStart.add(name);
	}

	public boolean isGeneratedMarkerStart(String name) {
		// The null check covers both a set never created and one dropped by
		// clearGeneratedMarkerStart, returning false in either case.
		if (mGeneratedMarkerStart != null && mGeneratedMarkerStart.contains(name)) {
			return true;
		}

		return false;
	}

	public void clearGeneratedMarkerStart() {
		// Dropping the reference rather than emptying the set means the next add allocates a fresh
		// one.
		mGeneratedMarkerStart = null;
	}

	@Override
	public Undelete<ParPartInstance> createUndelete() {
		return new UndeleteImpl(this, getParent());
	}
}
