/*
 * Keeps an ordered list of guidelines for a GEF ruler and notifies registered ruler listeners when
 * a guide is added, removed, moved or gets a model object attached. Adding, removing and moving a
 * guide, and attaching a model object, go through this provider, so its list and its listeners
 * change in the same call.
 */
package de.dorrevia.mtext.workbench.common.editor.guidelines;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.rulers.RulerChangeListener;
import org.eclipse.gef.rulers.RulerProvider;

/**
 * This ruler provider provides guidelines that affect the on canvas 
 * position of the attached model objects.
 */
public abstract class AbstractGuidelineRulerProvider extends RulerProvider {

	protected final ArrayList<AbstractGuideline> mGuides = new ArrayList<AbstractGuideline>();

	public abstract GuidelineType getGuidelineType();

	public List getGuides() {
		return mGuides;
	}

	public AbstractGuideline getGuide(int index) {
		return mGuides.get(index);
	}

	public void addGuide(AbstractGuideline guide) {
		mGuides.add(guide);
		fireGuideReparented(guide);
	}

	public void removeGuide(int index) {
		// Listeners are notified with the removed guide after it has left the list.
		AbstractGuideline result = mGuides.remove(index);
		fireGuideReparented(result);
	}

	public void removeGuide(AbstractGuideline guide) {
		// Fires only when the guide was actually in the list.
		if (mGuides.remove(guide)) {
			fireGuideReparented(guide);
		}
	}

	public void moveGuide(AbstractGuideline guide, int position) {
		guide.setPosition(position);
		fireGuideMoved(guide);
	}

	protected void fireGuideReparented(AbstractGuideline guide) {
		// Iterates over a copy of the listener list.
		RulerChangeListener[] listenerArray = getListenerArray();
		int cnt = listenerArray.length;
		for (int i = 0; i < cnt; i++) {
			RulerChangeListener l = listenerArray[i];
			l.notifyGuideReparented(guide);
		}

	}

	private void fireGuideMoved(AbstractGuideline guide) {
		int cnt = listeners.size();
		for (int i = 0; i < cnt; i++) {
			RulerChangeListener l = (RulerChangeListener) listeners.get(i);
			l.notifyGuideMoved(guide);
		}
	}

	/**
	 * Snapshot array, so listeners added or removed during notification do not shift the loop.
	 */
	RulerChangeListener[] getListenerArray() {
		return (RulerChangeListener[]) listeners
				.toArray(new RulerChangeListener[listeners.size()]);
	}

	public List getAttachedModelObjects(Object guide) {
		// Throws ClassCastException when passed anything that is not an AbstractGuideline.
		return ((AbstractGuideline) guide).getAttachedObjects();
	}

	public void attach(AbstractGuideline guide, Object modelObject) {
		guide.attach(modelObject);
		firePartAttachmentChanged(modelObject, guide);
	}

	private void firePartAttachmentChanged(Object model,
			AbstractGuideline guide) {
		int cnt = listeners.size();
		for (int i = 0; i < cnt; i++) {
			RulerChangeListener l = (RulerChangeListener) listeners.get(i);
			l.notifyPartAttachmentChanged(model, guide);
		}

	}

	public void removeGuidelines() {
		// Removes from the front until empty, so each guide triggers its own reparent
		// notification.
		while (mGuides.size() > 0) {
			removeGuide(0);
		}
	}

}
