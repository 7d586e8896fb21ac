/*
 * Wizard page for extracting selected content into a new model file, where the model type is fixed
 * instead of chosen. The constructor maps the class of the selection's parent element to a
 * ModelType through MODEL_TYPES_MAP. It stores that type in the inherited mCurrentModelType before
 * any control exists. initCombo then shows only that one type in a disabled combo, so no selection
 * listener is attached and the type does not change. initializeFromSelection prefills the target
 * folder and the default file name.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;

public class TonicModelExtractionPage extends TonicModelPage
{
    /**
     * Source file whose folder supplies the default target container when the wizard has no
     * remembered one.
     */
    IFile mFile;

    /**
     * Maps an element class to its ModelType. findModelType matches keys by supertype, so a
     * subclass of any key resolves to that key's type. There is no entry for the cell variant
     * listed in TonicModelPage.
     */
    protected static Map<Class, ModelType> MODEL_TYPES_MAP;

    static
    {
        MODEL_TYPES_MAP = new HashMap<Class, ModelType>();
        MODEL_TYPES_MAP.put(DocumentElement.class, new ModelType(DocumentPart.class));
        MODEL_TYPES_MAP.put(SectionElement.class, new ModelType(SectionPart.class));
        MODEL_TYPES_MAP.put(ContainerElement.class, new ModelType(ContainerPart.class));
        MODEL_TYPES_MAP.put(ParElement.class, new ModelType(ParPart.class));
        MODEL_TYPES_MAP.put(TableElement.class, new ModelType(TablePart.class));
        MODEL_TYPES_MAP.put(RowElement.class, new ModelType(RowPart.class));
    }

    public TonicModelExtractionPage(ISelection selection, IFile file, Class selectedObjectParentClass)
    {
        super(selection);
        mFile = file;
        mCurrentModelType = findModelType(selectedObjectParentClass);
    }

    /**
     * Returns the entry for the first key, in HashMap iteration order, that equals elementClass or
     * is a supertype of it. Returns null when no key matches, which keeps isPageComplete false.
     */
    private ModelType findModelType(Class elementClass)
    {
        for (Iterator iterator = MODEL_TYPES_MAP.keySet().iterator(); iterator.hasNext();)
        {
            Class c = (Class) iterator.next();
            if (c.isAssignableFrom(elementClass))
            {
                return MODEL_TYPES_MAP.get(c);
            }
        }
        return null;
    }

    protected void initializeFromSelection()
    {
        IPath fullPath = mFile.getFullPath();
        TonicModelExtractionWizard modelWizard = (TonicModelExtractionWizard) getWizard();
        String lastContainerName = modelWizard.getLastContainerName();

        String containerName;
        // Reuses the wizard's last container name when it is non-empty. Otherwise it takes the
        // file's parent folder, e.g. /Proj/docs/a.xml gives /Proj/docs.
        if (!StringUtilities.isEmpty(lastContainerName))
        {
            containerName = lastContainerName;
        }
        else
        {
            containerName = fullPath.removeLastSegments(1).toString();
        }
        mFilenameEditor.setContainerName(containerName);
        mFilenameEditor.setFileName(getDefaultFileName());
    }

    /**
     * Replaces the base combo setup with one entry that is selected and disabled and has no
     * listener, so mCurrentModelType keeps the value set in the constructor.
     */
    protected void initCombo(Combo cbType)
    {
        cbType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cbType.add(Messages.getString(mCurrentModelType.getMessageKey()));
        cbType.select(0);
        cbType.setEnabled(false);
    }
}
