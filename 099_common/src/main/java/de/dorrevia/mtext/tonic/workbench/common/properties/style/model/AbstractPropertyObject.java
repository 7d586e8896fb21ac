/*
 * Base for an editable style property in a property sheet: it holds the property's current value,
 * knows its parent and builds a JFace cell editor for it. Edit permission and constant lists come
 * from the top IStyleObject, reached by walking up parent links. The editor it creates reports its
 * validation state to the status line of the active view, and the most recently created editor is
 * remembered. Subclasses supply the name, the concrete editor and the operations that change,
 * delete or restore the value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.AbstractUnitValueCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.StyleConstantCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleManager;
import de.dorrevia.mtext.workbench.common.property.ICellEditorFactory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ViewSite;

public abstract class AbstractPropertyObject<P, V> extends AbstractStylePropertyObject<P> implements ICellEditorFactory
{
    /**
     * Current value, which may be null. getValueType, getValueString and valueSupportsConstants
     * each handle null.
     */
    private V           mValue;
    /**
     * Overwritten on every createCellEditor call, even when constructCellEditor returned null.
     */
    private CellEditor  mLastCreatedCellEditor = null;

    /**
     * Konstruktor
     * 
     * @param parent
     *            Objekt, das dieses PropertyObject besitzt
     * @param value
     *            Wert des Properties
     */
    public AbstractPropertyObject(P parent, V value)
    {
        super(parent);
        mValue = value;
    }

    public abstract void changeValue(V newValue);

    public boolean canBeEdited()
    {
        // Editing is denied only when a top parent exists and refuses. With no top parent, the
        // property counts as editable.
        IStyleObject topParent = getTopParent(mParent);
        if (topParent != null)
        {
            if (!topParent.canBeEdited())
            {
                return false;
            }
        }
        return true;
    }

    public boolean canChangeValue(Object newValue)
    {
        // True when the new value differs from the current one, as judged by Utils.nullEqual.
        return !Utils.nullEqual(getValue(), newValue);
    }
    
    /**
     * Erzeugen eines Zellen-Editors fuer die Property
     * 
     * @param parent
     * @return Zellen-Editor
     */
    @Override
    public CellEditor createCellEditor(Composite parent)
    {
        final CellEditor cellEditor = constructCellEditor(parent);
        if (cellEditor != null)
        {
            // Reads the site of the currently active part, so this must run while a workbench
            // window, page and part are active.
            IWorkbenchPartSite site = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getActivePart().getSite();
            // Only a ViewSite supplies a status line here. For any other site, the listener below
            // does nothing.
            final IStatusLineManager statusLineManager = (site instanceof ViewSite) 
                    ? ((ViewSite)site).getActionBars().getStatusLineManager()
                    : null;
            cellEditor.addListener(new ICellEditorListener()
            {
                @Override
                public void editorValueChanged(boolean oldValidState, boolean newValidState)
                {
                    
                    if (statusLineManager != null)
                    {
                        if (!newValidState)
                        {
                            // An invalid value shows the editor's own error message. Becoming
                            // valid again clears it with an empty string.
                            statusLineManager.setErrorMessage(cellEditor.getErrorMessage());
                        }
                        else
                        {
                            statusLineManager.setErrorMessage("");
                        }
                    }
                }

                @Override
                public void cancelEditor()
                {
                    if (statusLineManager != null)
                    {
                        statusLineManager.setErrorMessage("");
                    }
                }

                @Override
                public void applyEditorValue()
                {
                    if (statusLineManager != null)
                    {
                        String msg = "";
                        // On apply, a unit-value editor reports InvalidValue if it recorded an
                        // error, and so does a constant editor wrapping one. Any other editor
                        // clears the message.
                        if (cellEditor instanceof AbstractUnitValueCellEditor)
                        {
                            msg = checkErrorInEditor((AbstractUnitValueCellEditor)cellEditor);
                        }
                        else if (cellEditor instanceof StyleConstantCellEditor)
                        {
                            CellEditor baseEditor = ((StyleConstantCellEditor)cellEditor).getBaseEditor();
                            if (baseEditor instanceof AbstractUnitValueCellEditor)
                            {
                                msg = checkErrorInEditor((AbstractUnitValueCellEditor)baseEditor);
                            }
                        }
                        statusLineManager.setErrorMessage(msg);
                    }

                }
            });
            // Constant editors receive the manager's constants and referenced constants. Without a
            // manager, they are left unset.
            if (cellEditor instanceof StyleConstantCellEditor)
            {
                IStyleObject topParent = getTopParent(mParent);
                AbstractStyleManager manager = topParent.getManager();
                if (manager != null)
                {
                    ((StyleConstantCellEditor)cellEditor).setConstants(manager.getConstants());
                    ((StyleConstantCellEditor)cellEditor).setRefConstants(manager.getRefConstants());
                }
            }
        }
        mLastCreatedCellEditor = cellEditor;
        return cellEditor;
    }

    private String checkErrorInEditor(AbstractUnitValueCellEditor editor)
    {
        if (editor.isErrorOccurred())
        {
            return Messages.getString("StatusLineManager.InvalidValue");
        }
        return "";
    }

    public CellEditor getLastCreatedCellEditor()
    {
        return mLastCreatedCellEditor;
    }
    
    /**
     * Löscht das unterliegende Property in den XML-Daten
     */
    public abstract void deleteValue();

    /**
     * Gibt zurück, ob das Property gelöscht werden kann
     * 
     * @return true, wenn das Property gelöscht werden kann, sonst false
     */
    public abstract boolean canDelete();
    
    /**
     * Stellt den Defaultwert des Properties wieder her
     */
    public abstract void restoreDefaultValue();

    /**
     * Liefert den Defaultwert des Properties
     */
    public abstract V getDefaultValue();
    
    public V getValue()
    {
        return mValue;
    }

    protected void setValue(V newValue)
    {
        mValue = newValue;
    }

    /**
     * Gibt zurück, ob der Wert konstante Ausdrücke beinhalten kann
     * 
     * @return true, falls der Wert konstante Ausdrücke beinhalten kann, sonst false
     */
    public boolean valueSupportsConstants()
    {
        // False for a null value.
        return mValue instanceof Constants.SupportsConstants;
    }

    public Class<V> getValueType()
    {
        // Runtime class of the current value, which may be a subclass of V, or null when no value
        // is set.
        return (mValue == null ? null : (Class<V>)mValue.getClass());
    }
    
    /**
     * @return Objekt als String
     */
    public String getValueString()
    {
        V value = getValue();
        return (value != null ? value.toString() : "");
    }

    public abstract String getName();

    protected abstract CellEditor constructCellEditor(Composite parent);

    /**
     * Gibt die Basisklasse des generischen PropertyObjects zur Ermittlung des passenden Icons zurück
     * 
     * @return Klasse des Wertes des PropertyObjects
     */
    public Class getBaseValueClass()
    {
        // ermitteln des Typ-Parameters des aktuellen PropertyObjects
        Type genericSuperclass = getClass().getGenericSuperclass();
        // Reads the type arguments declared on the concrete class's direct superclass. Example:
        // for a class declared as X extends AbstractPropertyObject<A, B>, the result is A. If the
        // direct superclass is not parameterized, the result is null.
        if (genericSuperclass instanceof ParameterizedType)
        {
            Type[] arguments = ((ParameterizedType)genericSuperclass).getActualTypeArguments();
            if (arguments.length > 0)
            {
                return (Class)arguments[0];
            }
        }
        return null;
    }

    /**
     * Methode überschreibt den Wert durch einen konstanten Wert
     * 
     */
    public void restoreDefaultConstantValue()
    {
    }

    /**
     * Anwenden eines neuen Wertes auf das Property
     * 
     * @param value
     * @param sourceObjectPath
     *        Liste mit PositionEntries des Ursprungspfades des Kind-PropertyObject (null, falls das Property selbst das Ursprungs-PropertyObject ist)
     */
    protected abstract void applyValue(V value, List<Integer> sourceObjectPath);

    /**
     * Returns object itself if it is an IStyleObject. Otherwise it follows getParent links, each
     * of which is cast to AbstractStylePropertyObject, and returns the first parent that is an
     * IStyleObject.
     */
    public IStyleObject getTopParent(P object)
    {
        if (object instanceof IStyleObject)
        {
            return (IStyleObject)object;
        }
        AbstractStylePropertyObject temp = (AbstractStylePropertyObject)object;
        while (!(temp instanceof IStyleObject)) {
            if (temp.getParent() instanceof IStyleObject)
            {
                return (IStyleObject)temp.getParent();
            }
            temp = (AbstractStylePropertyObject)temp.getParent();
        }
        return null;
    }
}
