/*
 * Builds property editors that let the user pick a data node for a model object in the content
 * designer. findDataNodeDialogObjects gathers the data node definitions visible from the object in
 * the structure tree and adds those from the extension data containers of its part instance. It
 * turns them into a dialog object tree and appends root entries for the current user, regression
 * tests, the system and published data. Subclasses adjust the lookup through includeSelectedPart
 * and isIgnoreForEachOfStartElement, and every editor built here gets the replace-content flag for
 * its auto-completion.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.AbstractDataNodePropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.DataNodeDialogObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DataNodePropertyDescriptorFactory extends AbstractDataNodePropertyDescriptorFactory
{
  /**
   * Passed through setReplaceContent to the auto-complete helper of each created editor.
   */
  public boolean                            mReplaceContent;
  /**
   * Optional converter; when null, getValueConverter falls back to the inherited one.
   */
  private DataNodeSelectionDialogPage.ValueConverter mValueConverter;

  public DataNodePropertyDescriptorFactory(DataNodeDialogObjectFilter filter, boolean replaceContent)
  {
    super(filter);
    mReplaceContent = replaceContent;
  }

  public DataNodePropertyDescriptorFactory(DataNodeDialogObjectFilter filter, boolean replaceContent, DataNodeSelectionDialogPage.ValueConverter valueConverter)
  {
    this(filter, replaceContent);
    mValueConverter = valueConverter;
  }

  @Override
  protected DataNodeSelectionDialogPage.ValueConverter getValueConverter()
  {
    if (mValueConverter != null)
    {
      return mValueConverter;
    }
    return super.getValueConverter();
  }

  /**
   * Element objects are identified by their tree position relative to the part reference that owns
   * the element, target objects by their log id, and any other model gives null.
   */
  protected String getElementId(Object model)
  {
    if (model instanceof AbstractElementObject)
    {
      AbstractElement element = ((AbstractElementObject)model).getElement();
      TonicDOMUtils.ElementOwner elementOwner = TonicDOMUtils.getElementOwner(element);
      return TreePosition.getIdentifiablePosition(element, elementOwner.mPartRef, true);
    }
    else if (model instanceof TargetObject to)
    {
      return to.getElement().getLogId(true);
    }
    return null;
  }

  /**
   * Only part objects have a URI owner; every other model gives null.
   */
  protected String getUriOwner(Object model)
  {
    if (model instanceof PartObject)
    {
      return TonicDOMUtils.getUriOwner(((PartObject)model).getElement());
    }
    return null;
  }

  protected DataNodeDialogObjectContainer findDataNodeDialogObjects(Object model)
  {
    boolean ignoreForEachOfStartElement = isIgnoreForEachOfStartElement();
    boolean ignoreNodesOfStartElement = false;
    // A model whose element is a part reference is replaced by its parent before the lookup, so
    // the nodes come from the surroundings of the reference.
    if (model instanceof ModelObject && ((ModelObject)model).getElement() instanceof PartRef)
    {
      model = ((ModelObject)model).getParent();
    }
    else if (!includeSelectedPart() && model instanceof AbstractObject
      && ((AbstractObject)model).getElement() instanceof AbstractPart)
    {
      // skip the data nodes of the selected part itself
      ignoreNodesOfStartElement = true;
    }
    // Passes the flags to the structure-tree lookup so it can skip the start element's own nodes
    // and, for loop-each factories, its for-each; the last argument is always true here.
    List<AbstractDataNodeDef> dataNodeDefsFromStructureTree = StructureTreeUtils.getDataNodeDefsFromStructureTree(model,
      ignoreNodesOfStartElement, ignoreForEachOfStartElement, true);

    // The cast requires the model to be an AbstractObject at this point; extension definitions are
    // appended to the same list before it becomes a tree.
    addDefinitionsFromExtensionScope(dataNodeDefsFromStructureTree, ((AbstractObject)model).getElement());
    
    DataNodeDialogObjectContainer result = DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(
      dataNodeDefsFromStructureTree);
    // Fixed root entries follow the structure-tree nodes in this order: current user, regression
    // test, system; each of these helpers may return null.
    result.addChild(findCurrentUserDialogObjects());
    result.addChild(getRegressionTestObject());
    result.addChild(getSystemObject());

    // Published data is offered only for elements that are visitable parents, and only when such
    // an object exists.
    if (model instanceof AbstractObject)
    {
      Object element = ((AbstractObject)model).getElement();
      if (element instanceof AbstractVisitableParent)
      {
        AbstractDataNodeDialogObject publishedDataObject = getPublishedDataObject((AbstractVisitableParent)element);
        if (publishedDataObject != null)
        {
          result.addChild(publishedDataObject);
        }
      }
    }

    return result;
  }

  protected AbstractDataNodeDialogObject getPublishedDataObject(AbstractVisitableParent element)
  {
    // Only the first published data object is used; an empty list gives null.
    List<AbstractDataNodeDialogObject> publishedDataObjects = DataNodeDialogObjectFactory.getPublishedDataObjects(element);
    if (publishedDataObjects.size() > 0)
    {
      return publishedDataObjects.get(0);
    }

    return null;
  }

  protected AbstractDataNodeDialogObject getSystemObject()
  {
    // Only the first system object is used; an empty list gives null.
    List<AbstractDataNodeDialogObject> systemObjects = DataNodeDialogObjectUtils.getSystemObjects();
    if (systemObjects.size() > 0)
    {
      return systemObjects.get(0);
    }

    return null;
  }

  protected AbstractDataNodeDialogObject getRegressionTestObject()
  {
    // Only the first regression test object is used; an empty list gives null.
    List<AbstractDataNodeDialogObject> regressionTestObjects = DataNodeDialogObjectUtils.getRegressionTestObjects();
    if (regressionTestObjects.size() > 0)
    {
      return regressionTestObjects.get(0);
    }

    return null;
  }

  /**
   * A UserLoadPendingException is logged and turned into null, so the node tree can still be built
   * without the user entry.
   */
  protected AbstractDataNodeDialogObject findCurrentUserDialogObjects()
  {
    try
    {
      List<AbstractDataNodeDialogObject> currentUserDialogObjects = DataNodeDialogObjectUtils.findCurrentUserDialogObjects();
      return currentUserDialogObjects.size() > 0 ? currentUserDialogObjects.get(0) : null;
    }
    catch (UserLoadPendingException e)
    {
      CommonPlugin.logError(getClass(), e.getMessage(), e);
      return null;
    }
  }

  /**
   * Find the part instance corresponding to the given element which was instantiated via the given part
   * instance.
   * @param start Part instance to start searching
   * @param element Element looking for
   * @return Corresponding part instance or null if not found
   */
  private AbstractPartInstance findCorrespondingInstance(AbstractPartInstance start, Element element)
  {
    // Depth-first search in child order that compares elements by identity; children that are not
    // part instances are neither matched nor searched, and the first hit wins.
    for (Object child : start.getChildren())
    {
      if (child instanceof AbstractPartInstance)
      {
        if (((AbstractPartInstance)child).getElement() == element)
        {
          return (AbstractPartInstance)child;
        }
        AbstractPartInstance result = findCorrespondingInstance((AbstractPartInstance)child, element);
        if (result != null)
        {
          return result;
        }
      }
    }
    return null;
  }

  private void addDefinitionsFromExtensionScope(List<AbstractDataNodeDef> definitions, Object object)
  {
    // Search the part instance tree for the instance of the given element and add the data
    // definitions of its extension data containers that are not yet present.
    if (definitions == null || !(object instanceof Element))
    {
      return;
    }
    // Names already in the list win, and each added name joins the set. For example, with customer
    // present and extensions defining customer and order, only order is appended, and a name
    // defined by two containers is added once.
    Set<String> defNames = definitions.stream().map(d -> d.getName()).collect(Collectors.toSet());
    // The search starts at the root part instance of the element's document root; if no instance
    // is found, nothing is added.
    AbstractPartInstance startInst =
        findCorrespondingInstance(((Element)object).getRoot().getRootPartInstance(), (Element)object);
    if (startInst != null)
    {
      List<DataContainer> containers = startInst.getExtensionDataContainers((Element)object);
      if (containers != null)
      {
        containers.forEach(c -> c.getHost().getDataDefinition().forEach(d -> 
        {
          if (!defNames.contains(d.getName()))
          {
            definitions.add(d);
            defNames.add(d.getName());
          }
        }));
      }
    }
  }

  /**
   * Hook that is false by default, so a selected part's own data nodes are hidden.
   */
  protected boolean includeSelectedPart()
  {
    return false;
  }

  /**
   * Hook that is false by default; the loop-each factory returns true.
   */
  protected boolean isIgnoreForEachOfStartElement()
  {
    return false;
  }

  @Override
  protected DataNodeDialogObjectPropertyEditor createDataNodeDefPropertyEditor(Object model, Composite parent, Property property)
  {
    // Adds only the replace-content flag to the editor built by the superclass.
    DataNodeDialogObjectPropertyEditor editor = super.createDataNodeDefPropertyEditor(model, parent, property);
    editor.getAutoCompleteTextHelper().setReplaceContent(mReplaceContent);
    return editor;
  }

}
