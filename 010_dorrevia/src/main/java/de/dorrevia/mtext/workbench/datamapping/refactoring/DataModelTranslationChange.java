/*
 * Builds translation property-file changes for a data model file, one per requested locale. create
 * collects the model's default labels once, then for each locale adds a change creating the
 * property file if it is missing, or a text change to the existing file. IO, provider and
 * bad-location failures are rethrown as CoreException carrying the original message.
 * getDefaultLabelList loads the data model through the workbench resource provider, using the
 * file's workspace path converted by PathUtil.toMTextPath, and lets DataModelTranslationCollector
 * fill the list.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelLoader;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.refactoring.AbstractTranslationChange;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;

class DataModelTranslationChange extends AbstractTranslationChange
{
  protected final IFile mFile;

  public DataModelTranslationChange(IFile resource)
  {
    // The change's name is LOCALISATION_FILES_CHANGE_FORMAT filled with the data model file name.
    super(MessageFormat.format(LOCALISATION_FILES_CHANGE_FORMAT, resource.getName()));
    mFile = resource;
  }

  protected void create(List<Locale> languages) throws CoreException
  {
    try
    {
      InternationalLabelList list = new InternationalLabelList();
      // The label list is filled once and shared by every locale's change.
      getDefaultLabelList(list);

      for (Locale locale : languages)
      {
        IFile propFile = getTranslationPropertyFile(mFile, locale);
        // A missing translation file gets a creation change; an existing one gets a text change.
        if (!propFile.exists())
        {
          createNewPropertyFileChange(list, propFile);
        }
        else
        {
          createPropertyFileTextChange(list, propFile);
        }
      }
    }
    catch (IOException ex)
    {
      throw new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.datamapping", ex.getMessage(), ex));
    }
    catch (ProviderException ex)
    {
      throw new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.datamapping", ex.getMessage(), ex));
    }
    catch (BadLocationException ex)
    {
      throw new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.datamapping", ex.getMessage(), ex));
    }
  }

  protected void getDefaultLabelList(InternationalLabelList list) throws ProviderException, IOException, CoreException
  {
    DataModelLoader loader = new DataModelLoader(CommonPlugin.getWorkbenchResourceProvider());
    // The data model is read from the path converted by PathUtil.toMTextPath, not from the
    // workspace path itself; the first argument is passed as null.
    DataModel loadDataModel = loader.loadDataModel(null, PathUtil.toMTextPath(mFile.getFullPath()).toString());
    new DataModelTranslationCollector(loadDataModel).getDefaultLabelList(list);
  }
}
