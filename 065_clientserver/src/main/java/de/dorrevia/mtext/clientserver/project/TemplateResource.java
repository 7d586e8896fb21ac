/*
 * Represents a template resource whose title, description, icon and image are fetched lazily from
 * the resource provider. The resource type is fixed in the constructor from the name's suffix and
 * is passed to every provider query. The title and description getters call checkExists on first
 * use, which lists the folder's resources and copies the matching entry's title and description.
 * Because the setters mark these values as loaded, a value set from outside skips the lookup. Icon
 * and image are loaded together from the data binding definition, and values starting with "%" are
 * resolved through the localized resource bundle.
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
 * Resource that represents a document template or a data template.
 */
public class TemplateResource extends SearchTreeResource implements ResourceInformation, DataBindingTemplate
{
    /**
     * Locale passed to the provider listing and to the data binding and bundle lookups.
     */
    private final Locale mLanguage;
    /**
     * True once a title or description has been set or a lookup has been attempted; a
     * ProviderException in checkExists sets it back to false.
     */
    private boolean mDescriptionLoaded;
    
    public TemplateResource(String projectName, String name, IResourceProvider resourceProvider, Locale language)
    {
        super(projectName, name, resourceProvider);
        mLanguage = language;
        // Example: "letter.template" gives TONIC_TEMPLATE, and any other name, such as
        // "letter.xml", gives DOCUMENT_DATA_BINDING.
        mResourceType = name.endsWith(".template") ? ResourceType.TONIC_TEMPLATE : ResourceType.DOCUMENT_DATA_BINDING;
    }
    
    public void setDescription(String desc) 
    {
        // Marking the value as loaded stops the getters from querying the provider and overwriting
        // it.
        mDescriptionLoaded = true;
        super.setDescription(desc);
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

    private void checkDescriptionLoaded()
    {
       if (!mDescriptionLoaded)
       {
           // The flag is set before the lookup, so a lookup that finds nothing is not repeated on
           // every getter call. A failed lookup clears it again.
           mDescriptionLoaded = true;
           checkExists();
       }
    }
    
    /**
     * Returns true only when the listing holds an entry whose full name equals this resource's;
     * that entry's title and description are copied through the setters, which also set the loaded
     * flag.
     */
    public boolean checkExists()
    {
        ArrayList<ResourceInfo> ri = new ArrayList<>();
        DocumentName dn = new DocumentName(getFullName());
        try
        {
            // On a ProviderException the list stays empty and the method returns false.
            mResourceProvider.listProjectResources(ri, dn.getFolderName(), getName(), 
                    mResourceType, null, false, mLanguage);            
        }
        catch (ProviderException e)
        {
            Debug.reportException("Error listing the resources.", e);
            mDescriptionLoaded = false;
        }
        for (int i = 0; i < ri.size(); i++)
        {
            ResourceInfo r = ri.get(i);
            // The listing can return several entries, and the first one whose full name matches is
            // taken.
            if (dn.equals(r.getFullName()))
            {
                setTitle(r.getTitle());
                setDescription(r.getDescription());
                return true;
            }
        }
        
        // If nothing matched, title and description keep their current values.
        return false;
    }   
    
    public String getIcon()
    {
        checkIconInfoLoaded();
        return super.getIcon();
    }
    
    public String getImage()
    {
        checkIconInfoLoaded();
        return super.getImage();
    }
    
    
    /**
     * Make sure the information about icon and image are loaded.
     */
    public void checkIconInfoLoaded()
    {
        // Only a null icon triggers the load; both failure paths store "", so a failed load is not
        // retried on every call.
        String result = super.getIcon();
        if (result == null)
        {
            DocumentDataBindingLoader loader = new DocumentDataBindingLoader(mResourceProvider);
            try
            {
                DataBindingDefinition dataBinding = loader.createDocumentDataBindingDefinition(getBase().getProjectName(), getFullName());
                String iconName = dataBinding.getIconName(mLanguage);
                String imageName = dataBinding.getImageName(mLanguage);
                // The bundle is read only if at least one of the two values is a "%" key such as
                // "%icon.main"; plain names are used unchanged.
                if (hasLocalization(iconName) || hasLocalization(imageName))
                {
                    LocalizedStringResolver bundle = LocalizedStringResolver.readResourceBundle(mResourceProvider, mResourceType, 
                            DocumentName.fromPath(getFullName()), mLanguage); 
        
                    // A value that is not a "%" key passes through resolveBundleString unchanged.
                    iconName = resolveBundleString(bundle, iconName);
                    imageName = resolveBundleString(bundle, imageName);
                }
                
                setIcon(iconName);
                setImage(imageName);
            }
            catch (MTextException e)
            {
                // Both checked and runtime failures leave icon and image as empty strings.
                setIcon("");
                setImage("");
            }
            catch (MTextRuntimeException e)
            {
                setIcon("");
                setImage("");               
            }
        }
    }

    /**
     * Returns the bundle's resolution only when the value starts with "%" and its label yields a
     * resource key; otherwise it returns the input, including null.
     */
    protected String resolveBundleString(LocalizedStringResolver bundle, String value)
    {
        if (hasLocalization(value))
        {
            InternationalLabel label = new InternationalLabel(value);
            if (label.getResourceKey() != null)
                value = bundle.resolve(label);
        }
        return value;
    }

    /**
     * A null value counts as not localized.
     */
    private boolean hasLocalization(String value) {
        return value != null && value.startsWith("%");
    }
    
    protected String getUserRolesMetadataKey()
    {
        return "TemplateRoles";
    }
}
