package de.dorrevia.mtext.editor.model;

public class VisitorHelper {

	/**
	 * Only the first exception of a traversal is kept; later ones are dropped.
	 */
	private Throwable mCurrentException;
	
	/**
	 * Visit all children of the given element if the given result tells that they
	 * must be visited.  
	 * @param result the preliminary result
	 * @param part the model element whose children (if any!) have to be visited
	 * @param handler the model visitor
	 * @return the result of the children visits or the given preliminary 
	 * result if the children shall not be visited 
	 * @throws ModelVisitorException can be thrown from the visit method of the given ModelVisitor
	 */
	public ModelVisitorResult visitChildren(ModelVisitorResult result, Element part, ModelVisitor handler) throws ModelVisitorException {
		// Exceptions are recorded instead of propagated, so a result is always returned;
		// rethrowException must be called afterwards to surface them.
		try {
			if (result.isVisitChildren()) {
				result = visitChildren(part, handler);
			}
			// Applied even when the children were skipped; skipped if a child threw.
			result = result.changeAfterChildrenVisit();
		}
		catch (ModelVisitorException e) {
			if (mCurrentException == null) mCurrentException = e;
		}
		catch (RuntimeException e) {
			if (mCurrentException == null) mCurrentException = e;
		}
		return result;
	}
	
	private ModelVisitorResult visitChildren(Element part, ModelVisitor handler) throws ModelVisitorException {
		ModelVisitorResult result = ModelVisitorResult.CONTINUE;
		int cnt = part.getChildCount();
		for (int i=0; i < cnt; i++) {
			Element child = part.getChild(i);
			// Children that are not AbstractDocumentParts are skipped and leave the previous
			// result unchanged.
			if (child instanceof AbstractDocumentPart) {
				if (handler instanceof ElementIndexAwareModelVisitor) {
					((ElementIndexAwareModelVisitor) handler).setVisitedElementIndex(i);
				}
				result = visitPart(handler, (AbstractDocumentPart)child);
			}
			// Stops at the first child whose result is not CONTINUE and returns that result.
			if (ModelVisitorResult.CONTINUE.equals(result) == false) break;
		}
		return result;
	}
	
	public ModelVisitorResult visitPart(ModelVisitor handler, AbstractDocumentPart child) throws ModelVisitorException {
		return child.visit(this, handler);
	}

    /**
     * Does nothing if no exception was recorded.
     */
    void rethrowException() throws ModelVisitorException {
        if (mCurrentException instanceof RuntimeException) {
            throw (RuntimeException) mCurrentException;
        }
        if (mCurrentException instanceof ModelVisitorException) {
            throw (ModelVisitorException) mCurrentException;
        }
    }
	
	
}
