/*
 * Supplies a translatable-caption editor with its caption text, its locale and new resource keys.
 * The caption is read from and written to an IDefaultLanguageCaptionTarget. New keys come from
 * CommonPlugin for the given document's root. Keys already issued by this instance are passed back
 * in so they are not handed out again.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IDocumentNameProvider;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;

public class ModelTranslationKeyProvider implements IResourceBundleStringEditorHelper2
{
  private final IDocumentNameProvider mDocumentNameProvider;

  private final IDefaultLanguageCaptionTarget mTarget;

  private final Locale mCurrentLocale;

  /**
   * Grows with each call to getFreeTranslationResourceKey and lives as long as this provider.
   */
  private final ArrayList<String> mCreatedKeys;

  public String getFreeTranslationResourceKey()
  {
    // Passing mCreatedKeys lets CommonPlugin skip keys this provider handed out earlier that may
    // not yet be stored.
    String result = CommonPlugin.getInstance().getFreeTranslationResourceKey(
        mDocumentNameProvider.getDocument().getRoot(), mCreatedKeys);
    mCreatedKeys.add(result);
    return result;
  }

  public ModelTranslationKeyProvider(IDocumentNameProvider docNameProvider, IDefaultLanguageCaptionTarget target,
      ResourceBundle currentBundle)
  {
    mDocumentNameProvider = docNameProvider;
    mTarget = target;
    // A null bundle leaves the current locale null.
    mCurrentLocale = currentBundle == null ? null : currentBundle.getLocale();
    mCreatedKeys = new ArrayList<String>();
  }

  public ModelTranslationKeyProvider(final SyntaxElement elem, IDefaultLanguageCaptionTarget target,
      ResourceBundle currentBundle)
  {
    // Wraps a bare syntax element as the document; this wrapper reports no DocumentName (null).
    this(new IDocumentNameProvider()
    {
      public DocumentName getDocumentName()
      {
        return null;
      }

      public SyntaxElement getDocument()
      {
        return elem;
      }
    }, target, currentBundle);
  }

  public void setDefaultLanguageValue(String value)
  {
    mTarget.setCaption(value);
  }

  public String getDefaultLanguageValue()
  {
    String value = mTarget.getCaption();
    // A missing caption is reported as an empty string, never null.
    return value == null ? "" : value;
  }

  public void editorValueApplied()
  {
    // dummy 
  }

  public Locale getCurrentLocale()
  {
    return mCurrentLocale;
  }

  public List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException
  {
    return CommonPlugin.getInstance().getAllTranslations(documentName);
  }
}
