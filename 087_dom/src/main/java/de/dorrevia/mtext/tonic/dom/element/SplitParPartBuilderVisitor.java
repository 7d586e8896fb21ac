package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SplitParPartBuilderVisitor extends ElementBuilderVisitor
{
  private TreePosition mPosition;
  private AbstractPartInstance mInstance;
  private Span mSpan;
  private List<AbstractPart> mRelatedParts;
  private List<AbstractElement> mToDelete;
  private boolean mStartFound;
  private boolean mPartVisible;
  private boolean mInRelatedPart;

  protected void reset(TreePosition position,
                       AbstractPart root,
                       AbstractPartInstance instance)
  {
    mPosition = position;
    mInstance = instance;

    // The position must resolve to a Span inside root, or the cast fails.
    mSpan = (Span) mPosition.resolve(root);
    mRelatedParts = getRelatedParts(mSpan, root);
    mToDelete = new ArrayList<>();
    mStartFound = false;
    mPartVisible = false;
    mInRelatedPart = false;
  }

  private List<AbstractPart> getRelatedParts(Span span, AbstractPart root)
  {
    // save all parts
    List<AbstractPart> parts = new ArrayList<>();

    // And push the root part
    parts.add(root);

    AbstractPart part = ElementFinder.getParentAbstractPart(span);

    // The span must lie inside root, because the walk ends only when it reaches root itself. The
    // list may hold the same part more than once.
    while (part != root)
    {
      // push the new part
      parts.add(part);

      // if the getRelatedVisibleIfPart is defined then push it too
      AbstractPart related = part.getRelatedVisibleIfPart();

      if (related != null)
      {
        // if the related visible if part is set
        // then we have to rebuild the visible else part too
        parts.add(related);
      }
      else if (part instanceof Part)
      {
        // only non visible if parts can do switch-case stuff
        // evaluate the case
        Script caseScript = ((Part) part).getCase();

        if (caseScript != null && !caseScript.isNull())
        {
          // if we have a case
          // then we need the related switch parts too
          // and all additional parts that contain cases
          related = ((Part) part).getRelatedSwitchPart();

          Element switchPart = related;

          // Without a related switch part, the part itself is dropped. Its case siblings are then
          // collected from its parent, so the whole case group is rebuilt.
          if (related == null)
          {
            // remove the part
            parts.remove(part);
            // and use the parent of the part to
            // get all related cases from
            switchPart = part.getParent();
          }
          else
          {
            parts.add(related);
          }

          // and add all case parts
          switchPart.getChildren().forEach(child ->
                                           {
                                             if (child instanceof Part)
                                             {
                                               Script script = ((Part) child).getCase();

                                               if (script != null && !script.isNull())
                                               {
                                                 parts.add((Part) child);
                                               }
                                             }
                                           });
        }

        // and the switch for the case
        Script switchScript = ((Part) part).getSwitch();

        if (switchScript != null && !switchScript.isNull())
        {
          // we have a switch as well, so get the related switch part too
          related = ((Part) part).getRelatedSwitchPart();

          if (related != null)
          {
            parts.add(related);
          }
        }
      }

      // go one part up
      part = ElementFinder.getParentAbstractPart(part.getParent());
    }

    return parts;
  }

  public Operation getOperation(TreePosition position,
                                TreePosition splitResultPosition,
                                AbstractPart root,
                                AbstractPartInstance instance)
  {
    // All visitor state is per call, so reset must run before the tree is built.
    reset(position, root, instance);

    ComplexOperation operation = new ComplexOperation(false,
                                                      position,
                                                      splitResultPosition);

    try
    {
      BuilderOperation.BuilderTree tree = getBuilderTree(root, false, false, true);

      operation.addOperation(new BuilderOperation(splitResultPosition, position, tree));
      operation.addOperation(getDeleteOperation());

      return operation;
    }
    catch (DOMVisitorException e)
    {
      // A visitor failure yields null instead of an operation, so callers must handle null.
      return null;
    }
  }

  private Operation getDeleteOperation()
  {
    if (!Utils.isEmpty(mToDelete))
    {
      ComplexOperation operation = new ComplexOperation(false);

      mToDelete.forEach(element -> operation.addOperation(element.delete()));

      return operation;
    }
    else
    {
      // Null when nothing was queued for deletion.
      return null;
    }
  }

  @Override
  protected void abstractPartStart(AbstractPart element)
  {
    PartInstanceIndex index = element.getPartInstanceIndex();

    if (index == null)
    {
      mPartVisible = false;
    }
    else
    {
      // Only the first instance (index 0) decides visibility. A missing index or instance counts
      // as not visible.
      AbstractPartInstance instance = index.getPartInstance(element, 0);
      mPartVisible = instance != null && instance.isVisible();
    }

    mInRelatedPart = mRelatedParts.contains(element);

    // normal handling before setting the new current part
    super.abstractPartStart(element);
  }

  @Override
  protected void abstractPartEnd(AbstractPart element)
  {
    AbstractPart parent = ElementFinder.getParentAbstractPart(element.getParent());

    PartInstanceIndex index = element.getPartInstanceIndex();

    if (index == null)
    {
      mPartVisible = false;
    }
    else
    {
      AbstractPartInstance instance = index.getPartInstance(element, 0);

      // Leaving a part restores the visibility of the enclosing instance. That is the parent of
      // this part's instance, or else the instance of the parent part.
      if (instance == null)
      {
        instance = index.getPartInstance(parent, 0);
      }
      else
      {
        instance = (AbstractPartInstance) instance.getParent();
      }

      mPartVisible = instance != null && instance.isVisible();
    }

    // Restores the related state of the enclosing part, not of the part being left.
    mInRelatedPart = mRelatedParts.contains(parent);

    // normal handling before setting the new current part
    super.abstractPartEnd(element);
  }

  @Override
  protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData)
          throws DOMVisitorException
  {
    DOMVisitorResult result = super.partStart(visitor, element, userData);

    // if a new builder was created we need to disable the UI Contribution
    if (mBuilderAdded)
    {
      ((Part.Builder) mBuilderStack.peek().getBuilder()).setUIContribution(null);
    }

    return result;
  }

  @Override
  public DOMVisitorResult visitSpanStart(Span element, Map userData)
          throws DOMVisitorException
  {
    if (!mStartFound)
    {
      // Set once and never cleared. Every span visited after the target is handled by the
      // visibility branches below.
      mStartFound = element == mSpan;

      if (mStartFound)
      {
        super.visitSpanStart(element, userData);
        buildSplitSpan(element);
        // done with the span
        return DOMVisitorResult.SKIP_CHILDREN;
      }
      else
      {
        // Spans before the split point in a visible part are left out and get no builder, so
        // mBuilderAdded is cleared.
        if (mPartVisible)
        {
          // do not process
          mBuilderAdded = false;
          return DOMVisitorResult.SKIP_CHILDREN;
        }
      }
    }

    // Spans in a part that is not visible are rebuilt as empty spans, without visiting their
    // items.
    if (!mPartVisible)
    {
      abstractElementStart(element);
      buildEmptySpan();
      return DOMVisitorResult.SKIP_CHILDREN;
    }
    else
    {
      return super.visitSpanStart(element, userData);
    }
  }

  private void buildSplitSpan(Span span)
  {
    Span.Builder builder = (Span.Builder) mBuilderStack.peek().getBuilder();
    DefaultItemList items = new DefaultItemList<>();

    Span.CharPosition charPosition = span.getCharPosition(mPosition.getOffset(),
                                                          mPosition.isInclusive(),
                                                          mInstance,
                                                          null);

    int itemIndex = charPosition.getItemIndex();
    int copyIndex = itemIndex;

    // A positive item offset means the split falls inside item itemIndex. For example, itemIndex 2
    // with itemOffset 3 copies items from index 3 on, and item 2 contributes only getText(3) when
    // it is a Text.
    if (charPosition.getItemOffset() > 0)
    {
      // the item x is only partially contained
      // the copy starts at index x + 1
      copyIndex = itemIndex + 1;

      // a partially contained item that is no text is dropped
      SpanItem item = span.getItems().get(itemIndex);
      if (item instanceof Text)
      {
        Text text = (Text) item;
        // copy the first part of the item x
        items.add(Text.builder(null)
                          .setText(text.getText(charPosition.getItemOffset()))
                          .build());
      }
    }

    // continue to copy all items at index x + n
    for (int i = copyIndex; i < span.getItemCount(); i++)
    {
      items.add(span.getItems().get(i));
    }

    // Also reached when the split lies after the last item.
    if (items.isEmpty())
    {
      // create an empty text
      // so no dummy is created that would occupy
      // a line. We need at least a text inside
      items.add(Text.builder(null).build());
    }

    builder.setItems(items);

    // The case-correction style is cleared on the new span, so it does not carry over from the
    // original.
    ElementInsertOperator.clearCaseCorrectionStyle((ContentElement) builder.getBuiltInstance());
  }

  @Override
  public DOMVisitorResult visitSpanEnd(Span element,
                                       DOMVisitorResult currentResult)
          throws DOMVisitorException
  {
    // Once an empty span has been built in a part that is not visible, its remaining siblings are
    // skipped.
    if (!mPartVisible && mBuilderAdded)
    {
      super.visitSpanEnd(element, currentResult);
      return DOMVisitorResult.SKIP_SIBLINGS;
    }
    else
    {
      return super.visitSpanEnd(element, currentResult);
    }
  }

  @Override
  protected boolean shouldBuild(AbstractElement element)
  {
    if (mStartFound)
    {
      // only accept and delete parts, that are current part or
      // as part of a part
      if (element != mSpan)
      {
        // handle nested parts
        if (!mInRelatedPart || (mInRelatedPart && mPartVisible))
        {
          // Prepending keeps the list in reverse visiting order, so the delete operation removes
          // later elements before earlier ones.
          mToDelete.add(0, element);
        }
      }
    }
    else
    {
      if (element instanceof AbstractPart)
      {
        // Before the split span, only parts on the related list are rebuilt.
        return mRelatedParts.contains(element);
      }
    }

    return super.shouldBuild(element);
  }
}
