/*
 * SAX handler that builds one set of insertion point rules data from a rules XML file, tracking
 * its place with a small state machine: none, rules after the root tag, and modelList or
 * modelQuery for those sections. Inside modelQuery, nested queryAnd and queryOr elements build a
 * tree of combined filters, with a stack holding the enclosing filters while a nested one is open,
 * and queryAtom elements become property filters. Element text is gathered between tags and used
 * only for the description. getResult wraps the gathered data with the resource name.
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
	private static enum CurrentTag
	{
		none, rules, modelList, modelQuery
	}
	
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
	
	private final DocumentName mResourceName;
	
	public InsertionPointRulesHandler(DocumentName resourceName)
	{
		mResourceName = resourceName;
	}
	
	private final StringBuilder mCurrentContent = new StringBuilder();
	
	private final InsertionPointRules.InsertionPointRulesData mResult = new InsertionPointRules.InsertionPointRulesData();
	
	/**
	 * Elements that the current state does not expect are ignored, both at start and at end.
	 */
	private CurrentTag mCurrentTag = CurrentTag.none;
	
	/**
	 * The combined filter that receives new children; null before the first queryAnd or queryOr
	 * and again after the root one closes.
	 */
	private CombinedListFilter mFilter;
	
	/**
	 * Enclosing combined filters, pushed when a nested AND or OR opens and popped when it closes.
	 */
	private Stack<CombinedListFilter> mFilterStack = new Stack<CombinedListFilter>();
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		switch (mCurrentTag)
		{
			case rules:
				// The description is taken at its end tag from the text gathered since the last
				// start tag.
				if (RULES_TAG.equals(qName))
				{
					mCurrentTag = CurrentTag.none;
				}
				else if (DESCRIPTION_TAG.equals(qName))
				{
					mResult.setDescription(mCurrentContent.toString());
				}
				break;
			case modelList:
				if (MODEL_LIST_TAG.equals(qName))
					mCurrentTag = CurrentTag.rules;
				break;
			case modelQuery:
				if (MODEL_QUERY_TAG.equals(qName))
				{
					mCurrentTag = CurrentTag.rules;
					// The root filter was handed over while still empty; its atoms are judged now.
					mResult.setFilter(mResult.getFilter());
				}
				// Example: for queryAnd containing queryAtom and queryOr, the closing queryOr pops
				// the AND back as current, and the closing queryAnd finds the stack empty and sets
				// the current filter to null.
				if (QUERY_AND_TAG.equals(qName) || QUERY_OR_TAG.equals(qName))
					mFilter = mFilterStack.isEmpty() ? null : mFilterStack.pop();
				break;
			default:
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
					// Only the exact value "true" allows insertion; a missing attribute or any
					// other value means false.
					mResult.setTextInsertionAllowed(TRUE_VALUE.equals(attributes
						.getValue(ALLOW_TEXT_INSERTION_ATTR)));
					mResult.setModelInsertionAllowed(TRUE_VALUE.equals(attributes
						.getValue(ALLOW_MODEL_INSERTION_ATTR)));
					String showTree = attributes.getValue(SHOW_MODEL_SEARCH_TREE_ATTR);
					if (showTree != null)
					{
						try
						{
							// Needs an exact constant name such as "TRUE"; any other value is
							// reported as a SAXException.
							mResult.setShowModelSearchTree(InsertionPointRules.ShowModelSearchTree.valueOf(showTree));
						}
						catch (IllegalArgumentException e)
						{
							throw new SAXException(
								"Invalid value of the tag 'showModelSearchTree' encountered. ("
									+ showTree + ")", e);
						}
					}
					mCurrentTag = CurrentTag.rules;
				}
				break;
			case rules:
				// Other tags, such as description, leave the state at rules, so their end tags are
				// also handled in the rules state.
				if (MODEL_LIST_TAG.equals(qName))
					mCurrentTag = CurrentTag.modelList;
				else if (MODEL_QUERY_TAG.equals(qName))
					mCurrentTag = CurrentTag.modelQuery;
				break;
			case modelList:
				if (MODEL_TAG.equals(qName))
				{
					// The name attribute is normalized when it is added to the model list.
					mResult.addModel(attributes.getValue(NAME_ATTR));
				}
				break;
			case modelQuery:
				ListFilter atom = null;
				if (QUERY_AND_TAG.equals(qName))
					atom = new AndListFilter();
				else if (QUERY_OR_TAG.equals(qName))
					atom = new OrListFilter();
				else if (QUERY_ATOM_TAG.equals(qName))
				{
					final String name = attributes.getValue(NAME_ATTR);
					// A missing operator throws NullPointerException, and an unknown operator
					// throws IllegalArgumentException; neither is wrapped in a SAXException. A
					// missing value counts as empty.
					ListFilterComparison operator = ListFilterComparison.valueOf(attributes
						.getValue(OPERATOR_ATTR));
					String value = attributes.getValue(VALUE_ATTR);
					if (value == null)
						value = "";
					// Such values are recorded as used providers, and checkCacheable also rejects
					// them, so these rules are never cached.
					if (value.startsWith("$"))
						mResult.getUsedProviders().add(value);
					atom = new PropertySimpleListFilter(name, operator, value);
				}
				if (atom != null)
				{
					// The first element inside modelQuery becomes the root and is handed to the
					// result; it is cast to CombinedListFilter, so it must be queryAnd or queryOr.
					if (mFilter == null)
					{
						mFilter = (CombinedListFilter) atom;
						mResult.setFilter(atom);
					}
					else
					{
						mFilter.add(atom);
						// Only combined filters become the new current filter; atoms are leaves
						// added to the current one.
						if (atom instanceof CombinedListFilter)
						{
							mFilterStack.push(mFilter);
							mFilter = (CombinedListFilter) atom;
						}
					}
				}
				break;
			default:
				break;
		}
		// Gathered text is cleared at every start tag, so the description holds only the text
		// after its last inner start tag.
		mCurrentContent.setLength(0);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// The parser may deliver one text node in several chunks, so they are appended.
		mCurrentContent.append(ch, start, length);
	}
	
	public InsertionPointRules getResult()
	{
		// Each call builds a new rules object around the same data object.
		return new InsertionPointRules(mResourceName, mResult);
	}
}
