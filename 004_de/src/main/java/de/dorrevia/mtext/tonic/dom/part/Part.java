/*
 * Defines an abstract DOM element that carries a style collection, data node definitions,
 * modification rights, a UI contribution, insertion point rules, a localized title and
 * description, and switch/case scripts. A nested Builder fills these fields on a built instance,
 * and an undelete helper copies them back from a deleted element. Every change to the document
 * goes through an undoable operation. Data definition operations find the part that owns a
 * definition, rebuild its definition tree from the deepest level up, swap the new root definition
 * in at the old index, and then update the data nodes of the affected part instances. A rename
 * also walks the subtree with a visitor that rewrites expressions, and permission checks climb the
 * ancestor chain.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemLists;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.ReplaceParamDef;
import de.dorrevia.mtext.tonic.dom.operation.data.TrackedOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IsDataContentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleRefResolverImpl;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.FreetextResourceInfoProvider;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The part class.
 */
public abstract class Part<P extends Element, C extends Element, E extends Part> extends PartSelectorChild<P, C, E>
	implements ContextSource
{
	/**
	 * UI contribution of the part. The Builder's setElement shares it by reference, while copyFrom
	 * builds a new instance from its guide and input areas. ChangeUIContributionOperation and
	 * InsertUIContributionOperation write this field directly.
	 */
	protected UIContribution mUIContribution;
	
	// Part .............................................................................................................
	
	/**
	 * Undelete implementation for parts.
	 */
	protected static abstract class PartUndeleteImpl<T extends Part, B extends Part.Builder> 
		extends PartSelectorChild.PartSelectorChildUndeleteImpl<T, B>
	{
		protected PartUndeleteImpl(T element, Element parent)
		{
			super(element, parent);
		}

		/**
		 * Copies the part-level state of the deleted element into the builder, after the
		 * superclass has copied its own state. The UI contribution, rights, style, hidden flag,
		 * switch, case and editor URI are set by reference. Data definitions are then appended one
		 * at a time.
		 */
		protected void initializeBuilder(T element, B builder)
		{
			super.initializeBuilder(element, builder);

			builder.setUIContribution(element.getUIContribution());
			// style
			builder.setModificationRights(element.getModificationRights());
			builder.setStyle(element.getStyle());
			builder.setDataDefsHidden(element.mDataDefsHidden);
			builder.setSwitch(element.getSwitch());
			builder.setCase(element.getCase());
			builder.setEditorResolvedUri(element.getEditorResolvedUri());
			
			// Reads the raw definition list rather than getDataDefinition(), so definitions hidden
			// by mDataDefsHidden are restored as well. A null list simply adds nothing.
			ItemList dataDefinition = element.getSerializedDataDefinition();
			if (dataDefinition != null)
			{
				for (Iterator iterator = dataDefinition.iterator(); iterator.hasNext();)
				{
					AbstractDataNodeDef dataNodeDef = (AbstractDataNodeDef) iterator.next();
					builder.addDataDefinition(dataNodeDef);
				}
			}
		}
		
		/**
		 * Before the superclass step runs, a non-null definition list on the built instance is
		 * replaced by a new empty DefaultItemList. Definitions added afterwards therefore do not
		 * pile onto the entries of an earlier build. A null list stays null.
		 */
		@Override
		protected void reinitializeBuilder(T element, B builder)
		{
			T part = (T) builder.getBuiltInstance();
			if (part.mDataDefs != null)
			{
				part.mDataDefs = new DefaultItemList<AbstractDataNodeDef>();
			}
			super.reinitializeBuilder(element, builder);
		}

	}

	// Filterregeln für die dataDef abzufragen, einer DataNodeDef oder ParamDef
	public static enum DataDefFilterType{PARAM, LOCAL_DATA_NODE}
	
	/**
	 * Abstract builder base class for elements.
	 */
	public static abstract class Builder<T extends Part, B extends Builder, P extends Element> 
		extends PartSelectorChild.Builder<T, B, P>
	{
		protected Builder(P parent)
		{
			super(parent);
		}

		@Override
		public B setElement(T element)
		{
			// Copies every part field from the given element by reference. The only exception is
			// the definition list, which setDataDefinition copies into a new list. The raw Builder
			// cast is needed because setTitle and setDescription return Builder rather than B.
			return (B) ((Builder) super.setElement(element))
				.setUIContribution(element.mUIContribution)
				.setStyle(element.mStyle)
				.setDataDefinition(element.mDataDefs)
				.setModificationRights(element.mModificationRights)
				.setDataDefsHidden(element.mDataDefsHidden)
				.setResolvedUri(element.mResolvedUri)
				.setInsertionPointRules(element.mInsertionPointRules)
				.setTitle(element.mTitle)
				.setDescription(element.mDescription)
				.setSwitch(element.mSwitch)
				.setCase(element.mCase)
				.setEditorResolvedUri(element.mEditorResolvedUri)
				;
		}

		public B setUIContribution(UIContribution uIContribution)
		{
			getBuiltInstance().mUIContribution = uIContribution;
			return (B) this;
		}
		
		/**
		 * Appends to the built instance's list. If the current list is not a DefaultItemList (for
		 * example null or a shared empty list), it is first replaced by a new DefaultItemList,
		 * which drops its previous contents. No duplicate check happens here.
		 */
		public B addDataDefinition(AbstractDataNodeDef nodeDef)
		{
			if (!(getBuiltInstance().mDataDefs instanceof DefaultItemList))
				getBuiltInstance().mDataDefs = new DefaultItemList<AbstractDataNodeDef>();
			((DefaultItemList) getBuiltInstance().mDataDefs).add(nodeDef);
			return (B) this;
		}

		/**
		 * Serialization entry point for definitions; it behaves exactly like addDataDefinition.
		 */
		public B addSerializedDataDefinition(AbstractDataNodeDef nodeDef)
		{
			return addDataDefinition(nodeDef);
		}

		/**
		 * Always starts from a new list and copies each entry across, so later edits on the
		 * builder never touch the argument list. The argument must not be null because it is
		 * iterated.
		 */
		public B setDataDefinition(ItemList<AbstractDataNodeDef> definition)
		{
			getBuiltInstance().mDataDefs = new DefaultItemList<AbstractDataNodeDef>();
			for (AbstractDataNodeDef def : definition)
			{
				addDataDefinition(def);
			}
			return (B) this;
		}
		
		/**
		 * A non-empty value makes isDynamicPart() return true on the built part.
		 */
		public B setResolvedUri(String resolvedUri)
		{
			getBuiltInstance().mResolvedUri = resolvedUri;
			return (B) this;
		}

		/**
		 * Stored separately from mResolvedUri. It is the value serialized under the attribute name
		 * "resolvedUri" through getEditorResolvedUri.
		 */
		public B setEditorResolvedUri(String editorResolvedUri)
		{
			getBuiltInstance().mEditorResolvedUri = editorResolvedUri;
			return (B) this;
		}

		public B setStyle(StyleCollection style)
		{
			getBuiltInstance().mStyle = style;
			return (B) this;
		}
		
		public B setModificationRights(ModificationRights rights)
		{
			getBuiltInstance().mModificationRights = rights;
			return (B) this;
		}
		
		/**
		 * When true, getDataDefinition() stops returning the full list; see
		 * getDataDefinition(int).
		 */
		public B setDataDefsHidden(boolean hidden)
		{
			getBuiltInstance().mDataDefsHidden = hidden;
			return (B) this;
		}
		
		/**
		 * A resource name. A non-empty value makes the part an insertion point for isAllowed,
		 * getValidInsertionPoint and getFreetextInsertionBooleanValue.
		 */
		public B setInsertionPointRules(String url)
		{
			getBuiltInstance().mInsertionPointRules = url;
			return (B) this;
		}
		
		/**
		 * Returns the raw Builder type rather than B, so a chain continuing after this call loses
		 * the concrete builder type. setElement casts its result back to B for that reason.
		 */
		public Builder setTitle(Localizable title)
		{
			getBuiltInstance().mTitle = title;
			return this;
		}
		
		public Builder setDescription(Localizable description)
		{
			getBuiltInstance().mDescription = description;
			return this;
		}

		/**
		 * Switch script. getRelatedSwitchPart pairs a part with a non-empty switch with a sibling
		 * whose case is "else".
		 */
		public B setSwitch(Script _switch)
		{
			getBuiltInstance().mSwitch = _switch;
			return (B) this;
		}


		public B setCase(Script _case)
		{
			getBuiltInstance().mCase = _case;
			return (B) this;
		}

		/**
		 * Unlike setElement, this produces independent copies. Title and description are rebuilt
		 * from value and translations, the UI contribution and rights are rebuilt from their
		 * parts, and the style is cloned. Data definitions are deliberately not copied.
		 */
		public B copyFrom(T instanceToCopy)
		{
			super.copyFrom(instanceToCopy);
			
			if (instanceToCopy.mTitle != null)
				getBuiltInstance().mTitle = new Localizable(instanceToCopy.mTitle.getValue(), instanceToCopy.mTitle.getTranslations());
			if (instanceToCopy.mDescription != null)
				getBuiltInstance().mDescription = new Localizable(instanceToCopy.mDescription.getValue(), instanceToCopy.mDescription.getTranslations());
			if (instanceToCopy.mUIContribution != null)
				getBuiltInstance().mUIContribution = new UIContribution(instanceToCopy.mUIContribution.getGuideArea(), instanceToCopy.mUIContribution.getInputArea());
			// Cloned without a null check, so the source must hold a style. The field starts as a
			// new StyleCollection and only becomes null if setStyle(null) was used.
			getBuiltInstance().mStyle = instanceToCopy.mStyle.clone();
			// copiere die daten nicht
			if (instanceToCopy.mModificationRights != null)
				getBuiltInstance().mModificationRights = new ModificationRights(instanceToCopy.mModificationRights.getAllowed(), instanceToCopy.mModificationRights.getDenied());
	
			return (B) this;
		}
	}

	/**
	 * Properties for context elements.
	 */
	protected StyleCollection mStyle = new StyleCollection();
	/**
	 * Starts as an empty DefaultItemList. Operations cast it to DefaultItemList to mutate it in
	 * place, and the Builder replaces any other list type before adding.
	 */
	protected ItemList<AbstractDataNodeDef> mDataDefs = new DefaultItemList<AbstractDataNodeDef>();
	/**
	 * Null or empty means this level sets no rule. isAllowed then keeps climbing to the next part,
	 * and canBeRemoved returns true.
	 */
	protected ModificationRights mModificationRights;
	/**
	 * Once set by hideDataDefinition it is only cleared again through the Builder.
	 */
	protected boolean mDataDefsHidden;
	protected String mInsertionPointRules;
	/**
	 * A non-empty value marks the part as dynamic.
	 */
	protected String mResolvedUri;
	protected String mEditorResolvedUri;
	/**
	 * Set and read only through setResolvedDataContent and getResolvedDataContent.
	 */
	protected String mResolvedDataContent;
	protected Localizable mTitle;
	protected Localizable mDescription;
	protected Script mSwitch;
	protected Script mCase;

	/**
	 * Gets the insertion point rule attribute.
	 *
	 * @returns the insertion point rule attribute or null if not set.
	 */
	public String getInsertionPointRules()
	{
		return mInsertionPointRules;
	}

	public static final String INSERTION_POINT_PROPERTY = "Part.InsertionPointRules";
	/**
	 * Writes the field directly. setInsertionPointRules passes it, together with the current
	 * value, to setProperty, which builds the returned operation.
	 */
	private static final PropertySetter INSERTION_POINT_SETTER = new PropertySetter<Part, String>()
	{
		@Override
		public void setProperty(Part element, String value)
		{
			element.mInsertionPointRules = value;
		}

		@Override
		public String getPropertyName()
		{
			return INSERTION_POINT_PROPERTY;
		}
	};
	
	/**
	 * Sets the insertion point rule attribute.
	 *
	 * @param insertionPointRules the attribute value to set.
	 * @return the set property operation.
	 */
	public Operation setInsertionPointRules(String insertionPointRules)
	{
		return setProperty(mInsertionPointRules, insertionPointRules, INSERTION_POINT_SETTER);
	}

	/**
	 * Every part gets its own new DefaultElementList for children.
	 */
	protected Part(P parent)
	{
		super(parent, new DefaultElementList());
	}

	public ItemList<AbstractDataNodeDef> getDataDefinition() 
	{
		// Delegates with -1; the body of the overload below does not consult the index.
		return getDataDefinition(-1);
	}

	/**
	 * Without the hidden flag, returns the live list. With the flag set, only a part sitting
	 * directly under a PartRef that has a data URI and at least one definition exposes anything: a
	 * new list holding its non-parameter definitions. Every other hidden part returns the shared
	 * empty list.
	 */
	public ItemList<AbstractDataNodeDef> getDataDefinition(int partIndex) 
	{
		if (mDataDefsHidden)
		{
			P parent = getParent();
			// Example: a hidden part under a PartRef with a data URI holding [ParamDef p,
			// DataNodeDef d] yields [d]. The same part under a plain section yields an empty list.
			if (parent instanceof PartRef && DataUri.hasUriSet(((PartRef) parent).getDataUri()) && !mDataDefs.isEmpty())
				return filterDataDef(DataDefFilterType.LOCAL_DATA_NODE);
			else 
				return EmptyItemList.getInstance();
		}
		else
			return mDataDefs;
	}
	
	/**
	 * Die DataDef entsprechend des FilterTyps auf entweder vorhandene ParamDef
	 * oder think-client-local DataDef einschränken
	 *  
	 * @param filterType
	 * @return
	 */
	public ItemList<AbstractDataNodeDef> filterDataDef(DataDefFilterType filterType)
	{
		// Builds a new list in the original order. PARAM keeps only ParamDef entries and
		// LOCAL_DATA_NODE keeps all the others. For [ParamDef a, DataNodeDef b, ParamDef c], PARAM
		// gives [a, c] and LOCAL_DATA_NODE gives [b]. The live list is never changed.
		List<AbstractDataNodeDef> defs = new ArrayList<AbstractDataNodeDef>(mDataDefs.size());
			for (AbstractDataNodeDef abstractDataNodeDef : mDataDefs)
			{
				if (!(abstractDataNodeDef instanceof ParamDef) && filterType == DataDefFilterType.LOCAL_DATA_NODE)
					defs.add(abstractDataNodeDef);
				if (abstractDataNodeDef instanceof ParamDef && filterType == DataDefFilterType.PARAM)
					defs.add(abstractDataNodeDef);
			}

		DefaultItemList<AbstractDataNodeDef> filteredList = new DefaultItemList<AbstractDataNodeDef>(defs);
		
		return filteredList;
	}
	
	
	/**
	 * Gets the serialized data definition.<br>
	 * This method returns the non-temporarily set data definititions.
	 * 
	 * @return the data definition.
	 */
	public ItemList<AbstractDataNodeDef> getSerializedDataDefinition()
	{
		// Returns the same live list that the definition operations mutate, and ignores the hidden
		// flag.
		return mDataDefs;
	}

	/**
	 * Gets the serialzied data definition including metatdata.
	 *
	 * @return the data definition.
	 */
	public ItemList<AbstractDataNodeDef> getSerializedDataDefinitionWithMetadata()
	{
		// Combines this part's own definitions with the metadata node definitions of the root
		// part, so the part must be attached to a root.
		return ItemLists.union(getSerializedDataDefinition(), getRoot().getRootPart().getMetadataNodeDef());
	}

	/**
	 * Idempotent: the flag is only set, never toggled.
	 */
	public void hideDataDefinition()
	{
		// if already set do nothing
		if (!mDataDefsHidden)
			mDataDefsHidden = true;
	}

	/**
	 * Call the references loader for some referene handling their own data loaders.
	 */
	public void loadDataDefinitionRefs()
	{
		// Asks each definition to load its referenced resource. A ResourceLoaderException is
		// passed to the global handler with false, and the loop goes on with the next definition
		// instead of aborting.
		for (AbstractDataNodeDef def : mDataDefs)
		{
			try
			{
				def.loadRef();
			}
			catch (ResourceLoaderException e)
			{
				ResourceLoaderException.globalHandler(e, false);
			}
		}
	}

	public UIContribution getUIContribution() 
	{ 
		return mUIContribution; 
	}
	
	public StyleCollection getStyle() 
	{
		return mStyle; 
	}

	/**
	 * Passes force on to the style collection; a part without a style does nothing.
	 */
	public void resolveStyleReferences(boolean force)
	{
		if (mStyle != null)
			mStyle.resolveParentStyles(force);
	}
	
	public ModificationRights getModificationRights() 
	{ 
		return mModificationRights; 
	}

	@Override
	public boolean isAllowed(String[] roles, PartOperation op, AbstractPart.Holder partWithInsertionPointRules)
	{
		// Walks from this part up through all ancestors. The first level that gives a clear answer
		// decides the result; reaching the top falls back to the roles-wide default.
		Element parent = this;
		while (parent != null)
		{
			// das Part darf nur verändert werden, wenn es kein data-content-referenziertes
			// LayoutPart im Designer ist
			if (parent instanceof IsDataContentPartRef && ((IsDataContentPartRef) parent).isDataContentPartRef())
			{
				DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
				if (designerContext != null)
					return false;
			}
			if (parent instanceof Part)
			{
				// The holder is overwritten on every matching level, so it ends up with the
				// highest part having insertion point rules that was visited before the loop
				// returned.
				boolean hasInsertionPointRules = !Utils.isEmpty(((Part) parent).getInsertionPointRules());
				if (partWithInsertionPointRules != null && hasInsertionPointRules)
					partWithInsertionPointRules.setPart((Part) parent);

				ModificationRights rights = ((Part) parent).mModificationRights;
				// A part with insertion point rules but no rights allows the change outright. A
				// part with neither is passed over, and the next part up decides.
				if (rights == null || rights.isEmpty())
				{
					if (hasInsertionPointRules) // wenn keine ModificationRights gesetzt sind, wird partWithInsertionPointRules erlaubt
						return true;
					// das nächst höheres Part mit modificationRights sind wichtig
				}
				else
				{
					// The rights are evaluated against the first instance of that ancestor, using
					// this part's instance index. Only ALLOWED or DENIED stops the walk; any other
					// result continues upward. Example: this part has no rights and its parent
					// denies the operation, so the result is false.
					AbstractPartInstance firstPartInstance = getFirstPartInstance((Part) parent);
					ModificationRights.ModificationRightsCheckResult result = rights.isAllowed(roles, op, firstPartInstance);
					if (ModificationRights.ModificationRightsCheckResult.ALLOWED == result)
						return true;
					if (ModificationRights.ModificationRightsCheckResult.DENIED == result)
						return false;
				}
			}

			parent = parent.getParent();
		}

		// Reached only when no ancestor decided.
		return ModificationRights.isAllowAll(roles);
	}

	/**
	 * Returns the first entry of the part's instance list, or null when there is no index or the
	 * list is empty.
	 */
	private AbstractPartInstance getFirstPartInstance(Part part)
	{
		AbstractPartInstance firstPartInstance = null;
		PartInstanceIndex partInstanceIndex = getPartInstanceIndex();
		if (partInstanceIndex != null)
		{
			List<AbstractPartInstance> partInstanceList = partInstanceIndex.getPartInstanceList(part);
			if (Utils.isNotEmpty(partInstanceList))
				firstPartInstance = partInstanceList.get(0);
		}
		return firstPartInstance;
	}

	@Override
	public boolean isFreetextInsertionEnabled()
	{
		// Null from the lookup means the value is unknown, so free text insertion defaults to
		// enabled.
		Boolean freetextInsertionBooleanValue = getFreetextInsertionBooleanValue();
		if (freetextInsertionBooleanValue != null)
			return freetextInsertionBooleanValue.booleanValue();
		return true;
	}

	/**
	 * Returns the insertion point rules of the nearest part, starting with this one and going up.
	 * Null means no part on the chain has non-empty rules.
	 */
	public String getValidInsertionPoint()
	{
		Element parent = this;
		while (parent != null)
		{
			if (parent instanceof Part)
			{
				String insertionPointRules = ((Part) parent).getInsertionPointRules();
				if (!Utils.isEmpty(insertionPointRules))
					return insertionPointRules;
			}
			parent = parent.getParent();
		}
		return null;
	}

	@Override
	public Boolean getFreetextInsertionBooleanValue()
	{
		// Null means this part has no rules of its own; it is not the same as false.
		if (Utils.isEmpty(mInsertionPointRules))
			return null;
		ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
		// Only a resource loader that also implements FreetextResourceInfoProvider can answer.
		// With any other loader, or with none, the method returns true.
		if (resourceLoaderContext != null && resourceLoaderContext.getResourceLoader() instanceof FreetextResourceInfoProvider)
		{
			try
			{
				// BaseUri im RootPart mit dem ContextRegistry setzen, 
				// wenn er noch nicht gesetzt ist
				boolean needBase = ContextRegistry.getInstance().get(BaseContext.class) == null;
				if (needBase)
					ContextRegistry.getInstance().push(BaseContext.class, getRoot().getBaseContext());
				try
				{
					return ((FreetextResourceInfoProvider) resourceLoaderContext.getResourceLoader())
						.loadInsertionPointFreeTextInfo(BaseContext.checkBase(null), DocumentName.fromResourceName(mInsertionPointRules));
				}
				finally
				{
					if (needBase)
						ContextRegistry.getInstance().pop(BaseContext.class);
				}
			}
			catch (ResourceLoaderException e)
			{
				// A load failure is reported to the global handler and turned into null, so
				// isFreetextInsertionEnabled falls back to true.
				ResourceLoaderException.globalHandler(e, false);
				return null;
			}
		}
		return true;
	}

	public Entry[] getContexts()
	{
		// A new resolver is created on each call. It reads this part's mStyle whenever it
		// resolves, so later style changes are seen.
		return new Entry[]{new Entry(StyleRefResolver.class, new StyleReferenceResolver())};
	}

	/**
	 * Gets a value indicating if the parts data definitions contain any parameter definitions.
	 *
	 * @return <c>true</c> if parameter definitions exist; <c>false</c> otherwise.
	 */
	public boolean hasParams()
	{
		// A null list means no parameters. Otherwise the method returns at the first ParamDef it
		// finds.
		if (mDataDefs == null)
			return false;
		
		for (Iterator iterator = mDataDefs.iterator(); iterator.hasNext();)
		{
			AbstractDataNodeDef def = (AbstractDataNodeDef) iterator.next();
			if (def instanceof ParamDef)
				return true;
		}
		return false;
	}

	/**
	 * Resolves all parameter definition for a parameter list and replaces them by datanode 
	 * definitions containing the resolved parameters.
	 *
	 * @param params the parameters to be resolved.
	 * @param target the target part the parameters will be resolved for.
	 *
	 * @return the executed operation or null if no parameters are given.
	 */
	public Operation resolveParameters(ItemList<Param> params, Part target) throws OperationFailedException
	{
		// With no parameters nothing is executed and null is returned.
		if (params == null || params.isEmpty())
			return null;
		// This part's position is used as both the start and end of the complex operation and as
		// the position of every replace step.
		TreePosition position = new TreePosition(this); // this ist der Part, der die ParaDef bereithält.
		ComplexOperation operation = new ComplexOperation(false, position, position);
		// The complex operation is executed on the target's root before any child is added. Each
		// replace step is then added and executed immediately against this part's root.
		operation.execute(target.getRoot());

		// Parameter nach Namen gruppieren
		Map<String, List<Param>> paramsByName = new HashMap<String, List<Param>>();
		// Parameters are grouped by base name. Entries with an empty value expression are dropped.
		// Example: "addr.street" and "addr[1]" both land under "addr", while "name" with no
		// expression is skipped.
		for (Param param : params)
		{
			String name = getParentParamName(param.getName());

			if (Utils.isNotEmpty(param.getValueExpression()))
			{
				List<Param> list = paramsByName.get(name);
				if (list == null)
				{
					list = new ArrayList<Param>();
					paramsByName.put(name, list);
				}
				list.add(param);
			}
		}

		// Paramdefs durchlaufen
		for (Map.Entry<String, List<Param>> e : paramsByName.entrySet())
		{
			String paramName = e.getKey();
			// Matching is case-sensitive. A definition found under that name is expected to be a
			// ParamDef.
			ParamDef paramDef = (ParamDef) getDataNodeDef(paramName);
			if (paramDef != null)
			{
				ReplaceParamDefOperation replaceParamDefOperation = new ReplaceParamDefOperation(position, paramDef, this, target, e.getValue());
				operation.addOperationAndExecute(replaceParamDefOperation, getRoot());
			}
		}
		return operation.unwind();
	}

	private String getParentParamName(String name)
	{
		// Cuts at the first '.', then at the first '['. Each cut happens only when the index is
		// above 0, so a name that starts with either character is kept whole. Example: "list[2].x"
		// becomes "list[2]" and then "list".
		int idx = name.indexOf('.');
		if (idx > 0)
			name = name.substring(0, idx);

		idx = name.indexOf('[');
		if (idx > 0)
			name = name.substring(0, idx);

		return name;
	}

	public AbstractDataNodeDef getDataNodeDef(String name)
	{
		return getDataNodeDef(name, false);
	}

	public AbstractDataNodeDef getDataNodeDef(String name, boolean caseInsensitive)
	{
		// Linear search over the live list, and the first match wins. The name must not be null
		// because its methods are called.
		for (Iterator iterator = mDataDefs.iterator(); iterator.hasNext();)
		{
			AbstractDataNodeDef def = (AbstractDataNodeDef) iterator.next();
			if (caseInsensitive ? name.equalsIgnoreCase(def.getName()) : name.equals(def.getName()))
				return def;
		}
		return null;
	}

	@Override
	public boolean canMoveOut()
	{
		P parent = getParent();
		// A part directly under a PartRef with a data URI is pinned in place. Every other part
		// defers to the superclass rule.
		if (parent instanceof PartRef && DataUri.hasUriSet(((PartRef) parent).getDataUri()))
			return false;
		return super.canMoveOut();
	}

	public String getResolvedUri() 
	{ 
		return mResolvedUri; 
	}
	
	public void setResolvedUri(String resolvedUri)
	{
		mResolvedUri = resolvedUri;
	}

	/**
	 * Serialized under "resolvedUri" even though the field is separate from mResolvedUri.
	 */
	@Attribute(name = "resolvedUri")
	public String getEditorResolvedUri()
	{
		return mEditorResolvedUri;
	}

	public String getResolvedDataContent() 
	{ 
		return mResolvedDataContent; 
	}
	
	/**
	 * Despite the parameter name, this stores the resolved data content.
	 */
	public void setResolvedDataContent(String resolvedUri)
	{
		mResolvedDataContent = resolvedUri;
	}
	
	public boolean isDynamicPart()
	{
		return Utils.isNotEmpty(mResolvedUri);
	}

	public AddDataDefinitionOperation addDataDefinition(AbstractDataNodeDef def)
	{
		// These factories only create operations positioned at this part; the caller executes
		// them.
		return new AddDataDefinitionOperation(new TreePosition(this), def);
	}

	public RemoveDataDefinitionOperation removeDataDefinition(String parentPath, AbstractDataNodeDef def)
	{
		return new RemoveDataDefinitionOperation(new TreePosition(this), parentPath, def);
	}

	public EditDataDefinitionOperation editDataDefinition(String parentPath, AbstractDataNodeDef oldDef, AbstractDataNodeDef newDef)
	{
		return new EditDataDefinitionOperation(new TreePosition(this), parentPath, oldDef, newDef);
	}

	public AddChildDataDefinitionOperation addChildDataDefinition(String parentPath, DataNodeDef def)
	{
		return new AddChildDataDefinitionOperation(new TreePosition(this), parentPath, def);
	}

	public Operation changeUIContribution(UIContribution value, List<Integer> undoIndexes, List<Integer> redoIndexes, boolean isEditor)
	{
		// The current contribution is captured as the undo value when the operation is created,
		// not when it runs.
		return new ChangeUIContributionOperation(new TreePosition(this), mUIContribution, value, undoIndexes, redoIndexes, isEditor);
	}

	public Operation insertUIContribution(UIContribution value, Element elementToSelect)
	{
		InsertUIContributionOperation operation = new InsertUIContributionOperation(false, new TreePosition(this), value);
		if (elementToSelect != null)
			operation.setElementToSelect(elementToSelect);
		return operation;
	}

	public Operation removeUIContribution(Element elementToSelect)
	{
		// The removal is the inverted form of the insert operation. It carries the current
		// contribution so the opposite direction can put it back.
		InsertUIContributionOperation operation = new InsertUIContributionOperation(true, new TreePosition(this), mUIContribution);
		if (elementToSelect != null)
			operation.setElementToSelect(elementToSelect);
		return operation;
	}
	// Notification .....................................................................................................

	// reset styles at all child elements
	@Override
	protected void doResetChildElementStyleProperties()
	{
		// Styles are reset from the nearest ContentElement, looking at this part and then its
		// ancestors. Nothing happens when there is none.
		ContentElement parentContentElement = getParentContentElement();
		if (parentContentElement != null)
			parentContentElement.resetChildElementStyleProperties();
	}

	private ContentElement getParentContentElement()
	{
		Element parent = this;
		while (parent != null)
		{
			if ((parent instanceof ContentElement))
				return (ContentElement) parent;
			parent = parent.getParent();
		}
		return null;
	}

	// Operationen ......................................................................................................

	/**
	 * Operation for changing the UIContribution.
	 */
	public static class ChangeUIContributionOperation extends AbstractOperation {
		/**
		 * Message key returned by name().
		 */
		public final static String NAME = "ChangeUIContributionOperation.Name";

		private final UIContribution mPrevious;
		private final UIContribution mCurrent;
		/**
		 * The undo and redo index lists are only stored and handed back through the getters below;
		 * they play no part in the state change.
		 */
		private List<Integer> mUndoIndexes;
		private List<Integer> mRedoIndexes;
		private boolean mEditor;

		ChangeUIContributionOperation(TreePosition position, UIContribution previous, UIContribution current, List<Integer> undoIndexes, List<Integer> redoIndexes, boolean editor)
		{
			super(false, position);
			mPrevious = previous;
			mCurrent = current;
			mUndoIndexes = undoIndexes;
			mRedoIndexes = redoIndexes;
			mEditor = editor;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();
			// Redo writes the new contribution and undo writes the captured old one. Both resolve
			// the part again from the position, so a rebuilt DOM is handled.
			Part part = (Part) position.resolve(dom);
			part.mUIContribution = mCurrent;
			return position;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();
			Part part = (Part) position.resolve(dom);
			part.mUIContribution = mPrevious;
			return position;
		}

		@Override
		public String name()
		{
			return NAME;
		}

		public List<Integer> getUndoIndexes()
		{
			return mUndoIndexes;
		}

		public List<Integer> getRedoIndexes()
		{
			return mRedoIndexes;
		}

		public boolean getEditorIndicator()
		{
			return mEditor;
		}
	}

	/**
	 * Operation for inserting/deleting the UIContribution.
	 */
	public static class InsertUIContributionOperation extends AbstractOperation {
		public final static String INSERT_NAME = "InsertUIContributionOperation.Name";
		public final static String REMOVE_NAME = "RemoveUIContributionOperation.Name";

		private final UIContribution mUIContribution;
		private Element mElementToSelect;


		protected InsertUIContributionOperation(boolean inverted, TreePosition position, UIContribution uiContribution)
		{
			super(inverted, position);
			mUIContribution = uiContribution;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();
			Part part = (Part) position.resolve(dom);
			// Removing the contribution always clears the field. The returned position is the
			// element to select when one was given, otherwise the part itself.
			part.mUIContribution = null;
			return mElementToSelect == null ? position : new TreePosition(mElementToSelect);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();
			Part part = (Part) position.resolve(dom);
			part.mUIContribution = mUIContribution;
			// Restoring the contribution returns null instead of a position.
			return null;
		}

		@Override
		public String name()
		{
			// Inverted instances are the removal form created by removeUIContribution.
			return isInverted() ? REMOVE_NAME : INSERT_NAME;
		}

		protected void setElementToSelect(Element element)
		{
			mElementToSelect = element;
		}
	}

	/**
	 * Implementation of the style reference resolver.
	 */
	private class StyleReferenceResolver extends AbstractStyleRefResolverImpl
	{
		public <CE extends ContentElement> Style<CE> resolveStyleReference(String name, Class styleType)
		{
			// Tries each top-level style of this part in turn through the base class matcher, and
			// returns the first non-null match. Null means no style matched the name and type.
			Iterable<Style> styles = mStyle.getChildren();
			for (Iterator iterator = styles.iterator(); iterator.hasNext();)
			{
				Style style = (Style) iterator.next();
				Style<CE> result = resolveStyleReference(style, name, styleType);
				if (result != null)
					return result;
			}
			return null;
		}
	}

	/**
	 * Adds a definition at the top level of the owning part. It bypasses the base tree-rebuild
	 * path: execute delegates straight to redo, and undo removes the definition again. For a
	 * ParamDef the owner is the part under the nearest PartRef, or the RootPart.
	 */
	public static class AddDataDefinitionOperation extends AbstractDataDefinitionOperation
	{
		protected AddDataDefinitionOperation(TreePosition position, AbstractDataNodeDef def)
		{
			super(position, null, def);

			// The operation title combines the message prefix with the definition name.
			String title = resolveTitle(DOMMessagesService.Instance.get().operation_Part_AddDataDefinition_title());
			setTitle(title);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.AbstractOperation#doExecute(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doExecute(Element dom) throws OperationFailedException
		{
			return doRedo(dom);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.AbstractOperation#doUndo(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();
			Part parent = resolvePartForDataDef(dom, position, mDefinition);

			if (parent.mDataDefs instanceof DefaultItemList)
				((DefaultItemList) parent.mDataDefs).remove(mDefinition);

			undoRedoPerformed(true, dom);

			return position;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.AbstractOperation#doRedo(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();
			Part parent = resolvePartForDataDef(dom, position, mDefinition);

			// A null list is replaced. Any non-null list is assumed to be a DefaultItemList by the
			// cast that follows.
			if (parent.mDataDefs == null)
				parent.mDataDefs = new DefaultItemList<AbstractDataNodeDef>();

			((DefaultItemList) parent.mDataDefs).add(mDefinition);

			undoRedoPerformed(false, dom);

			return position;
		}

		@Override
		protected AbstractDataNodeDef modifyDataNodeDefTree(List<AbstractDataNodeDef> dataNodeDefPath)
		{
			// Never reached through execute, because doExecute is overridden to call doRedo.
			return null;
		}

		@Override
		protected Part findParentDataDefPart(Element dom)
		{
			// With neither a path nor a definition, this returns the first part that
			// resolvePartForDataDef finds.
			return findParentDataDefPart(dom, null, null);
		}

	}

	/*
	 * Abstrakte Oberklasse für Operationen auf den DataNodeDef Definitionen.
	 */

	public abstract static class AbstractDataDefinitionOperation extends AbstractOperation implements IDataDefinitionOperation
	{
		/**
		 * The definition the operation acts on. For edits this is the old definition.
		 */
		protected AbstractDataNodeDef mDefinition;
		protected String mParentPath;
		/**
		 * The old and new root definitions and the index of the root entry are recorded in
		 * doExecute. Undo and redo swap these instead of rebuilding the tree.
		 */
		private AbstractDataNodeDef mOldRootDataDef;
		private AbstractDataNodeDef mNewRootDataDef;
		private int mRootIndex;
		/**
		 * Position of the part whose list was changed. It is only set when that list is a
		 * DefaultItemList, and doUndo and doRedo rely on it.
		 */
		private TreePosition mParentTreePosition; // tree-position des Parts, mit dem DataNodeDefTree
		private Part mDataDefPart; // aufgelöstes Element mit dem mParentTreePosition

		protected AbstractDataDefinitionOperation(TreePosition position, String parentPath, AbstractDataNodeDef def)
		{
			super(false, position);

			mDefinition = def;
			mParentPath = parentPath;
		}

		/**
		 * Returns a builder seeded with the given definition. DataNodeDef is checked last and wins
		 * if both types apply. Null comes back for any other type, and the subclasses call methods
		 * on the result directly, so each path entry must be one of the two.
		 */
		protected AbstractDataNodeDef.Builder getBuilder(AbstractDataNodeDef def)
		{
			AbstractDataNodeDef.Builder result = null;

			if (def instanceof ParamDef)
				result = ParamDef.builder();
			if (def instanceof DataNodeDef)
				result = DataNodeDef.builder();

			if (result != null)
				return result.setDefinition(def);
			else
				return null;
		}

		protected List<AbstractDataNodeDef> resolveDataNodeDefPath(Part parentPart)
		{
			// Resolves the chain of definitions from the top-level one down to the one named by
			// mParentPath.
			return TonicDOMUtils.resolveDataNodeDefPath(parentPart, mParentPath);
		}

		protected List<DataNodeParent> resolveParents(AbstractPartInstance instance, String parentPath)
		{
			DataContainer dataContainer = instance.getDataContainer();
			// With no path, the instance's data container itself is the only parent.
			if (Utils.isEmpty(parentPath))
				return Arrays.asList((DataNodeParent) dataContainer);

			List<DataNodeParent> parents = Arrays.asList((DataNodeParent) dataContainer);

			// Expands level by level, using the segments of mParentPath. Example: for "a.b", the
			// container first yields its children named "a", and those yield their children named
			// "b". A missing segment leaves an empty list.
			String[] parentPathSegments = TonicDOMUtils.getDataNodePathSegments(mParentPath);
			for (String segment : parentPathSegments)
			{
				List<DataNodeParent> newParents = new ArrayList<DataNodeParent>();
				for (DataNodeParent parent : parents)
				{
					List children = parent.getChildrenByName(segment);
					newParents.addAll(children);
				}
				parents = newParents;
			}
			return parents;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.AbstractOperation#doExecute(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doExecute(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();

			// Steps in order: find the owning part, resolve the path, let the subclass rebuild the
			// root, then swap the root entry in the list.
			mDataDefPart = findParentDataDefPart(dom);
			List<AbstractDataNodeDef> oldDataNodeDefPath = resolveDataNodeDefPath(mDataDefPart);
			// An empty path means the definition itself sits at the top level, so it is the root
			// entry to replace.
			mOldRootDataDef = oldDataNodeDefPath.isEmpty() ? mDefinition : oldDataNodeDefPath.get(0);

			mNewRootDataDef = modifyDataNodeDefTree(oldDataNodeDefPath);

			if (mDataDefPart.mDataDefs instanceof DefaultItemList)
			{
				DefaultItemList parentDataDefs = (DefaultItemList) mDataDefPart.mDataDefs;

				mParentTreePosition = new TreePosition(mDataDefPart);
				// The index is taken before removal so the new root goes back in the same slot.
				// Example: [x, a, y] with a rebuilt as a2 becomes [x, a2, y]. A null new root just
				// removes the entry.
				mRootIndex = parentDataDefs.indexOf(mOldRootDataDef);

				parentDataDefs.remove(mOldRootDataDef);
				if (mNewRootDataDef != null)
					parentDataDefs.add(mRootIndex, mNewRootDataDef);

				// Listeners are only notified when the list was actually changed.
				fireElementChanged(mDataDefPart);
			}

			// Runs the subclass hook after the swap, so the hook sees the updated list.
			undoRedoPerformed(false, dom);

			return position;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.AbstractOperation#doUndo(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();

			// Uses the position captured in doExecute instead of searching again, so undo puts the
			// entries back on the same part.
			Part parent = (Part) mParentTreePosition.resolve(dom);

			if (parent.mDataDefs instanceof DefaultItemList)
			{
				DefaultItemList parentDataDefs = (DefaultItemList) parent.mDataDefs;

				if (mNewRootDataDef != null)
					parentDataDefs.remove(mNewRootDataDef);
				// The old root goes back at its recorded index after the new root has been
				// removed.
				parentDataDefs.add(mRootIndex, mOldRootDataDef);

				fireElementChanged(parent);
			}

			undoRedoPerformed(true, dom);

			return position;
		}

		/**
		 * No-op hook called after execute, undo and redo. EditDataDefinitionOperation overrides it
		 * to update data nodes and titles.
		 */
		protected void undoRedoPerformed(boolean undo, Element dom) throws OperationFailedException
		{}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.AbstractOperation#doRedo(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			TreePosition position = getPosition();

			// Repeats the recorded swap without rebuilding the definition tree.
			Part parent = (Part) mParentTreePosition.resolve(dom);

			if (parent.mDataDefs instanceof DefaultItemList)
			{
				DefaultItemList parentDataDefs = (DefaultItemList) parent.mDataDefs;

				if (mOldRootDataDef != null)
					parentDataDefs.remove(mOldRootDataDef);
				if (mNewRootDataDef != null)
					parentDataDefs.add(mRootIndex, mNewRootDataDef);

				fireElementChanged(parent);
			}

			undoRedoPerformed(false, dom);

			return position;
		}

		/**
		 * Called by execute to do some dataDef operation on the top level dataNodeDefPath
		 *
		 * @param dataNodeDefPath
		 * @return
		 */

		protected abstract AbstractDataNodeDef modifyDataNodeDefTree(List<AbstractDataNodeDef> dataNodeDefPath);

		@Override
		public AbstractDataNodeDef getDefinition()
		{
			return mDefinition;
		}

		protected Part resolvePartForDataDef(Element dom)
		{
			TreePosition position = getPosition();
			// Starts the search from the operation's own position.
			return resolvePartForDataDef(dom, position, mDefinition);

		}

		/**
		 * Resolve the Part object holding the data definition; for a ParamDef this is the part below a PartRef
		 * or the RootPart.
		 *
		 * @param position the TreePosition of the element starting the resolving process
		 * @param definition
		 * @return
		 */
		protected Part resolvePartForDataDef(Element dom, TreePosition position, AbstractDataNodeDef definition)
		{
			// für ParamDef einen übergeordneten PartRef (eingesetzte externe
			// Section)
			// suchen
			Part parent = (Part) position.resolve(dom);

			// The position must resolve to a Part, because of the cast.
			return resolveParentForDataDef(parent, definition);
		}

		/**
		 * @param parent
		 * @param definition
		 * @return
		 */
		public static Part resolveParentForDataDef(Part parent, AbstractDataNodeDef definition)
		{
			boolean isParam = definition instanceof ParamDef;
			// Only the definition's type matters here: ParamDef or not.
			return resolveParentForDataDef(parent, isParam);
		}

		/**
		 * Resolves the part holding a parameter definition; other definitions stay at the given part.
		 *
		 * @param parent
		 * @param isParam
		 * @return
		 */
		public static Part resolveParentForDataDef(Part parent, boolean isParam)
		{
			if (isParam)
			{
				// Climbs from the given part. A RootPart is returned as soon as it is met;
				// otherwise the first part whose parent is a PartRef is returned. Example: a part
				// C below a part B, where B sits directly under a PartRef, gives B. If the chain
				// ends without either, the given part is used.
				Element result = parent;
				while (result != null)
				{
					// RootPart als höchste Ebene
					if (result instanceof RootPart)
						return (RootPart) result;

					Element resultParent = result.getParent();

					// Part mit einem PartRef als Parent-Element
					if (result instanceof Part && resultParent != null && resultParent instanceof PartRef)
						return (Part) result;

					result = resultParent;
				}
				return parent;
			}
			else
				return parent;
		}

		protected abstract Part findParentDataDefPart(Element dom);

		protected Part findParentDataDefPart(Element dom, AbstractDataNodeDef definition)
		{
			return findParentDataDefPart(dom, mParentPath, definition);
		}

		protected Part findParentDataDefPart(Element dom, String parentPath, AbstractDataNodeDef definition)
		{
			// den dataParentPath-1 Part finden, der die Daten enthält, in denen das Kind gelöscht,
			// hinzugefügt oder editiert werden soll

			Part partForDataDef = resolvePartForDataDef(dom, getPosition(), definition);
			// Climbs through the nearest parent parts. With no path, a part qualifies when no
			// definition is given or its own list contains the definition. With a path, the path
			// must resolve on that part, and the given definition's name must exist under it. Null
			// means no part qualified.
			while (partForDataDef != null)
			{
				if (Utils.isEmpty(parentPath))
				{
					if (definition == null || partForDataDef.getSerializedDataDefinition().contains(definition))
						return partForDataDef;
				}
				else
				{
					AbstractDataNodeDef dataNodeDef = TonicDOMUtils.resolveDataNodeDef(partForDataDef, parentPath);
					if (dataNodeDef != null && (definition == null || dataNodeDef.getChild(definition.getName()) != null))
						return partForDataDef;
				}

				partForDataDef = TonicDOMUtils.getNearestParentPart(partForDataDef);
			}

			return null;
		}

		protected String resolveTitle(String titlePrefix)
		{
			return resolveTitle(titlePrefix, mDefinition);
		}

		protected String resolveTitle(String titlePrefix, AbstractDataNodeDef definition)
		{
			// Delegates to the two-string resolveTitle with the definition's name.
			return resolveTitle(titlePrefix, definition.getName());
		}

		@Override
		public boolean isInstantiationRequired()
		{
			// Every definition change is flagged as needing instantiation.
			return true;
		}

		protected TreePosition getParentTreePosition()
		{
			return mParentTreePosition;
		}

		protected AbstractDataNodeDef getOldRootDataDef()
		{
			return mOldRootDataDef;
		}

		protected AbstractDataNodeDef getNewRootDataDef()
		{
			return mNewRootDataDef;
		}

		protected Part getDataDefPart()
		{
			return mDataDefPart;
		}

	}

	/**
	 * Adds a child definition below the definition at mParentPath, rebuilding every level above
	 * it.
	 */
	public static class AddChildDataDefinitionOperation extends AbstractDataDefinitionOperation
	{

		protected AddChildDataDefinitionOperation(TreePosition position, String parentPath, DataNodeDef child)
		{
			super(position, parentPath, child);

			String title = resolveTitle(DOMMessagesService.Instance.get().operation_Part_AddChildDataDefinition_title());
			setTitle(title);

			// Marks the operation so the data nodes are instantiated again after the change.
			setInstantiate(true);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation #modifyDataNodeDefTree(java.util.List)
		 */
		@Override
		protected AbstractDataNodeDef modifyDataNodeDefTree(List<AbstractDataNodeDef> dataNodeDefPath)
		{
			AbstractDataNodeDef current = null;
			AbstractDataNodeDef old = null;

			// den Pfad von unten mit denneuen Kind neu aufbauen
			for (int i = dataNodeDefPath.size() - 1; i >= 0; i--)
			{
				AbstractDataNodeDef def = dataNodeDefPath.get(i);

				AbstractDataNodeDef.Builder builder = getBuilder(def);

				if (current == null)
					builder.addChild((DataNodeDef) mDefinition);
				else
					builder.replaceChild((DataNodeDef) old, (DataNodeDef) current);

				old = def;
				current = (AbstractDataNodeDef) builder.build();
			}
			return current;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation #findParentDataDefPart (de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected Part findParentDataDefPart(Element dom)
		{
			// The child is not in the tree yet, so the parent part is chosen by whether the path
			// resolves alone.
			return findParentDataDefPart(dom, mParentPath, null);
		}

	}

	public static class RemoveDataDefinitionOperation extends AbstractDataDefinitionOperation
	{
		/**
		 * Records each removed data node with its former parent; the list keeps the order of
		 * removal for undo.
		 */
		private Map<DataNode, DataNodeParent> mRemovedDataNodeMap = new HashMap<>();
		private List<DataNode> mRemovedDataNodes = new ArrayList<DataNode>();

		protected RemoveDataDefinitionOperation(TreePosition position, String parentPath, AbstractDataNodeDef def)
		{
			super(position, parentPath, def);

			setTitle(resolveTitle(DOMMessagesService.Instance.get().operation_Part_RemoveDataDefinition_title()));
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation #modifyDataNodeDefTree(java.util.List)
		 */
		@Override
		protected AbstractDataNodeDef modifyDataNodeDefTree(List<AbstractDataNodeDef> dataNodeDefPath)
		{
			AbstractDataNodeDef current = null;
			AbstractDataNodeDef old = null;

			// An empty path means a top-level definition. It is removed from the part's list
			// without replacement.
			if (dataNodeDefPath.isEmpty())
				return null;

			// den Pfad von unten bis zum Parent Path mit demneuen Kind neu aufbauen
			for (int i = dataNodeDefPath.size() - 1; i >= 0; i--)
			{
				AbstractDataNodeDef def = dataNodeDefPath.get(i);

				AbstractDataNodeDef.Builder builder = getBuilder(def);

				// The deepest level loses the removed definition, and the copies above replace
				// their old children with it.
				if (current == null)
					builder.removeChild((DataNodeDef) mDefinition);
				else
					builder.replaceChild((DataNodeDef) old, (DataNodeDef) current);

				old = def;
				current = (AbstractDataNodeDef) builder.build();
			}
			return current;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation #findParentDataDefPart (de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected Part findParentDataDefPart(Element dom)
		{
			// Looks for the part whose tree at mParentPath still contains the definition being
			// removed.
			return findParentDataDefPart(dom, mParentPath, mDefinition);
		}
		
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation#doUndo(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			// The definition is restored first by the superclass, then the removed data nodes are
			// added back.
			TreePosition result = super.doUndo(dom);
			afterUndo();
			return result;
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation#doRedo(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			// Data nodes are removed while the definition is still in place. The part that owns it
			// can therefore still be found, on execute as well as on redo.
			beforeRedo(dom);
			return super.doRedo(dom);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation#doExecute(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doExecute(Element dom) throws OperationFailedException
		{
			beforeRedo(dom);
			return super.doExecute(dom);
		}
		
		private void beforeRedo(Element dom) throws OperationFailedException
		{
			// Records are cleared, so each redo captures exactly the nodes it removes this time.
			mRemovedDataNodeMap.clear();
			mRemovedDataNodes.clear();

			// remove the DataNodes of the DataNodeDef from all Part instances that have the DataNodeDef
			Part part = findParentDataDefPart(dom, mParentPath, mDefinition);
			List<AbstractPartInstance> instances = new ArrayList<>();
			List<AbstractPartInstance> partInstances = part.getPartInstanceIndex().getPartInstanceList(part);
			instances.addAll(partInstances);
			
			Element parentPart = part.getParent();
			// A part directly under a PartRef also gets the nodes of the PartRef's own instances
			// cleaned up.
			if (parentPart instanceof PartRef partRef)
			{
				List<AbstractPartInstance> refInstances = partRef.getPartInstanceIndex().getPartInstanceList(partRef);
				instances.addAll(refInstances);
			}

			for (AbstractPartInstance instance : instances)
			{
				List<DataNodeParent> parents = resolveParents(instance, mParentPath);
				for (DataNodeParent parent : parents)
				{
					// Copied to an array first, so removing from the parent does not disturb the
					// iteration.
					DataNode[] dataNodes = parent.getChildrenByDef(mDefinition).toArray(new DataNode[0]);
					for (DataNode node : dataNodes)
					{
						mRemovedDataNodeMap.put(node, parent);
						mRemovedDataNodes.add(node);
						parent.remove(node);
					}
				}
			}
		}
		
		private void afterUndo()
		{
			// Each node goes back to the parent it was taken from, in the order it was removed.
			for (DataNode node : mRemovedDataNodes)
			{
				DataNodeParent parent = mRemovedDataNodeMap.get(node);
				parent.add(node);
			}
			mRemovedDataNodeMap.clear();
			mRemovedDataNodes.clear();
		}
	}

	/**
	 * Replaces a definition with a new one, anywhere in a part's definition tree. It carries the
	 * change over to data nodes and, on a rename, to the expressions and parameters that use the
	 * old name.
	 */
	public static class EditDataDefinitionOperation extends AbstractDataDefinitionOperation implements IChangeDataDefinitionOperation
	{
		private AbstractDataNodeDef mNewDefinition;

		/**
		 * Names of the groups in the pattern built by createPathRegExp. The replacement pattern of
		 * UpdateReferenceVisitorRegExp uses the same names.
		 */
		public static final String REGEXP_GROUP_NAME_PREFIX = "prefix";
		public static final String REGEXP_GROUP_NAME_DEFINITION_NAME = "definitionName";
		public static final String REGEXP_GROUP_NAME_POSTFIX = "postfix";

		protected EditDataDefinitionOperation(TreePosition position, String parentPath, AbstractDataNodeDef oldDef, AbstractDataNodeDef newDef)
		{
			super(position, parentPath, oldDef);

			mNewDefinition = newDef;

			// The title names the new definition; undo and redo rewrite it to match the current
			// state.
			setTitle(resolveTitle(DOMMessagesService.Instance.get().operation_Part_EditDataDefinition_title(), mNewDefinition));
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation #modifyDataNodeDefTree(java.util.List)
		 */
		@Override
		protected AbstractDataNodeDef modifyDataNodeDefTree(List<AbstractDataNodeDef> dataNodeDefPath)
		{
			AbstractDataNodeDef current = null;
			AbstractDataNodeDef old = null;

			// With no parent definition, the new definition becomes the root entry directly, which
			// is the case for a ParamDef.
			if (dataNodeDefPath.isEmpty()) // Kein Eltern-Daten Def (e.g. Editieren einer ParamDef)
				return mNewDefinition;

			// den Pfad von unten bis zum Parent Path mit dem neuem Kind neu aufbauen
			for (int i = dataNodeDefPath.size() - 1; i >= 0; i--)
			{
				AbstractDataNodeDef def = dataNodeDefPath.get(i);

				AbstractDataNodeDef.Builder builder = getBuilder(def);

				// The deepest level swaps the old definition for the new one, and each level above
				// replaces its rebuilt child. Example: path [a] turns a into a copy whose old
				// child is replaced by the new definition.
				if (current == null)
					builder.replaceChild((DataNodeDef) mDefinition, (DataNodeDef) mNewDefinition);
				else
					builder.replaceChild((DataNodeDef) old, (DataNodeDef) current);

				old = def;
				current = (AbstractDataNodeDef) builder.build();
			}
			return current;
		}

		@Override
		protected void undoRedoPerformed(boolean undo, Element dom) throws OperationFailedException
		{
			super.undoRedoPerformed(undo, dom);

			// Data nodes are updated after every swap, and the title is then set to the name that
			// is now current.
			updateDefinitions(undo, dom);

			if (undo)
				setTitle(resolveTitle(DOMMessagesService.Instance.get().operation_Part_EditDataDefinition_title(), mDefinition));
			else
				setTitle(resolveTitle(DOMMessagesService.Instance.get().operation_Part_EditDataDefinition_title(), mNewDefinition));
		}

		private void updateDefinitions(boolean undo, Element dom) throws OperationFailedException
		{
			AbstractDataNodeDef definition;
			AbstractDataNodeDef newDefinition;
			AbstractDataNodeDef oldRootDataDef;
			AbstractDataNodeDef newRootDataDef;

			// On undo the roles are swapped, so nodes that carry the new definition go back to the
			// old one.
			if (undo)
			{
				definition = mNewDefinition;
				newDefinition = mDefinition;
				oldRootDataDef = getNewRootDataDef();
				newRootDataDef = getOldRootDataDef();
			}
			else
			{
				definition = mDefinition;
				newDefinition = mNewDefinition;
				oldRootDataDef = getOldRootDataDef();
				newRootDataDef = getNewRootDataDef();
			}

			Part part = getDataDefPart();

			// ersetze die alten DataDefs durch neue in allen PartInstanzen UND direkten Eltern-PartInstanzen,
			// wenn die eigentliche Aenderung in der Part-DataDef stattgefunden hat (DataUri!)
			Set<AbstractPartInstance> affectedInstances = new HashSet<>();
			// Collects the part's instances and, for each one, every enclosing
			// AbstractPartInstance. Nodes can hang on those enclosing instances when the part's
			// data comes from a parent. An ancestor shared by several instances appears more than
			// once.
			List<AbstractPartInstance> partInstances = part.getPartInstanceIndex().getPartInstanceList(part);
			List<AbstractPartInstance> instances = new ArrayList<>(Math.max(partInstances.size() * 3, 10));
			for (AbstractPartInstance instance : partInstances)
			{
				instances.add(instance);
				Element parent = instance.getParent();
				while (parent instanceof AbstractPartInstance)
				{
					instances.add((AbstractPartInstance) parent);
					parent = parent.getParent();
				}
			}
			for (AbstractPartInstance instance : instances)
			{
				// Only nodes whose definition equals the one being replaced are switched.
				List<DataNode> dataNodes = instance.getDataContainer().findDataNodesByDef(definition);
				boolean affected = false;
				for (DataNode node : dataNodes)
				{
					AbstractDataNodeDef nodeDefinition = node.getDefinition();
					if (nodeDefinition.equals(definition))
					{
						node.setDefinition(newDefinition);
						// update RootDataNodes, i.e. DataNodes of DataContainer or parent PartInstance
						// if definition with definition.isComputed=true and changed expression of new definition
						// update computed flag, because depends on expression
						if (definition.isComputed() && !node.isValueChanged())
						{
							node.setValue(null);
							node.resetValueChanged();
						}
						DataNodeParent parent = node.getParent();
						// Nodes that sit directly in a container refresh their definitions at
						// once. Nested nodes mark their instance for the root-level pass below.
						if (parent instanceof DataContainer)
							node.updateDefinitions();
						else
							affected = true;
					}
				}
				if (affected)
					affectedInstances.add(instance);
			}

			// ersetze die alten DataDefs durch neue in allen direkten Eltern-PartInstanzen,
			// wenn der Name der Part-DataDef geändert wurde
			for (AbstractPartInstance instance : affectedInstances)
			{
				// For instances with nested hits, the top-level nodes named after the old root get
				// the new root definition and refresh their children.
				List<DataNode> dataNodes = instance.getDataContainer().getChildrenByName(oldRootDataDef.getName());
				for (DataNode node : dataNodes)
				{
					AbstractDataNodeDef nodeDefinition = node.getDefinition();
					if (nodeDefinition.equals(oldRootDataDef))
					{
						node.setDefinition(newRootDataDef);
						if (definition.isComputed() && !node.isValueChanged())
						{
							node.setValue(null);
							node.resetValueChanged();
						}
						node.updateDefinitions();
					}
				}
			}

			/*
			 * Ändere alle Variablennamen und Ausdrücke, die auf dem VariablenNamen beruhen.
			 */
			
			String definitionName = definition.getName();
			String newDefinitionName = newDefinition.getName();
			
			// old path if there is a parent or name as expression
			String oldPath = (Utils.isEmpty(mParentPath) ? definitionName : mParentPath + "." + definitionName);
			// replace only path name (alternative solution)
			String oldPathRegExp = createPathRegExp(oldPath);

			Set<Element> changed = new HashSet<Element>();

			// References are only rewritten when the name actually changes. The search starts at
			// the part that holds the definition under the new name, and walks its whole subtree.
			if (newDefinitionName != null && !newDefinitionName.equals(definitionName))
			{
				Part parentDataDefPart = findParentDataDefPart(dom, newDefinition);

				// rename the references in the whole subtree of the part holding the definition
				boolean changingForEachAlias = false;

				Part.modifyVariableNamesRegExp(parentDataDefPart, changed, definitionName, newDefinitionName, oldPathRegExp, changingForEachAlias);

			} 

			Element parentPart = part.getParent();
			boolean parentPartChanged = false;

			// For a ParamDef whose part sits under a PartRef, every parameter named after the old
			// definition is rebuilt under the new name with the same expression. A parameter that
			// fails to serialize is kept, and the PartRef is notified once.
			if (definition instanceof ParamDef && parentPart instanceof PartRef)
			{
				PartRef partRef = (PartRef) parentPart;
				ItemList<Param> params = partRef.getParams();
				int paramCount = params.size();

				for (int i = 0; i < paramCount; i++)
				{
					Param param = params.get(i);
					String paramName = param.getName();

					if (paramName.equals(definitionName))
					{
						try
						{
							Param newParam = Param.newParam(newDefinitionName, param.getValueExpression());
							partRef.replaceParams(param, newParam);
							parentPartChanged = true;
						}
						catch (SerializationException e)
						{
							// keep the existing parameter
							continue;
						}
					}
				}
			} 

			if (parentPartChanged)
				fireElementChanged(parentPart);
		}

		public static String quote(String s)
		{
			// Works like Pattern.quote and wraps the text in \Q and \E. Example: "a.b" becomes
			// \Qa.b\E. A literal \E inside the text is split out as \E\\E\Q, so x\Ey becomes
			// \Qx\E\\E\Qy\E.
			int slashEIndex = s.indexOf("\\E");
			if (slashEIndex == -1)
				return "\\Q" + s + "\\E";

			int lenHint = s.length();
			// The buffer starts at twice the length, capped at Integer.MAX_VALUE - 8 so it cannot
			// overflow.
			lenHint = lenHint < (Integer.MAX_VALUE - 8 - lenHint) ? (lenHint << 1) : (Integer.MAX_VALUE - 8);
			StringBuilder sb = new StringBuilder(lenHint);
			sb.append("\\Q");
			int current = 0;
			do
			{
				sb.append(s, current, slashEIndex).append("\\E\\\\E\\Q");
				current = slashEIndex + 2;
			}
			while ((slashEIndex = s.indexOf("\\E", current)) != -1);
			return sb.append(s, current, s.length()).append("\\E").toString();
		}

		protected String createPathRegExp(String dataNodePath)
		{
			String[] pathSegments = TonicDOMUtils.getDataNodePathSegments(dataNodePath);
			return createPathRegExp(pathSegments);
		}

		/**
		 * Builds
		 * ^(?<prefix>\$first(\.instance\(n\))?\.)(?<definitionName>last)(?<postfix>($|[.].+$)).
		 * Example: ["customer", "city"] matches "$customer.city" and
		 * "$customer.instance(2).city.zip". A single segment ["city"] gives prefix "\$", so it
		 * matches "$city" and "$city.x".
		 */
		protected String createPathRegExp(String[] dataNodePathSegments)
		{
			StringBuffer oldRegExpSB = new StringBuffer();
			oldRegExpSB.append("^(?<").append(REGEXP_GROUP_NAME_PREFIX).append(">");
			oldRegExpSB.append("\\$");
			int segmentCount = dataNodePathSegments.length;
			for (int i = 0; i < segmentCount; i++)
			{
				String nodeName = dataNodePathSegments[i],
						nodeNameQuoted = quote(nodeName);
				if (i > 0)
					oldRegExpSB.append("\\.");
				// The prefix group closes just before the last segment, so it holds the leading
				// "$" and every earlier segment with its dots.
				if (i == segmentCount - 1)
				{
					oldRegExpSB.append(")");
					oldRegExpSB.append("(?<").append(REGEXP_GROUP_NAME_DEFINITION_NAME).append(">").append(nodeNameQuoted).append(")");
					oldRegExpSB.append("(?<").append(REGEXP_GROUP_NAME_POSTFIX).append(">");
				}
				else
					oldRegExpSB.append(nodeNameQuoted);
				// Every segment but the last may be followed by an instance index such as
				// .instance(3).
				if (i < segmentCount - 1)
					oldRegExpSB.append("(\\.instance\\([0-9]+\\))?");
			}
			oldRegExpSB.append("($|[.].+$))");
			String oldPathRegExp = oldRegExpSB.toString();
			return oldPathRegExp;
		}

		private static String resolveNewBaseExpression(String expression, String definitionName, String newDefinitionName)
		{
			// Handles expressions rooted at the definition itself. "$city" becomes "$town" and
			// "$city.zip" becomes "$town.zip", while "$cityX" gives null because a '.' or the end
			// must follow the name. Any expression not starting with '$' gives null.
			if (!Utils.isEmpty(expression) && expression.charAt(0) == '$')
			{
				String varName = "$" + definitionName;
				if (expression.equals(varName))
					return "$" + newDefinitionName;
				if (expression.startsWith(varName + "."))
					return "$" + newDefinitionName + expression.substring(varName.length());
			}
			return null;
		}

		@Override
		public AbstractDataNodeDef getNewDefinition()
		{
			return mNewDefinition;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation #findParentDataDefPart (de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected Part findParentDataDefPart(Element dom)
		{
			return findParentDataDefPart(dom, mParentPath, mDefinition);
		}

		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.part.Part.AbstractDataDefinitionOperation#getDefinition()
		 */
		@Override
		public AbstractDataNodeDef getDefinition()
		{
			// Once executed, the operation reports the new definition as its current one.
			if (isExecuted())
				return getNewDefinition();
			else
				return super.getDefinition();
		}

	}

	/**
	 * Moves a parameter definition out of its source part and puts a DataNodeDef with the resolved
	 * parameter values into the target. It updates the data nodes that point at the old
	 * definition; undo does the reverse.
	 */
	public static class ReplaceParamDefOperation extends AbstractOperation implements TrackedOperation
	{

		public final ParamDef mParamDef;
		private final DataNodeDef mDef;
		private final Part mTarget;
		private Part mSource;

		public ReplaceParamDefOperation(TreePosition position, ParamDef paramDef, Part source, Part target, List<Param> resolvedParams)
		{
			super(false, position);

			mParamDef = paramDef;
			// The replacement is built from the ParamDef, with one resolved parameter added for
			// each parameter in the group.
			DataNodeDef.Builder builder = DataNodeDef.builder().setDefinition(paramDef);

			for (Param param : resolvedParams)
			{
				builder.addResolvedParam(getResolvedParam(paramDef, param));
			}
			mDef = builder.build();
			mSource = source;
			mTarget = target;
		}

		private ResolvedParam getResolvedParam(ParamDef paramDef, Param param)
		{
			// wenn der Paramname mit dem Namen der ParamDef uebereinstimmt, wird kein ResolvedParamName gesetzt
			String name = paramDef.getName().equals(param.getName()) ? null : param.getName();
			return new ResolvedParam(name, param.getValueExpressionScript());
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.data.TrackedOperation#getTrackingData()
		 */
		@Override
		public AbstractOperationData getTrackingData()
		{
			// Tracking data is computed from the current state each time it is requested.
			return new ReplaceParamDef(isInverted(), getPosition(), null, getOriginalTarget(), mParamDef.getName(), getResolvedParams());
		}

		public Part getOriginalTarget()
		{
			// den UrhsprungsPart des Ziels, beimKonzertieren ist dies im mTarget
			if (mState == OperationState.INITIAL)
			{
				// Before execution the stored target is returned as it is. After execution the
				// part resolved from the position is used, otherwise the stored target. A new part
				// is then built from it that copies only visibleIf, forEach, validation script and
				// id.
				return mTarget;
			}
			else
			{
				Part part = mState == OperationState.EXECUTED ? (Part) getPosition().resolve(getChangedElement()) : mTarget;
				Part.Builder builder = (Part.Builder) part.getBuilder(null);
				Part replacementPart = (Part) builder
					.setVisibleIf(part.getVisibleIfScript())
					.setForEach(part.getForEach())
					.setValidationScript(part.getValidationScript())
					.setId(part.getId())
					.build();
				return replacementPart;
			}
		}

		public Iterable<ResolvedParam> getResolvedParams()
		{
			return mDef.getResolvedParams();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.AbstractOperation#doUndo(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException
		{
			// The source is resolved from the position again, since undo may run on a different
			// DOM object. The reverse swap removes the data definition from the target and puts
			// the ParamDef back.
			mSource = (Part) getPosition().resolve(dom);
			replace(dom, mTarget, mSource, mDef, mParamDef);

			return getPosition();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.operation.AbstractOperation#doRedo(de.dorrevia.mtext.tonic.dom.element.Element)
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException
		{
			// Redo uses the source stored by the constructor or by the last undo.
			replace(dom, mSource, mTarget, mParamDef, mDef);
			return getPosition();
		}

		protected void replace(Element dom, Part source, Part target, AbstractDataNodeDef out, AbstractDataNodeDef in) throws OperationFailedException
		{
			// Definitionen ersetzen
			replaceDefinitions(source, target, out, in);

			// DataNodes aktualisieren
			try
			{
				// Instances are always looked up for mSource, in both directions.
				updateDataNodes(dom, mSource, out, in);
			}
			catch (DOMVisitorException e)
			{
				throw new OperationFailedException("Data node definition replacing failed.", e);
			}
		}

		protected void replaceDefinitions(Part source, Part target, AbstractDataNodeDef out, AbstractDataNodeDef in)
		{
			((DefaultItemList) source.mDataDefs).remove(out);
			((DefaultItemList) target.mDataDefs).add(in);
		}

		protected void updateDataNodes(Element dom, Part source, AbstractDataNodeDef out, AbstractDataNodeDef in) throws DOMVisitorException
		{
			// For each instance of the part, the direct parent instance is checked first, then the
			// instance itself.
			List<AbstractPartInstance> instances = source.getPartInstanceIndex().getPartInstanceList(source);
			for (AbstractPartInstance instance : instances)
			{
				// erst im Parent Part
				Element parent = instance.getParent();
				if (parent instanceof AbstractPartInstance)
				{
					checkInstance(out, in, (AbstractPartInstance) parent);
				}

				// dann itself
				checkInstance(out, in, instance);

			}
		}

		private void checkInstance(AbstractDataNodeDef out, AbstractDataNodeDef in, AbstractPartInstance instance)
		{
			// Only the instance's top-level data nodes are checked.
			Iterable<DataNode> nodes = instance.getData();
			for (DataNode node : nodes)
				checkNode(node, out, in);
		}

		private void checkNode(DataNode node, AbstractDataNodeDef out, AbstractDataNodeDef in)
		{
			// Compared by identity, so only nodes holding exactly the removed definition object
			// are switched over.
			if (out == node.getDefinition())
			{
				node.setDefinition(in);
			}
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType()
		{
			// Element change notifications for this operation are handled at the root part level.
			return ElementChangedManagementType.ROOT_PART;
		}

	}

	public Localizable getTitle()
	{
		return mTitle;
	}

	/**
	 * Returns the title for the PartSelector.
	 *
	 * @param contextLanguage
	 * @return
	 */
	@Override
	public PartSelectorChild<P, C, E>.PartSelectorChildTitle getTitleForPartSelector(Language contextLanguage)
	{
		// A part without its own title but with exactly one child part borrows that child's title,
		// and the selector targets the child. Otherwise its own title is used. Null comes back
		// when the chosen title is absent.
		if (mTitle == null && getChildCount() == 1 && getChildren().get(0) instanceof Part)
		{
			Part part = (Part) getChildren().get(0);
			Localizable title = part.getTitle();
			return title == null ? null : new PartSelectorChildTitle(title.getValue(contextLanguage), part);
		}
		else
		{
			return mTitle == null ? null : new PartSelectorChildTitle(mTitle.getValue(contextLanguage), this);
		}
	}

	public static final String TITLE_PROPERTY = "Part.Title";

	/**
	 * Writes the field directly; setTitle passes it to setProperty with the current value.
	 */
	private static final PropertySetter TITLE_SETTER = new PropertySetter<Part, Localizable>()
	{

		@Override
		public void setProperty(Part element, Localizable value)
		{
			element.mTitle = value;
		}

		@Override
		public String getPropertyName()
		{
			return TITLE_PROPERTY;
		}
	};

	/**
	 * Sets the title element's property.
	 *
	 * @param title the title to set.
	 * @return the operation
	 */
	public Operation setTitle(Localizable title)
	{
		return setProperty(mTitle, title, TITLE_SETTER);
	}

	public Localizable getDescription()
	{
		return mDescription;
	}

	public static final String DESCRIPTION_PROPERTY = "Part.Description";

	/**
	 * Sets the title element's desciption.
	 *
	 * @param description the description to set.
	 * @return the operation
	 */
	public Operation setDescription(Localizable description)
	{
		return setProperty(mDescription, description, DESCRIPTION_SETTER);
	}

	/**
	 * Writes the description field directly; setDescription passes it to setProperty with the
	 * current value.
	 */
	private static final PropertySetter DESCRIPTION_SETTER = new PropertySetter<Part, Localizable>()
	{

		@Override
		public void setProperty(Part element, Localizable value)
		{
			element.mDescription = value;
		}

		@Override
		public String getPropertyName()
		{
			return DESCRIPTION_PROPERTY;
		}
	};
	
	public static final String MODIFICATION_RIGHTS_PROPERTY = "Part.ModificationRights";

	/**
	 * Sets the title element's property.
	 *
	 * @param rights the rights to set.
	 * @return the operation
	 */
	public Operation setModificationRights(ModificationRights rights)
	{
		SetPropertyOperation setModificationRightsOperation = setProperty(mModificationRights, rights, MODIFICATION_RIGHTS_SETTER);
		// Marked for instantiation because rights are evaluated against part instances.
		setModificationRightsOperation.setInstantiate(true);
		return setModificationRightsOperation;
	}
	private static final PropertySetter MODIFICATION_RIGHTS_SETTER = new PropertySetter<Part, ModificationRights>()
	{

		@Override
		public void setProperty(Part element, ModificationRights value)
		{
			element.mModificationRights = value;
		}

		@Override
		public String getPropertyName()
		{
			return MODIFICATION_RIGHTS_PROPERTY;
		}
	};
	
	/**
	 * Resolve the expression of modificationrights without condition
	 */
	public void resolveModificationRights() 
	{
		// Only rights that are set are processed, and only against the first instance of this
		// part. Each allowed and each denied right has its apply-if expression evaluated by that
		// instance.
		if (mModificationRights != null)
		{
			List<AbstractPartInstance> partInstanceList = getPartInstanceIndex().getPartInstanceList(this);
			if (Utils.isNotEmpty(partInstanceList) && partInstanceList.size() > 0)
			{
				AbstractPartInstance instance = partInstanceList.get(0);
				Iterable<ModificationRight> allowed = mModificationRights.getAllowed(); 
				if (Utils.isNotEmpty(allowed))
				{
					for (ModificationRight modificationRight : allowed)
					{
						instance.getExpressionApplyIfValue(modificationRight);
					}
				}
				Iterable<ModificationRight> denied = mModificationRights.getDenied(); 
				if (Utils.isNotEmpty(denied))
				{
					for (ModificationRight modificationRight : denied)
					{
						instance.getExpressionApplyIfValue(modificationRight);
					}
				}
			}
		}
	}

	/**
	 * Walks a part's subtree and rewrites expressions that refer to a renamed definition, by
	 * comparing full paths with mOldExpressionPrefix. Enclosing forEach aliases are kept on a
	 * stack so aliased expressions can be expanded to full paths.
	 */
	private static class UpdateReferenceVisitor extends DOMVisitorAdapter
	{
		/**
		 * Stack of forEach aliases for the enclosing parts, innermost last.
		 */
		private LinkedList<AliasSubstitution> mSubstritution = new LinkedList<AliasSubstitution>();
		private final Set<Element> mChanged;
		private final String mDefinitionName;
		private final String mNewDefinitionName;
		private final String mOldExpressionPrefix;
		private AbstractPart mPart;
		private boolean mChangingForEachAlias;

		private UpdateReferenceVisitor(AbstractPart part, Set<Element> changed, String definitionName, String newDefinitionName, String oldExpressionPrefix, boolean changingForEachAlias)
		{
			mPart = part;
			mChanged = changed;
			mDefinitionName = definitionName;
			mNewDefinitionName = newDefinitionName;
			mOldExpressionPrefix = oldExpressionPrefix;
			mChangingForEachAlias = changingForEachAlias;
		}

		@Override
		protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException
		{
			// Every Data item in a span gets its expression rewritten. Children are skipped
			// because spans do not nest.
			if (element instanceof Span)
			{
				Span span = (Span) element;
				ItemList<SpanItem> spanItems = span.getItems();
				for (SpanItem spanItem : spanItems)
				{
					if (spanItem instanceof Data)
					{
						Data data = (Data) spanItem;
						String expression = data.getExpression();
						String newExpression = resolveNewExpression(expression, element);
						if (newExpression != null)
						{
							Operation setExpression = data.setExpression(span, newExpression);
							doOperation(setExpression, element);
						}
					}
				}

				// keine Verschachtelten spans
				return DOMVisitorResult.SKIP_CHILDREN;
			}

			// The image's data URI is rewritten; the alternative URI and the if-not-exist setting
			// are kept as they were.
			if (element instanceof AbstractImage)
			{
				AbstractImage image = (AbstractImage) element;
				String dataUriUri = image.getDataUri() != null ? image.getDataUri().getUri() : "";
				String newDataUri = resolveNewExpression(dataUriUri, element);
				if (newDataUri != null)
				{
					DataUri dataUri = DataUri.builder().setUri(newDataUri).setAlternativeUri(image.getDataUri().getAlternativeUri())
						.setIfNotExist(image.getDataUri().getIfNotExist()).build();
					Operation setImageDataUri = image.setImageDataUri(dataUri);
					doOperation(setImageDataUri, element);
				}

				return DOMVisitorResult.SKIP_CHILDREN;
			}

			// Same as for images, but the new URI is set with the user roles from the context, and
			// a failure leaves the section unchanged.
			if (element instanceof AttachmentSection)
			{
				AttachmentSection attachmentSection = (AttachmentSection) element;
				String dataUriUri = attachmentSection.getDataUri() != null ? attachmentSection.getDataUri().getUri() : "";
				String newDataUri = resolveNewExpression(dataUriUri, element);
				if (newDataUri != null)
				{
					try
					{
						DataUri dataUri = DataUri.builder().setUri(newDataUri).setAlternativeUri(attachmentSection.getDataUri().getAlternativeUri()).setIfNotExist(attachmentSection.getDataUri().getIfNotExist())
							.build();
						Operation setAbstractSectionDataUri = attachmentSection.setDataUri(dataUri, UserRolesContext.getUserRolesFromContext());
						doOperation(setAbstractSectionDataUri, element);
					}
					catch (OperationFailedException e)
					{
						new OperationFailedException(e.getMessage(), e);
					}
				}

				return DOMVisitorResult.SKIP_CHILDREN;
			}

			return super.contentElementStart(visitor, element, userData);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#partStart(de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor, de.dorrevia.mtext.tonic.dom.part.Part, java.util.Map)
		 */
		@Override
		protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException
		{
			// A forEach alias is pushed together with its full path, expanded through any outer
			// aliases. The exception is the part whose alias is being changed. visibleIf and
			// validation are then rewritten, so they see this part's own alias.
			ForEach forEach = element.getForEach();
			if (forEach != null)
			{
				// Das modifizierte part soll sein alias nicht umsetzen / müssen,
				// deshalb nicht auf das selbe Part mit splitted alias
				// mit eigenem aliasnamen
				if (!mChangingForEachAlias || element != mPart)
				{
					String script = forEach.getScript();
					String aliasExpression = forEach.getAliasExpression();

					String fullPath = getFullPath(script);

					mSubstritution.add(new AliasSubstitution(aliasExpression, fullPath, element));
				}

			}

			String visibleIf = element.getVisibleIf();
			String newVisibleIf = resolveNewExpression(visibleIf, element);
			if (newVisibleIf != null)
			{
				Operation setVisibleIf = element.setVisibleIf(newVisibleIf);
				doOperation(setVisibleIf, element);
			}

			String validation = element.getValidation();
			String newValidation = resolveNewExpression(validation, element);
			if (newValidation != null)
			{
				Operation setValidation = element.setValidation(newValidation);
				doOperation(setValidation, element);
			}

			return super.partStart(visitor, element, userData);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#partEnd(de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor, de.dorrevia.mtext.tonic.dom.part.Part, de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult)
		 */
		@Override
		protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, DOMVisitorResult currentResult) throws DOMVisitorException
		{
			// Parts without a forEach never push, so the top entry is popped only when it belongs
			// to this part.
			if (!mSubstritution.isEmpty())
			{
				AliasSubstitution last = mSubstritution.getLast();
				if (last.part == element)
				{
					mSubstritution.removeLast();
				}
			}

			// The forEach script is rewritten only here, after this part's alias has been popped.
			// Its own source expression is therefore resolved against the outer aliases only.
			ForEach forEach = element.getForEach();
			if (forEach != null)
			{
				// Das modifizierte part soll sein alias nicht umsetzen / müssen,
				// deshalb nicht auf das selbe Part mit splitted alias
				// mit eigenem aliasnamen
				if (!mChangingForEachAlias || element != mPart)
				{
					// erst beim ENDE das Part neu umsetzen
					String forEachScript = forEach.getScript();
					String newForEachScript = resolveNewExpression(forEachScript, element);
					if (newForEachScript != null)
					{
						Operation setForEach = element.setForEach(newForEachScript);
						doOperation(setForEach, element);
					}
				}

			}

			return super.partEnd(visitor, element, currentResult);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#partRefStart(de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor, de.dorrevia.mtext.tonic.dom.part.ref.PartRef, java.util.Map)
		 */
		@Override
		protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef partRef, Map userData) throws DOMVisitorException
		{
			// The data URI is rewritten first, then each parameter expression. Children are
			// skipped, so referenced content is left alone.
			String dataUriUri = partRef.getDataUri() != null ? partRef.getDataUri().getUri() : "";
			String newDataUri = resolveNewExpression(dataUriUri, partRef);
			if (newDataUri != null)
			{
				DataUri dataUri = DataUri.builder().setUri(newDataUri).setAlternativeUri(partRef.getDataUri().getAlternativeUri()).setIfNotExist(partRef.getDataUri().getIfNotExist()).build();
				Operation changeDataUri = partRef.changeDataUri(dataUri);
				doOperation(changeDataUri, partRef);
			}

			ItemList<Param> paramList = partRef.getParams();
			// The parameters are copied first, because replaceParams changes the PartRef's list
			// during the loop.
			List<Param> params = new ArrayList<Param>(paramList.size() + 1);
			for (Param param : paramList)
			{
				params.add(param);
			}
			for (Param param : params)
			{
				String paramExpression = param.getValueExpression();
				String newParamExpression = resolveNewExpression(paramExpression, partRef);
				if (newParamExpression != null)
				{
					try
					{
						Param newParam = Param.newParam(param.getName(), newParamExpression);
						partRef.replaceParams(param, newParam);
						if (mChanged != null)
							mChanged.add(partRef);
					}
					catch (SerializationException e)
					{
						new OperationFailedException(e.getMessage(), e);
					}
				}
			}

			return DOMVisitorResult.SKIP_CHILDREN;
		}

		/**
		 * Swaps a leading "$alias" segment for that alias's full path, searching from the
		 * innermost alias outwards. Example: alias "item" with path "$order.items" turns
		 * "$item.price" into "$order.items.price". Anything that does not match is returned
		 * unchanged.
		 */
		private String getFullPath(String expression)
		{
			if (expression != null)
			{
				String[] pathSegments = TonicDOMUtils.getDataNodePathSegments(expression);
				if (pathSegments.length > 0)
				{
					String root = pathSegments[0];
					for (Iterator<AliasSubstitution> it = mSubstritution.descendingIterator(); it.hasNext();)
					{
						AliasSubstitution next = it.next();
						if (("$" + next.alias).equals(root))
						{
							StringBuffer sb = new StringBuffer();
							sb.append(next.fullPath);
							int segmentCount = pathSegments.length;
							for (int i = 1; i < segmentCount; i++)
							{
								sb.append(".");
								sb.append(pathSegments[i]);
							}
							return sb.toString();
						}

					}
				}
			}
			return expression;
		}

		/**
		 * An expression rooted at the definition itself is handled first. Otherwise the
		 * alias-expanded path is compared with the old prefix, and only the definition's segment
		 * is replaced in the original expression.
		 */
		private String resolveNewExpression(String expression, Element element)
		{
			if (Utils.isEmpty(expression))
			{
				return null;
			}

			String modifyExpression = EditDataDefinitionOperation.resolveNewBaseExpression(expression, mDefinitionName, mNewDefinitionName);
			if (modifyExpression != null)
			{
				return modifyExpression;
			}

			String fullPath = getFullPath(expression);
			String result = null;

			if (fullPath.equals(mOldExpressionPrefix))
			{
				// Example: prefix "$order.city", name "city", new name "town". "$o.city" with
				// alias o for "$order" expands to the prefix exactly, so the result is "$o.town".
				String suffixPath = "." + mDefinitionName;
				if (expression.endsWith(suffixPath))
				{
					result = expression.substring(0, expression.length() - suffixPath.length()) + "." + mNewDefinitionName;
				}
			}
			else if (fullPath.startsWith(mOldExpressionPrefix + "."))
			{
				// Cuts the expanded path from the dot before the name. For "$order.city.zip" the
				// suffix is ".city.zip", so "$o.city.zip" becomes "$o" + ".town" + ".zip".
				String suffixPath = fullPath.substring(mOldExpressionPrefix.length() - mDefinitionName.length() - 1);
				if (expression.endsWith(suffixPath))
				{
					result = expression.substring(0, expression.length() - suffixPath.length()) + "." + mNewDefinitionName
						+ (suffixPath.length() > mDefinitionName.length() ? suffixPath.substring(mDefinitionName.length() + 1) : "");
				}
			}

			return result;
		}

		private void doOperation(Operation operation, Element element)
		{
			// Failures are swallowed, and the element is recorded as changed whether or not
			// execution succeeded.
			try
			{
				operation.execute(element);
			}
			catch (OperationFailedException e)
			{
				// ignore
				new OperationFailedException(e.getMessage(), e);
			}

			if (mChanged != null)
			{
				mChanged.add(element);
			}
		}

		/**
		 * One stack entry: the alias name, its expanded full path, and the part that declared it.
		 */
		private static class AliasSubstitution
		{
			public String alias;
			public String fullPath;
			public Part part;

			public AliasSubstitution(String alias, String fullPath, Part part)
			{
				this.alias = alias;
				this.fullPath = fullPath;
				this.part = part;
			}
		}

	}

	// Variante von UpdateReferenceVisitor, die die Pfade per regulärem Ausdruck ersetzt

	private static class UpdateReferenceVisitorRegExp extends DOMVisitorAdapter
	{

		/**
		 * Variant of the same traversal that matches full paths against the pattern from
		 * createPathRegExp and rewrites them with replaceFirst.
		 */
		public static final String REGEXP_GROUP_NAME_PREFIX = "prefix";
		public static final String REGEXP_GROUP_NAME_DEFINITION_NAME = "definitionName";
		public static final String REGEXP_GROUP_NAME_POSTFIX = "postfix";

		private LinkedList<AliasSubstitution> mSubstritution = new LinkedList<AliasSubstitution>();
		private final Set<Element> mChanged;
		private final String mDefinitionName;
		private final String mNewDefinitionName;
		private final String mOldRegExpText;
		private AbstractPart mPart;

		private boolean mChangingForEachAlias;
		private String mRelacePattern;

		private UpdateReferenceVisitorRegExp(AbstractPart part, Set<Element> changed, String definitionName, String newDefinitionName, String oldRegExp, boolean changingForEachAlias)
		{
			mPart = part;
			mChanged = changed;
			mDefinitionName = definitionName;
			mNewDefinitionName = newDefinitionName;
			mOldRegExpText = oldRegExp;
			mChangingForEachAlias = changingForEachAlias;

			// The replacement keeps the prefix and postfix groups and puts the new name between
			// them.
			mRelacePattern = "${" + REGEXP_GROUP_NAME_PREFIX + "}" + mNewDefinitionName + "${" + REGEXP_GROUP_NAME_POSTFIX + "}";
		}

		@Override
		protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException
		{
			if (element instanceof Span)
			{
				Span span = (Span) element;
				ItemList<SpanItem> spanItems = span.getItems();
				for (SpanItem spanItem : spanItems)
				{
					if (spanItem instanceof Data)
					{
						Data data = (Data) spanItem;
						String expression = data.getExpression();
						String newExpression = resolveNewExpression(expression, element);
						if (newExpression != null)
						{
							Operation setExpression = data.setExpression(span, newExpression);
							doOperation(setExpression, element);
						}
					}
				}

				// keine Verschachtelten spans
				return DOMVisitorResult.SKIP_CHILDREN;
			}

			if (element instanceof AbstractImage)
			{
				AbstractImage image = (AbstractImage) element;
				String dataUriUri = image.getDataUri() != null ? image.getDataUri().getUri() : "";
				String newDataUri = resolveNewExpression(dataUriUri, element);
				if (newDataUri != null)
				{
					DataUri dataUri = DataUri.builder().setUri(newDataUri).setAlternativeUri(image.getDataUri().getAlternativeUri())
						.setIfNotExist(image.getDataUri().getIfNotExist()).build();
					Operation setImageDataUri = image.setImageDataUri(dataUri);
					doOperation(setImageDataUri, element);
				}

				return DOMVisitorResult.SKIP_CHILDREN;
			}

			if (element instanceof AttachmentSection)
			{
				AttachmentSection attachmentSection = (AttachmentSection) element;
				String dataUriUri = attachmentSection.getDataUri() != null ? attachmentSection.getDataUri().getUri() : "";
				String newDataUri = resolveNewExpression(dataUriUri, element);
				if (newDataUri != null)
				{
					try
					{
						DataUri dataUri = DataUri.builder().setUri(newDataUri).setAlternativeUri(attachmentSection.getDataUri().getAlternativeUri()).setIfNotExist(attachmentSection.getDataUri().getIfNotExist())
							.build();
						Operation setAbstractSectionDataUri = attachmentSection.setDataUri(dataUri, UserRolesContext.getUserRolesFromContext());
						doOperation(setAbstractSectionDataUri, element);
					}
					catch (OperationFailedException e)
					{
						new OperationFailedException(e.getMessage(), e);
					}
				}

				return DOMVisitorResult.SKIP_CHILDREN;
			}

			return super.contentElementStart(visitor, element, userData);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#partStart(de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor, de.dorrevia.mtext.tonic.dom.part.Part, java.util.Map)
		 */
		@Override
		protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException
		{
			ForEach forEach = element.getForEach();
			if (forEach != null)
			{
				// Das modifizierte part soll sein alias nicht umsetzen / müssen,
				// deshalb nicht auf das selbe Part mit splitted alias
				// mit eigenem aliasnamen
				if (!mChangingForEachAlias || element != mPart)
				{
					String script = forEach.getScript();
					String aliasExpression = forEach.getAliasExpression();

					String fullPath = getFullPath(script);

					mSubstritution.add(new AliasSubstitution(aliasExpression, fullPath, element));
				}

			}

			// visibleIf and validation are rewritten while this part's alias is still on the
			// stack.
			String visibleIf = element.getVisibleIf();
			String newVisibleIf = resolveNewExpression(visibleIf, element);
			if (newVisibleIf != null)
			{
				Operation setVisibleIf = element.setVisibleIf(newVisibleIf);
				doOperation(setVisibleIf, element);
			}

			String validation = element.getValidation();
			String newValidation = resolveNewExpression(validation, element);
			if (newValidation != null)
			{
				Operation setValidation = element.setValidation(newValidation);
				doOperation(setValidation, element);
			}

			return super.partStart(visitor, element, userData);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#partEnd(de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor, de.dorrevia.mtext.tonic.dom.part.Part, de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult)
		 */
		@Override
		protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, DOMVisitorResult currentResult) throws DOMVisitorException
		{
			// Pops only an entry that this part pushed.
			if (!mSubstritution.isEmpty())
			{
				AliasSubstitution last = mSubstritution.getLast();
				if (last.part == element)
				{
					mSubstritution.removeLast();
				}
			}

			ForEach forEach = element.getForEach();
			if (forEach != null)
			{
				// Das modifizierte part soll sein alias nicht umsetzen / müssen,
				// deshalb nicht auf das selbe Part mit splitted alias
				// mit eigenem aliasnamen
				if (!mChangingForEachAlias || element != mPart)
				{
					// erst beim ENDE das Part neu umsetzen
					String forEachScript = forEach.getScript();
					// Rewritten after the pop, so the script resolves against the outer aliases
					// only.
					String newForEachScript = resolveNewExpression(forEachScript, element);
					if (newForEachScript != null)
					{
						Operation setForEach = element.setForEach(newForEachScript);
						doOperation(setForEach, element);
					}
				}

			}

			return super.partEnd(visitor, element, currentResult);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#partRefStart(de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor, de.dorrevia.mtext.tonic.dom.part.ref.PartRef, java.util.Map)
		 */
		@Override
		protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef partRef, Map userData) throws DOMVisitorException
		{
			// The data URI and the parameters are rewritten as in the prefix-based visitor, and
			// children are skipped.
			String dataUriUri = partRef.getDataUri() != null ? partRef.getDataUri().getUri() : "";
			String newDataUri = resolveNewExpression(dataUriUri, partRef);
			if (newDataUri != null)
			{
				DataUri dataUri = DataUri.builder().setUri(newDataUri).setAlternativeUri(partRef.getDataUri().getAlternativeUri()).setIfNotExist(partRef.getDataUri().getIfNotExist()).build();
				Operation changeDataUri = partRef.changeDataUri(dataUri);
				doOperation(changeDataUri, partRef);
			}

			ItemList<Param> paramList = partRef.getParams();
			// The parameters are copied before the loop, since replaceParams changes the list.
			List<Param> params = new ArrayList<Param>(paramList.size() + 1);
			for (Param param : paramList)
			{
				params.add(param);
			}
			for (Param param : params)
			{
				String paramExpression = param.getValueExpression();
				String newParamExpression = resolveNewExpression(paramExpression, partRef);
				if (newParamExpression != null)
				{
					try
					{
						Param newParam = Param.newParam(param.getName(), newParamExpression);
						partRef.replaceParams(param, newParam);
						if (mChanged != null)
							mChanged.add(partRef);
					}
					catch (SerializationException e)
					{
						new OperationFailedException(e.getMessage(), e);
					}
				}
			}

			return DOMVisitorResult.SKIP_CHILDREN;
		}

		/**
		 * Expands a leading alias segment into the alias's full path, innermost alias first.
		 */
		private String getFullPath(String expression)
		{
			if (expression != null)
			{
				String[] pathSegments = TonicDOMUtils.getDataNodePathSegments(expression);
				if (pathSegments.length > 0)
				{
					String root = pathSegments[0];
					for (Iterator<AliasSubstitution> it = mSubstritution.descendingIterator(); it.hasNext();)
					{
						AliasSubstitution next = it.next();
						if (("$" + next.alias).equals(root))
						{
							StringBuffer sb = new StringBuffer();
							sb.append(next.fullPath);
							int segmentCount = pathSegments.length;
							for (int i = 1; i < segmentCount; i++)
							{
								sb.append(".");
								sb.append(pathSegments[i]);
							}
							return sb.toString();
						}

					}
				}
			}
			return expression;
		}

		/**
		 * Apart from the base rename, the result is the rewritten full path rather than the
		 * original expression. Example: "$item.city" with alias item for "$customer" becomes
		 * "$customer.town".
		 */
		private String resolveNewExpression(String expression, Element element)
		{
			if (Utils.isEmpty(expression))
			{
				return null;
			}

			String modifyExpression = EditDataDefinitionOperation.resolveNewBaseExpression(expression, mDefinitionName, mNewDefinitionName);
			if (modifyExpression != null)
			{
				return modifyExpression;
			}

			String fullPath = getFullPath(expression);
			String result = null;
			// Example: "$customer.instance(1).city.zip" turns into
			// "$customer.instance(1).town.zip". When nothing matches, the string is unchanged and
			// null is returned.
			String replaceFirst = fullPath.replaceFirst(mOldRegExpText, mRelacePattern);
			if (!fullPath.equals(replaceFirst))
			{
				result = replaceFirst;
			}

			return result;
		}

		/**
		 * Failures are swallowed, and the element still counts as changed.
		 */
		private void doOperation(Operation operation, Element element)
		{
			try
			{
				operation.execute(element);
			}
			catch (OperationFailedException e)
			{
				// ignore
				new OperationFailedException(e.getMessage(), e);
			}

			if (mChanged != null)
			{
				mChanged.add(element);
			}
		}

		private static class AliasSubstitution
		{
			public String alias;
			public String fullPath;
			public Part part;

			public AliasSubstitution(String alias, String fullPath, Part part)
			{
				this.alias = alias;
				this.fullPath = fullPath;
				this.part = part;
			}
		}

	}

	/**
	 * Modifies the variable names of a part.
	 */
	public static void modifyVariableNames(AbstractPart part, Set<Element> changed, String definitionName, String newDefinitionName, String oldExpressionPrefix, boolean changingForEachAlias) throws OperationFailedException
	{
		// The walk starts at the given part. A visitor exception is rethrown as
		// OperationFailedException carrying the same message.
		DOMVisitor visitor = new UpdateReferenceVisitor(part, changed, definitionName, newDefinitionName, oldExpressionPrefix, changingForEachAlias);

		try
		{
			part.accept(visitor, null);
		}
		catch (DOMVisitorException e)
		{
			throw new OperationFailedException(e.getMessage(), e);
		}
	}

	/**
	 * Modifies the variable names of a part using a regular expression for the old path.
	 */
	public static void modifyVariableNamesRegExp(AbstractPart part, Set<Element> changed, String definitionName, String newDefinitionName, String oldPathRegExp, boolean changingForEachAlias)
		throws OperationFailedException
	{
		// Same walk with the pattern-based visitor, as used by EditDataDefinitionOperation.
		DOMVisitor visitor = new UpdateReferenceVisitorRegExp(part, changed, definitionName, newDefinitionName, oldPathRegExp, changingForEachAlias);

		try
		{
			part.accept(visitor, null);
		}
		catch (DOMVisitorException e)
		{
			throw new OperationFailedException(e.getMessage(), e);
		}
	}

	@Override
	public boolean canAcceptChild(Element child)
	{
		// Refuses every child in the generic acceptance check.
		return false;
	}

	
	@Override
	public void setParent(P parent)
	{
		super.setParent(parent);
		
	}
	
	public static <T extends Part> void registerRepresentationFactory(Class<T> partClass, Resource.RepresentationKey<T> key)
	{
		// Registers a factory that deserializes the given part class under the given key, with the
		// flag set to false.
		RepresentationFactoryRegistry.getInstance().register(new DeserializedObjectRepresentationFactory<T>(partClass, key, false));
	}

	public Script getSwitch()
	{
		return mSwitch;
	}

	public Script getCase()
	{
		return mCase;
	}

	public Operation setSwitch(String _switch)
	{
		// The old value is passed as script text, or "" when no switch is set. SWITCH_SETTER turns
		// the new text into a Script. An operation, when one is produced, is flagged for
		// instantiation.
		Operation setPropertyOperation = setProperty(mSwitch != null ? mSwitch.getScript(): "", _switch, SWITCH_SETTER);
		if (setPropertyOperation != null)
			((AbstractOperation) setPropertyOperation).setInstantiate(true);
		return setPropertyOperation;
	}
	
	public Operation setCase(String _case)
	{
		// Same scheme as setSwitch, using CASE_SETTER.
		Operation setPropertyOperation = setProperty(mCase != null ? mCase.getScript(): "", _case, CASE_SETTER);
		if (setPropertyOperation != null)
			((AbstractOperation) setPropertyOperation).setInstantiate(true);
		return setPropertyOperation;
	}
	
	private static final PropertySetter SWITCH_SETTER = new PropertySetter<Part, String>()
	{
		@Override
		public void setProperty(Part element, String value)
		{
			element.mSwitch = Script.fromString(value);
		}

		@Override
		public String getPropertyName()
		{
			return SWITCH_PROPERTY;
		}
	};

	public static final String SWITCH_PROPERTY = "Part.Switch";
	
	public static final String CASE_PROPERTY = "Part.Case";
	
	private static final PropertySetter CASE_SETTER = new PropertySetter<Part, String>()
	{
		@Override
		public void setProperty(Part element, String value)
		{
			element.mCase = Script.fromString(value);
		}

		@Override
		public String getPropertyName()
		{
			return CASE_PROPERTY;
		}
	};

	public boolean canBeRemoved(String[] roles, AbstractPartInstance instance)
	{
		// Only this part's own rights are checked; ancestors are not consulted, unlike isAllowed.
		// Without an explicit instance, the first instance of the part is used, and only DENIED
		// prevents removal.
		if (mModificationRights != null && !mModificationRights.isEmpty())
		{
			if (instance == null)
			{
				instance = getFirstPartInstance(this);
			}
			
			ModificationRights.ModificationRightsCheckResult result = mModificationRights.isAllowed(roles, PartOperation.REMOVE, instance); 
			if (result == ModificationRights.ModificationRightsCheckResult.DENIED)
			{
				return false;
			}
		}
		return true;
	}
	
	public Part getRelatedSwitchPart()
	{
		// Pairs an "else" case part (any letter case) with the sibling at the index from
		// getSiblingElementIndex(this, true), if that sibling has a non-empty switch. A part with
		// a non-empty switch instead looks at the index from getSiblingElementIndex(this, false)
		// for an "else" case. Null means no pair.
		if (mCase != null && "else".equalsIgnoreCase(mCase.getScript()))
		{
			int index = getParent().getSiblingElementIndex(this, true);
			if (index != -1)
			{
				Element sibling = getParent().resolveChildElement(index);
				if (sibling instanceof Part)
				{
					Script switchScript = ((Part) sibling).getSwitch();
					if (switchScript != null && !Utils.isEmpty(switchScript.getScript()))
					{
						return (Part) sibling;
					}
				}
			}
		}
		else if(mSwitch != null && !Utils.isEmpty(mSwitch.getScript()))
		{
			int index = getParent().getSiblingElementIndex(this, false);
			if (index != -1)
			{
				Element sibling = getParent().resolveChildElement(index);
				if (sibling instanceof Part)
				{
					Script caseScript = ((Part) sibling).getCase();
					if (caseScript != null && "else".equalsIgnoreCase(caseScript.getScript()))
					{
						return (Part) sibling;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Common view of the data definition operations, exposing the definition each one acts on.
	 */
	public interface IDataDefinitionOperation<T extends AbstractDataNodeDef> extends Operation
	{
		public T getDefinition();
	}
	
	/**
	 * Adds the replacement definition for edit operations.
	 */
	public interface IChangeDataDefinitionOperation<T extends AbstractDataNodeDef> extends IDataDefinitionOperation<T>
	{
		public T getNewDefinition();
	}
}
