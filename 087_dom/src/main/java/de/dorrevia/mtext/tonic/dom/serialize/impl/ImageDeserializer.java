/*
 * Rebuilds an Image under a ContainerElement parent through an Image builder and adds three child
 * elements to the image handling of its base class. The hyperlink script, the annotations and the
 * style each go to their own builder setter. The cast in createBuilder needs the ContainerElement
 * type that checkParentObject and getParentObjectClass report. These names match what
 * ImageSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer implementation for Image.
 */
public class ImageDeserializer extends AbstractImageDeserializer<Image, Image.Builder>
{
	public ImageDeserializer()
	{
		super("Image");
	}

	@Override
	protected Image.Builder createBuilder(Object parentObj)
	{
		// Throws ClassCastException for any parent that checkParentObject rejects.
		return Image.builder((ContainerElement)parentObj);
	}

	@SuppressWarnings("unchecked")
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();
		// The "Hyperlink" element carries a Script, which is stored with setHyperlinkScript.
		registerChildElementProcessor(new ChildElementProcessor<Script>("Hyperlink", Script.class)
		{
			public void processDeserializedChild(Script child) throws SerializationException
			{
				mBuilder.setHyperlinkScript(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Annotations>("Annotations", Annotations.class)
		{
			public void processDeserializedChild(Annotations child) throws SerializationException
			{
				mBuilder.setAnnotations(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("Style", ImageStyle.class)
		{
			public void processDeserializedChild(ImageStyle child) throws SerializationException
			{
				mBuilder.setStyle(child);
			}
		});
	}

	protected boolean checkParentObject(Object parentObj)
	{
		return parentObj instanceof ContainerElement;
	}

	protected Class<?> getParentObjectClass()
	{
		return ContainerElement.class;
	}

	/**
	 * Factory that is used to create deserializers for images.
	 * 
	 * @see Image
	 */
	public static class Factory implements DeserializerFactory<Image>
	{
		@Override
		public ImageDeserializer createDeserializer()
		{
			return new ImageDeserializer();
		}
	}
}
