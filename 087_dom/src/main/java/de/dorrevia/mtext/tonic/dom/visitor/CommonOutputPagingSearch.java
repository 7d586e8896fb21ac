/*
 * Finds the output paging that every visible output target agrees on, by walking the part-instance
 * tree from the root's root part instance. Root and document part instances hand their output
 * settings to a shared check, while section part instances are skipped with their children. The
 * field mOutputPaging carries the value found so far across the walk. A mismatch resets it to
 * UNKNOWN and aborts the walk, so the caller sees UNKNOWN.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.oms.TargetInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.OutputSettingsInstancesHolder;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;

import java.util.List;
import java.util.Map;

public final class CommonOutputPagingSearch extends DOMVisitorAdapter {
	/**
	 * Reset by getOutputPaging, so each call on the same instance starts from UNKNOWN.
	 */
	private OutputPaging mOutputPaging = OutputPaging.UNKNOWN;

	@Override
	public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException {
		return outputSettingsInstanceHolderStart(element);
	}

	@Override
	public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData) throws DOMVisitorException {
		return outputSettingsInstanceHolderStart(element);
	}

	@Override
	public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, Map userData) throws DOMVisitorException {
		// Skipping children keeps output settings under section part instances out of the
		// comparison.
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	private DOMVisitorResult outputSettingsInstanceHolderStart(OutputSettingsInstancesHolder element) {
		List<OutputSettingsInstance> outputSettingsInstances = element.getOutputSettingsInstances();
		if (outputSettingsInstances != null) {
			for (OutputSettingsInstance instance : outputSettingsInstances) {
					for (TargetInstance target : instance.getTargets()) {
						if (target.isVisible()) {
							OutputPaging outputPaging = target.getOutputPaging();
							// Example: a first visible target with paging X sets X, a later target
							// with X passes, and one with Y resets to UNKNOWN and aborts. While
							// the value is still UNKNOWN, any paging is taken.
							if ((mOutputPaging != OutputPaging.UNKNOWN) && (outputPaging != mOutputPaging)) {
								// we found that not all top level parts have the
								// same paging so abort here
								mOutputPaging = OutputPaging.UNKNOWN;
								return DOMVisitorResult.ABORT;
							}
							mOutputPaging = outputPaging;
						}
					}

			}
		}
		return DOMVisitorResult.CONTINUE;
	}

	public OutputPaging getOutputPaging(Root root) {
		// The field outlives each call, so it must be cleared before a new walk.
		mOutputPaging = OutputPaging.UNKNOWN;
		try {
			root.getRootPartInstance().accept(this, null);
			return mOutputPaging;
		} catch (DOMVisitorException e) {
			// A visitor failure yields UNKNOWN, the same answer as a conflict.
			return OutputPaging.UNKNOWN;
		}
	}
}
