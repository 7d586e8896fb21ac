package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentModifierExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionPack;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReference;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.model.stack.StackExtensionOrReference;
import de.dorrevia.moms.configuration.model.stack.StackExtensionOrReferenceBase;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
  * Object to which {@link CommonStackExtensionConfiguration} objects can be added.
  * It is either a {@link Stack}, an {@link ExtensionPack} or a list of common stack extension configurations.
  */
public class ExtensionOwner extends AbstractExtensionOwner
{

	/**
	  * Type of the owner of this object
	  */
	public enum ExtensionOwnerType { STACK, EXTENSION_PACK, COMMON_STACK };

	/**
	 * Tag name of the override element looked up in a stored configuration document.
	 */
	private static final String EXTENSION_PACK_OVERRIDES = "ExtensionPackOverrides";

	/**
	  * Stack owner.
	  */
	private Stack	mStack;

	/**
	  * ExtensionPack owner.
	  */
	private ExtensionPack	mExtPack;

	/**
	  * List owner.
	  */
	private List<CommonStackExtensionConfiguration> mList;

	/**
	  * Document modifier stack extension created by this owner.
	  */
	private StackExtension mCreatedStackExtension;

	/**
	  * Marking stack extension created by this owner.
	  */
	private StackExtension mCreatedMarkingExtension;

	/**
	  * Image stack extension created by this owner.
	  */
	private StackExtension mCreatedImageExtension;

	/**
	  * Constructor.
	  *
	  * @param configHandler	Owner configuration handler.
	  * @param stack			Stack to which settings are to be created.
	  */
	public ExtensionOwner(MomsConfigurationHandler configHandler, Stack stack)
	{
		super (configHandler);
		mStack = stack;
	}

	/**
	  * Constructor.
	  *
	  * @param configHandler	Owner configuration handler.
	  * @param extPack			ExtensionPack to which settings are to be created.
	  */
	public ExtensionOwner(MomsConfigurationHandler configHandler, ExtensionPack extPack)
	{
		super (configHandler);
		mExtPack = extPack;
	}

	/**
	  * Constructor.
	  *
	  * @param configHandler	Owner configuration handler.
	  * @param list				List to which settings are to be created.
	  */
	public ExtensionOwner(MomsConfigurationHandler configHandler, List<CommonStackExtensionConfiguration> list)
	{
		super (configHandler);
		mList = list;
	}

	/**
	  * Type of the owner of the configuration.
	  */
	public ExtensionOwnerType getType()
	{
		// A stack wins over a pack. With neither set, the type is COMMON_STACK even if the list is
		// null too.
		return mStack != null ? ExtensionOwnerType.STACK :
							(mExtPack != null ? ExtensionOwnerType.EXTENSION_PACK : ExtensionOwnerType.COMMON_STACK);
	}

	/**
	  * Returns list.
	  */
	public List<CommonStackExtensionConfiguration> getList()
	{
		return mList;
	}

	/**
	  * Returns stack (if owner Stack).
	  */
	public Stack getStack()
	{
		return mStack;
	}

