/*
 * Builds the tree structure for a style object. The top level lists additional properties that
 * have no category, then additional categories in the order first seen, then the names of regular
 * categories sorted alphabetically. getElements stores its input as the root, and getChildren and
 * getParent later read that root, so getElements has to run for an input before either of them.
 * The children of a category are found by rescanning all of the root's property objects for a
 * matching category. Value-object parents supply their own children.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalCategorizedPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalCategory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyValueObjectParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * ITreeContentProvider, which creates the structure of categories and properties inside of a substyles section.
 *
 */
public class StyleTreeContentProvider implements ITreeContentProvider
{
    /**
     * Set only by getElements. Until then it is null, and getChildren would fail on it.
     */
    IStyleObject mRootPropertyObject;

    public void dispose()
    {

    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    @Override
    public Object[] getElements(Object inputElement)
    {
        List<Object> result = new ArrayList<Object>();

        List<AdditionalCategory> additionalCategories = new ArrayList<>();
        List<String> categories = new ArrayList<String>();

        IStyleObject rootObject = (IStyleObject) inputElement;
        mRootPropertyObject = rootObject;

        List<IPropertyObject> propertyObjects = rootObject.getPropertyObjects();

        for (IPropertyObject iPropertyObject : propertyObjects)
        {
            // Additional properties are checked first, so one that is also a PropertyObject never
            // adds a regular category.
            if (iPropertyObject instanceof AdditionalPropertyObject)
            {
                if (iPropertyObject instanceof AdditionalCategorizedPropertyObject)
                {
                    AdditionalCategory ac = ((AdditionalCategorizedPropertyObject)iPropertyObject).getCategory();
                    // Duplicates are detected with equals, and the order of first appearance is
                    // kept.
                    if (additionalCategories.contains(ac) == false)
                        additionalCategories.add(ac);
                }
                else
                {
                    // An additional property without a category becomes a top-level row itself.
                    result.add(iPropertyObject);
                }
            }
            else if (iPropertyObject instanceof PropertyObject)
            {
                PropertyObject propertyObject = (PropertyObject) iPropertyObject;

                String category = propertyObject.getCategory();
                if (categories.contains(category) == false)
                    categories.add(category);
            }
        }

        // Example: regular categories "Text" and "Border" come out as "Border", "Text", after all
        // additional entries.
        result.addAll(additionalCategories);
        Collections.sort(categories);
        result.addAll(categories);

        return result.toArray(new Object[result.size()]);
    }

    @Override
    public Object[] getChildren(Object parentElement)
    {
        List<Object> children = new ArrayList<Object>();
        List<IPropertyObject> propertyObjects = mRootPropertyObject.getPropertyObjects();
        // A String parent is a category name. Its children are the PropertyObjects with an equal
        // category, in the root's order.
        if (parentElement instanceof String) {
            for (IPropertyObject iPropertyObject : propertyObjects)
            {
                if (iPropertyObject instanceof PropertyObject)
                {
                    PropertyObject po = (PropertyObject)iPropertyObject;
                    if (po.getCategory().equals(parentElement))
                        children.add(iPropertyObject);
                }
            }
        }
        else if (parentElement instanceof PropertyValueObjectParent)
        {
            children.addAll(((PropertyValueObjectParent) parentElement).getChildren());
        }
        else if (parentElement instanceof AdditionalCategory)
        {
            // Additional categories are also matched with equals against every categorized
            // additional property of the root.
            for (IPropertyObject iPropertyObject : propertyObjects)
            {
                if (iPropertyObject instanceof AdditionalCategorizedPropertyObject)
                {
                    AdditionalCategorizedPropertyObject apo = (AdditionalCategorizedPropertyObject)iPropertyObject;
                    if (apo.getCategory().equals(parentElement))
                        children.add(apo);
                }
            }
        }

        return children.toArray(new Object[children.size()]);
    }

    @Override
    public Object getParent(Object element)
    {
        // Mirrors getChildren. A property leads to its category name, a category name to the root,
        // a value object to its parent, and a categorized additional property to its category.
        // Every other element, including top-level additional properties and additional
        // categories, gives null.
        if (element instanceof PropertyObject)
        {
            return ((PropertyObject)element).getCategory();
        }
        if (element instanceof String)
        {
            return mRootPropertyObject;
        }
        if (element instanceof PropertyValueObject)
        {
            return ((PropertyValueObject)element).getParent();
        }
        if (element instanceof AdditionalCategorizedPropertyObject)
        {
            return ((AdditionalCategorizedPropertyObject)element).getCategory();
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element)
    {
        // Category rows always report children, even when none match, so the tree may show an
        // expander that opens empty.
        if (element instanceof String)
        {
            return true;
        }
        if (element instanceof PropertyValueObjectParent)
        {
            return ((PropertyValueObjectParent) element).hasChildren();
        }
        if (element instanceof AdditionalCategory)
        {
            return true;
        }

        return false;
    }

}
