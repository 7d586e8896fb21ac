/*
 * Structure-tree action that marks translated text for review by inserting a "REVIEW: " prefix at
 * the start of span items under the selected translations. Selected TranslationObject and
 * TranslationItemsObject entries are turned into Translation elements. A DOM visitor walks each
 * translation's paragraph children to collect their spans, and each span item without a prefix
 * gets a text-modification operation. All of these operations gather in one shared
 * ComplexOperation, which is executed through the controller in a single call at the end of run.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationItemsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * The action implements the translation review command operating on the 
 * translation object.
 * 
 */
public class TranslationReviewAction extends AbstractTreeAction
{
  private static final String TRANSLATION_REVIEW_ACTION_ID = "reviewTranslation";

  private static final String TRANSLATION_REVIEW_ACTION_MSG_KEY = "ContentDesignerPage.TranslationReviewAction";

  private static final String TRANSLATION_REVIEW_ACTION_DEFINITION_ID = 
      "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.reviewTranslation";

  /**
   * Text that starts with either prefix is left alone, so running the action twice does not stack
   * prefixes. Only the REVIEW prefix is ever inserted.
   */
  private static final String PREFIX_REVIEW = "REVIEW: ";
  private static final String PREFIX_TRANSLATE = "TRANSLATE: ";

  private ContentDesignerController mController;
  /**
   * A new operation is created at the start of each run and filled by createPrefix, so it must
   * exist before any createPrefix call.
   */
  private ComplexOperation mOperation;

  public TranslationReviewAction(TreeViewer treeViewer, ContentDesigner designer, 
      ContentDesignerController controller)
  {
    super(treeViewer, designer);
    setActionDefinitionId(TRANSLATION_REVIEW_ACTION_DEFINITION_ID);
    setText(Messages.getString(TRANSLATION_REVIEW_ACTION_MSG_KEY));
    setId(TRANSLATION_REVIEW_ACTION_ID);
    mController = controller;
  }

  public TranslationReviewAction(TreeViewer treeViewer, ContentDesigner designer, int style)
  {
    super(treeViewer, designer, style);
  }

  private void createPrefix(SpanItem item, Span parent)
  {
    // The text is resolved for the current instance in the language of the parent span's style.
    // For example, "Hello" gets "REVIEW: " inserted at offset 0 and becomes "REVIEW: Hello", while
    // "TRANSLATE: Hello" is skipped.
    String text = item.resolveText(mController.getCurrentInstance(), ((SpanStyle)parent.getStyle()).getLanguage());
    if (text.startsWith(PREFIX_REVIEW) || text.startsWith(PREFIX_TRANSLATE))
    {
      return; // The prefix already exists.
    }
    try
    {
      // The insertion is placed at offset 0 of the item identified by its span item id, using the
      // current instance and user roles.
      Operation op = parent.modifyText(0, PREFIX_REVIEW, mController.getCurrentInstance(), mController.getUserRoles(), 
          item.getSpanItemId());
      mOperation.addOperation(op);
    }
    catch(OperationFailedException e)
    {
      // A failed modification is shown in a dialog and left out of the combined operation, and the
      // remaining items are still processed.
      mController.showExceptionDialog(e);
    }
  }

  @Override
  public void run()
  {
    Consumer<ParChild> sc = new Consumer<ParChild>()
    {

      @Override
      public void accept(ParChild parChild)
      {
        // Spans are gathered during the visit and prefixed only afterwards, which keeps the
        // traversal apart from building the edits.
        List<Span> spanList = new ArrayList<>();
        try
        {
          DOMVisitorAdapter visitor = new DOMVisitorAdapter(false, null)
          {
            @Override
            public DOMVisitorResult visitSpanStart(Span element, Map userData)
                throws DOMVisitorException
            {
              spanList.add(element);
              return super.visitSpanStart(element, userData);
            }
          };
          parChild.accept(visitor, null);
        }
        catch (DOMVisitorException e)
        {
          // Any spans collected before the visit failed are still prefixed by the loop below.
          mController.showExceptionDialog(e);
        }
        for (Span span : spanList)
        {
          ItemList<SpanItem> items = span.getItems();
          items.forEach(item -> createPrefix(item, span));
        }
      }
    };

    Consumer<Translation> tc = new Consumer<Translation>()
    {

      @Override
      public void accept(Translation t)
      {
        ElementList children = t.getChildren();
        // process parChs
        children.forEach(sc);
      }
    };
    // Each run starts with an empty combined operation, so edits from an earlier run are not
    // executed again.
    mOperation = new ComplexOperation(false);
    // An action built with the style constructor was given no controller, so it uses the
    // designer page's.
    if (mController == null)
      mController = getController();
    for (AbstractObject object : getSelectedObjects())
    {
      // Selected objects of any other type are ignored.
      if (object instanceof TranslationObject)
      {
        Translation t = (Translation)object.getElement();
        tc.accept(t);
      }
      else if (object instanceof TranslationItemsObject)
      {
        @SuppressWarnings("unchecked")
        ItemList<Translation> list = (ItemList<Translation>)object.getElement();
        list.forEach(tc);
      }
    }
    // The operation is executed even when no prefix was added, for example when the selection
    // holds no translation objects.
    mController.executeOperation(mOperation);
  }
}
