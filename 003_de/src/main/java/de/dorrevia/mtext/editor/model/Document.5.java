package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Root element of the model. It keeps protected regions, include regions, models, insertion points
 * and plain-text commands, and guards access to them with read and write locks.
 */
public class Document extends AbstractDocumentElement implements Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver
	{
	boolean mProtected;
	
	private final ArrayList<ProtectionRegion> mProtectedRegions = new ArrayList<ProtectionRegion>();
	private final ArrayList<IncludeRegion> mIncludedRegions = new ArrayList<IncludeRegion>();
	private final ModelList mModels;
	private final InsertionPointList mInsertionPoints = new InsertionPointList();
	private final SortedObjectList<CommandPlainText> mPlainTextCommands = new SortedObjectList<CommandPlainText>(); 
	private InsertionPointRulesCache mInsertionPointRulesCache;

    /**
     * Check if a position in the document is protected.
     * 
     * @param x the position to check.
     * @param op the kind of check to perform, may be null.
     * 
     * @return true, if the position is protected.
     */
	public boolean isInsideProtectedSection(int x, ProtectionCheckType op)
		{
		readLock();
		try
			{
			// Insertion points decide on their own. Once a range contains x, protected regions and
			// includes are not consulted. A range contains x when its start is before x and its
			// end is at or after x, so the start character itself is outside.
			if (!mInsertionPoints.isEmpty())
				{
				List<InsertionPointRange> ips = mInsertionPoints.getInsertionPointRanges();
				// Searched from the last range backwards, so the last matching range decides.
				for (int i = ips.size() - 1; i >= 0; i--)
					{
					InsertionPointRange ip = ips.get(i);
					if (ip.getX() < x && ip.getY() >= x)
						{						
						// edit and attachments ask whether text may be typed, while explain,
						// editModel and a null op ask whether models may be inserted.
						if (ProtectionCheckType.edit.equals(op) || ProtectionCheckType.attachments.equals(op))
							{
							return !ip.isTextInsertionAllowed();
							}
						else
							{
							return !ip.isInsertModelsAllowed();
							}
						}
					}
				}
			
			int count = mProtectedRegions.size();
			// edit and editModel map to a null check, which is passed on to each region as is.
			AllowedOperation checkAllowed = op == null ? null : op.getCheck();
	        for (int i = count - 1; i >= 0; i--)
	            {
	            ProtectionRegion region = mProtectedRegions.get(i);
	            if (region.isPositionProtected(x, checkAllowed))
	                return true;
	            }

			int incCount = mIncludedRegions.size();
			for (int i = incCount - 1; i >= 0; i--)
				{
				IncludeRegion region = mIncludedRegions.get(i);
	            if (region.isPositionProtected(x, checkAllowed))
	                return true;
				}
			
			return false;
			}
		finally
			{
			readUnlock();
			}
		}

	
    public Point[] getProtectedRegions()
		{
		readLock();
		try
			{
			int count = mProtectedRegions.size();
			ArrayList<Point> result = new ArrayList<Point>(count);
	        for (int i = 0; i < count; i++)
	            {
	            ProtectionRegion region = mProtectedRegions.get(i);
	            Point next = region.getRegion();
	            if (next != null)
	            	{
		    		int pos = next.getY();
		    		// Integer.MAX_VALUE marks an end that is not closed, and the check also keeps
		    		// pos + 1 from overflowing.
		    		if (pos < Integer.MAX_VALUE)
		    			{
		    			// A protected newline directly after the region is added to it, so the
		    			// returned range covers that newline too.
		    			Element e = getElementAt(pos +1);
		    			if (e != null && e.isProtected() && e.getCharacter() == '\n')
		    				{
		    				// handle newlines at the end of protected regions,
		    				// which do not belong to the protected region itself
		    				next = new Point(next.getX(), pos+1);
		    				}
		    			}
	            	result.add(next);
	            	}
	            }

			// Insertion points that allow text open their whole range. Those that only allow
			// models open just the model ranges they intersect. Insertion points that allow
			// neither leave the protected ranges unchanged.
			if (!mInsertionPoints.isEmpty())
				{
				List<InsertionPointRange> ips = mInsertionPoints.getInsertionPointRanges();
				List<Point> nonprots = new ArrayList<Point>();
				for (int i = 0; i < ips.size(); i++)
					{
					InsertionPointRange ip = ips.get(i);
					if (ip.isTextInsertionAllowed())
						{
						nonprots.add(ip);
						}
					else if ( ip.isInsertModelsAllowed())
						{
						// add all models inside
						List<ModelRange> ranges = getModelPositions();
						for (int j = 0; j < ranges.size(); j++)
							{
							ModelRange range = ranges.get(j);
							if (AbstractDocumentPart.testIntervalIntersection(ip.getX(), ip.getY(), range.getX(), range.getY()))
								nonprots.add(range);
							}
						}
					}

				for (int i = 0; i < nonprots.size(); i++)
					{
					Point np = nonprots.get(i);
					// The start is moved back by one so the insertion point's own start character
					// counts as non-protected.
					int npx = np.getX() - 1, npy = np.getY();
					for (int j = 0; j < result.size(); j++)
						{
						Point r = result.get(j);
						// for non prots, use the insertion point start character
						// and the newline character for protected elements
						if (AbstractDocumentPart.testIntervalIntersection(npx, npy, r.getX(), r.getY()))
							{
							result.remove(j);
							boolean added = false;
							if (r.getX() < npx)
								{
								result.add(j, new Point(r.getX(), npx));
								added = true;
								}
							if (r.getY() > npy)
								{
								// Step past the left piece so the right piece lands after it and
								// the list stays ordered by position.
								if (added)
									j++;
								result.add(j, new Point(npy, r.getY()));
								}
							}
						}
					}
				}
			
			return result.toArray(new Point[result.size()]);
			}
		finally
			{
			readUnlock();
			}
		}

	public void setProtected(boolean value)
		{
		writeLock();
		try
			{
			this.mProtected = value;
			}
		finally
			{
			writeUnlock();
			}
		}
	
	/**
	 * Checks if element is the start character of a protected region.
	 */
    @Override
    public boolean isProtectionStart()
		{
		return false;
		}

    /**
	 * Checks if element is the end character of a protected region.
	 */
    @Override
    public boolean isProtectionEnd()
		{
		return false;
		}

	public int insertProtectionMark(int topPosition, FontData dataLocal, ProtectionMarkType markValue, boolean undo)
		{
		return insertProtectionMark(topPosition, dataLocal, markValue, undo, null);
		}
	
    /**
     * Insert protection mark at cursor position.
     */
    public int insertProtectionMark(int topPosition, FontData dataLocal, ProtectionMarkType markValue, 
    	boolean undo, AllowedOperation[] allowedOperations)
        {
        writeLock();
        try
            {
            AbstractDocumentPart part = getPartAtPosition(topPosition);
            // Returns 0 when no part holds the position; 1 means one mark was inserted.
            if (part == null)
            	return 0;
            
            ProtectionMark mark = null;
            // Value 1 creates a start mark, which also carries the allowed operations, and 2
            // creates an end mark. Any other value throws, and the finally block still releases
            // the lock.
            switch (markValue.getValue())
            	{
            	case 1:
            		mark = new ProtectionMarkStart(part, dataLocal);
            		((ProtectionMarkStart) mark).setAllowedOperation(allowedOperations);
            		break;
            	case 2:
            		mark = new ProtectionMarkEnd(part, dataLocal);
            		break;
            	default:
            		throw new RuntimeException("Unexpected protection mark type");
            	}
        	 if (undo)
        	 	{
                 UndoInsertProtectionMark undoMark = new UndoInsertProtectionMark(false, 
                     topPosition, dataLocal, markValue, allowedOperations);
                 getUndoManager().addUndo(undoMark);
        	 	}
        	 
            // insert in element tree
             part.insertProtectionMark(topPosition, mark, dataLocal);
            }
        finally
            {
            writeUnlock();
            }
        return 1;
        }

    InsertionPointStart insertInsertionPointStart(int topPosition, FontData dataLocal, String insertionPointXml, String presentationTextAttribute, 
    	boolean presentationTextTranslated, boolean undo) 
    	throws InvalidFolderNameException, ProviderException, ParserConfigurationException, SAXException, IOException
    	{
    	InsertionPointRules rules = loadInsertionPoint(insertionPointXml, presentationTextTranslated);
    	return insertInsertionPointStart(topPosition, dataLocal, insertionPointXml, presentationTextAttribute, rules, undo); 
    	}
    
    InsertionPointRules loadInsertionPoint(String insertionPointXml, boolean presentationTextTranslated) 
    	throws ProviderException, ParserConfigurationException, SAXException, IOException
		{
		Locale locale = getPresentationLocale(presentationTextTranslated);
		return getInsertionPointRulesCache().loadInsertionPoint(getBase(), insertionPointXml, locale);
		}

    InsertionPointRules loadInsertionPoint(String insertionPointXml, Locale locale) 
    	throws ProviderException, ParserConfigurationException, SAXException, IOException
		{
    	// A null locale falls back to the untranslated presentation locale.
    	if (locale == null)
    		locale = getPresentationLocale(false);
		return getInsertionPointRulesCache().loadInsertionPoint(getBase(), insertionPointXml, locale);
		}

	/**
	 * Lookup order is the metadata locale, then the current user's language when translated text
	 * is asked for or no metadata locale exists, and the JVM default locale last.
	 */
	Locale getPresentationLocale(boolean presentationTextTranslated)
		{
		// get locale used for translation
		Locale locale = getMetadataLocale();
		if (presentationTextTranslated || locale == null)
			{
			DocumentUserInformationProvider userProvider = getUserProvider();
			if (userProvider != null)
				{
				ExtendedDocumentUserInformation user = userProvider.getCurrent();
				if (user != null)
					{
					locale = UserLanguage.getLanguageLocale(user.getLanguage());
					}
				}
			}
		// if cannot be determined, take the default locale
		if (locale == null)
			locale = Locale.getDefault();
		return locale;
		}

	/**
	 * Created lazily on first use. Without a bitmap resolver the cache gets a null resource
	 * provider.
	 */
	private InsertionPointRulesCache getInsertionPointRulesCache()
		{
		if (mInsertionPointRulesCache == null)
			{
			BitmapImageResolver bitmapResolver = getBitmapResolver();
			mInsertionPointRulesCache = new InsertionPointRulesCache(bitmapResolver == null ? null : bitmapResolver.getResourceProvider());
			}
		return mInsertionPointRulesCache;
		}
	
	/**
	 * Does nothing if no rules were loaded yet, since the cache is created only on first load.
	 */
	public void reloadInsertionPoints()
		{
		if (mInsertionPointRulesCache != null)
			mInsertionPointRulesCache.reloadFilterLists();
		}
	
	InsertionPointStart insertInsertionPointStart(int topPosition, FontData dataLocal, String insertionPointXml, String presentationTextAttribute, 
    	InsertionPointRules rules, boolean undo)
        {
        writeLock();
        try
            {
            AbstractDocumentPart part = getPartAtPosition(topPosition);
            if (part == null)
            	return null;
            
        	 InsertionPointStart mark = new InsertionPointStart(part, dataLocal, insertionPointXml, presentationTextAttribute, rules);
        	 if (undo)
        	 	{
                 UndoInsertInsertionPoint undoMark = new UndoInsertInsertionPoint(false, 
                     topPosition, dataLocal, insertionPointXml, presentationTextAttribute, rules);
                 getUndoManager().addUndo(undoMark);
        	 	}
        	 
            // insert in element tree
             part.insertProtectionMark(topPosition, mark, dataLocal);
             // Registered after the mark is placed in the element tree; if that insertion throws,
             // the list is left unchanged.
             mInsertionPoints.add(mark);
             return mark;
            }
        finally
            {
            writeUnlock();
            }
        }
    
    InsertionPointEnd insertInsertionPointEnd(int topPosition, FontData dataLocal, boolean undo)
        {
        writeLock();
        try
            {
            AbstractDocumentPart part = getPartAtPosition(topPosition);
            if (part == null)
            	return null;
            
            // insert in element tree
        	 InsertionPointEnd mark = new InsertionPointEnd(part, dataLocal);
        	 if (undo)
        	 	{
                 // An end mark is recorded with null XML, text attribute and rules.
                 UndoInsertInsertionPoint undoMark = new UndoInsertInsertionPoint(false, 
                     topPosition, dataLocal, null, null, null);
                 getUndoManager().addUndo(undoMark);
        	 	}
             part.insertProtectionMark(topPosition, mark, dataLocal);
             mInsertionPoints.add(mark);
             return mark;
            }
        finally
            {
            writeUnlock();
            }
        }
    
   int insertMleMark(int topPosition, FontData dataLocal, ProtectionMarkType markValue)
        {
        writeLock();
        try
            {
            AbstractDocumentPart part = getPartAtPosition(topPosition);
            if (part == null)
            	return 0;
            
            ProtectionMark mark = null;
            // Here 1 creates an MleMarkEnd and 2 an MleMarkStart, the reverse of
            // insertProtectionMark.
            switch (markValue.getValue())
            	{
            	case 1:
            		mark = new MleMarkEnd(part, dataLocal);
            		break;
            	case 2:
            		mark = new MleMarkStart(part, dataLocal);
            		break;
            	default:
            		throw new RuntimeException("Unexpected protection mark type");
            	}
        	 
            // insert in element tree
             part.insertProtectionMark(topPosition, mark, dataLocal);
            }
        finally
            {
            writeUnlock();
            }
        return 1;
        }
    
    public int insertHyphenationMark(int topPosition, FontData dataLocal, HyphenationMarkType markValue, boolean undo)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			
			HyphenationMark mark = null;
			// Value 1 forbids hyphenation and 2 adds a hyphenation hint; any other value throws.
			switch (markValue.getValue())
				{
				case 1:
					mark = new HyphenationForbid(part, dataLocal);
					break;
				case 2:
					mark = new HyphenationHint(part, dataLocal);
					break;
				default:
					throw new RuntimeException("Unexpected hyphenation mark type");
				}
			if (undo)
				{
				UndoInsertHyphenation undoMark = new UndoInsertHyphenation(false,
					markValue, topPosition, dataLocal);
				this.getUndoManager().addUndo(undoMark);
				}
			
			part.insertHyphenationMark(topPosition, dataLocal, mark);
			return 1;
			}
		finally
			{
			writeUnlock();
			}
		}

	void modelRemoved(ModelStartMark model)
		{
		mModels.removeModel(model);
		}

	public List<ModelRange> getModelPositions()
    	{
    	return getModelPositions(true);
    	}
    
    public List<ModelRange> getModelPositions(boolean implicit)
    	{
    	readLock();
    	try
    		{
    		return mModels.getModelPositions(implicit);
    		}
    	finally
    		{
    		readUnlock();
    		}
    	}
    
    
    public List<ModelRange> getModelPositions(int from, int to, boolean implicit)
    	{
    	readLock();
    	try
    		{
    		return mModels.getModelPositions(from, to, implicit);
    		}
    	finally
    		{
    		readUnlock();
    		}
    	}
    
	public ModelRange getModelAt(int position)
		{
		readLock();
		try
			{
			return mModels.getModelAt(position);
			}
		finally
			{
			readUnlock();
			}
		}

	public boolean containsModels(int from, int to)
		{
		readLock();
		try
			{
			return mModels.checkRangeContainsModels(from, to);
			}
		finally
			{
			readUnlock();
			}
		}

    public List<ModelStartMark> getModels()
    	{
    	readLock();
    	try
    		{
    		return mModels.getModels();
    		}
    	finally
    		{
    		readUnlock();
    		}
    	}
    
    public List<ModelMarkInfo> getModelInfos()
		{
		readLock();
		try
			{
			return mModels.getModelInfos();
			}
		finally
			{
			readUnlock();
			}
		}

    /**
     * Get model mark info for a document position.
     */
	public ModelMarkInfo getModelInfoAt(int documentPosition)
		{
		readLock();
		try
			{
			return mModels.getModelInfoAt(documentPosition);
			}
		finally
			{
			readUnlock();
			}
		}
	
	public List<InsertionPoint> getInsertionPoints()
		{
		readLock();
		try
			{
			return mInsertionPoints.asList();
			}
		finally
			{
			readUnlock();
			}
		}

	public List<CommandPlainText> getPlainTextCommands()
		{
		readLock();
		try
			{
			return mPlainTextCommands.asList();
			}
		finally
			{
			readUnlock();
			}
		}

	public ModelMarkInfo getLastModel()
		{
		readLock();
		try
			{
			return mModels.getLastModel();
			}
		finally
			{
			readUnlock();
			}
		}
	
	public int findModelEnd(ModelStartMark model)
		{
		return mModels.findModelEnd(model);
		}
	

	public int[] getModelIndexes(int[] positions, boolean implicit)
		{
		readLock();
		try
			{
			int[] result = new int[positions.length];
			for (int i = 0; i < positions.length; i++)
				{
				Element e = getElementAt(positions[i]);
				if (e instanceof ModelStartMark)
					result[i] = mModels.getModelIndex((ModelStartMark) e, implicit);
				else
					result[i] = -1;
				}
			return result;
			}
		finally
			{
			readUnlock();
			}
		}

	public int insertModel(int topPosition, FontData dataLocal, String modelFullName, String modelLine, boolean undo)
		{
		DocumentName dname = DocumentName.fromPath(modelFullName);
		return insertModel(topPosition, dataLocal, dname, modelFullName, modelLine, ElementPosition.ANY, undo);
		}

	public int insertModel(int topPosition, FontData dataLocal, DocumentName dName, String modelFullName, 
		String modelLine, ElementPosition requiredPosition, boolean undo)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			this.modified();
			
			boolean temporary = this.getCommandFactory().isInTemporaryCommands();
			ModelStartMark modelStart = new ModelStartMark(part, dataLocal, dName, 
				modelFullName, modelLine, temporary, requiredPosition);
			ModelEndMark modelEnd = new ModelEndMark(part, dataLocal, undo, temporary, requiredPosition);
			
			if (undo)
				{
				UndoManager um = getUndoManager();
				// The undo entry and the property flag are grouped in one undo update.
				um.beginUpdate();
				try
					{
					UndoInsertModelMark undoModelStart = new UndoInsertModelMark(false, 
							topPosition, dataLocal, modelFullName, modelLine, requiredPosition);
					um.addUndo(undoModelStart);
					setUserDefinedProperty("Metadata.Editor.Models.Inserted", Boolean.TRUE.toString(), true, false, false);
					}
				finally
					{
					um.endUpdate();
					}
				}
			part.insertProtectionMark(topPosition, modelStart, dataLocal);
			// The end mark goes one place after the start, giving a model whose two marks are
			// adjacent.
			part.insertProtectionMark(topPosition+1, modelEnd, dataLocal);
			// Both marks are in the tree before the pair is registered.
			mModels.addModel(modelStart, modelEnd);
			}
		finally
			{
			writeUnlock();
			}
		// Number of elements inserted; callers use it to advance the position.
		return 2; 
		}

	/**
	 * Starts a series of models at position.
	 * 
	 * @param topPosition start position.
	 * @param dataLocal local font data.
	 * @param modelStartLines list of model start lines
	 */
	public int insertModels(int topPosition, FontData dataLocal, List modelStartLines, boolean undo)
		{
		writeLock();
		try
			{
			// Document and undo updates are opened before the loop and closed in finally, so all
			// models form one update even if an insertion throws.
			beginUpdate();
			UndoManager um = getUndoManager();
			if (undo)
				um.beginUpdate();
			try
				{
				int res = 0;
				int cnt = modelStartLines.size();
				for (int i = 0; i < cnt; i++)
					{
					String modelLine = (String) modelStartLines.get(i);
					String modelName = KernelConstants.getModelName(modelLine);
					// insertModel returns the number of inserted marks (2), so each model starts
					// right after the previous pair. Three lines at position 5 go to 5, 7 and 9,
					// and 6 is returned.
					res += insertModel(topPosition + res, dataLocal, modelName, modelLine, undo);
					}
				return res;
				}
			finally
				{
				if (undo)
					um.endUpdate();
				endUpdate();
				}
			}
		finally
			{
			writeUnlock();
			}
		}

    void updateModelMark(ModelStartMark markOrig, ModelStartMark markNew, ModelEndMark endNew)
    	{
		// The new pair is added only if the original was registered; otherwise nothing changes.
		if (mModels.removeModel(markOrig))
			mModels.addModel(markNew, endNew);
    	}
    
    int insertModelStart(int topPosition, FontData dataLocal, ModelStartMark.ModelProperties properties, ElementPosition requiredPosition, boolean lineContinuation)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part != null)
				{
				ModelStartMark modelStart = new ModelStartMark(part, dataLocal, properties, requiredPosition);
				modelStart.setLineContinuation(lineContinuation);
				part.insertProtectionMark(topPosition, modelStart, dataLocal);
				
				// Pairs the new start with the first end mark that follows it in the tree. If
				// another model start comes first, the new start is not registered in mModels.
				DocumentTreeWalker walker = new DocumentTreeWalker(this);
				boolean startFound = false;
				while(walker.next())
					{
					Element e = walker.getCurrentChild();
					if (e.equals(modelStart))
						{
						startFound = true;
						continue;
						}
					else if (startFound && e instanceof ModelStartMark)
						{
						break;
						}
					else if (startFound && e instanceof ModelEndMark)
						{
						ModelEndMark endFound = (ModelEndMark) e;
						mModels.addModel(modelStart, endFound);
						break;
						}
					}
				return 1;
				}
			}
		finally
			{
			writeUnlock();
			}
		return 0; 
		}

	int insertModelEnd(int topPosition, FontData dataLocal, boolean shifted, ElementPosition requiredPosition, boolean lineContinuation)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			ModelEndMark modelEnd = new ModelEndMark(part, dataLocal, false, false, requiredPosition);
			modelEnd.setShifted(shifted);
			modelEnd.setLineContinuation(lineContinuation);
			// The end mark is not registered in mModels here; pairing happens when a start is
			// inserted before it with insertModelStart.
			part.insertProtectionMark(topPosition, modelEnd, dataLocal);
			}
		finally
			{
			writeUnlock();
			}
		return 1; 
		}

	public int insertIncludeDocument(int topPosition, FontData dataLocal, String docName, String docDescription, String password, boolean undo)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			this.modified();
			IncludeStartMark includeStart = new IncludeStartMark(part, dataLocal, docName, docDescription, password);
			IncludeEndMark includeEnd = new IncludeEndMark(part, dataLocal);
			
			if (undo)
				{
				UndoManager um = getUndoManager();
				UndoInsertIncludeDocument undoIncludeStart = new UndoInsertIncludeDocument(false, 
					topPosition, dataLocal, includeStart.getProperties(), true);
				um.addUndo(undoIncludeStart);
				}
			part.insertProtectionMark(topPosition, includeStart, dataLocal);
			part.insertProtectionMark(topPosition+1, includeEnd, dataLocal);
			}
		finally
			{
			writeUnlock();
			}
		return 2; 
		}

	/**
	 * Includes a document as region.
	 * 
	 * @param topPosition position to insert the include marks.
	 * @param dataLocal font data to use for marks.
	 * @param properties properties of the included document.
	 */
	int insertIncludeDocument(int topPosition, FontData dataLocal, IncludeStartMark.IncludeProperties properties, boolean undo)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			this.modified();
			IncludeStartMark includeStart = new IncludeStartMark(part, dataLocal, properties);
			IncludeEndMark includeEnd = new IncludeEndMark(part, dataLocal);
			
			if (undo)
				{
				UndoManager um = getUndoManager();
				UndoInsertIncludeDocument undoIncludeStart = new UndoInsertIncludeDocument(false, 
					topPosition, dataLocal, properties, true);
				um.addUndo(undoIncludeStart);
				}
			part.insertProtectionMark(topPosition, includeStart, dataLocal);
			part.insertProtectionMark(topPosition+1, includeEnd, dataLocal);
			}
		finally
			{
			writeUnlock();
			}
		return 2; 
		}

	int insertIncludeDocumentStart(int topPosition, FontData fd, IncludeStartMark.IncludeProperties properties)
		{
		writeLock();
		try
			{
			AbstractDocumentPart part = getPartAtPosition(topPosition);
			if (part == null)
				return 0;
			IncludeStartMark modelStart = new IncludeStartMark(part, fd, properties.getDocumentName(), properties.getDocumentName(), properties.getPassword());
			part.insertProtectionMark(topPosition, modelStart, fd);
			}
		finally
			{
			writeUnlock();
			}
		return 1; 
		}

	private IncludeRegion getLastInclude()
		{
		int size = mIncludedRegions.size();
		return size == 0 ? null : mIncludedRegions.get(size -1);
		}
	
	/**
	 * Marks are paired in the order they are reported. A start fills the last region if that
	 * region is still waiting for its start, and an end fills the last region if it still lacks
	 * its end. Otherwise a new half-open region is appended.
	 */
	void addIncludeMark(IncludeMark mark)
		{
		IncludeRegion last = getLastInclude();
		if (mark instanceof IncludeStartMark)
			{
			IncludeStartMark startMark = (IncludeStartMark) mark; 
			if (last != null && last.getStart() == null)
				last.setStart(startMark);
			else
				mIncludedRegions.add(new IncludeRegion(startMark, null));
			}
		else
			{
			IncludeEndMark endMark = (IncludeEndMark) mark;
			if (last != null && last.getEnd() == null)
				last.setEnd(endMark);
			else
				mIncludedRegions.add(new IncludeRegion(null, endMark));
			}
		}

	/**
	 * Maps each kind of check to the operation that protected regions are asked about; null means
	 * no specific operation.
	 */
	public enum ProtectionCheckType
		{
		edit {@Override AllowedOperation getCheck() { return null; }},
		explain {@Override AllowedOperation getCheck() { return AllowedOperation.EXPLAIN; }},
		editModel {@Override AllowedOperation getCheck() { return null; }},
		attachments {@Override AllowedOperation getCheck() { return AllowedOperation.ATTACHMENTS; }};
		
		abstract AllowedOperation getCheck();
		}
	
	private static class IncludeRegion
		{
		private IncludeStartMark mStart;
		private IncludeEndMark mEnd;
		
		public IncludeRegion(IncludeStartMark start, IncludeEndMark end)
			{
			mStart = start;
			mEnd = end;
			}
		
        boolean isPositionProtected(int position, AllowedOperation op)
			{
			// A region known only by its end mark protects nothing.
			if (mStart == null)
				return false;
			
			int start = mStart.getDocumentOffset();
			// A start at offset 0 also covers position 0. Otherwise the start mark itself lies
			// outside and protection begins after it. Without an end mark the region reaches to
			// the end of the document.
			if (start == 0 || start < position)
				{
				if (mEnd == null)
					return true;
				if (mEnd.getDocumentOffset() >= position)
					return true;
				}
			
			return false;					
			}

		public IncludeStartMark getStart()
			{
			return mStart;
			}
		public void setStart(IncludeStartMark start)
			{
			mStart = start;
			}
		public IncludeEndMark getEnd()
			{
			return mEnd;
			}
		public void setEnd(IncludeEndMark end)
			{
			mEnd = end;
			}
		}
	}
