/*
 * Marks where an insertion point starts in the document and links it to its parsed rules. It
 * forwards insertion permissions to the rules, takes the rules' description lazily unless one was
 * set, and writes itself back as its original line or a generated ".IP START" line. Deleting it
 * can be undone by an operation that re-inserts a start with the same font, rules name, original
 * line and rules.
 */
package de.dorrevia.mtext.editor.model;

public class InsertionPointStart extends InsertionPoint
{
	private final String mRulesResource;
	
	private final String mOriginalLine;
	
	private final InsertionPointRules mRules;
	
	private String mDescription;
	
	public InsertionPointStart(AbstractDocumentPart parent, FontData font, String rulesResource,
		String originalLine, InsertionPointRules rules)
	{
		super(parent, font);
		mRulesResource = rulesResource;
		mOriginalLine = originalLine;
		mRules = rules;
	}
	
	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		return new UndoInsertInsertionPoint(true, position, getFont(), mRulesResource,
			mOriginalLine, mRules);
	}
	
	public String getRulesResource()
	{
		return mRulesResource;
	}
	
	@Override
	public String toMTextString()
	{
		// The original line is written back unchanged when known; otherwise a line is built from
		// the rules name, such as ".IP START header".
		return mOriginalLine == null ? (".IP START " + mRulesResource) : mOriginalLine;
	}
	
	/**
	 * Forwards to InsertionPointRules.
	 */
	public boolean isInsertModelsAllowed()
	{
		return mRules.isModelInsertionAllowed();
	}
	
	/*
	 * Forwards to InsertionPointRules.
	 */
	public boolean isTextInsertionAllowed()
	{
		return mRules.isTextInsertionAllowed();
	}
	
	/**
	 * Optional user information / the description defined in the insertion point rules.
	 */
	public String getDescription()
	{
		// Fetched on first use; if the rules give null, the lookup is repeated on the next call.
		if (mDescription == null)
			mDescription = mRules.getDescription();
		return mDescription;
	}
	
	public void setDescription(String description)
	{
		mDescription = description;
	}
	
	public InsertionPointRules getRules()
	{
		return mRules;
	}
}
