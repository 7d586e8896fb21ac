/*
 * Base for document sections that can carry output settings either inline, owned by the section,
 * or through a reference. The Builder permits only one of the two and throws
 * SerializationException when the other is already present. getOutputSettings resolves the
 * effective settings and prefers the reference. After building, settings change through direct
 * setters or through operations addressed by the section's tree position, and any settings force
 * the section to be instantiated on insert.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractSection<C extends Element, E extends ContentElement, S extends Style<E>>
	extends NonLeafContentElement<DocumentElement, C, E, S, Document>
	implements DocumentChild<DocumentElement, C>,
		SectionElement<DocumentElement, C>,
		ContainerParent<DocumentElement, C>,
		ContainerParentContentElement,
		OutputSettingsHolder
{
	private OutputSettingsRef 			mOutputSettingsRef;
	private OutputSettings 				mOutputSettingsInline;
	
	public static abstract class Builder<T extends AbstractSection,B extends Builder>
		extends NonLeafContentElement.Builder<T,B,DocumentElement>
	{
		protected Builder(DocumentElement parent)
		{
			super(parent);
		}
		
		public Builder setOutputSettingsInline(OutputSettings outputSettings) 
			throws SerializationException
		{
			AbstractSection section = (AbstractSection)getBuiltInstance();
			// Fails whenever a reference is already set, even if the argument is null.
			if( section.mOutputSettingsRef != null )
			{
				throw new SerializationException( DOMMessagesService.Instance.get().outputSettingsInlineSet_Failed());
			}
			
			if(  outputSettings != null )
			{
				// Makes the section the parent of the settings and the settings the parent of each
				// target, so the links are in place before the section is finished; a null
				// argument simply clears the inline settings.
				outputSettings.setParent( section);
				if(  outputSettings.getTargets() != null )
				{
					for( Target target: outputSettings.getTargets())
					{
						target.setParent( outputSettings);
					}
				}
			}
			section.mOutputSettingsInline = outputSettings;
			
			return this;
		}
		
		public Builder setOutputSettingsRef(OutputSettingsRef outputSettingsRef)
			throws SerializationException
		{
			AbstractSection section = (AbstractSection)getBuiltInstance();
			// Mirrors the check above by failing when inline settings exist; unlike the inline
			// setter it sets no parent on the reference.
			if( section.mOutputSettingsInline != null )
			{
				throw new SerializationException( DOMMessagesService.Instance.get().outputSettingsReferenceSet_Failed());
			}
			
			section.mOutputSettingsRef = outputSettingsRef;
			
			return this;
		}
		
		@SuppressWarnings("unchecked")
		public B copyFrom(T instanceToCopy)
		{
			// The source's inline settings and reference are cloned with the new instance as owner
			// instead of being shared, and are assigned directly without the builder's exclusivity
			// check.
			super.copyFrom( instanceToCopy);
			OutputSettings outputSettings = instanceToCopy.getOutputSettingsInline();
			if( outputSettings != null )
			{
				((AbstractSection)getBuiltInstance()).mOutputSettingsInline = outputSettings.cloneOutputSettings((Element)getBuiltInstance());
			}
			OutputSettingsRef outputSettingsRef = instanceToCopy.getOutputSettingsRef();
			if( outputSettingsRef != null )
			{
				((AbstractSection)getBuiltInstance()).mOutputSettingsRef = outputSettingsRef.cloneOutputSettingsRef((Element)getBuiltInstance());
			}
			
			return (B)this;
		}
	}
	
	
	protected static abstract class AbstractSectionUndeleteImpl<T extends AbstractSection, B extends Builder>
		extends NonLeafContentElementUndeleteImpl<T,B>
	{
		protected AbstractSectionUndeleteImpl(T element, Element parent)
		{
			super( element, parent);
		}
		
		@Override
		protected void initializeBuilder(T element, B builder)
		{
			// Base state comes first, then the output settings; the inline ones go through the
			// builder setter so their parent links point at the rebuilt section.
			super.initializeBuilder( element, builder);
			
			try
			{
				if( element.getOutputSettingsInline() != null )
				{
					builder.setOutputSettingsInline( element.getOutputSettingsInline());
				}
				
				// Runs after the inline settings. Like copyFrom, this skips the builder's
				// exclusivity check, so a section holding both is restored with both.
				if( element.getOutputSettingsRef() != null )
				{
					((AbstractSection)builder.getBuiltInstance()).mOutputSettingsRef = element.getOutputSettingsRef();
				}
			} 
			catch( SerializationException e )
			{
				// not expected here, since no reference is set before the inline settings; ignored
			}
		}
	}
	
	protected AbstractSection(DocumentElement parent)
	{
		super(parent);
	}

	/**
	 * @see OutputSettingsHolder#getOutputSettingsInline()
	 */
	public OutputSettings getOutputSettingsInline()
	{
		return mOutputSettingsInline;
	}

	/**
	 * @see OutputSettingsHolder#getOutputSettingsRef()
	 */
	public OutputSettingsRef getOutputSettingsRef()
	{
		return mOutputSettingsRef;
	}

	/**
	 * @see OutputSettingsHolder#getOutputSettings()
	 */
	public OutputSettings getOutputSettings()
	{
		// The reference wins, so when both are present the inline settings are not returned here;
		// null when neither is set.
		if( mOutputSettingsRef != null )
		{
			return mOutputSettingsRef.getOutputSettings();
		}
		return mOutputSettingsInline;
	}
	
	public void deleteOutputSettingsInline()
	{
		// A direct change with no operation; like the setters below it skips the builder's
		// exclusivity check.
		setOutputSettingsInline( null);
	}
	
	public void deleteOutputSettingsRef()
	{
		setOutputSettingsRef( null);
	}
	
	public void setOutputSettingsInline(OutputSettings outputSettings)
	{
		mOutputSettingsInline = outputSettings;
		if( mOutputSettingsInline != null )
		{
			mOutputSettingsInline.setParent( this);
		}
	}

	public void setOutputSettingsRef(OutputSettingsRef outputSettingsRef)
	{
		mOutputSettingsRef = outputSettingsRef;
	}

	public Operation deleteOutputSettingsInline(OutputSettings toDelete)
	{
		// Each of these builds an operation addressed by this section's tree position instead of
		// changing the section right away.
		return new DeleteOutputSettingsOperation( new TreePosition( this), toDelete);
	}

	public Operation deleteOutputSettingsRef(OutputSettingsRef toDelete)
	{
		return new DeleteOutputSettingsRefOperation( new TreePosition( this), toDelete);
	}

	public Operation insertOutputSettingsInline( OutputSettings outputSettings)
	{
		return new InsertOutputSettingsOperation( new TreePosition( this), outputSettings);
	}

	public Operation insertOutputSettingsRef(OutputSettingsRef outputSettingsRef)
	{
		return new InsertOutputSettingsRefOperation( new TreePosition( this), outputSettingsRef);
	}
	
	@Override
	protected boolean isInstantiateOnInsert()
	{
		// A section holding output settings, inline or by reference, is instantiated on insert
		// even when the base class would not require it.
		if( super.isInstantiateOnInsert() || getOutputSettings() != null )
		{
			return true;
		}
		return false;
	}
}
