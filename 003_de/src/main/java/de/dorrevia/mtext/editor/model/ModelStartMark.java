/*
 * Represents the mark that opens a model in the document; it keeps every per-model setting in a
 * nested ModelProperties object and passes its getters and setters through to it. One constructor
 * takes a clone of given properties; the other builds them from a model line, taking the
 * description from a "$dpy=" suffix or, failing that, from the resolved name plus the line's ";"
 * part. getDescription returns an explicitly set description first, then the title, then the
 * stored default. Undoing a deletion re-creates the mark from a properties clone, and removal
 * tells the document unless the parent paragraph is splitting.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ModelStartMark extends ModelMark implements Cloneable
{
	/**
	 * Records which source set the description; any value other than NONE makes getDescription
	 * return the description ahead of the title. The model-line constructor sets DOLLAR_DPY.
	 */
	enum ModelDescriptionSource
	{
		NONE,
		DSC_DPY,
		DOLLAR_DPY
	};
	
	/**
	 * Holds the mutable state of one model; clone copies the error list but shares every other
	 * reference.
	 */
	static class ModelProperties implements Cloneable
	{
		private final String mResolvedModelName;
		private final String mModelLine;
		private boolean mResolveDisabled;
		private boolean mDeleteDisabled = false;
		private boolean mHiddenModel;
		/**
		 * Created on the first addError; null stands for no errors.
		 */
		private ArrayList<ModelError> mErrors;
		private String mDescription;
		private String mTitle;
		private MTextModelSingletonType mSingleton;
		private DocumentName mFullName;
		private ModelDescriptionSource mDescriptionSet = ModelDescriptionSource.NONE;
		private String mIconName;
		private Color mColor;
		/**
		 * Created on the first addStyleName; null stands for no styles.
		 */
		private ArrayList<String> mStyleNames;
		private boolean mImplicitlyInserted = false;
		private MTextModelType mModelType = MTextModelType.NORMAL;
		private boolean mModelHasControls = false;
		
		ModelProperties(String resolvedModelName,String modelLine,String description)
		{
			mResolvedModelName = resolvedModelName;
			mModelLine = modelLine;
			// Even in the constructor, the description is stored as the result of
			// DocumentContentBuilder.parseModelDescription, not as the raw argument.
			setDescription(description);
		}

		public String toString()
		{
			final StringBuffer result = new StringBuffer();
			result.append(mModelLine);
			String crlf = Constants.getSystemLineSeparator();
			
			result.append(crlf);
			result.append("Resolve disabled: ");
			result.append(mResolveDisabled);
			
			result.append(crlf);
			result.append("Hidden: ");
			result.append(mHiddenModel);
			
			result.append("Delete disabled: ");
			result.append(mDeleteDisabled);
			
			result.append(" modelHasControls:"+mModelHasControls);
			result.append(" singleton: "+mSingleton);
			return result.toString();
		}
		
		boolean isHiddenModel() { return mHiddenModel; }
		void setHiddenModel(boolean hiddenModel) { mHiddenModel = hiddenModel; }
		
		boolean isResolveDisabled() 
		{
			return mResolveDisabled;
		}
		
		void setResolveDisabled(boolean resolveDisabled)
		{
			mResolveDisabled = resolveDisabled;
		}
		
		String getDescription()
		{
			return mDescription;
		}
		
		String getTitle() { return mTitle; }
		void setTitle(String title) { mTitle = title; }
		
		MTextModelSingletonType getSingleton()
		{
			// An unset singleton is reported as NONE, so callers never receive null.
			return (mSingleton == null) ? MTextModelSingletonType.NONE : mSingleton;
		}
		
		void setSingleton(MTextModelSingletonType singleton) {  mSingleton = singleton; }
		
		DocumentName getFullName() { return mFullName; }
		
		void setFullname(DocumentName fullName)
		{
			mFullName = fullName;
		}
		
		String getModelLine()
		{
			return mModelLine;
		}
		
		String getResolvedModelName()
		{
			return mResolvedModelName;
		}
		
		boolean isError()
		{
			// A missing list and an empty list both count as no error.
			if(mErrors != null && mErrors.size() > 0)
				return true;
			return false;
		}
		
		int getErrorCount()
		{
			return (mErrors == null) ? 0 : mErrors.size();
		}
		
		ModelError getError(int index)
		{
			// With no list, this throws the same exception type that get on an empty list would
			// throw.
			if(mErrors == null)
				throw(new IndexOutOfBoundsException("Model has no errors"));
			
			return mErrors.get(index);
		}
		
		void addError(ModelError error)
		{
			if(mErrors == null)
				mErrors = new ArrayList<ModelError>();
			
			// contains uses ModelError.equals, so an error equal to one already stored is dropped.
			if(!mErrors.contains(error))
				mErrors.add(error);
		}
		
		void addStyleName(String style)
		{
			if(mStyleNames == null)
				mStyleNames = new ArrayList<String>();
			// Unlike errors, style names are appended without a duplicate check.
			mStyleNames.add(style);
		}
		
		int getStyleNameCount() 
		{
			return (mStyleNames == null) ? 0 : mStyleNames.size();
		}
		
		String getStyleName(int index)
		{
			if(mStyleNames == null)
				throw(new IndexOutOfBoundsException("Model defines no styles."));
			return mStyleNames.get(index);
		}
		
		Iterator<String> getStyleNames()
		{
			// The raw EMPTY_LIST iterator is returned unchecked, so an absent style list still
			// yields an iterator that has no elements.
			return (mStyleNames == null) ? Collections.EMPTY_LIST.iterator() : mStyleNames.iterator();
		}
		
		public Object clone()
		{
			ModelProperties result = null;
			
			// The class implements Cloneable, so super.clone does not throw here; the null return
			// is taken only if it does.
			try { result = (ModelProperties) super.clone(); } 
			catch (CloneNotSupportedException e) { return null; }
			
			// ArrayList.clone is shallow: the clone gets its own list holding the same ModelError
			// objects. mStyleNames is not copied, so the clone and the original share one style
			// list.
			if(mErrors != null)
				result.mErrors = (ArrayList<ModelError>) mErrors.clone();
			
			return result;
		}

		public void setDescription(String description)
		{
			mDescription = DocumentContentBuilder.parseModelDescription(description);
		}
		
		/**
		 * Return color of model or null if no color defined.
		 * @return color of model or null.
		 */
		public Color getColor() { return mColor; }
		void setColor(Color color)
		{
			mColor = color;
		}

		public String getIconName() { return mIconName; }
		void setIconName(String iconName)
		{
			mIconName = iconName;
		}

		ModelDescriptionSource getDescriptionSet()
		{
			return mDescriptionSet;
		}
		
		void setDescriptionSet(ModelDescriptionSource descriptionSet)
		{
			mDescriptionSet = descriptionSet;
		}
		
		public boolean isDeleteDisabled()
		{
			return mDeleteDisabled;
		}
		
		public void setDeleteDisabled(boolean deleteDisabled)
		{
			mDeleteDisabled = deleteDisabled;
		}
		
		boolean isImplicitlyInserted()
		{
			return mImplicitlyInserted;
		}
		
		void setImplicitlyInserted(boolean implicitlyInserted)
		{
			mImplicitlyInserted = implicitlyInserted;
		}
		
		MTextModelType getModelType()
		{
			return mModelType;
		}
		
		void setModelType(MTextModelType modelType)
		{
			mModelType = modelType;
		}
		
		void setModelHasControls(boolean modelHasControls) { mModelHasControls = modelHasControls; }
		boolean getModelHasControls() { return mModelHasControls; }
	}
	
	private final ModelProperties mProperties;
	
	ModelStartMark(AbstractDocumentPart parent,FontData font,ModelProperties properties,ElementPosition requiredPosition)
	{
		super(parent,font,false,requiredPosition);
		// The properties are cloned so that later changes to the caller's object, apart from the
		// shared style list, do not affect this mark.
		mProperties = (ModelProperties) properties.clone();
	}
	
	ModelStartMark(AbstractDocumentPart parent,FontData font,DocumentName fullName,String resolvedModelName,String modelLine,boolean temporary,
		ElementPosition requiredPosition)
	{
		super(parent,font,temporary,requiredPosition);
		// "$dpy=" is five characters long, so dpy+5 is where the text after it starts; for
		// example, "Addr;x=1$dpy=Home" gives "Home".
		int dpy = modelLine.indexOf("$dpy=");
		String description ;
		if(dpy > -1)
			description = modelLine.substring(dpy+5);
		else
		{
			// set description to resolved model name
			description = resolvedModelName;
			
			// add properties from model line
			int idx = modelLine.indexOf(';');
			if(idx > -1)
			{
				// For example, resolved name "pkg.Addr" and line "Addr;x=1" give the description
				// "pkg.Addr;x=1".
				description += modelLine.substring(idx);
			}
		}
		mProperties = new ModelProperties(resolvedModelName,modelLine,description);
		mProperties.setFullname(fullName);
		// Only a "$dpy=" line marks the description as set; otherwise it stays NONE, so a title
		// given later takes precedence.
		if(dpy > -1)
			mProperties.setDescriptionSet(ModelDescriptionSource.DOLLAR_DPY);
	}
	
	public String getDescription()
	{
		// An explicitly set description comes first, then a non-null title, then the default
		// description from the constructor.
		if(!ModelDescriptionSource.NONE.equals(mProperties.getDescriptionSet()))
			return mProperties.getDescription();
		String title = getTitle();
		if(title != null)
			return title;
		return mProperties.getDescription();
	}
	
	public String getTitle() { return mProperties.getTitle(); }
	
	public MTextModelSingletonType getSingleton() { return mProperties.getSingleton(); }
	
	public DocumentName getFullName() { return mProperties.getFullName(); }
	
	public String toString()
	{
		// Prefixes the tag with CRLF and the document offset in parentheses, for example "(12)".
		return "\r\n("+getDocumentOffset()+")"+getTag("m",new String[] {"name"},new String[] {getResolvedModelName()});
	}
	
	public String getModelLine()
	{
		return mProperties.getModelLine();
	}
	
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		// The properties are cloned so that later changes to this mark do not change what the undo
		// step will re-insert.
		return new UndoInsertModelMark(true,position,getFont(),(ModelProperties) mProperties.clone(),isLineContinuation(),requiredPosition());
	}
	
	/**
	 * A start mark opens a protected area and never closes one; isProtectionEnd is false.
	 */
	public boolean isProtectionStart()
	{
		return true;
	}

	public boolean isProtectionEnd()
	{
		return false;
	}
	
	public boolean isVisible()
	{
		// A mark with no parent is invisible; otherwise the document's visibility filter decides
		// by this mark's type.
		if(mParent == null)
			return false;
		Document document = mParent.getDocument();
		VisibilityFilter filter = document.getVisibilityFilter();
		return !filter.isHidden(getType());
	}

	public String getModelName()
	{
		String modelLine = getModelLine();
		int pos = modelLine.indexOf(';');
		// The name is the text before the first ';', for example "Addr" from "Addr;x=1", or the
		// whole line when there is none.
		return (pos > -1) ? modelLine.substring(0,pos) : modelLine;
	}
	
	public String getResolvedModelName()
	{
		return mProperties.getResolvedModelName();
	}

	
	public void beforeRemoval()
	{
		if(mParent instanceof Paragraph)
		{
			Paragraph paragraph = (Paragraph) mParent;
			// While the parent paragraph is splitting, no modelRemoved notice is sent to the
			// document.
			if(paragraph.isSplitting())
				return;
		}
		mParent.getDocument().modelRemoved(this);
	}
	
	public boolean isResolveDisabled()
	{
		// Resolving counts as disabled when any of these holds, so setResolveDisabled(false) alone
		// does not enable it while the model has errors, was inserted implicitly or cannot be
		// deleted.
		if(mProperties.isResolveDisabled() || isError() || isImplicitlyInserted() || isDeleteDisabled())
			return true;
		
		return false;
	}
	
	void setResolveDisabled(boolean resolveDisabled)
	{
		mProperties.setResolveDisabled(resolveDisabled);
	}
	
	public boolean isDeleteDisabled()
	{
		return mProperties.isDeleteDisabled();
	}
	
	void setDeleteDisabled(boolean deleteDisabled)
	{
		mProperties.setDeleteDisabled(deleteDisabled);
	}
	
	public boolean isError()
	{
		return mProperties.isError();
	}
	
	public int getErrorCount()
	{
		return mProperties.getErrorCount();
	}
	
	public ModelError getError(int index)
	{
		return mProperties.getError(index);
	}
	
	void addError(ModelError error)
	{
		mProperties.addError(error);
	}
	
	void addStyleName(String styleName)
	{
		mProperties.addStyleName(styleName);
		
	}
	
	int getStyleNameCount() 
	{
		return mProperties.getStyleNameCount();
	}
	
	String getStyleName(int index)
	{
		return mProperties.getStyleName(index);
	}

	Iterator<String> getStyleNames()
	{
		return mProperties.getStyleNames();
	}

	public boolean isHiddenModel()
	{
		return mProperties.isHiddenModel();
	}
	
	void setHiddenModel(boolean hiddenModel)
	{
		mProperties.setHiddenModel(hiddenModel);
	}
	
	public boolean isImplicitlyInserted()
	{
		return mProperties.isImplicitlyInserted();
	}
	
	public void setImplicitlyInserted(boolean implicitlyInserted)
	{
		mProperties.setImplicitlyInserted(implicitlyInserted);
	}
	
	void setDescription(String value,ModelDescriptionSource source)
	{
		// The value is parsed by ModelProperties.setDescription before the source is recorded; any
		// source other than NONE lets it override the title.
		mProperties.setDescription(value);
		mProperties.setDescriptionSet(source);
	}
	
	void setTitle(String value)
	{
		mProperties.setTitle(value);
	}
		
	void setSingleton(MTextModelSingletonType value)
	{
		mProperties.setSingleton(value);
	}
	
	void setModelHasControls(boolean value) { mProperties.setModelHasControls(value); }
	public boolean getModelHasControls() { return mProperties.getModelHasControls(); }
	
	/**
	 * Return color of model or null if no color defined.
	 * @return color of model or null.
	 */
	public Color getColor() { return mProperties.getColor(); }
	void setColor(Color color)
	{
		mProperties.setColor(color);
	}

	public String getIconName() { return mProperties.getIconName(); }
	void setIconName(String iconName)
	{
		mProperties.setIconName(iconName);
	}

	ModelDescriptionSource getDescriptionSet()
	{
		return mProperties.getDescriptionSet();
	}
	
	public MTextModelType getModelType()
	{
		return mProperties.getModelType();
	}
	
	void setModelType(MTextModelType value)
	{
		mProperties.setModelType(value);
	}
	
	public String toMTextString()
	{
		// Returns the raw model line, not the resolved model name.
		return getModelLine();
	}
}
