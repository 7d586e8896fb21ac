/*
 * Reads an insertion-point rules XML document through SAX callbacks and fills one
 * InsertionPointRulesData object, which getResult wraps together with the resource name. The
 * mCurrentTag state machine decides which tags matter: parsing starts only at a rules element, and
 * inside it a modelList supplies model names while a modelQuery builds a tree of list filters.
 * Callbacks must arrive in document order, because the filter tree depends on a stack of open
 * combined filters and the description depends on text buffered since the last start tag.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.model.AndListFilter;
import de.dorrevia.mtext.docstore.model.CombinedListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.OrListFilter;
import de.dorrevia.mtext.docstore.model.PropertySimpleListFilter;
import de.dorrevia.mtext.resource.DocumentName;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InsertionPointRulesHandler extends DefaultHandler
{
    public static final String VALUE_ATTR = "value";

    public static final String OPERATOR_ATTR = "operator";

    private static final String QUERY_ATOM_TAG = "queryAtom";

    private static final String QUERY_OR_TAG = "queryOr";

    private static final String QUERY_AND_TAG = "queryAnd";

    private static final String MODEL_QUERY_TAG = "modelQuery";

    private static final String TRUE_VALUE = "true";

    public static final String ALLOW_MODEL_INSERTION_ATTR = "allowModelInsertion";

    public static final String ALLOW_TEXT_INSERTION_ATTR = "allowTextInsertion";

    public static final String SHOW_MODEL_SEARCH_TREE_ATTR = "showModelSearchTree";

    public static final String NAME_ATTR = "name";

    private static final String MODEL_TAG = "model";

    private static final String MODEL_LIST_TAG = "modelList";

    private static final String RULES_TAG = "rules";

    public static final String DESCRIPTION_TAG = "description";

    /**
     * Text gathered by characters since the most recent start tag; it is cleared at the end of
     * every startElement call.
     */
    private final StringBuilder mCurrentContent = new StringBuilder();

    private final InsertionPointRules.InsertionPointRulesData mResult = new InsertionPointRules.InsertionPointRulesData();

    /**
     * Section the parser is in; tags not expected in the current section are ignored.
     */
    private CurrentTag mCurrentTag = CurrentTag.none;
    /**
     * Combined filter that takes newly opened query elements; null before the first query element
     * and again after the outermost combined filter closes.
     */
    private CombinedListFilter mFilter;
    /**
     * Enclosing combined filters of mFilter, innermost on top.
     */
    private Stack<CombinedListFilter> mFilterStack = new Stack<CombinedListFilter>();

    private final DocumentName mResourceName;

    public InsertionPointRulesHandler(DocumentName resourceName)
    {
        mResourceName = resourceName;
    }

    private enum CurrentTag
    {
        /**
         * Holds before a rules start tag and again after its end tag, so elements outside rules
         * are skipped.
         */
        none,
        rules,
        modelList,
        modelQuery
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        switch (mCurrentTag)
        {
            case rules:

                if (RULES_TAG.equals(qName))
                {
                    mCurrentTag = CurrentTag.none;
                }

                else if (DESCRIPTION_TAG.equals(qName))
                {
                    // The description start tag cleared the buffer, so it holds the text read
                    // since then.
                    mResult.setDescription(mCurrentContent.toString());
                }

                break;

            case modelList:
                if (MODEL_LIST_TAG.equals(qName))
                    mCurrentTag = CurrentTag.rules;
                break;

            // Closing a queryAnd or queryOr makes its parent the target again; closing the
            // outermost one finds the stack empty and sets mFilter to null. Atom end tags change
            // nothing.
            case modelQuery:
                if (MODEL_QUERY_TAG.equals(qName))
                {
                    mCurrentTag = CurrentTag.rules;
                    // The root filter was handed over while still empty; its atoms are judged now.
                    mResult.setFilter(mResult.getFilter());
                }

                else if (QUERY_AND_TAG.equals(qName) || QUERY_OR_TAG.equals(qName))
                    mFilter = mFilterStack.isEmpty() ? null : mFilterStack.pop();
                break;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        switch (mCurrentTag)
        {
            case none:
                if (RULES_TAG.equals(qName))
                {
                    // A missing attribute or any value other than exactly true gives false, since
                    // equals with null is false.
                    mResult
                        .setTextInsertionAllowed(TRUE_VALUE.equals(attributes
                            .getValue(InsertionPointRulesHandler.ALLOW_TEXT_INSERTION_ATTR)));
                    mResult
                        .setModelInsertionAllowed(TRUE_VALUE.equals(attributes
                            .getValue(InsertionPointRulesHandler.ALLOW_MODEL_INSERTION_ATTR)));

                    String showTree = attributes.getValue(SHOW_MODEL_SEARCH_TREE_ATTR);
                    // An absent attribute leaves the data object's setting as it was; a value that
                    // is not a constant name of ShowModelSearchTree becomes a SAXException
                    // carrying the bad value.
                    if (showTree != null)
                    {
                        try
                        {
                            mResult.setShowModelSearchTree(InsertionPointRules.ShowModelSearchTree.valueOf(showTree));
                        }
                        catch (IllegalArgumentException e)
                        {
                            throw new SAXException("Invalid value of the tag '"
                                + SHOW_MODEL_SEARCH_TREE_ATTR + "' encountered. (" + showTree + ")",
                                e);
                        }
                    }

                    mCurrentTag = CurrentTag.rules;
                }
                break;

            // Only the opening tags switch section; the description tag keeps this state and is
            // finished in endElement.
            case rules:
                if (MODEL_LIST_TAG.equals(qName))
                {
                    mCurrentTag = CurrentTag.modelList;
                }
                else if (MODEL_QUERY_TAG.equals(qName))
                {
                    mCurrentTag = CurrentTag.modelQuery;
                }
                break;

            case modelList:
                if (MODEL_TAG.equals(qName))
                {
                    // Each model tag adds its name attribute; other tags inside the list are
                    // ignored.
                    mResult.addModel(attributes.getValue(NAME_ATTR));
                }
                break;

            case modelQuery:
            {
                // Stays null for unknown tags, which then leave the filter tree unchanged.
                ListFilter query = null;
                if (QUERY_AND_TAG.equals(qName))
                {
                    query = new AndListFilter();
                }
                else if (QUERY_OR_TAG.equals(qName))
                {
                    query = new OrListFilter();
                }
                else if (QUERY_ATOM_TAG.equals(qName))
                {
                    String name = attributes.getValue(NAME_ATTR);
                    // valueOf needs the exact constant name; a missing or unknown operator makes
                    // it throw straight out of the parse, not as a SAXException.
                    ListFilterComparison operator = ListFilterComparison
                        .valueOf(attributes.getValue(OPERATOR_ATTR));
                    String value = attributes.getValue(VALUE_ATTR);
                    // A missing value is treated as an empty string, so the prefix check and the
                    // filter never receive null.
                    if (value == null)
                    {
                        value = "";
                    }
                    // Values starting with $ are also recorded in the used-providers collection.
                    if (value.startsWith("$"))
                    {
                        mResult.getUsedProviders().add(value);
                    }
                    query = new PropertySimpleListFilter(name, operator, value);
                }

                // Example: queryAnd, atom, queryOr, atom. The And becomes the root. The first atom
                // is added to it. The Or is added to the And, the And is pushed and the Or becomes
                // the target. The second atom goes into the Or. Closing queryOr pops the And back.
                if (query != null)
                {
                    // The first query element becomes the root and the first target for later
                    // children.
                    if (mFilter == null)
                    {
                        mFilter = (CombinedListFilter) query;
                        mResult.setFilter(query);
                    }
                    else
                    {
                        mFilter.add(query);
                        // nested combined filters become the current target; the parent is restored on their end tag
                        if (query instanceof CombinedListFilter)
                        {
                            mFilterStack.push(mFilter);
                            mFilter = (CombinedListFilter) query;
                        }
                    }
                }
            }
                break;
        }

        // Runs for every start tag in any section, so the buffer only holds text that follows the
        // element just opened.
        mCurrentContent.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split one text run over several calls, so each chunk is appended.
        mCurrentContent.append(ch, start, length);
    }

    public InsertionPointRules getResult()
    {
        // Builds a new wrapper on each call around the same data object; it should be called once
        // parsing has finished.
        return new InsertionPointRules(mResourceName, mResult);
    }
}
