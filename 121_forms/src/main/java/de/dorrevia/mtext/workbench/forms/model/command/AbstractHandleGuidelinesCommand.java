/*
 * Keeps, per designer object, the guidelines a command attaches or detaches, and lets callers swap
 * both the objects and the guidelines for replacements through the two replace methods. Execute
 * only delegates to redo, so subclasses put all work in redo and undo. A LinkedHashMap keeps
 * insertion order through every rebuild.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Base for commands that attach or detach a set of guidelines per designer object. Subclasses
 * fill mModelGuidelines through addElement and act on it in redo and undo.
 */
public abstract class AbstractHandleGuidelinesCommand extends Command implements
    IDesignerObjectCommand, IGuidelineCommand
{
    protected final GuidelineHandler mGuidelineHandler;

    /** Each designer object maps to the guidelines this command handles for it. */
    protected Map<DesignerObject, Guideline[]> mModelGuidelines = new LinkedHashMap<DesignerObject, Guideline[]>();

    public AbstractHandleGuidelinesCommand(String label, GuidelineHandler guidelineHandler)
    {
        super(label);
        mGuidelineHandler = guidelineHandler;
    }

    /**
     * Adds the model of the given part; returns false when nothing is to be done for it.
     */
    public abstract boolean addElement(SimpleObjectEditorPart editPart);

    @Override
    public void execute()
    {
        redo();
    }

    public DesignerObject[] getDesignerObjects()
    {
        // Keys come back in insertion order; an empty map yields an empty array.
        return mModelGuidelines.keySet().toArray(new DesignerObject[mModelGuidelines.size()]);
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        // A fresh map is built because the keys change; an object with no replacement in objects
        // is dropped together with its guidelines, so two entries with one mapped leave one.
        Map<DesignerObject, Guideline[]> map = new LinkedHashMap<DesignerObject, Guideline[]>();
        for (Map.Entry<DesignerObject, Guideline[]> entry : mModelGuidelines.entrySet())
        {
            DesignerObject value = objects.get(entry.getKey());
            if (value != null)
            {
                map.put(value, entry.getValue());
            }
        }
        mModelGuidelines = map;
    }

    public Guideline[] getGuidelines()
    {
        List<Guideline> list = new ArrayList<Guideline>();
        for (Guideline[] value : mModelGuidelines.values())
        {
            // Null arrays are skipped; guidelines shared by several objects appear once per
            // object, in map order.
            if (value != null)
            {
                for (Guideline g : value)
                {
                    list.add(g);
                }
            }
        }
        return list.toArray(new Guideline[list.size()]);
    }

    public void replaceGuidelines(Map<Guideline, Guideline> guidelines)
    {
        for (Map.Entry<DesignerObject, Guideline[]> entry : mModelGuidelines.entrySet())
        {
            Guideline[] value = entry.getValue();
            if (value != null)
            {
                List<Guideline> list = new ArrayList<Guideline>();
                for (Guideline old : value)
                {
                    // A guideline with no replacement is dropped, so an array of three with one
                    // unmapped shrinks to two; the entry itself stays even when its array becomes
                    // empty.
                    Guideline newGuideline = guidelines.get(old);
                    if (newGuideline != null)
                    {
                        list.add(newGuideline);
                    }
                }
                // setValue on the entry writes into the map in place; only values change, so no
                // rebuild is needed.
                entry.setValue(list.toArray(new Guideline[list.size()]));
            }
        }
    }
}
