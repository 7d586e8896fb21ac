package de.dorrevia.mtext.tonic.render.html.ftl.select;

import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Supports collecting matching HTML nodes from an HTML element.
 */
class Collector {
	
	/**
	 * The visitor cannot stop the traversal, so every element is still visited after a match, but
	 * the first match is never replaced.
	 */
	private static class FirstFinder implements Consumer<QueryElement> {
		private final QueryElement root;
		private QueryElement match = null;
		private final Evaluator eval;
		private TemplateModelException mException; // in order to avoid exceptions in the lambda callback to be silently ignored

		/**
		 * Create a new collector.
		 * @param root root element to descend
		 * @param eval evaluator to test each element against
		 */
		FirstFinder(QueryElement root, Evaluator eval) {
			this.root = root;
			this.eval = eval;
		}

		@Override
		public void accept(QueryElement t) {
			try {
				// The root is passed along so the evaluator can judge each element relative to the
				// element the query started from.
				if (match == null && eval.matches(root, t)) {
					match = t;
				}
			} catch (TemplateModelException e) {
				// Only the most recent exception is kept, and the remaining elements are still
				// visited.
				mException = e;
			}
		}
	}

	private static class Accumulator implements Consumer<QueryElement> {
		private final QueryElement root;
		private final List<QueryElement> elements;
		private final Evaluator eval;
		private TemplateModelException mException; // in order to avoid exceptions in the lambda callback to be silently ignored

		/**
		 * Create a new collector.
		 * @param root root element to descend
		 * @param elements list to add matches to
		 * @param eval evaluator to test each element against
		 */
		Accumulator(QueryElement root, List<QueryElement> elements, Evaluator eval) {
			this.root = root;
			this.elements = elements;
			this.eval = eval;
		}
		
		@Override
		public void accept(QueryElement t) {
			try {
				if (eval.matches(root, t)) {
					elements.add(t);
				}
			} catch (TemplateModelException e) {
				mException = e;
			}
		}
	}

	/**
	 * Only static helpers; not instantiable.
	 */
	private Collector() {
		// empty constructor
	}

	/**
	 * Build a list of elements by starting at the root element and adding matching elements to the list.
	 * @param eval element evaluator
	 * @param root root element
	 * @return list of matching elements
	 */
	public static List<QueryElement> collect(Evaluator eval, QueryElement root) throws TemplateModelException {
		List<QueryElement> elements = new ArrayList<>();
		Accumulator acc = new Accumulator(root, elements, eval);
		// An exception captured during traversal is rethrown only after the traversal ends, and
		// any matches found are then discarded.
		root.accept(acc);
		if (acc.mException != null){
			throw acc.mException;
		}	
		return elements;
	}

	public static QueryElement findFirst(Evaluator eval, QueryElement root) throws TemplateModelException {
		FirstFinder finder = new FirstFinder(root, eval);
		root.accept(finder);
		if (finder.mException != null){
			throw finder.mException;
		}
		return finder.match;
	}

}