	/**
	  * Returns ExtensionPack (if owner ExtensionPack).
	  */
	public ExtensionPack getExtensionPack()
	{
		return mExtPack;
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#getName()
	 */
	@Override
	public String getName()
	{
		if (mStack != null)
		{
			return mStack.getName();
		}
		else if (mExtPack != null)
		{
			return mExtPack.getName();
		}
		else if (mList != null)
		{
			return Messages.getString("MarkingConfigurationOwner.CommonStackConfigurationName");
		}
		else
		{
			// Reached only when no owner object was set; getIdentifier then returns null as well.
			return null;
		}
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#setName(java.lang.String)
	 */
	@Override
	public void setName(String name)
	{
		if (mStack != null)
		{
			mStack.setName(name);
		}
		else if (mExtPack != null)
		{
			// The old name is read before setName because references are matched on it, ignoring
			// case.
			String oldName = mExtPack.getName();
			mExtPack.setName(name);

			renameExtensionPackReference(oldName, name);
		}
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#getExtensionConfigurations()
	 */
	@Override
	public List<ExtensionConfiguration> getExtensionConfigurations()
	{
		// A fresh list is built on every call, so adding to or removing from it leaves the owner
		// unchanged.
		List<ExtensionConfiguration> list = new ArrayList<ExtensionConfiguration>();

		ExtensionOwnerType type = getType();
		switch (type)
		{
			case STACK:
				list.addAll(getStackExtensions());
				break;
			case EXTENSION_PACK:
				list.addAll(getExtPackExtensions());
				break;
			case COMMON_STACK:
				list.addAll(getList());
				break;
		}
		return list;
	}

	/**
	  * Returns the stack extensions contained in the extension pack.
	  */
	private List<StackExtension> getExtPackExtensions()
	{
		// Pack references are skipped. The returned list is new, so changing it leaves the pack
		// unchanged.
		List<StackExtension> result = new ArrayList<StackExtension>();
		List<StackExtensionOrReferenceBase> list = mExtPack.getStackExtensionOrReferences();
		for (StackExtensionOrReferenceBase item : list)
		{
			if (item instanceof StackExtension)
			{
				result.add((StackExtension) item);
			}
		}
		return result;
	}

	/**
	  * Load the extension configurations (and pack references) of the owner.
	  */
	public void loadExtensionConfiguration()
	{
		if (mStack != null)
		{
			// Extensions are loaded before pack references.
			for (StackExtension ext : getStackExtensions())
			{
				loadExtensionConfiguration(ext);
			}

			for (ExtensionPackReference ref : getExtensionPackReferences())
			{
				loadExtensionPackReference(ref);
			}
		}
		else if (mExtPack != null)
		{
			for (StackExtension ext : getExtPackExtensions())
			{
				loadExtensionConfiguration(ext);
			}
		}
		else if (mList != null)
		{
			for (CommonStackExtensionConfiguration commonStackExtension : mList)
			{
				loadExtensionConfiguration(commonStackExtension);
			}
		}
	}

	/**
	  * Load an ExtensionPackReference.
	  *
	  * @param ref ExtensionPackReference to be loaded.
	  */
	private void loadExtensionPackReference(ExtensionPackReference ref)
	{
		// Create placeholder wrapper.
		createExtPackReferenceWrapper(ref);
	}

	/**
	  * Create the wrapper for the referenced extension pack and register it.
	 * @param ref extension pack reference.
	  */
	protected void createExtPackReferenceWrapper(ExtensionPackReference ref)
	{
		// Each wrapper is keyed by its reference object; an existing wrapper for an equal
		// reference is replaced.
		ExtensionPackReferenceWrapper wrapper = new ExtensionPackReferenceWrapper(ref, mHandler, this, false);
		mConfigurationWrappers.put(ref, wrapper);
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#createMarkingConfigurationWrapper()
	 */
	@Override
	public MarkingConfigurationWrapper createMarkingConfigurationWrapper(
			String name, boolean autoCreated)
	{
		//
		// We create a new extension.
		//
		if (StringUtilities.isEmpty(name))
			name = generateStackExtensionName("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");

		Object node;
		if (mStack != null)
		{
			// The same AnyNode instance becomes the extension's configuration and the map key.
			// This lets the remove methods find this wrapper through getExtensionConfiguration().
			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			mCreatedMarkingExtension = createStackExtension(node, name, "de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
			// New marking extensions go to the head of the list, ahead of existing extensions and
			// pack references.
			mStack.getStackExtensionsOrReferences().add(0, mCreatedMarkingExtension);
		}
		else if (mExtPack != null)
		{
			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			mCreatedMarkingExtension = createStackExtension(node, name, "de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
			mExtPack.getStackExtensionOrReferences().add(0, mCreatedMarkingExtension);
		}
		else
		{
			// Common stack extension configuration.
			CommonStackExtensionConfiguration conf = new CommonStackExtensionConfiguration();
			mList.add(0,conf);

			conf.setClassName("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
			conf.setName(name);

			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			conf.setExtensionConfiguration(node);
		}

		// The marking configuration is held by the wrapper only; the node stays an empty
		// placeholder here.
		MarkingConfiguration markingConfiguration = new MarkingConfiguration();
		markingConfiguration.setMarkings(new ArrayList<>());

		MarkingConfigurationWrapper result = new MarkingConfigurationWrapper(markingConfiguration, this, mHandler, autoCreated);
		result.setName(name);
		mConfigurationWrappers.put(node, result);
		
		// An existing current wrapper is kept; the new one becomes current only when none is set.
		if (mCurrentMarkingConfigurationWrapper == null)
			mCurrentMarkingConfigurationWrapper = result;

		return result;
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#removeMarkingConfigurationWrapper(de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingConfigurationWrapper)
	 */
	@Override
	public void removeMarkingConfigurationWrapper(
			MarkingConfigurationWrapper markingConfigurationWrapper)
	{
		if (markingConfigurationWrapper != null)
		{
			if (markingConfigurationWrapper.getMarkingConfiguration() != null)
			{
				ExtensionConfiguration extConf = null;
				for (ExtensionConfiguration ec : getExtensionConfigurations())
				{
					Object o = ec.getExtensionConfiguration();
					if (o != null && markingConfigurationWrapper.equals(mConfigurationWrappers.get(o)))
					{
						extConf = ec;
						// The map entry is dropped before the current wrapper is reselected below,
						// so the removed wrapper cannot be picked again.
						mConfigurationWrappers.remove(o);
						break;
					}
				}

				if (extConf != null)
				{
					if ((mStack != null) && (getStackExtensions() != null))
					{
						mStack.getStackExtensionsOrReferences().remove(extConf);
					}
					else if ((mExtPack != null) && (getExtPackExtensions() != null))
					{
						mExtPack.getStackExtensionOrReferences().remove(extConf);
					}
					else if (mList != null)
					{
						mList.remove(extConf);
					}
				}
			}

			if (markingConfigurationWrapper.equals(mCurrentMarkingConfigurationWrapper))
			{
				// The wrapper's map entry is already gone, so the finder cannot return the removed
				// wrapper.
				mCurrentMarkingConfigurationWrapper = findMarkingConfigurationWrapper(false);
			}
		}
	}

	/**
	  * Remove an image configuration.
	  * 
	  * @param imageConfigurationWrapper wrapper containing the configuration to be removed.
	  */
	@Override
	public void removeImageConfigurationWrapper(ImageConfigurationWrapper imageConfigurationWrapper) 
	{
		if (imageConfigurationWrapper != null)
		{
			if (imageConfigurationWrapper.getImageConfiguration() != null)
			{
				ExtensionConfiguration extConf = null;
				for (ExtensionConfiguration ec : getExtensionConfigurations())
				{
					Object o = ec.getExtensionConfiguration();
					if (o != null && imageConfigurationWrapper.equals(mConfigurationWrappers.get(o)))
					{
						extConf = ec;
						mConfigurationWrappers.remove(o);
						break;
					}
				}

				if (extConf != null)
				{
					if ((mStack != null) && (getStackExtensions() != null))
					{
						mStack.getStackExtensionsOrReferences().remove(extConf);
					}
					else if ((mExtPack != null) && (getExtPackExtensions() != null))
					{
						mExtPack.getStackExtensionOrReferences().remove(extConf);
					}
					else if (mList != null)
					{
						mList.remove(extConf);
					}
				}
			}
		}
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#addConfigurationWrapper(de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractConfigurationWrapper, java.lang.Object, java.lang.String)
	 */
	@Override
	public void addConfigurationWrapper(
			AbstractConfigurationWrapper configurationWrapper,
			Object extConfiguration, String className)
	{
		// A null configuration leaves both the owner and the map unchanged.
		if (extConfiguration == null)
			return;

		ExtensionConfiguration extension = null;

		if (mStack != null)
		{
			List<StackExtension> stackExtensions = getStackExtensions();
			for (StackExtension ext : stackExtensions)
			{
				// An existing extension is matched by equality of its configuration object. Only
				// when none matches is a new one appended at the end.
				if (extConfiguration.equals(ext.getExtensionConfiguration()))
				{
					extension = ext;
					break;
				}
			}

			if (extension == null)
			{
				extension = createStackExtension(extConfiguration, configurationWrapper.getName(), className);
				mStack.getStackExtensionsOrReferences().add((StackExtension) extension);
			}
		}
		else if (mList != null)
		{
			// Look for extension within list.
			for (CommonStackExtensionConfiguration ext : mList)
			{
				if (extConfiguration.equals(ext.getExtensionConfiguration()))
				{
					extension = ext;
					break;
				}
			}

			if (extension == null)
			{
				// A new list entry gets the class name but no name, unlike the stack and pack
				// branches.
				extension = new CommonStackExtensionConfiguration();
				extension.setClassName(className);
				extension.setExtensionConfiguration(extConfiguration);
				mList.add((CommonStackExtensionConfiguration) extension);
			}
		}
		else if (mExtPack != null)
		{
			List<StackExtension> stackExtensions = getExtPackExtensions();
			for (StackExtension ext : stackExtensions)
			{
				if (extConfiguration.equals(ext.getExtensionConfiguration()))
				{
					extension = ext;
					break;
				}
			}

			// Not found: create a new stack extension in the pack.
			if (extension == null)
			{
				extension = createStackExtension(extConfiguration, configurationWrapper.getName(), className);
				mExtPack.getStackExtensionOrReferences().add((StackExtension) extension);
			}
		}

		// Removing before putting makes the map keep the given configuration object as its key. A
		// plain put on an equal existing key would keep the old key instance and only swap the
		// value.
		mConfigurationWrappers.remove(extConfiguration);
		mConfigurationWrappers.put(extConfiguration, configurationWrapper);
	}

	/**
	  * Create a new saved image configuration.
	  * 
	  * @param configuration configuration to be saved.
	  * @return the created image configuration wrapper.
	  */
	@Override
	public ImageConfigurationWrapper createImageConfigurationWrapper(ImageExtensionConfiguration configuration)
	{
		// Here the name is always generated. Stack or pack extensions are appended at the end,
		// while list entries go to the head.
		String name = generateStackExtensionName("de.dorrevia.moms.server.stack.extension.extensions.ImageExtension");
		Object node;

		if (mStack != null)
		{
			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			mCreatedImageExtension = createStackExtension(node, name, "de.dorrevia.moms.server.stack.extension.extensions.ImageExtension");
			mStack.getStackExtensionsOrReferences().add(mCreatedImageExtension);
		}
		else if (mExtPack != null)
		{
			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			mCreatedImageExtension = createStackExtension(node, name, "de.dorrevia.moms.server.stack.extension.extensions.ImageExtension");
			mExtPack.getStackExtensionOrReferences().add(mCreatedImageExtension);
		}
		else
		{
			// Common stack extension configuration.
			CommonStackExtensionConfiguration conf = new CommonStackExtensionConfiguration();
			mList.add(0, conf);

			conf.setClassName("de.dorrevia.moms.server.stack.extension.extensions.ImageExtension");
			conf.setName(name);

			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			conf.setExtensionConfiguration(node);
		}

		ImageConfigurationWrapper result = new ImageConfigurationWrapper(configuration, mHandler, this, true);
		result.setName(name);
		mConfigurationWrappers.put(node, result);

		return result;
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#createXPath()
	 */
	@Override
	public String createXPath()
	{
		return createXPath(false);
	}

	/**
	  * Create the XPath expression to find this configuration owner in the XML file.
	  * 
	  * @param extPackRef indicates that the xpath expression is for a pack in stack.
	  */
	public String createXPath(boolean extPackRef)
	{
		if (mStack != null)
		{
			String extName = extPackRef ? "ExtensionPackReference" : "StackExtension";
			return "/*[local-name()='Configuration']/*[local-name()='Stacks']/*[local-name()='Stack'][@name=" + 
					MarkingWrapper.toXPathLiteral(mStack.getName()) + "]/*[local-name()='StackExtensions']/*[local-name()='" + 
					extName + "']";
		}
		else if (mExtPack != null)
		{
			return "/*[local-name()='Configuration']/*[local-name()='ExtensionPacks']/*[local-name()='ExtensionPack'][@name=" + 
						MarkingWrapper.toXPathLiteral(mExtPack.getName()) + "]/*[local-name()='PackedStackExtensions']/*[local-name()='StackExtension']";
		}
		else
		{
			// Common configurations carry no owner name, so this path selects all of them.
			return "/*[local-name()='Configuration']/*[local-name()='CommonStackExtensionConfigurations']/*[local-name()='CommonStackExtensionConfiguration']";
		}
	}

	/**
	  * Return the index of the configuration wrapper (if available).
	  * 
	  * @param configurationWrapper wrapper to look for.
	  */
	@Override
	public int getConfigurationWrapperIndex(AbstractConfigurationWrapper configurationWrapper)
	{
		// A result of 0 or less means not found among the extensions. References are then counted
		// on from that value, so with 0 the first reference gets 1. The method returns 0 when
		// nothing matches.
		int result = super.getConfigurationWrapperIndex(configurationWrapper);
		if (result > 0)
			return result;

		// Check the pack references.
		List<ExtensionPackReference> refs = getExtensionPackReferences();
		for (ExtensionPackReference ref : refs)
		{
			result++;
			AbstractConfigurationWrapper conf = mConfigurationWrappers.get(ref);
			if (conf != null && conf.equals(configurationWrapper))
			{
				return result;
			}
		}

		return 0;
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#getIdentifier()
	 */
	@Override
	public String getIdentifier()
	{
		String name = getName();
		// Example: a stack named "Main" gives "Main-STACK".
		return name == null ? null : name + "-" + getType().toString();
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#createModificationConfigurationWrapper()
	 */
	@Override
	public ModificationConfigurationWrapper createModificationConfigurationWrapper(
			String name, boolean autoCreated)
	{
		//
		// We create a new extension
		//
		if (StringUtilities.isEmpty(name))
			name = generateStackExtensionName("de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension");

		Object node;
		if (mStack != null)
		{
			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			mCreatedStackExtension = createStackExtension(node, name, "de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension");
			mStack.getStackExtensionsOrReferences().add(0, mCreatedStackExtension);
		}
		else if (mExtPack != null)
		{
			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			mCreatedStackExtension = createStackExtension(node, name, "de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension");
			mExtPack.getStackExtensionOrReferences().add(0, mCreatedStackExtension);
		}
		else
		{
			// Common stack extension configuration.
			CommonStackExtensionConfiguration conf = new CommonStackExtensionConfiguration();
			mList.add(0,conf);

			conf.setClassName("de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension");
			conf.setName(name);

			node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
			conf.setExtensionConfiguration(node);
		}

		DocumentModifierExtensionConfiguration modConfiguration = new DocumentModifierExtensionConfiguration();
		modConfiguration.setModifications(new ArrayList<>());

		ModificationConfigurationWrapper result = new ModificationConfigurationWrapper(modConfiguration, mHandler, this, autoCreated);
		result.setName(name);
		mConfigurationWrappers.put(node, result);
		
		if (mCurrentModificationConfigurationWrapper == null)
			mCurrentModificationConfigurationWrapper = result;

		return result;
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#removeModificationConfigurationWrapper(de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationConfigurationWrapper)
	 */
	@Override
	public void removeModificationConfigurationWrapper(
			ModificationConfigurationWrapper modificationConfigurationWrapper)
	{
		if (modificationConfigurationWrapper != null)
		{
			if (modificationConfigurationWrapper.getDocModifierConfiguration() != null)
			{
				ExtensionConfiguration extConf = null;
	
				for (ExtensionConfiguration ec : getExtensionConfigurations())
				{
					Object o = ec.getExtensionConfiguration();
					if (o != null && modificationConfigurationWrapper.equals(mConfigurationWrappers.get(o)))
					{
						extConf = ec;
						mConfigurationWrappers.remove(o);
						break;
					}
				}
	
				if (extConf != null)
				{
					if ((mStack != null) && (getStackExtensions() != null))
					{
						mStack.getStackExtensionsOrReferences().remove(extConf);
					}
					else if ((mExtPack != null) && (getExtPackExtensions() != null))
					{
						mExtPack.getStackExtensionOrReferences().remove(extConf);
					}
					else if (mList != null)
					{
						mList.remove(extConf);
					}
				}
			}

			if (modificationConfigurationWrapper.equals(mCurrentModificationConfigurationWrapper))
			{
				// The wrapper's map entry is already gone, so the finder cannot return the removed
				// wrapper.
				mCurrentModificationConfigurationWrapper = findModificationConfigurationWrapper(false);
			}
		}
	}

	/**
	  * Returns the stack extensions contained in the stack.
	  */
	private List<StackExtension> getStackExtensions()
	{
		// Pack references are filtered out. The returned list is new, so changing it leaves the
		// stack unchanged.
		List<StackExtension> result = new ArrayList<StackExtension>();
		for (StackExtensionOrReference s : mStack.getStackExtensionsOrReferences())
		{
			if (s instanceof StackExtension)
			{
				result.add((StackExtension) s);
			}
		}
		return result;
	}

	/*
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner#getExtensionPackReferences()
	 */
	@Override
	protected List<ExtensionPackReference> getExtensionPackReferences()
	{
		// This is always a new list. It is empty for packs and common lists, since only a stack
		// holds references.
		List<ExtensionPackReference> result = new ArrayList<ExtensionPackReference>();
		// Only a stack can contain pack references.
		if (mStack != null)
		{
			for (StackExtensionOrReference s : mStack.getStackExtensionsOrReferences())
			{
				if (s instanceof ExtensionPackReference)
				{
					result.add((ExtensionPackReference) s);
				}
			}
		}

		return result;
	}

	/**
	  * Remove an ExtensionPackReference by name.
	  *
	  * @param extensionPackName Name of the reference to remove.
	  */
	public void		deleteExtensionPackReference(String extensionPackName)
	{
		if (mStack != null)
		{
			// Matches are collected first and removed afterwards, since removing inside the
			// for-each loop would throw ConcurrentModificationException. Every reference matching
			// the name, ignoring case, is removed. The name must not be null.
			List<StackExtensionOrReference> toRemove = new ArrayList<StackExtensionOrReference>();

			List<StackExtensionOrReference> stackExtensionsOrReferences = mStack.getStackExtensionsOrReferences();
			for (StackExtensionOrReference ext : stackExtensionsOrReferences)
			{
				if (ext instanceof ExtensionPackReference)
				{
					if (extensionPackName.equalsIgnoreCase(((ExtensionPackReference) ext).getExtensionPackName()))
					{
						toRemove.add(ext);
					}
				}
			}

			// Remove ref from stack.
			stackExtensionsOrReferences.removeAll(toRemove);
		}
	}

	/**
	  * Rename a ExtensionPackReference.
	  *
	  * @param oldName Previous name of the embedded extension pack.
	  * @param newName New name of the embedded extension pack.
	  */
	public void		renameExtensionPackReference(String oldName, String newName)
	{
		if (mStack != null)
		{
			List<StackExtensionOrReference> stackExtensionsOrReferences = mStack.getStackExtensionsOrReferences();
			for (StackExtensionOrReference ext : stackExtensionsOrReferences)
			{
				// Only the name is changed, so the list is not structurally modified during the
				// iteration. Matching ignores case.
				if (ext instanceof ExtensionPackReference && 
					oldName.equalsIgnoreCase(((ExtensionPackReference) ext).getExtensionPackName()))
				{
					((ExtensionPackReference) ext).setExtensionPackName(newName);
				}
			}
		}
	}

	/**
	  * Replace the element children of the reference node by the overridden settings
	  * of the stored configuration and restore the previous id.
	  *
	  * @param idNode node holding the id of the stored configuration.
	  * @param referenceNode node of the extension pack reference.
	  * @return true if overrides were copied.
	  */
	public boolean saveExtensionPackReferences(Node idNode, Node referenceNode) 
	{
		if (idNode == null || referenceNode == null)
			return false;

		//
		// Remove the non-overriden settings from the reference.
		//
		int id = Integer.parseInt(idNode.getNodeValue());
		Document conf = mDocumentMap.get(id);
		if (conf == null)
			return false;
		Integer oldId = mIdMap.get(id);

		NodeList extConfList = referenceNode.getChildNodes();
		int i = 0;
		// Removing a child shifts the live NodeList, so the index advances only past non-element
		// nodes. Advancing after a removal would skip the next sibling. Text and comment nodes
		// stay in place.
		while (i < extConfList.getLength())
		{
			Node node = extConfList.item(i);
			if (node instanceof Element)
			{
				referenceNode.removeChild(node);
			}
			else i++;
		}

		//
		// Get the overriden settings.
		//
		Element documentElement = conf.getDocumentElement();
		// The tag is searched among all descendants of the stored document, and only the first
		// match in document order is copied.
		NodeList overrideList = documentElement.getElementsByTagName(EXTENSION_PACK_OVERRIDES);
		if (overrideList != null && overrideList.getLength() > 0)
		{
			// Found overrides .. copy them to current conf.
			Node override = overrideList.item(0);
			// The override element belongs to the stored document, so it is deep-copied into the
			// reference node's own document before it is appended.
			referenceNode.appendChild(referenceNode.getOwnerDocument().importNode(override, true));

			// The previous id is written back only when overrides were copied. When none exist,
			// the element children are already gone and false is returned.
			idNode.setNodeValue(oldId.toString());

			return true;
		}

		return false;
	}

	/**
	  * Update the extension pack reference.
	  * 
	  * @param references List of references available in the configured stack. 
	  */
	public void updateExtensionPackReferences(List<String> references)
	{
		if (mStack != null)
		{
			List toRemove = new ArrayList();
			List<String> toAdd = new ArrayList();

			// Keys are collected first because removing from the map while iterating its entry set
			// would throw ConcurrentModificationException. Names are compared ignoring case.
			for (Map.Entry<Object,AbstractConfigurationWrapper> entry : mConfigurationWrappers.entrySet())
			{
				if (entry.getValue() instanceof ExtensionPackReferenceWrapper)
				{
					ExtensionPackReference extPackReference = ((ExtensionPackReferenceWrapper)entry.getValue()).getExtPackReference();
					if (findReference(references, extPackReference.getExtensionPackName()) == false)
					{
						toRemove.add(entry.getKey());
					}
				}
			}

			// Verify each reference to check if it is already in the list.
			for (String ref : references)
			{
				// The check runs against the wrappers present before any removal or addition
				// below.
				if (findReferenceWrapper(ref) == false)
				{
					toAdd.add(ref);
				}
			}

			// Update the various lists.
			removeExtPackReferences(toRemove);
			addEtxPackReferences(toAdd);

		}
		// else not a stack: no pack references possible.
	}

	private void addEtxPackReferences(List<String> toAdd) 
	{
		for (String extPackName : toAdd)
		{
			ExtensionPackReference ref = new ExtensionPackReference();
			ref.setExtensionPackName(extPackName);

			// The reference is appended at the end of the stack list and registered with a wrapper
			// keyed by the reference itself.
			mStack.getStackExtensionsOrReferences().add(ref);
			createExtPackReferenceWrapper(ref);
		}
	}

	private void removeExtPackReferences(List toRemove) 
	{
		for (Object key : toRemove)
		{
			AbstractConfigurationWrapper wrapper = mConfigurationWrappers.remove(key);
			if (wrapper instanceof ExtensionPackReferenceWrapper)
			{
				ExtensionPackReference extPackReference = ((ExtensionPackReferenceWrapper)wrapper).getExtPackReference();
				// The reference is removed from the stack list by equality with the wrapper's
				// reference object.
				mStack.getStackExtensionsOrReferences().remove(extPackReference);
			}
		}
	}

	/**
	  * Verify if reference is within the list of given references.
	  * 
	  * @param references List of references.
	  * @param refName name of the reference to look for.
	  */
	private boolean findReference(List<String> references, String refName)
	{
		for (String ref : references)
		{
			if (ref.equalsIgnoreCase(refName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	  * Indicates if there is a ExtensionPackReference for the given extension pack name.
	  *
	  * @param refName name of the reference to look for.
	  */
	private boolean findReferenceWrapper(String refName)
	{
		for (Map.Entry<Object,AbstractConfigurationWrapper> entry : getConfigurationWrappers().entrySet())
		{
			if (entry.getValue() instanceof ExtensionPackReferenceWrapper)
			{
				ExtensionPackReference extPackReference = ((ExtensionPackReferenceWrapper)entry.getValue()).getExtPackReference();
				if (extPackReference.getExtensionPackName().equalsIgnoreCase(refName))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	  * Returns the extension owner for the given id. If the owner is not found, a null value is returned.
	 * @param currentOwnerId id of the current owner
	  */
	public AbstractExtensionOwner findExtensionOwner(String currentOwnerId)
	{
		if (currentOwnerId == null)
			return null;

		// Only the overrides owners of pack reference wrappers are searched. The identifier must
		// match exactly, including case.
		for (AbstractConfigurationWrapper wrapper : mConfigurationWrappers.values())
		{
			if (wrapper instanceof ExtensionPackReferenceWrapper)
			{
				ExtensionPackOverridesOwner owner = ((ExtensionPackReferenceWrapper)wrapper).getExtPackOverridesOwner();
				if (owner != null && currentOwnerId.equals(owner.getIdentifier()))
				{
					return owner;
				}
			}
		}

		return null;
	}
	
}
