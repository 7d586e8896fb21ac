/*
 * Replaces several text windows in one container with a single new text frame that holds their
 * combined content, and restores them on undo. Callers add edit parts through addElement, and
 * canExecute needs at least two distinct objects. redo detaches each text from its guidelines and
 * removes it while recording its index, then hands the texts to CombinedTextFieldsContent. All of
 * this runs with source events and model updates blocked. undo re-adds the texts in reverse,
 * reattaches their guidelines and removes the frame.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.StructureChangeEvent;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;
import de.dorrevia.mtext.workbench.forms.parts.DesignerEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class CombineTextFieldsCommand extends Command implements IDesignerObjectCommand {
	/**
	 * The outermost ContainerObject found above the first added edit part; init uses it to find
	 * the first text's parent.
	 */
	protected ContainerObject mModelRoot;
    protected ContainerObject mParentModel;
	/**
	 * The index each text had just before its removal, in the same order as mObjects.
	 */
	protected int[] mOriginalPositions;
	protected Map<DesignerObject,Guideline[]> mModelGuidelines = new HashMap<DesignerObject,Guideline[]>();
	protected GuidelineHandler mGuidelineHandler;
	protected ArrayList<DesignerObject> mObjects = new ArrayList<DesignerObject>();
    
    private boolean mSpaceSeparated;
	private TextFrameObject mTextFrame;
    private FormsDesignerGraphicalEditor mEditor;

	public CombineTextFieldsCommand(String label, GuidelineHandler guidelineHandler, 
            FormsDesignerGraphicalEditor editor, boolean spaceSeparated) {
		super(label);
		mGuidelineHandler = guidelineHandler;
		mEditor = editor;
		mSpaceSeparated = spaceSeparated;
	}

	@Override
	public void execute() {
		redo();
	}

	@Override
	public void redo() {
		init();
		
        // The frame is stored in mTextFrame, which is what canUndo checks.
        final TextFrameObject textFrame = createTextFrame();
        mTextFrame = textFrame;
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() { 
            @Override
            public void run() {
                blockEventsAndUpdates(true);
                
                // The finally block turns blocking off even if combining throws;
                // parentModelChanged runs only after unblocking.
                try {
                    for (int i=0; i<mObjects.size(); i++) {
                        TextWindowObject text = (TextWindowObject)mObjects.get(i);
                        
                        detachFromGuidelines(text);
                        
                        // Each index is read just before that object's removal, so later indexes
                        // refer to a container that already shrank.
                        removeFromParent(i, text);
                    }
                    
                    CombinedTextFieldsContent content = new CombinedTextFieldsContent();
                    content.combineTextFields(mObjects, textFrame, mParentModel, mSpaceSeparated);
                }
                finally {
                	blockEventsAndUpdates(false);
                }
                
                parentModelChanged(false);
            }
        });

        // When an editor listener exists, it is asked to recreate the model for the new frame's
        // element.
        if (mEditor!=null && mEditor.getModelRequestListener()!=null) {
            mEditor.getModelRequestListener().handleRecreateModelRequest(new ISyntaxElement[] { textFrame.getElement() }, null);
        }
	}
	
	/**
	 * The frame shares the parent's source code, so mParentModel must be set first, which init
	 * does.
	 */
	protected TextFrameObject createTextFrame() {
	    TextFrameObject textFrame = new TextFrameObject();
        textFrame.getElement().setSourceCode(mParentModel.getElement().getSourceCode());
        
        return textFrame;
	}
	
	@Override
	public void undo() {
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() { 
            @Override
            public void run() {
                blockEventsAndUpdates(true);
                
                try {
                    // Re-adding last to first mirrors the removals. For example, texts at 2 and 5
                    // are recorded as 2 and 4; adding the second at 4 and then the first at 2
                    // restores 2 and 5.
                    for (int i=mObjects.size()-1; i>=0; i--) {
                        TextWindowObject model = (TextWindowObject)mObjects.get(i);
                        
                        addToParent(i, model);
                        attachToGuidelines(model);
                    }
                    // Clearing the frame makes canUndo false until the next redo.
                    mParentModel.remove(mTextFrame);
                    mTextFrame = null;
                } 
                finally {
                	blockEventsAndUpdates(false);
                }
                
                parentModelChanged(true);
            }
        });
	}
	
	protected void removeFromParent(int i, DesignerObject object) {
        mOriginalPositions[i] = mParentModel.indexOf(object);
        mParentModel.remove(object);
	}

    protected void addToParent(int i, DesignerObject model) {
        mParentModel.add(mOriginalPositions[i], model);
    }

	@Override
	public boolean canExecute() {
		if (mObjects != null && mObjects.size() > 1) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean canUndo() {
		if (mTextFrame != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The root search runs only on the first call. It climbs while the parent is a
	 * DesignerEditorPart and keeps the last container model it sees. Duplicates return false and
	 * are not added.
	 */
	public boolean addElement(SimpleObjectEditorPart editPart) {
		DesignerObject model = (DesignerObject)editPart.getModel();

		if (mModelRoot == null) {
			DesignerEditorPart parent = editPart;
			while (parent != null) {
				if (parent.getModel() instanceof ContainerObject) {
					mModelRoot = (ContainerObject) parent.getModel();
				}
			
				if (parent.getParent() instanceof DesignerEditorPart) {
					parent = (DesignerEditorPart)parent.getParent();
				}
				else {
					parent = null;
				}
			}
		}
		
		if (!mObjects.contains(model)) {
			return mObjects.add(model);
		} else {
			return false;
		}
	}
	
	protected void init() {
		// Positions are resized and guideline records cleared on every redo. mParentModel is
		// resolved only once, so a later redo reuses it or its replacement.
		mOriginalPositions = new int[mObjects.size()];
		mModelGuidelines.clear();
		if (mParentModel == null) {
			if (mObjects.size() > 0 && mObjects.get(0) instanceof DesignerObject) {
				ContainerObject parent = mModelRoot.findParent((DesignerObject)mObjects.get(0));
				mParentModel = parent;
			}
		}
		
		// Needs a non-null editor.
		mEditor.getGraphicalViewer().deselectAll();
	}

	/**
	 * The attached guidelines are kept per object, so undo reattaches exactly those.
	 */
	protected void detachFromGuidelines(DesignerObject object) {
        Guideline[] attachedGuidelines = mGuidelineHandler.getAttachedGuidelines(object);
        mModelGuidelines.put(object, attachedGuidelines);
        mGuidelineHandler.detachModelFromGuidelines(attachedGuidelines, object);
	}

    protected void attachToGuidelines(DesignerObject model) {
        mGuidelineHandler.attachModelToGuidelines(mModelGuidelines.get(model), model);
    }
    
    protected void parentModelChanged(boolean fireModelEvent) {
        if (fireModelEvent) {
            mParentModel.fireModelEvent(new StructureChangeEvent(mParentModel, -1, -1));
        }
        mParentModel.getElement().fullUpdate();
    }

    /**
     * For a SourceCode, event processing is switched off while blocked and back on afterwards, and
     * the model gets the same flag; with no parent this does nothing.
     */
    protected void blockEventsAndUpdates(boolean block) {
        if (mParentModel != null) {
            ISourceCode sourceCode = mParentModel.getElement().getSourceCode();
            if (sourceCode instanceof SourceCode) {
                ((SourceCode)sourceCode).setProcessEvents(!block);
            }
            mParentModel.blockEventsAndUpdates(block);
        }
    }

    /**
     * Entries can be null, such as the frame after undo or the parent before the first redo.
     */
    @Override
    public DesignerObject[] getDesignerObjects() {
        List<DesignerObject> list = new ArrayList<DesignerObject>();
        list.add(mModelRoot);
        list.add(mParentModel);
        list.add(mTextFrame);
        list.addAll(mObjects);
        return list.toArray(new DesignerObject[list.size()]);
    }

    @Override
    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects) {
        DesignerObject value = objects.get(mModelRoot);
        if (value != null) {
            mModelRoot = (ContainerObject)value;
        }

        value = objects.get(mParentModel);
        if (value != null) {
            mParentModel = (ContainerObject)value;
        }

        value = objects.get(mTextFrame);
        if (value != null) {
            mTextFrame = (TextFrameObject)value;
        }

        for (int i=0; i<mObjects.size(); i++) {
            DesignerObject old = mObjects.get(i);
            value = objects.get(old);
            if (value != null) {
                mObjects.set(i, value);
            }
        }
    }
}
