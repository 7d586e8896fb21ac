/*
 * Rewrites a document-store list filter in place. Property comparisons whose value contains '*' or
 * '$' get a value resolved through EditSet.resolveValue, using the current variable values, the
 * data provider manager and the document position. It recurses into combined filters and into the
 * custom filter of a virtual tree filter, and leaves other filter types untouched. When no current
 * values were supplied, the filter is not changed.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.model.CombinedListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.PropertySimpleListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.IInsertionPointValueResolver;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;

public final class EditorInsertionPointValueResolver implements IInsertionPointValueResolver {

        private final VariableValues mCurrentValues;
        /** The document position used when resolving values in replaceParameters(...). */
        private final int mDocumentPosition;
        private final DataProviderManager mDataProviderManager;

        /**
         * Resolves filter values containing '$' or '*' by replacing them with values from
         * the given current values.
         *
         * @param currentValues the values to apply.
         * @param documentPosition the document position used when resolving values
         * @param dataProviderManager the data provider manager used when resolving values
         */
        public EditorInsertionPointValueResolver(VariableValues currentValues,
                                                 int documentPosition,
                                                 DataProviderManager dataProviderManager) {
            this.mCurrentValues = currentValues;
            this.mDocumentPosition = documentPosition;
            this.mDataProviderManager = dataProviderManager;
        }

        @Override
        public void replaceParameters(ListFilter filter) {

            if (this.mCurrentValues == null) {
                return;
            }

            // Each resolved entry is swapped at the same index for a new filter that keeps the
            // name and comparison. This leaves the loop index and the order of sub-filters intact.
            if (filter instanceof CombinedListFilter) {
                CombinedListFilter cf = (CombinedListFilter) filter;
                for (int i = 0; i < cf.size(); i++) {
                    ListFilter sub = cf.get(i);
                    if (sub instanceof PropertySimpleListFilter) {
                        PropertySimpleListFilter pf = (PropertySimpleListFilter) sub;
                        String value = pf.getValue();
                        // Values without these characters are left as they are.
                        if (value.indexOf('*') >= 0 || value.indexOf('$') >= 0) {

                            value = EditSet.resolveValue(
                                    this.mCurrentValues,
                                    this.mDataProviderManager,
                                    this.mDocumentPosition,
                                    value,
                                    null
                            );

                            cf.remove(i);
                            cf.add(i, new PropertySimpleListFilter(pf.getName(), pf.getComparison(), value));
                        }
                    } else {
                        // Sub-filters that are not property comparisons are handled by the same
                        // rules, so nested combined and virtual tree filters are reached at any
                        // depth.
                        replaceParameters(sub);
                    }
                }
            } else if (filter instanceof VirtualTreeListFilter) {
                VirtualTreeListFilter vf = (VirtualTreeListFilter) filter;
                // The custom filter of a virtual tree filter is processed exactly like a top-level
                // filter.
                replaceParameters(vf.getCustomFilter());
            }
        }
    }
