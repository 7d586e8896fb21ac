package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Root of the element tree: it has no parent, starts at offset 0, and its children are the
 * document parts.
 */
public class Document extends AbstractDocumentElement implements Element, IParagraphStyleProvider,
																 BitmapImageData.InlineBarcodeResolver
{

	private ArrayList mSections = new ArrayList();

	private CommandList mCommands;

	private final ArrayList<ProtectionRegion> mProtectedRegions = new ArrayList<ProtectionRegion>();

	private final ArrayList<IncludeRegion> mIncludedRegions = new ArrayList<IncludeRegion>();
	
	private final ModelList mModels;

	private DocumentName mDocumentName;

	/**
	 * While set, section lookups by position are answered by this instance instead of the
	 * document's own children.
	 */
	private transient AbstractDocumentSection mLoadedHeaderInstance;

	/**
	 * Holds the instances replaced by note instances, restored in last-in, first-out order.
	 */
	private Stack<AbstractDocumentSection> mLoadedHeaderInstanceStack = new Stack<AbstractDocumentSection>();

	private final transient boolean mInsertCommands;

	private final transient boolean mSingleThread;

	private transient CommandFactory mCommandFactory;

	private FolderName mBase;

	private final ParagraphStyleManager mStyles = new ParagraphStyleManager();

	private ArrayList<String> mFragments;

	/**
	 * Walks children from last to first, taking each child's start as the running end minus its
	 * length. A child covers [start, end). For example, with end 30 and a last child of length 10,
	 * positions 20 to 29 match. While a header instance is loading, the lookup goes into that
	 * instance instead.
	 */
	public DocumentSection getSectionAtPosition(int position)
	{
		readLock();
		try
		{
			if (isLoadingHeaderInstance())
			{
				return mLoadedHeaderInstance.getSectionAtPosition(position);
			}

			int end = getEndOffset();
			int size = getChildCount();
			for (int i = size - 1; i >= 0; i--)
			{
				AbstractDocumentPart part = (AbstractDocumentPart) getChild(i);
				int length = part.getLength();
				int start = end - length;

				if (start <= position && end > position)
				{
					// A matching child that is not a DocumentSection gives null rather than
					// continuing the search.
					return part instanceof DocumentSection ? (DocumentSection) part : null;
				}

				end = start;
			}

			return null;
		}
		finally
		{
			readUnlock();
		}
	}
	
	/**
	 * Extends from the section at position over the following DocumentSections and stops before
	 * the next one that sets its own page number start. Returns the last offset of the last
	 * section kept, or getLength() - 1 when no section is kept.
	 */
	public int getLogicalDocumentEnd(int position)
	{
		DocumentSection section = getSectionAtPosition(position);
		int index = -1;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (section == getChild(i))
			{
				index = i;
				break;
			}
		}
		for (int i = index + 1; i < getChildCount(); i++)
		{
			AbstractDocumentSection kid = getSection(i);
			if (kid instanceof DocumentSection)
			{
				DocumentSection ds = (DocumentSection) kid;
				if (ds.isPageNumberStartSet())
				{
					break;
				}
				section = ds;
			}
		}
		return section == null ? (getLength() - 1) : section.getEndOffset() - 1;
	}
	
	/**
	 * Searches from the section at position backwards, including itself, for the nearest explicit
	 * page number start. Defaults to 1, also when position lies in no section.
	 */
	public int getPageNumberStart(int position)
	{
		DocumentSection section = getSectionAtPosition(position);
		int index = -1;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (section == getChild(i))
			{
				index = i;
				break;
			}
		}
		if (index > -1)
		{
			for (int i = index; i >= 0; i--)
			{
				AbstractDocumentSection kid = getSection(i);
				if (kid instanceof DocumentSection)
				{
					DocumentSection ds = (DocumentSection) kid;
					if (ds.isPageNumberStartSet())
					{
						return ds.getPageNumberStart();
					}
					section = ds;
				}
			}
		}
		else
		{
			return 1;
		}
		return 1;
	}
	
	/**
	 * Physical-document singletons are always collected. Logical-document ones count only when the
	 * model starts in the same logical document as position.
	 */
	public HashSet<DocumentName> getSingletons(int position)
	{
		List<ModelStartMark> modelsInDocument = getModels();
		HashSet<DocumentName> singletons = new HashSet<DocumentName>();
		MTextModelSingletonType singletonType;
		for (ModelStartMark modelStartMark : modelsInDocument)
		{
			singletonType = modelStartMark.getSingleton();
			if (MTextModelSingletonType.PHYSICALDOCUMENT.equals(singletonType))
			{
				singletons.add(modelStartMark.getFullName());
			}
			if (MTextModelSingletonType.LOGICALDOCUMENT.equals(singletonType))
			{
				DocumentSection modelStartLogicalDocumentSection =
					getLogicalDocumentSection(modelStartMark.getDocumentOffset());
				DocumentSection currentLogicalDocumentSection = getLogicalDocumentSection(position);
				if (modelStartLogicalDocumentSection == currentLogicalDocumentSection)
				{
					singletons.add(modelStartMark.getFullName());
				}
			}
		}
		return singletons;		
	}
	
	/**
	 * Returns the section at position itself when no section at or before it sets a page number
	 * start.
	 */
	private DocumentSection getLogicalDocumentSection(int position)
	{
		DocumentSection section = getSectionAtPosition(position);
		DocumentSection lds = section;
		int index = -1;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (section == getChild(i))
			{
				index = i;
				break;
			}
		}
		if (index > -1)
		{
			for (int i = index; i >= 0; i--)
			{
				AbstractDocumentSection kid = getSection(i);
				if (kid instanceof DocumentSection)
				{
					DocumentSection ds = (DocumentSection) kid;
					if (ds.isPageNumberStartSet())
					{
						lds = ds;
					}
					section = ds;
				}
			}
			return lds;
		}
		else
		{
			return lds;
		}
	}

	/**
	 * Under the write lock, finds the section at position, creates a page header or footer
	 * instance there, and makes it the loaded instance. Section lookups then go into that instance
	 * until endLoadHeaderInstance. Returns null, changing nothing, when position lies in no
	 * DocumentSection.
	 */
	DocumentSection insertAbstractPageHeaderInstance(int position, boolean header)
	{
		writeLock();
		try
		{
			AbstractPageHeaderInstance instance = null;
			AbstractDocumentPart part = getSectionAtPosition(position);
			if (part == null)
			{
				return null;
			}

			if (header)
			{
				instance = part.insertPageHeaderInstance(position);
			}
			else
			{
				instance = part.insertPageFooterInstance(position);
			}

			// The instance is replaced without being pushed, so after endLoadHeaderInstance the
			// previous loaded instance comes back only if a note instance pushed it.
			mLoadedHeaderInstance = instance;

			DocumentSection section =
				new DocumentSection(this, instance, instance.getElementFont());

			// The instance's first section copies orientation and both page size overrides from
			// the enclosing section, so the header lays out on the same page geometry.
			section.setLandscape(((DocumentSection) part).getLandscape());
			section.setCurrentPhysicalPageHeightOverride(((DocumentSection) part).getCurrentPhysicalPageHeightOverride());
			section.setCurrentPhysicalPageWidthOverride(((DocumentSection) part).getCurrentPhysicalPageWidthOverride());

			instance.addSection(0, section);

			return instance;
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Pops the instance saved by insertNoteInstance, or clears it when the stack is empty. The
	 * cached length is reset on every call.
	 */
	public void endLoadHeaderInstance(boolean needEvaluateCommandsAfter)
	{
		mLoadedHeaderInstance = mLoadedHeaderInstanceStack.isEmpty() ?
			null : mLoadedHeaderInstanceStack.pop();
		if (needEvaluateCommandsAfter)
		{
			mCommands.evaluateCommnadsResetAfterHeader();
		}
		resetCachedLength();
	}

	PageHeaderInstance insertPageHeaderInstance(int position)
	{
		return (PageHeaderInstance) insertAbstractPageHeaderInstance(position, true);
	}

	PageFooterInstance insertPageFooterInstance(int position)
	{
		return (PageFooterInstance) insertAbstractPageHeaderInstance(position, false);
	}

	WatermarkInstance insertWatermarkInstance(int position)
	{
		writeLock();
		try
		{
			WatermarkInstance instance = null;
			AbstractDocumentPart part = getSectionAtPosition(position);
			if (part == null)
			{
				return instance;
			}

			instance = part.insertWatermarkInstance(position);

			mLoadedHeaderInstance = instance;

			DocumentSection section =
				new DocumentSection(this, instance, instance.getElementFont());

			section.setLandscape(((DocumentSection) part).getLandscape());

			instance.addSection(0, section);

			return instance;
		}
		finally
		{
			writeUnlock();
		}
	}

	NoteInstance insertNoteInstance(int position, int columnNr, Note note)
	{
		writeLock();
		try
		{
			DocumentSection part = getSectionAtPosition(position);
			if (part == null)
			{
				return null;
			}

			NoteInstance instance =
				new NoteInstance(this, part, part.getFont(), position, note);

			// The current instance is pushed before the note replaces it, so endLoadHeaderInstance
			// restores the header or footer the note was inserted from.
			mLoadedHeaderInstanceStack.push(mLoadedHeaderInstance);
			mLoadedHeaderInstance = instance;

			getNoteManager().addNoteInstance(getPageNumberProvider().getPageNumber(),
				columnNr, note.getId(), instance);
			return instance;
		}
		finally
		{
			writeUnlock();
		}
	}

	AbstractTableHeaderFooterInstance insertTableHeaderFooterInstance(int position,
																	  boolean header)
	{
		writeLock();
		try
		{
			AbstractTableHeaderFooterInstance instance = null;
			AbstractDocumentPart part = getTableAtPosition(position);
			if (part == null)
			{
				return null;
			}

			if (header)
			{
				instance = part.insertTableHeaderInstance(position);
			}
			else
			{
				instance = part.insertTableFooterInstance(position);
			}

			mLoadedHeaderInstance = instance;
			
			return instance;
		}
		finally
		{
			writeUnlock();
		}
	}

	private static class IncludeRegion
	{
		private IncludeStartMark mStart;
		private IncludeEndMark mEnd;
		
		public IncludeRegion(IncludeStartMark start, IncludeEndMark end)
		{
			super();
			mStart = start;
			mEnd = end;
		}

		/**
		 * A position is inside when start < position <= end, so the start mark's own offset is
		 * outside. For example, start 10 and end 20 give 11 to 20. A start at offset 0 also covers
		 * position 0. A missing end extends to the end of the document, and a missing start means
		 * nothing is covered. The operation is not consulted here.
		 */
		boolean isPositionProtected(int position, AllowedOperation op)
		{
			if (mStart == null)
			{
				return false;
			}

			int start = mStart.getDocumentOffset();
			if (start != 0 && start >= position)
			{
				return false;
			}

			if (mEnd == null)
			{
				return true;
			}

			if (mEnd.getDocumentOffset() >= position)
			{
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
	
	private static class ProtectionRegion
	{
		private ProtectionMarkStart mStart;
		private ProtectionMarkEnd mEnd;
		private boolean mAtDocumentStart;

		ProtectionRegion(ProtectionMarkStart start)
		{
			mStart = start;
		}

		/**
		 * Same range rule as include regions, but an operation the start mark allows is never
		 * protected. A region flagged at document start counts from offset 0.
		 */
		boolean isPositionProtected(int position, AllowedOperation op)
		{
			if (mStart == null)
			{
				return false;
			}

			if (op != null && mStart.isAllowed(op))
			{
				return false;
			}

			int start = isAtDocumentStart() ? 0 : mStart.getDocumentOffset();
			if (start != 0 && start >= position)
			{
				return false;
			}

			if (mEnd == null)
			{
				return true;
			}

			if (mEnd.getDocumentOffset() >= position)
			{
				return true;
			}

			return false;
		}

		ProtectionMarkEnd getEnd()
		{
			return mEnd;
		}

		void setEnd(ProtectionMarkEnd end)
		{
			mEnd = end;
		}

		ProtectionMarkStart getStart()
		{
			return mStart;
		}

		void setStart(ProtectionMarkStart start)
		{
			mStart = start;
		}

		/**
		 * An open region reports Integer.MAX_VALUE as its end.
		 */
		Point getRegion()
		{
			if (mStart == null)
			{
				return null;
			}

			return new Point(mStart.getDocumentOffset(),
				(mEnd == null ? Integer.MAX_VALUE : mEnd.getDocumentOffset()));
		}

		void setAtDocumentStart(boolean value)
		{
			mAtDocumentStart = true;
		}

		boolean isAtDocumentStart()
		{
			return mAtDocumentStart;
		}
	}

	/**
	 * Only the first region can be moved to the document start. The text before its start mark is
	 * given the font information below so it falls under the same protection.
	 */
	void markProtectionAtDocumentStart()
	{
		if (mProtectedRegions.size() > 0)
		{
			ProtectionRegion region = mProtectedRegions.get(0);
			if (!region.isAtDocumentStart())
			{
				region.setAtDocumentStart(true);
				ProtectionMarkStart start = region.getStart();
				if (start != null)
				{
					int to = start.getDocumentOffset();
					if (to > 0)
					{
						setFontAt(0, to, new FontInformation(null, null, null, 0.0, null, null,
							16), 16, false);
					}
				}
			}
		}
	}

	ProtectionMarkStart getDocumentProtectionMark()
	{
		if (mProtectedRegions.size() > 0)
		{
			ProtectionRegion region = mProtectedRegions.get(0);
			if (region.isAtDocumentStart())
			{
				return region.getStart();
			}
		}
		return null;
	}

	/**
	 * A start mark completes the latest region that has only an end lying after it, otherwise it
	 * opens a new region. An end mark closes the latest open region whose start lies before it,
	 * otherwise it is kept as a region without a start, which protects nothing.
	 */
	void addProtectionMark(ProtectionMark protectionMark)
	{
		if (protectionMark.isProtectionStart())
		{
			int count = mProtectedRegions.size();
			for (int i = count - 1; i >= 0; i--)
			{
				ProtectionRegion region = mProtectedRegions.get(i);
				ProtectionMarkEnd regionEnd = region.getEnd();

				if (region.getStart() == null && regionEnd != null &&
					regionEnd.getDocumentOffset() > protectionMark.getDocumentOffset())
				{
					region.setStart((ProtectionMarkStart) protectionMark);
					return;
				}
			}
			ProtectionRegion region = new ProtectionRegion((ProtectionMarkStart) protectionMark);
			mProtectedRegions.add(region);
			// For the first region only, a model directly before the mark that must be in FIRST
			// position makes the region count from the document start. Offsets of 0 or 1 skip this
			// check.
			if (count == 0)
			{
				int ofs = protectionMark.getDocumentOffset();
				if (ofs > 1)
				{
					ModelRange model = getModelAt(ofs - 2);
					if (model != null && ElementPosition.FIRST.equals(model.getRequiredPosition()))
					{
						region.setAtDocumentStart(true);
					}
					return;
				}
			}
		}
		else
		{
			int count = mProtectedRegions.size();
			for (int i = count - 1; i >= 0; i--)
			{
				ProtectionRegion region = mProtectedRegions.get(i);
				ProtectionMarkStart regionStart = region.getStart();

				if (region.getEnd() == null && regionStart != null &&
					regionStart.getDocumentOffset() < protectionMark.getDocumentOffset())
				{
					region.setEnd((ProtectionMarkEnd) protectionMark);
					return;
				}
			}

			ProtectionRegion newRegion = new ProtectionRegion(null);
			newRegion.setEnd((ProtectionMarkEnd) protectionMark);

			mProtectedRegions.add(newRegion);
		}
	}

	/**
	 * Marks are matched by identity, and only the first matching region is changed. The region is
	 * dropped once neither mark is left.
	 */
	void removeProtectionMark(ProtectionMark protectionMark)
	{
		int count = mProtectedRegions.size();
		for (int i = 0; i < count; i++)
		{
			ProtectionRegion region = mProtectedRegions.get(i);
			if (region.getStart() == protectionMark)
			{
				region.setStart(null);
				if (region.getEnd() == null)
				{
					mProtectedRegions.remove(i);
				}
				return;
			}

			if (region.getEnd() == protectionMark)
			{
				region.setEnd(null);
				if (region.getStart() == null)
				{
					mProtectedRegions.remove(i);
				}
				return;
			}
		}
	}
	
	void removeIncludeMark(ProtectionMark protectionMark)
	{
		int count = mIncludedRegions.size();
		for (int i = 0; i < count; i++)
		{
			IncludeRegion region = mIncludedRegions.get(i);
			if (region.getStart() == protectionMark)
			{
				region.setStart(null);
				if (region.getEnd() == null)
				{
					mIncludedRegions.remove(i);
				}
				return;
			}

			if (region.getEnd() == protectionMark)
			{
				region.setEnd(null);
				if (region.getStart() == null)
				{
					mIncludedRegions.remove(i);
				}
				return;
			}
		}
	}

	@Override
	public Document getDocument()
	{
		return this;
	}

	@Override
	public AbstractDocumentElement getParentElement()
	{
		return null;
	}

	@Override
	public int getStartOffset()
	{
		return 0;
	}

	@Override
	protected List getChildren()
	{
		return mSections;
	}

	public void debugDocumentContent()
	{
		if (!Debug.isTraceEnabled())
		{
			return;
		}

		ModelVisitor visitor = new ModelVisitor() {

			@Override
			public ModelVisitorResult handleDocumentEnd(Document element,
														ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("</d>", 5);
				Debug.message(Document.this.mModels.toString(), 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleDocumentSectionEnd(DocumentSection element,
															   ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("</s>", 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleDocumentSectionStart(DocumentSection element)
				throws ModelVisitorException
			{
				element.debugDocumentContent(5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleDocumentStart(Document element)
				throws ModelVisitorException
			{
				Debug.message("<d>", 5);
				Debug.message("<Styles>", 5);
				Iterator<ParagraphStyle> styles = Document.this.getStyles();
				while (styles.hasNext())
				{
					ParagraphStyle next = styles.next();
					next.debugDocumentContent(5);
				}
				Debug.message("</Styles>", 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleImageEnd(Image element, ModelVisitorResult res)
				throws ModelVisitorException
			{
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleImageStart(Image element)
				throws ModelVisitorException
			{
				Debug.message(element.toString(), 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleParagraphEnd(Paragraph element,
														 ModelVisitorResult res)
				throws ModelVisitorException
			{
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleParagraphStart(Paragraph element)
				throws ModelVisitorException
			{
				element.debugDocumentContent(5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableCellEnd(TableCell element,
														 ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("<tc/>", 5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableCellStart(TableCell element)
				throws ModelVisitorException
			{
				Debug.message("<tc>", 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableEnd(Table element, ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("<t/>", 5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableRowEnd(TableRow element,
														ModelVisitorResult res)
				throws ModelVisitorException
			{
				Debug.message("<tr/>", 5);

				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableRowStart(TableRow element)
				throws ModelVisitorException
			{
				Debug.message("<tr>", 5);
				return ModelVisitorResult.CONTINUE;
			}

			@Override
			public ModelVisitorResult handleTableStart(Table element)
				throws ModelVisitorException
			{
				Debug.message("<t>", 5);
				return ModelVisitorResult.CONTINUE;
			}
		};

		readLock();
		try
		{
			visit(visitor);
		}
		catch (ModelVisitorException e)
		{
			Debug.message(e.toString(), 2);
		}
		finally
		{
			readUnlock();
		}
	}

	/**
	 * The last entry indexes the document's children, and earlier entries descend one level each.
	 * For example, [2, 0, 3] is child 3, then its child 0, then that one's child 2. An
	 * out-of-range index stops the descent and returns the deepest element reached.
	 */
	Element getElementAt(IntArray treePosition)
	{
		int treeDepth = treePosition.size() - 1;
		Element result = getChild(treePosition.get(treeDepth));
		for (int i = treeDepth - 1; i >= 0; i--)
		{
			int idx = treePosition.get(i);
			if (idx > -1 && idx < result.getChildCount())
			{
				result = result.getChild(idx);
			}
			else
			{
				break;
			}
		}
		return result;
	}

	public boolean isInsertCommands()
	{
		return mInsertCommands;
	}

	boolean isSingleThread()
	{
		return mSingleThread;
	}

	/**
	 * Returns 1 only when isInsertCommands is set, 0 otherwise.
	 */
	public int insertLocalVariableValue(int position, FontData fontData,
										VariableName variable,
										String value,
										boolean defaultLocalVariable)
	{
		mCommandFactory.createLocalVariable(position, fontData, variable,
			value, defaultLocalVariable);
		return isInsertCommands() ? 1 : 0;
	}
	
	/**
	 * Without an explicit base, the folder of the document name is used.
	 */
	public FolderName getBase()
	{
		if (mBase == null)
		{
			return mDocumentName.getFolderName();
		}
		return mBase;
	}

	public void setBase(FolderName baseFolderName)
	{
		mBase = baseFolderName;
		wrapBitmapResolver();
	}

	/**
	 * Fragments are applied to the current base, or to the document folder when none is set.
	 * Either way the base is set afterwards, so isBaseSet returns true.
	 */
	public void setFragments(ArrayList<String> fragments)
	{
		mFragments = fragments;
		if (mBase != null)
		{
			mBase = mBase.getWithFragments(fragments);
		}
		else
		{
			mBase = mDocumentName.getFolderName().getWithFragments(fragments);
		}
	}
	
	public ArrayList<String> getFragments()
	{
		return mFragments;
	}

	public boolean isBaseSet()
	{
		if (mBase != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * An evaluation failure yields an empty string instead of an exception.
	 */
	public String getVariable90Value()
	{
		writeLock();
		try
		{
			return mCommands.valueOf(VariableName.newVariableName("*90", ""), 0, null);
		}
		catch (FieldEvaluationException e)
		{
			return "";
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * A null map is ignored. Each key is passed on as its toString form.
	 */
	public void setPrintParams(MultiProperties value)
	{
		if (value == null)
		{
			return;
		}
		readLock();
		try
		{
			for (Object key : value.keySet())
			{
				String keyString = key.toString();
				mCommands.setSystemFieldValue(keyString, value.getProperty(keyString));
			}
		}
		finally
		{
			readUnlock();
		}
	}
	
	public void setVariable90Value(String value)
	{

		// A null value is stored as an empty string.
		if (value == null)
		{
			value = "";
		}
		readLock();
		try
		{
			mCommands.setSystemFieldValue("*90", value);
		}
		finally
		{
			readUnlock();
		}
	}

	@Override
	public ParagraphStyle getStyle(String name)
	{
		readLock();
		try
		{
			return mStyles.getStyle(name);
		}
		finally
		{
			readUnlock();
		}
	}

	/**
	 * User-defined styles are always included. Styles declared by a model count only when defined
	 * before position, or when defined at offset 0 and the model starts before position. The set
	 * removes duplicates, and the returned iterator does not depend on the lock.
	 */
	public Iterator<String> getDefinedStyleNames(int position)
	{
		readLock();
		try
		{
			Iterator<ParagraphStyle> styles = mStyles.getStyles();
			HashSet<String> result = new HashSet<String>();
			ParagraphStyle next;
			while (styles.hasNext())
			{
				next = styles.next();
				if (!next.isModelGenerated() && !next.isBuiltIn() && !next.isAutomatic())
				{
					result.add(next.getName());
				}
			}

			Iterator<ModelMarkInfo> models = mModels.iterator();
			while (models.hasNext())
			{
				ModelMarkInfo model = models.next();
				ModelStartMark modelStart = model.getModelStart();
				int styleCnt = modelStart.getStyleNameCount();
				for (int j = 0; j < styleCnt; j++)
				{
					String styleName = modelStart.getStyleName(j);
					ParagraphStyle paragraphStyle = getStyle(styleName);
					if ((paragraphStyle.getPosition() == 0 &&
						 model.getStartOffset() < position) ||
						paragraphStyle.getPosition() < position
					)
					{
						result.add(styleName);
					}
				}
			}

			return result.iterator();
		}
		finally
		{
			readUnlock();
		}
	}

	/**
	 * Defines the style with the flag false and 0, the same as the longer overload would with
	 * those values.
	 */
	public ParagraphStyle defineStyle(ParagraphStyle parent, String name)
		throws ParagraphStyleManager.ParagraphStyleAlreadyExists
	{
		return defineStyle(parent, name, false, 0);
	}

}
