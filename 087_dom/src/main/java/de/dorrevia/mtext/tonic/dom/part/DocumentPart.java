/*
 * Models a document part whose output settings come either inline or through a reference, plus a
 * logical-document flag. The nested Builder sets these during construction and refuses one kind of
 * output settings once the other is present, while setElement copies all three from an existing
 * part. After building, the direct setters change fields at once, whereas the insert, delete and
 * setLogicalDocument(boolean) methods only construct Operation objects addressed by this part's
 * TreePosition. Visits dispatch to the document-part callbacks of a DOMVisitor, and undelete
 * rebuilds through the same Builder.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

/**
 * Represents a document part.
 */
public class DocumentPart extends Part<DocumentElement, DocumentChild, DocumentPart>
	implements DocumentElement<DocumentElement, DocumentChild>, DocumentChild<DocumentElement, DocumentChild>,
		OutputSettingsHolder, DocumentPartSelectorChild<DocumentElement, DocumentChild>
{
	/**
	 * Takes precedence over mOutputSettingsInline in getOutputSettings when both are non-null.
	 */
	private OutputSettingsRef mOutputSettingsRef;

	private OutputSettings mOutputSettingsInline;

	// is this part a logical document
	private boolean mLogicalDocument;

	public static final Resource.RepresentationKey<DocumentPart> DOCUMENT_PART =
		new Resource.RepresentationKey<>("document_part");

	/**
	 * Runs once at class initialization, registering the DOCUMENT_PART key for this class with
	 * Part.
	 */
	static
	{
		Part.registerRepresentationFactory(DocumentPart.class, DOCUMENT_PART);
	}

	protected DocumentPart(DocumentElement parent)
	{
		super(parent);
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
	{
		return visitor.visitDocumentPartStart(this, userData);
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return visitor.visitDocumentPartEnd(this, currentResult);
	}

	public static Builder builder(DocumentElement parent)
	{
		return new Builder(parent);
	}

	/**
	 * Builder for document part.
	 */
	public static class Builder extends Part.Builder<DocumentPart, Builder, DocumentElement>
	{
		private Builder(DocumentElement parent)
		{
			super(parent);
		}

		/**
		 * Sets inline output settings element.
		 * @param outputSettings settings to set
		 */
		public Builder setOutputSettingsInline(OutputSettings outputSettings) throws SerializationException
		{
			// Throws when a reference was set earlier on this builder, keeping inline and
			// referenced settings exclusive; passing null then throws too, and otherwise clears
			// the inline settings.
			DocumentPart docPart = getBuiltInstance();
			if (docPart.mOutputSettingsRef != null)
				throw new SerializationException(DOMMessagesService.Instance.get().outputSettingsInlineSet_Failed());
			if (outputSettings != null)
			{
				// Reparents the settings to the part being built and each target to the settings;
				// a null targets list is skipped.
				outputSettings.setParent(docPart);
				if (outputSettings.getTargets() != null)
				{
					for (Target target : outputSettings.getTargets())
					{
						target.setParent(outputSettings);
					}
				}
			}
			docPart.mOutputSettingsInline = outputSettings;
			return this;
		}

		/**
		 * Sets reference output settings element.
		 * @param outputSettingsRef settings reference to set
		 */
		public Builder setOutputSettingsRef(OutputSettingsRef outputSettingsRef) throws SerializationException
		{
			DocumentPart docPart = getBuiltInstance();
			// Mirror of the inline check: a reference, or null, can be set only while no inline
			// settings exist.
			if (docPart.mOutputSettingsInline != null)
				throw new SerializationException(DOMMessagesService.Instance.get().outputSettingsReferenceSet_Failed());
			docPart.mOutputSettingsRef = outputSettingsRef;
			return this;
		}

		@Override
		public Builder setElement(DocumentPart element)
		{
			// Inline settings and the reference are cloned with the built instance passed in, and
			// the logical-document flag is copied, all before super.setElement applies the
			// Part-level state.
			OutputSettings outputSettings = element.getOutputSettingsInline();
			if (outputSettings != null)
			{
				getBuiltInstance().mOutputSettingsInline =
					outputSettings.cloneOutputSettings((Element)getBuiltInstance());
			}
			OutputSettingsRef outputSettingsRef = element.getOutputSettingsRef();
			if (outputSettingsRef != null)
			{
				getBuiltInstance().mOutputSettingsRef =
					outputSettingsRef.cloneOutputSettingsRef((Element)getBuiltInstance());
			}
			getBuiltInstance().mLogicalDocument = element.mLogicalDocument;
			return super.setElement(element);
		}

		@Override
		protected DocumentPart createInstance()
		{
			return new DocumentPart(mParent);
		}

		public void setLogicalDocument(Boolean value)
		{
			// A null value leaves the flag unchanged: false on a fresh builder, or whatever
			// setElement copied.
			if (value != null)
				getBuiltInstance().mLogicalDocument = value;
		}
	}

	@Override
	public OutputSettings getOutputSettingsInline()
	{
		return mOutputSettingsInline;
	}

	@Override
	public OutputSettingsRef getOutputSettingsRef()
	{
		return mOutputSettingsRef;
	}

	@Override
	public OutputSettings getOutputSettings()
	{
		// Example: with both a reference and inline settings the reference's settings are
		// returned; with only inline settings those; with neither, null.
		if (mOutputSettingsRef != null)
			return mOutputSettingsRef.getOutputSettings();
		return mOutputSettingsInline;
	}

	@Override
	public void deleteOutputSettingsInline()
	{
		// Unlike deleteOutputSettingsInline(OutputSettings), this clears the field at once instead
		// of returning an Operation.
		setOutputSettingsInline(null);
	}

	@Override
	public void deleteOutputSettingsRef()
	{
		setOutputSettingsRef(null);
	}

	@Override
	public void setOutputSettingsInline(OutputSettings outputSettings)
	{
		mOutputSettingsInline = outputSettings;
		// Only inline settings are reparented; the reference setter below stores its value as
		// given, and neither setter checks the other kind.
		if (mOutputSettingsInline != null)
			mOutputSettingsInline.setParent(this);
	}

	@Override
	public void setOutputSettingsRef(OutputSettingsRef outputSettingsRef)
	{
		mOutputSettingsRef = outputSettingsRef;
	}

	@Override
	public Operation deleteOutputSettingsInline(OutputSettings toDelete)
	{
		// These four methods only build operations addressed by this part's tree position; the
		// shown code changes no field of this part.
		return new DeleteOutputSettingsOperation(new TreePosition(this), toDelete);
	}

	@Override
	public Operation deleteOutputSettingsRef(OutputSettingsRef toDelete)
	{
		return new DeleteOutputSettingsRefOperation(new TreePosition(this), toDelete);
	}

	@Override
	public Operation insertOutputSettingsInline(OutputSettings outputSettings)
	{
		return new InsertOutputSettingsOperation(new TreePosition(this), outputSettings);
	}

	@Override
	public Operation insertOutputSettingsRef(OutputSettingsRef outputSettingsRef)
	{
		return new InsertOutputSettingsRefOperation(new TreePosition(this), outputSettingsRef);
	}

	public Operation setLogicalDocument(boolean value)
	{
		// The current flag is captured as the old value and value as the new one; the
		// PropertySetter writes to whichever DocumentPart it is handed, not necessarily this
		// instance.
		AbstractElement.SetPropertyOperation<DocumentPart, Boolean> result = new SetPropertyOperation<>(new TreePosition(this),
			mLogicalDocument, value, new PropertySetter<>()
		{
			@Override
			public void setProperty(DocumentPart element, Boolean propertyValue)
			{
				element.mLogicalDocument = propertyValue;
			}

			@Override
			public String getPropertyName()
			{
				return "DocumentPart.LogicalDocument";
			}
		});

		result.setInstantiate(true);

		return result;
	}

	@Override
	public Undelete<DocumentPart> createUndelete()
	{
		// The parent is read now and handed to UndeleteImpl alongside the part.
		return new UndeleteImpl(this, getParent());
	}

	private static class UndeleteImpl extends PartUndeleteImpl<DocumentPart, DocumentPart.Builder>
	{
		protected UndeleteImpl(DocumentPart element, Element parent)
		{
			super(element, parent);
		}

		@Override
		protected DocumentPart.Builder createBuilder()
		{
			// The builder gets a null parent; the parent recorded at creation goes separately to
			// the superclass constructor.
			return DocumentPart.builder(null);
		}
	}

	@Override
	public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent)
	{
		// Instances of this part are built as DocumentPartInstance, matching isValidInstanceType
		// below.
		return DocumentPartInstance.builder(parent);
	}

	@Override
	public Builder getBuilder(DocumentElement parent)
	{
		return DocumentPart.builder(parent);
	}

	@Override
	public boolean isValidInstanceType(AbstractPartInstance<?> instance)
	{
		return instance instanceof DocumentPartInstance;
	}

	@Override
	protected Builder createCopyBuilder(DocumentElement parent)
	{
		return DocumentPart.builder(parent);
	}

	@Override
	public boolean canAcceptChild(Element child)
	{
		// Any DocumentChild is accepted here; every other child is left to Part's rules.
		if (child instanceof DocumentChild)
			return true;
		return super.canAcceptChild(child);
	}

	/**
	 * Returns whether this part is a logical document.
	 * @return true if this part is a logical document
	 */
	public boolean isLogicalDocument()
	{
		return mLogicalDocument;
	}
}
