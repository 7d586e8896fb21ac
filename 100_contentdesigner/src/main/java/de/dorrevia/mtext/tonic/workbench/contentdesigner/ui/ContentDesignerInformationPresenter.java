package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Shows the data insertion popup (a {@link ContentDesignerInformationControl}) at the caret of the
 * content designer's editor. It opens when the controller reports the editor action
 * SHOW_INSERT_DATA_MODEL_NODE_POPUP or when {@link #showInformation()} is called; its input is the
 * tree of data nodes available at the selected object. Opening a node (double click or return)
 * inserts the selected data nodes at the caret, editable when the popup's check box is set; the
 * popup's table button inserts a dynamic table. The popup closes after an insertion and when it
 * loses the focus.
 */
public class ContentDesignerInformationPresenter extends AbstractInformationControlManager
{
    private final ContentDesignerEditor mEditor;

    private ContentDesignerInformationControl mHookedControl;

    private final ControllerEventListener mEditorActionListener = new AbstractControllerEventListener()
    {
        @Override
        public void editorAction(ActionCode actionCode, Object parameter)
        {
            if (actionCode == ActionCode.SHOW_INSERT_DATA_MODEL_NODE_POPUP)
            {
                showInformation();
            }
        }
    };

    public ContentDesignerInformationPresenter(IInformationControlCreator creator, ContentDesignerEditor editor)
    {
        super(creator);
        mEditor = editor;
        takesFocusWhenVisible(true);
        setCloser(new Closer());
    }

    public ControllerEventListener getEditorActionListener()
    {
        return mEditorActionListener;
    }

    /**
     * The input is the data node tree at the selected object, the area the caret's line.
     */
    @Override
    protected void computeInformation()
    {
        ContentDesignerController controller = (ContentDesignerController) mEditor.getController();
        DataNodeDialogObjectContainer input = ContentDesignerUtils.createDialogObjectContainer(
                controller.getContentDesigner(), false);
        de.dorrevia.mtext.tonic.view.proptypes.Point caret = mEditor.getContentRenderer().getCaretScreenPosition();
        int lineHeight = mEditor.getControl().getFont().getFontData()[0].getHeight();
        setInformation(input, new Rectangle(caret.getX(), caret.getY(), 1, lineHeight));
    }

    @Override
    protected void showInformationControl(Rectangle subjectArea)
    {
        super.showInformationControl(subjectArea);
        IInformationControl informationControl = getInformationControl();
        if (informationControl instanceof ContentDesignerInformationControl && informationControl != mHookedControl)
        {
            final ContentDesignerInformationControl control = (ContentDesignerInformationControl) informationControl;
            mHookedControl = control;
            control.getDataTree().addOpenListener(event -> insertSelectedDataNodes(control));
        }
    }

    /**
     * Inserts the paths of the selected data nodes at the caret, as editable data when the popup's
     * check box is set.
     */
    private void insertSelectedDataNodes(ContentDesignerInformationControl control)
    {
        List<String> paths = new ArrayList<String>();
        for (Object o : ((IStructuredSelection) control.getDataTree().getSelection()).toList())
        {
            if (o instanceof AbstractDataNodeDialogObject)
            {
                paths.add(((AbstractDataNodeDialogObject) o).getPath());
            }
        }
        if (paths.isEmpty())
        {
            return;
        }
        boolean editable = control.isEditableSelected();
        hideInformationControl();
        try
        {
            ((ContentDesignerController) mEditor.getController()).insertDataNodePaths(paths, editable);
        }
        catch (OperationFailedException e)
        {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage());
        }
    }

    /**
     * Inserts a dynamic table over the given multiple parent with one column per node.
     */
    public void insertDynamicTable(AbstractDataNodeDialogObject parent, List<AbstractDataNodeDialogObject> nodes,
            TableStyle style)
    {
        hideInformationControl();
        try
        {
            ((ContentDesignerController) mEditor.getController()).insertDynamicTable(parent,
                    new DataNodeDialogObjectContainer(nodes), style);
        }
        catch (OperationFailedException e)
        {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage());
        }
    }

    /**
     * Closes the popup when it has lost the focus; the control reports the focus while its table
     * style popup is open.
     */
    private class Closer implements IInformationControlCloser, FocusListener
    {
        private IInformationControl mControl;

        @Override
        public void setSubjectControl(Control subject)
        {
        }

        @Override
        public void setInformationControl(IInformationControl control)
        {
            mControl = control;
        }

        @Override
        public void start(Rectangle subjectArea)
        {
            if (mControl != null)
            {
                mControl.addFocusListener(this);
            }
        }

        @Override
        public void stop()
        {
            if (mControl != null)
            {
                mControl.removeFocusListener(this);
            }
        }

        @Override
        public void focusGained(FocusEvent e)
        {
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            // The focus moves on after this event, so the check runs once it has arrived.
            Display.getCurrent().asyncExec(() -> {
                if (mControl != null && !mControl.isFocusControl())
                {
                    hideInformationControl();
                }
            });
        }
    }
}
