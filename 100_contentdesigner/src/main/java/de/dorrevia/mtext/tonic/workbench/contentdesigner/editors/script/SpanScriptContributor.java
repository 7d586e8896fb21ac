/*
 * Builds script-editor entries for a span in the content designer. A factory turns one span into a
 * list of contributors. Two of them edit the span's hyperlink and alternate text, and the rest
 * edit scriptable items inside the span. Each contributor reads its current script through
 * getPropertyScript and writes an edited script back through setPropertyScript, returning whatever
 * the model setter returns. Item contributors keep the span as their element and use a
 * contribution id whose tree position is prefixed with the item's class name and item id, so items
 * in one span can be told apart.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SpanScriptContributor extends ElementScriptContributor<Span>
{
	public static class Factory extends ElementScriptContributor.Factory<Span>
	{
		@Override
		public boolean matchesElement(Object element)
		{
			// Both the base factory's check and the Span type test must pass; an element that
			// fails either one yields false.
			if (super.matchesElement(element))
			{
				if (element instanceof Span)
				{
					return true;
				}
			}

			return false;
		}

		@Override
		public List<? extends ScriptContributor> createContributor(Span span, int index, Element superiorElement)
		{
			// The hyperlink and alt-text contributors come first, then one contributor per
			// supported item in the span's item order; index and superiorElement are not used. For
			// example, a span whose items are a Data, an item of an unsupported type and an
			// InlineImage yields four contributors.
			List<ScriptContributor> result = new ArrayList<ScriptContributor>();

			result.add(new SpanPropertyScriptContibutor(span, ScriptIdPostfix.HYPERLINK));
			result.add(new SpanPropertyScriptContibutor(span, ScriptIdPostfix.ALT_TEXT));

			ItemList<SpanItem> items = span.getItems();
			for (SpanItem spanItem : items)
			{
				if (spanItem instanceof Data)
				{
					// The Data contributor finds its span through the item's parent rather than
					// taking the span as an argument.
					SpanDataScriptContibutor spanDataScriptContibutor = new SpanDataScriptContibutor((Data) spanItem);
					result.add(spanDataScriptContibutor);
				}
				else if (spanItem instanceof AbstractMarkerRef)
				{
					result.add(new MarkerRefScriptContibutor(span, (AbstractMarkerRef) spanItem));
				}
				else if (spanItem instanceof InlineField)
				{
					InlineFieldScriptContributor inlineFieldScriptContributor = new InlineFieldScriptContributor(span, (InlineField) spanItem);
					result.add(inlineFieldScriptContributor);
				}
				else if (spanItem instanceof InlineRadioButton)
				{
					InlineRadioButtonScriptContributor inlineRadioButtonScriptContributor = new InlineRadioButtonScriptContributor(span, (InlineRadioButton) spanItem);
					result.add(inlineRadioButtonScriptContributor);
				}
				else if (spanItem instanceof InlineImage)
				{
					// Unlike the other items, the image contributor edits the InlineImage element
					// itself, not the span.
					InlineImageScriptContibutor inlineImageScriptContributor = new InlineImageScriptContibutor((InlineImage) spanItem);
					result.add(inlineImageScriptContributor);
				}
			}

			return result;
		}
	}

	public SpanScriptContributor(Span part)
	{
		super(part);
	}

	@Override
	public String getObjectDescription()
	{
		return "ContentDesignerScriptEditor.Span";
	}

	@Override
	public String getContributorDisplayId()
	{
		// Item contributors inherit this, so they show the span's id as well.
		return mElement.getId();
	}

	/**
	 * Edits one span property chosen at construction; the three switches below accept only
	 * HYPERLINK and ALT_TEXT and throw IllegalArgumentException for any other postfix.
	 */
	private static class SpanPropertyScriptContibutor extends SpanScriptContributor
	{
		private final ScriptIdPostfix mProperty;

		private SpanPropertyScriptContibutor(Span part, ScriptIdPostfix property)
		{
			super(part);
			mProperty = property;
		}

		@Override
		protected String getPropertyScript()
		{
			switch (mProperty)
			{
				case HYPERLINK:  return mElement.getHyperlink();
				case ALT_TEXT:   return mElement.getAlt();

				default: throw new IllegalArgumentException("Unexpected property " + mProperty);
			}
		}

		@Override
		protected Object setPropertyScript(String script) throws OperationFailedException
		{
			switch(mProperty)
			{
			   // The edited text is wrapped with Script.fromString before it reaches the span's
			   // setter.
			   case HYPERLINK:  return mElement.setHyperlink(Script.fromString(script));
			   case ALT_TEXT:   return mElement.setAlt(Script.fromString(script));

			   default: throw new IllegalArgumentException("Unexpected property " + mProperty);
			}
		}

		@Override
		public String getPropertyDescription()
		{
			switch (mProperty)
			{
				case HYPERLINK:   return "ContentDesignerScriptEditor.Hyperlink";
				case ALT_TEXT:    return "ContentDesignerScriptEditor.AlternateText";

				default: throw new IllegalArgumentException("Unexpected property " + mProperty);
			}
		}

		@Override
		protected ScriptContribution.IScriptContributionId getPropertyId()
		{
			// The id carries the property postfix, so the hyperlink and alt-text contributors of
			// one span get different ids.
			return new ScriptContribution.ElementScriptContributionId(mElement, null, mProperty);
		}
	}

	/**
	 * Base for contributors that edit one item inside a span while the span stays the element;
	 * every subclass shares the SCRIPT postfix in its id.
	 */
	public static abstract class SpanItemScriptContributor<ITEM extends SpanItem> extends SpanScriptContributor
	{
		private final ITEM mSpanItem;

		public SpanItemScriptContributor(Span span, ITEM spanItem)
		{
			super(span);
			this.mSpanItem = spanItem;
		}

		protected ITEM getSpanItem()
		{
			return mSpanItem;
		}

		@Override
		protected ScriptContribution.IScriptContributionId getPropertyId()
		{
			// Uses the item-aware id, so the tree position names the item as well as the span.
			return new SpanItemScriptContributionId((Span) mElement, getSpanItem(), null, ScriptIdPostfix.SCRIPT);
		}
	}

	private static class SpanDataScriptContibutor extends SpanItemScriptContributor<Data>
	{
		public SpanDataScriptContibutor(Data data)
		{
			super(data.getSpanItemParent().getSpan(), data);
		}

		@Override
		protected String getPropertyScript()
		{
			return getSpanItem().getExpression();
		}

		@Override
		protected Object setPropertyScript(String script) throws OperationFailedException
		{
			return getSpanItem().setExpression(mElement, script);
		}

		@Override
		public String getPropertyDescription()
		{
			return "ContentDesignerScriptEditor.Span.Data";
		}
	}

	private static class MarkerRefScriptContibutor extends SpanItemScriptContributor<AbstractMarkerRef>
	{
		public MarkerRefScriptContibutor(Span span, AbstractMarkerRef markerRef)
		{
			super(span, markerRef);
		}

		@Override
		protected String getPropertyScript()
		{
			return getSpanItem().getScript();
		}

		@Override
		protected Object setPropertyScript(String script) throws OperationFailedException
		{
			return getSpanItem().setScript(mElement, script);
		}

		@Override
		public String getPropertyDescription()
		{
			return "ContentDesignerScriptEditor.Span.MarkerRef";
		}

		@Override
		public List<ScriptContribution> getContributions()
		{
			String name = getSpanItem().getName();
			ScriptContribution contribution = new ScriptContribution(this, getPropertyId(), getPropertyScript(), name);
			return Collections.singletonList(contribution);
		}
	}

	/**
	 * Contribution id for a span item: it is built like the span's element id, but its tree
	 * position also names the item.
	 */
	private static class SpanItemScriptContributionId extends ScriptContribution.ElementScriptContributionId
	{
		private SpanItem mSpanItem;

		public SpanItemScriptContributionId(Span span, SpanItem spanItem, String path, ScriptIdPostfix scriptIdPostfix)
		{
			super(span, path, scriptIdPostfix);
			mSpanItem = spanItem;
		}

		@Override
		public String getTreePosition()
		{
			String result = super.getTreePosition();
			// A missing base position stays null instead of producing a prefix with nothing after
			// it.
			if (result == null)
			{
				return null;
			}
			// For example, if the base position is P and the item is a Data whose item id is 3,
			// the result is Data3@P.
			String prefix = mSpanItem.getClass().getSimpleName() + mSpanItem.getSpanItemId() + "@";
			return prefix + result;
		}
	}

	private static class InlineImageScriptContibutor extends ElementScriptContributor<InlineImage>
	{
		public InlineImageScriptContibutor(InlineImage inlineImage)
		{
			super(inlineImage);
		}

		@Override
		protected String getPropertyScript()
		{
			DataUri dataUri = mElement.getDataUri();
			// An image with no DataUri, or with a DataUri that has no URI, shows as an empty
			// script rather than null.
			return dataUri != null ? (dataUri.getUri() != null ? dataUri.getUri() : "") : "";
		}

		@Override
		protected Object setPropertyScript(String script) throws OperationFailedException
		{
			// Only the URI is replaced. The alternative URI and the if-not-exist setting are
			// copied from the current DataUri, if there is one.
			DataUri currentDataUri = mElement.getDataUri();
			DataUri dataUri = currentDataUri != null
					? DataUri.builder().setUri(script)
						.setAlternativeUri(currentDataUri.getAlternativeUri())
						.setIfNotExist(currentDataUri.getIfNotExist())
						.build()
					: DataUri.builder().setUri(script).build();
			return mElement.setImageDataUri(dataUri);
		}

		@Override
		public String getPropertyDescription()
		{
			return "ContentDesignerScriptEditor.DataUri";
		}

		@Override
		public String getObjectDescription()
		{
			return "ContentDesignerScriptEditor.InlineImage";
		}

		@Override
		public String getContributorDisplayId()
		{
			return mElement.getId();
		}

		@Override
		protected ScriptContribution.IScriptContributionId getPropertyId()
		{
			return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.SCRIPT);
		}
	}

}
