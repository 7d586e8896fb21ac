/*
 * Document template entry in the runtime repository whose title, description, icon and image are
 * loaded lazily from the resource provider. The first read of the title or description lists the
 * resources of the template's folder and copies the metadata of the entry whose full name matches.
 * Any explicit set marks them as loaded, which avoids the lookup. The icon and image come from the
 * template's data binding definition, and values starting with "%" are resolved through the
 * template's resource bundle.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DataBindingTemplate;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.resource.SearchTreeResource;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Locale;

/**
* Repräsentiert eine Dokumentenvorlage im Runtime-RepositoryBase. Das Objekt speichert Beschreibungen und
* andere Metadaten.
*/

public class TemplateResource extends SearchTreeResource implements ResourceInformation, DataBindingTemplate
{
  private final Locale mLanguage;
  
  /**
   * True once a title or description has been set or a lookup has been attempted. checkExists
   * clears it again after a provider error.
   */
  private boolean mDescriptionLoaded;

  public TemplateResource( String project, String name, IResourceProvider resourceProvider, Locale language )
  {
    super( project, name, resourceProvider );
    mLanguage = language;
    // The resource type comes from the name: "letter.template" becomes TONIC_TEMPLATE, and any
    // other name becomes DOCUMENT_DATA_BINDING.
    mResourceType = name.endsWith(".template") ? ResourceType.TONIC_TEMPLATE : ResourceType.DOCUMENT_DATA_BINDING;
  }

  public void setDescription( String desc )
  {
    mDescriptionLoaded = true;
    super.setDescription( desc );
  }
  
  public void setTitle(String title)
  {
    mDescriptionLoaded = true;
    super.setTitle(title);
  }
  
  public String getDescription()
  {
    checkDescriptionLoaded();
    return super.getDescription();
  }
  
  public String getTitle()
  {
    checkDescriptionLoaded();
    return super.getTitle();
  }

  /**
   * Loads title and description on first read. If listing succeeds but no matching resource is
   * found, the current values stay and no further lookup is made.
   */
  private void checkDescriptionLoaded()
  {
    // The flag is set before the lookup, so a lookup that finds no match is not repeated on the
    // next read.
    if (!mDescriptionLoaded)
    {
      mDescriptionLoaded = true;
      checkExists();
    }
  }

  /**
   * Returns true only if the provider listing has an entry with exactly this full name; in that
   * case the title and description are copied from it.
   */
  public boolean checkExists() {
    // collect the resource infos found for this resource
    ArrayList<ResourceInfo> ri = new ArrayList<ResourceInfo>();
    DocumentName dn = new DocumentName(getFullName());
    // search on resource provider
    try {
			mResourceProvider.listProjectResources(ri, dn.getFolderName(), getName(), mResourceType, null, false, mLanguage);
		} catch (ProviderException e) {
			Debug.reportException("Error listing the resources.", e);
			// Clearing the flag makes the next title or description read try the lookup again.
			mDescriptionLoaded = false;
		}
    // loop descr info can we find this resource info
    for (int i=0; i < ri.size(); i++) {
    	ResourceInfo r = ri.get(i);
    	// if full name of resource matches the current one we got a match !
    	if (dn.equals(r.getFullName())) {
    		// set the desription info
        setTitle(r.getTitle());
    		setDescription(r.getDescription());
    		return true;
    	}
    }
    return false;
  }

  @Override
  public String getIcon()
  {
    checkIconInfoLoaded();
    return super.getIcon();
  }

  @Override
  public String getImage()
  {
    checkIconInfoLoaded();
    return super.getImage();
  }

  /**
   * A non-null icon counts as loaded. On a failure both values become "", which stops later calls
   * from loading again.
   */
  public void checkIconInfoLoaded()
  {
    String result = super.getIcon();
    if (result == null)
    {
      DocumentDataBindingLoader loader = new DocumentDataBindingLoader(mResourceProvider);
      try
      {
        DataBindingDefinition dataBinding = loader.createDocumentDataBindingDefinition(getBase().getProjectName(), getFullName());
        String icon = dataBinding.getIconName(mLanguage);
        String image = dataBinding.getImageName(mLanguage);
        // The resource bundle is read only when the icon or the image holds a "%" key.
        if (hasLocalization(icon) || hasLocalization(image))
        {
          LocalizedStringResolver resolver = LocalizedStringResolver.readResourceBundle(mResourceProvider, mResourceType, DocumentName.fromPath(getFullName()), mLanguage);
          icon = resolveBundleString(resolver, icon);
          image = resolveBundleString(resolver, image);
        }
        setIcon(icon);
        setImage(image);
      }
      catch (MTextException e)
      {
        setIcon("");
        setImage("");
      }
      catch (MTextRuntimeException e2)
      {
        setIcon("");
        setImage("");
      }
    }    
  }

  /**
   * A value is replaced only when it starts with "%" and has a resource key; otherwise it is
   * returned unchanged.
   */
  protected String resolveBundleString(LocalizedStringResolver resolver,
    String value)
  {
    if (hasLocalization(value))
    {
      InternationalLabel label = new InternationalLabel(value);
      if (label.getResourceKey() != null)
        value = resolver.resolve(label);
    }
    return value;
  }

  private boolean hasLocalization(String value)
  {
    return (value != null) && (value.startsWith("%"));
    
  }
  
  /**
   * Metadata key under which the roles allowed to use this template are looked up.
   */
  protected String getUserRolesMetadataKey()
  {
    return "TemplateRoles";
  }
  

}
