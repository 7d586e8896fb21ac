/*
 * Wraps a document modifier extension configuration for the designer and keeps one
 * ModificationWrapper per Modification; both lists change together when modifications are added or
 * removed. It serializes the configuration through ObjectMarshaller, names the extension class and
 * namespace it belongs to, and derives its XPath from the owner's. A new modification with an
 * empty name gets a generated unique one. Removing the last modification from an auto-created
 * configuration removes the configuration from its owner.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentModifierExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.Modification;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ObjectMarshaller;

import java.util.ArrayList;
import java.util.List;

public class ModificationConfigurationWrapper extends AbstractConfigurationWrapper
{
    private DocumentModifierExtensionConfiguration mDocModifierConfiguration;
    private List<ModificationWrapper> mModificationWrappers = new ArrayList<>();

    public ModificationConfigurationWrapper(DocumentModifierExtensionConfiguration config, MomsConfigurationHandler configurationHandler, AbstractExtensionOwner owner, boolean autoCreated)
    {
        super(configurationHandler, owner, autoCreated);
        this.mDocModifierConfiguration = config;
        // The config and its modification list must be non-null here; wrappers for modifications
        // already present are marked as not auto-created.
        for (Modification m : this.mDocModifierConfiguration.getModifications())
        {
            this.mModificationWrappers.add(new ModificationWrapper(configurationHandler, m, this, false));
        }
    }

    @Override
    public String serializeConfiguration() throws ExtensionException
    {
        return ObjectMarshaller.serializeDocModifierConfiguration(this.mDocModifierConfiguration);
    }

    @Override
    public String getConfigurationClass()
    {
        return "de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension";
    }

    @Override
    public String createXPath()
    {
        // The owner supplies this wrapper's position. Only a positive index yields a path: the
        // owner's XPath with that index as a predicate, followed by the extension configuration
        // steps. Zero or below gives null.
        int index = getOwner().getConfigurationWrapperIndex(this);
        if (index > 0)
        {
            String result = getOwner().createXPath();
            result += "[" + index + "]/*[local-name()='ExtensionConfiguration']/*[local-name()='DocumentModifierExtensionConfiguration']";
            return result;
        }
        return null;
    }

    public DocumentModifierExtensionConfiguration getDocModifierConfiguration()
    {
        return mDocModifierConfiguration;
    }

    @Override
    public String getNameSpaceUri()
    {
        return "http://www.dorrevia.de/moms/ext/stack/documentModifierExtension";
    }

    public List<ModificationWrapper> getModificationWrappers()
    {
        return this.mModificationWrappers;
    }

    public ModificationWrapper createModificationWrapper(String name, boolean autoCreated, Modification modification)
    {
        // The name must be non-null. An empty name is replaced by the first "Modification" plus a
        // number that is not yet taken, compared case-insensitively: with Modification1 and
        // modification2 present, the new one gets Modification3.
        if (name.length() == 0)
        {
            Integer counter = 1;
            String prefix = "Modification";
            while (this.findModificationByName(prefix + counter.toString(), this.mDocModifierConfiguration.getModifications()))
            {
                counter++;
            }
            name = prefix + counter.toString();
        }

        // The name is set before the modification joins the list, and it overwrites any name the
        // modification already had.
        modification.setName(name);

        this.mDocModifierConfiguration.getModifications().add(modification);

        ModificationWrapper result = new ModificationWrapper(this.mHandler, modification, this, autoCreated);
        this.mModificationWrappers.add(result);

        return result;
    }

    private boolean findModificationByName(String name, List<Modification> modifications)
    {
        if (modifications == null)
        {
            return false;
        }

        for (Modification modification : modifications)
        {
            if (name.equalsIgnoreCase(modification.getName()))
            {
                return true;
            }
        }

        return false;
    }

    public void removeModificationWrapper(ModificationWrapper modificationWrapper)
    {
        if (modificationWrapper == null || modificationWrapper.getModification() == null)
        {
            return;
        }

        if (this.mDocModifierConfiguration != null && this.mDocModifierConfiguration.getModifications() != null)
        {
            this.mDocModifierConfiguration.getModifications().remove(modificationWrapper.getModification());
        }
        this.mModificationWrappers.remove(modificationWrapper);

        // Emptiness is judged on the wrapper list after both removals.
        if (this.mModificationWrappers.size() == 0 && this.mAutoCreated)
        {
            this.getOwner().removeModificationConfigurationWrapper(this);
        }
    }
}
