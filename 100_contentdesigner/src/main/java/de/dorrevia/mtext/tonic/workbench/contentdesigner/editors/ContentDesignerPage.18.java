package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerRedoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerUndoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.TestCaseManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import org.eclipse.jface.action.Action;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
  ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider
{
  private DesignerRedoAction mRedoAction;

  private DesignerUndoAction mUndoAction;

  private ContentDesignerEditorStateFlags mEditorStateFlags = null;

  private class ContentDesignerPageMarkerUpdateInfoHandler extends AbstractControllerEventListener
  {
  }

  private class ContentDesignerPageDataViewProvider extends DataViewProvider
  {
    public ContentDesignerPageDataViewProvider(ContentDesignerPage editor, Language language)
    {
      super(editor, language);
    }

    @Override
    public Action getUndoAction()
    {
      return ContentDesignerPage.this.mUndoAction;
    }

    @Override
    public Action getRedoAction()
    {
      return ContentDesignerPage.this.mRedoAction;
    }

    @Override
    public boolean executeDataBindingData(boolean resetData)
    {
      TestCaseManager testCaseManager = ContentDesignerPage.this.getTestCaseManager();
      TestCase activeTestCase = testCaseManager.getActiveTestCase();
      if (activeTestCase != null)
      {
        Root root = getRoot();

        RootPartInstance rootPartInstance = root.getRootPartInstance();
        // The caret must be recorded before the current instance is cleared and the root part
        // instance handed back, because both steps invalidate the caret's position.
        boolean caretPositionStored = ContentDesignerPage.this.getController().storeCaretPositionInfo();
        this.changeCurrentInstance(null);
        // The old instance goes back to the test case before binding runs. If binding fails, the
        // root keeps this instance.
        activeTestCase.returnRootPartInstance(rootPartInstance);

        if (testCaseManager.executeDataBinding(true, resetData))
        {
          // Update root part instance cause data binding sets a new root part instance
          RootPartInstance rootPartInstance2 = activeTestCase.getRootPartInstance();
          root.changeRootPartInstance(rootPartInstance2);
        }
        ContentDesignerPage.this.afterChangeTestCase(activeTestCase, true, testCaseManager, root);

        if (caretPositionStored)
        {
          // The caret is restored under the caret focus context. The finally block pops it even if
          // applying throws, so the registry stays balanced.
          ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
          try
          {
            ContentDesignerPage.this.getController().applyCaretPositionInfo();
          }
          finally
          {
            ContextRegistry.getInstance().pop(CaretFocusContext.class);
          }
          // While a data operation is in progress, the data view is not refreshed here.
          if (!ContentDesignerPage.this.mEditorStateFlags.isDataOperationInProgress())
          {
            ContentDesignerPage.this.changeDataViewCurrentInstance(false);
          }
        }
        else
        {
          // With no stored caret position, the selection is cleared instead.
          ContentDesignerPage.this.editorSelectionChanged(null);
        }

        return true;

      }
      // Returns false without touching the root when no test case is active.
      return false;
    }

  }

  public static class Barcode extends Image
  {
    protected Barcode(ContainerElement parent)
    {
      super(parent);
    }

    public static Builder builder(ContainerElement parent)
    {
      Image.Builder builder = Image.builder(parent);
      // A barcode is built as an image that carries this type string.
      builder.setType("de.dorrevia.mtext.tonic.barcode");
      return builder;
    }

  }

}
