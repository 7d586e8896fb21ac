/*
 * Wraps one part's UI contribution as an editable model and writes edits back to the part. A
 * listener on the root marks the model modified when a change reaches it. applyChanges then turns
 * the tree into a new DOM contribution and submits it as a part operation. That operation is
 * wrapped so that undo and redo rebuild the model from the part.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property.UIContributionSelectionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

public class UIContributionModel extends BasicModel
{
    private final Part mPart;
    /**
     * Set by the root listener or by setDeleted, and cleared by applyChanges and recreateModel.
     */
    private boolean mModified;
    /**
     * When true, applyChanges writes a null contribution instead of a converted DOM.
     */
    private boolean mDeleted;

    private final ModificationListener mModificationListener = new ModificationListener();

    public UIContributionModel(Part part)
    {
        super(new UIContributionProperties());

        set(UIContributionProperties.INPUTAREACONTRIBUTIONS, new ArrayList<>());
        set(UIContributionProperties.GUIDECONTRIBUTIONS, new ArrayList<>());

        mPart = part;
    }

    public Part getPart()
    {
        return mPart;
    }

    /**
     * Takes the resource name of the nearest PartRef ancestor with a URI, or the current editor
     * file if there is none, drops the extension and appends the quoted part id. Resource
     * Invoice.xml with id main gives Invoice "main", and with no resource name the result is the
     * id alone. A leading \library prefix is replaced by one backslash, so \library\x shows as
     * \\x.
     */
    public String getName()
    {
        String id = "";
        String resName = "";
        if (mPart != null)
        {
            id = mPart.getId() == null ? "" : mPart.getId();

            Element parent = mPart.getParent();
            while (parent != null)
            {
                if (parent instanceof PartRef)
                {
                    String uri = ((PartRef) parent).getUri();
                    if (uri != null)
                    {
                        resName = DocumentName.fromResourceName(uri).getName();
                        resName = removeExt(resName);
                        break;
                    }
                }

                parent = parent.getParent();
            }

            // parent is null only when no PartRef with a URI was found. This branch needs the root
            // to be a RootModel.
            if (parent == null && resName.length() == 0)
            {
                IFile file = ((RootModel) getRoot()).getContext().getCurrentFile();
                if (file != null)
                {
                    resName = file.getName();
                    resName = removeExt(resName);
                }
            }
        }

        String result = resName;
        if (Utils.isEmpty(result))
            result = id;
        else if (!Utils.isEmpty(id))
        {
            result += " \"" + (id.startsWith("\\library") ? "\\" + id.substring(8) : id) + "\"";
        }

        return result;
    }

    /**
     * Cuts at the last dot, so a.b.xml becomes a.b. A name without a dot is returned unchanged.
     */
    protected String removeExt(String name)
    {
        int index = name.lastIndexOf('.');
        if (index == -1)
            return name;
        return name.substring(0, index);
    }

    /**
     * Moves the modification listener from the previous root to the new one, so that only events
     * from the current tree mark this model.
     */
    public void setRoot(BasicModel root)
    {
        BasicModel prevRoot = getRoot();
        if (prevRoot != null)
            prevRoot.removeRootListener(mModificationListener);

        super.setRoot(root);

        if (root != null)
            root.addRootListener(mModificationListener);
    }


    /**
     * Runs after undo or redo to resync the model with the part. Root events are blocked during
     * the rebuild and unblocked in finally even if the conversion throws. A single structure
     * change is fired at the end.
     */
    void recreateModel()
    {
        mDeleted = mPart.getUIContribution() == null;

        ModelFactory factory = new ModelFactory();

        getRoot().setBlockEvents(true);
        try
        {
            factory.updateModel((RootModel) getRoot(), mPart.getUIContribution(), this);
        }
        finally
        {
            getRoot().setBlockEvents(false);
        }

        mModified = false;
        fireStructureChanged();
    }

    public boolean isDeleted()
    {
        return mDeleted;
    }

    public void setDeleted(boolean deleted)
    {
        mDeleted = deleted;
        mModified = true;
        fireStructureChanged();
    }

    /**
     * Does nothing unless the model is modified. Saved redo indexes are used when present and
     * generated otherwise. A property change passes them for both index arguments, while other
     * changes pass the current selection first.
     */
    public void applyChanges(OperationConsumer consumer, UIContributionEditor editor, boolean isPropertyChange)
    {
        if (mModified)
        {
            ModelFactory modelFactory = new ModelFactory();
            UIContribution dom = mDeleted ? null : modelFactory.createDOM(this);

            boolean editorMark = editor.getContentType().equals(UIContributionProperties.INPUTAREACONTRIBUTIONS);
            UIContributionSelectionManager selectionManager = editor.getSelectionManager();
            List<Integer> redoIndexes = selectionManager.getRedoIndexes();
            if (Utils.isEmpty(redoIndexes))
                redoIndexes = selectionManager.generateIndexes();
            Operation op = mPart.changeUIContribution(dom,
                    isPropertyChange ? redoIndexes : selectionManager.getIndexes(),
                    redoIndexes, editorMark);
            consumer.execute(mPart, new OperationDelegate(op));

            mModified = false;
        }
    }

    private class OperationDelegate extends AbstractOperationDecorator
    {
        OperationDelegate(Operation delegate)
        {
            super(delegate);
        }

        @Override
        public TreePosition undo(Element dom) throws OperationFailedException
        {
            TreePosition result = super.undo(dom);
            recreateModel();
            return result;
        }

        @Override
        public TreePosition redo(Element dom) throws OperationFailedException
        {
            TreePosition result = super.redo(dom);
            recreateModel();
            return result;
        }
    }

    /**
     * Marks this model modified when the path built from the changed model contains this model, so
     * edits under another contribution leave it untouched. Once the flag is set, further checks
     * are skipped.
     */
    private class ModificationListener implements ModelListener
    {
        public void structureChanged(BasicModel model)
        {
            checkModified(model);
        }

        public void propertiesChanged(BasicModel model, boolean visualChange)
        {
            checkModified(model);
        }

        private void checkModified(BasicModel model)
        {
            if (mModified)
                return;

            ArrayList<BasicModel> path = new ArrayList<>();
            model.buildPath(path);
            for (BasicModel basicModel : path)
            {
                if (basicModel == UIContributionModel.this)
                {
                    mModified = true;
                }
            }
        }
    }

}
