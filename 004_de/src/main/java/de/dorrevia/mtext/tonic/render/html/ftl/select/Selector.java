package de.dorrevia.mtext.tonic.render.html.ftl.select;

import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the elements that match a CSS selector query (see {@link QueryParser} for the syntax).
 */
public class Selector {

    private Selector() {
    }

    /**
     * @return the root and its descendants that match the query, in document order
     */
    public static List<QueryElement> select(String query, QueryElement root) throws TemplateModelException {
        return Collector.collect(QueryParser.parse(query), root);
    }

    /**
     * Runs the query on each of the roots.
     *
     * @return the matching elements in the order of the roots, each element once
     */
    public static List<QueryElement> select(String query, Iterable<? extends QueryElement> roots)
            throws TemplateModelException {
        Evaluator evaluator = QueryParser.parse(query);
        Set<QueryElement> result = new LinkedHashSet<>();
        for (QueryElement root : roots) {
            result.addAll(Collector.collect(evaluator, root));
        }
        return new ArrayList<>(result);
    }
}
