/*
 * Tree dialog for choosing a data provider or variable name from content assist proposals.
 * setValue hands an AutoCompleteTextPropertyValue to the tree viewer; the content provider then
 * connects a proposal provider to that value's element and file and builds a tree with one root
 * NamedCollection, under which SubSets group the proposals by dot-separated name segments.
 * setValue also keeps a clone of the value and preselects the path matching its current text.
 * getResult writes the chosen name into that clone and returns it. The label provider holds the
 * same content provider instance and asks it for children to pick icons.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public class DataProviderNameSelectionDialog extends ElementTreeSelectionDialog
{
  /**
   * Clone of the value given to setValue; getResult writes the selection into it. It stays null
   * until setValue has run.
   */
  private AutoCompleteTextPropertyValue mValue;

  /**
   * Creates a selection dialog for data provider names.
   * 
   * @param parentShell the parent shell
   */
  protected DataProviderNameSelectionDialog(Shell parentShell)
  {
    // The content provider is created first and passed into the label provider, so both dialog
    // providers share one instance.
    this(parentShell, new FieldTargetLabelProvider(new FieldTargetContentProvider()));
  }

  /**
   * Creates a selection dialog for data provider names.
   * 
   * @param parentShell the parent shell
   * @param labelProvider the label provider, which also holds the content
   *          provider
   */
  private DataProviderNameSelectionDialog(Shell parentShell, FieldTargetLabelProvider labelProvider)
  {
    super(parentShell, labelProvider, labelProvider.mContentProvider);
    setAllowMultiple(false);
    setTitle(Messages.getString("DataProviderNameSelectionDialog_DialogTitle")); //$NON-NLS-1$
    setMessage(Messages.getString("DataProviderNameSelectionDialog_DialogDescription")); //$NON-NLS-1$
    // Only a null selection array is rejected; any non-null array, even an empty one, yields OK.
    setValidator(new ISelectionStatusValidator()
    {
      @Override
      public IStatus validate(Object[] selection)
      {
        if (selection == null)
        {
          return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common", Messages
              .getString("DataProviderNameSelectionDialog_NoSelectionError")); //$NON-NLS-1$

        }
        return new Status(IStatus.OK, "de.dorrevia.mtext.workbench.common", ""); //$NON-NLS-1$ //$NON-NLS-2$
      };
    });
  }

  @Override
  protected TreeViewer doCreateTreeViewer(Composite parent, int style)
  {
    TreeViewer result = super.doCreateTreeViewer(parent, style);
    result.getTree().setLinesVisible(false);
    return result;
  }

  private static class FieldTargetLabelProvider extends LabelProvider implements ILabelProvider
  {
    private final ITreeContentProvider mContentProvider;

    public FieldTargetLabelProvider(ITreeContentProvider contentProvider)
    {
      mContentProvider = contentProvider;
    }

    @Override
    public String getText(Object element)
    {
      // Proposal labels read "value - hint", e.g. value "$dp.x" with hint "text" gives "$dp.x -
      // text"; the hint part is left out when it is null or empty.
      if (element instanceof ISyntaxProposalExtension.Proposal)
      {
        var p = (ISyntaxProposalExtension.Proposal) element;
        StringBuilder res = new StringBuilder(p.getValue());
        String hint = p.getHint();
        if (hint != null && hint.length() > 0)
        {
          res.append(" - "); //$NON-NLS-1$
          res.append(hint);
        }
        return res.toString();
      }
      else if (element instanceof SubSet)
      {
        String name = (element).toString();
        // For names starting with "$", only the segment after the last dot is shown, e.g.
        // "$dp.customer.name" shows "name"; other names are shown in full.
        if (name.startsWith("$")) //$NON-NLS-1$
        {
          int idx = name.lastIndexOf('.');
          if (idx > -1)
          {
            name = name.substring(idx + 1);
          }
        }
        return name;
      }
      else
        return super.getText(element);
    }

    @Override
    public Image getImage(Object element)
    {
      if (element instanceof SubSet)
      {
        // SubSets with children get the folder icon and leaf SubSets get the node icon; this
        // builds the children anew on every call.
        if (mContentProvider.hasChildren(element))
        {
          return CommonPlugin.getImage("icons/folder_open.gif") ; //$NON-NLS-1$
        }
        else
        {
          return CommonPlugin.getImage("icons/datamodelnode.gif") ; //$NON-NLS-1$
        }
      }
      else if (element instanceof NamedCollection)
      {
        return CommonPlugin.getImage("icons/folder_open.gif"); //$NON-NLS-1$
      }
      else if (element instanceof ISyntaxProposalExtension.Proposal)
      {
        // Only proposals whose value starts with "$" get the node icon; the rest fall back to
        // LabelProvider's default, which has no image.
        String name = (((ISyntaxProposalExtension.Proposal) element).getValue());
        if (name.startsWith("$")) //$NON-NLS-1$
        {
          return CommonPlugin.getImage("icons/datamodelnode.gif") ; //$NON-NLS-1$
        }
      }
      return super.getImage(element);
    }
  }

  private static class FieldTargetContentProvider implements ITreeContentProvider
  {
    /**
     * Replaced with a new instance on every accepted input change.
     */
    private SyntaxElementContentProposalProvider mProposalProvider;
    private AutoCompleteTextPropertyValue mValue;

    public void dispose()
    {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
      // Only AutoCompleteTextPropertyValue inputs are handled; other inputs leave the previous
      // state in place. After connecting for variables and data providers, the refresh rebuilds
      // the tree from the new provider.
      if (newInput instanceof AutoCompleteTextPropertyValue)
      {
        mValue = ((AutoCompleteTextPropertyValue) newInput);
        mProposalProvider = new SyntaxElementContentProposalProvider(false);
        mProposalProvider.connect(mValue.getElement(), mValue.getEditedFile(),
            SyntaxElementContentProposalProvider.VARIABLES | SyntaxElementContentProposalProvider.DATA_PROVIDERS, true);
        viewer.refresh();
      }
    }

    @Override
    public Object[] getElements(Object inputElement)
    {
      return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement)
    {
      // The input itself, or null, yields a single root NamedCollection with a localized label,
      // holding the data providers available at the element's first line.
      if (parentElement == null || parentElement == mValue)
      {
        if (mValue == null)
        {
          return new Object[0];
        }
        ArrayList result = new ArrayList();
        result.add(new NamedCollection(Messages.getString("DataProviderNameSelectionDialog_DataModelRoot"), mProposalProvider.getDataProviders( //$NON-NLS-1$
            mProposalProvider.getFirstLineNumber(mValue.getElement()), false)));
        return result.toArray();
      }

      if (parentElement instanceof NamedCollection)
      {
        // Proposals are grouped by the text before the first dot, and a new SubSet starts whenever
        // that prefix differs from the previous one, so only consecutive proposals share a group;
        // e.g. "a.x", "a.y", "b" give SubSets "a" and "b".
        Collection<ISyntaxProposalExtension.Proposal> set = ((NamedCollection) parentElement).getContent();
        if (set.isEmpty())
        {
          return new Object[0];
        }
        var result = new ArrayList<>();
        String currentPrefix = ""; //$NON-NLS-1$
        SubSet current = null;
        for (var object : set)
        {
          String name = object.getValue();
          int idx = name.indexOf('.');
          String start = (idx > -1 ? name.substring(0, idx) : name);
          if (!start.equals(currentPrefix))
          {
            // Top-level SubSets have no parent; getParent maps them to the root collection.
            current = new SubSet(start, null);
            currentPrefix = start;
            result.add(current);
          }
          // current is still null only while the prefix equals the initial empty string, so such a
          // proposal is not placed in any group.
          if (current != null)
          {
            current.add(object);
          }
        }
        return result.toArray();
      }
      if (parentElement instanceof SubSet)
      {
        SubSet set = (SubSet) parentElement;
        // Child SubSets are named by the full prefix plus the next segment, e.g. SubSet "a"
        // holding "a.b.c" yields child "a.b" that holds that proposal.
        String prefix = set.getName() + '.';
        String currentPrefix = ""; //$NON-NLS-1$
        SubSet current = null;
        ArrayList result = new ArrayList();
        for (var object : set)
        {
          String name = object.getValue();
          // Names not longer than "name." are skipped, e.g. "a" inside SubSet "a" (length 1
          // against prefix length 2); a SubSet whose proposals have no further segment therefore
          // has no children and is a leaf.
          if (name.length() <= prefix.length())
          {
            continue;
          }
          name = name.substring(prefix.length());
          int idx = name.indexOf('.');
          String start = (idx > -1 ? name.substring(0, idx) : name);
          if (!start.equals(currentPrefix))
          {
            // The parent link lets getParent walk back up the chain of groups.
            current = new SubSet(prefix + start, set);
            currentPrefix = start;
            result.add(current);
          }
          if (current != null)
          {
            current.add(object);
          }
        }
        return result.toArray();
      }

      // Proposals and all other elements are leaves; the tree itself shows only collections and
      // SubSets, never single Proposal objects.
      return new Object[0];
    }

    private Object getRoot()
    {
      Object[] items;
      // This rebuilds the top level from mValue, so the NamedCollection returned is a new object
      // that equals the displayed root by name.
      for (Object o : items = getChildren(mValue))
      {
        if (o instanceof NamedCollection)
        {
          return o;
        }
      }
      return null;
    }

    @Override
    public Object getParent(Object element)
    {
      if (element instanceof SubSet)
      {
        SubSet parent = ((SubSet) element).getParent();
        if (parent != null)
        {
          return parent;
        }
        return getRoot();
      }
      else if (element instanceof VariableName)
      {
        // A VariableName is placed under the first top-level element, which is the root
        // collection.
        Object[] children = getChildren(mValue);
        return children[0];
      }
      else if (element instanceof NamedCollection)
      {
        // The root collection's parent is the viewer input.
        return mValue;
      }
      return null;
    }

    @Override
    public boolean hasChildren(Object element)
    {
      // This is answered by building the children, so it costs a full grouping pass each time.
      if (element instanceof SubSet || element instanceof NamedCollection)
      {
        Object[] childs = getChildren(element);
        if (childs.length > 0)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      else if (element instanceof Collection)
      {
        // Other collections count as expandable when they are not empty.
        if (((Collection) element).size() > 0)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      return false;
    }
  }

  /**
   * Labelled wrapper that passes every Collection call through to the wrapped content. equals and
   * hashCode use only the name, so a root rebuilt with the same label matches the instance already
   * in the tree.
   */
  private static class NamedCollection implements Collection
  {
    private final String mName;
    private final Collection mContent;

    public NamedCollection(String name, Collection content)
    {
      mName = name;
      mContent = content;
    }

    @Override
    public int size()
    {
      return mContent.size();
    }

    String getName()
    {
      return mName;
    }

    Collection getContent()
    {
      return mContent;
    }

    /**
     * The name is also the label, since the label provider falls back to toString() for this type.
     */
    @Override
    public String toString()
    {
      return getName();
    }

    @Override
    public boolean isEmpty()
    {
      return mContent.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
      return mContent.contains(o);
    }

    @Override
    public Iterator iterator()
    {
      return mContent.iterator();
    }

    @Override
    public Object[] toArray()
    {
      return mContent.toArray();
    }

    @Override
    public Object[] toArray(Object[] a)
    {
      return mContent.toArray(a);
    }

    @Override
    public boolean add(Object e)
    {
      return mContent.add(e);
    }

    @Override
    public boolean remove(Object o)
    {
      return mContent.remove(o);
    }

    @Override
    public boolean containsAll(Collection c)
    {
      return mContent.containsAll(c);
    }

    @Override
    public boolean addAll(Collection c)
    {
      return mContent.addAll(c);
    }

    @Override
    public boolean removeAll(Collection c)
    {
      return mContent.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection c)
    {
      return mContent.retainAll(c);
    }

    @Override
    public void clear()
    {
      mContent.clear();
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mName == null) ? 0 : mName.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      NamedCollection other = (NamedCollection) obj;
      if (mName == null)
      {
        if (other.mName != null)
        {
          return false;
        }
      }
      else if (!mName.equals(other.mName))
      {
        return false;
      }
      return true;
    }
  }

  /**
   * Group of proposals sharing a dotted prefix: mName holds the full prefix, e.g. "a.b", and
   * mParent holds the enclosing group, or null at top level. Equality combines the list contents,
   * the name and the parent chain, so a SubSet built again from the same proposals equals the one
   * shown in the tree.
   */
  private static class SubSet extends ArrayList<ISyntaxProposalExtension.Proposal>
  {
    private final String mName;
    private final SubSet mParent;

    /**
     * Creates a new {@link SubSet} object.
     * 
     * @param name
     */
    public SubSet(String name, SubSet parent)
    {
      mName = name;
      mParent = parent;
    }

    /**
     * @return the name
     */
    public String getName()
    {
      return mName;
    }

    /**
     * @return the parent
     */
    public SubSet getParent()
    {
      return mParent;
    }

    @Override
    public String toString()
    {
      return mName;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      // The hash includes the list contents, so it changes while proposals are still being added
      // during grouping.
      int result = super.hashCode();
      result = prime * result + ((mName == null) ? 0 : mName.hashCode());
      result = prime * result + ((mParent == null) ? 0 : mParent.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (!super.equals(obj))
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      SubSet other = (SubSet) obj;
      if (mName == null)
      {
        if (other.mName != null)
        {
          return false;
        }
      }
      else if (!mName.equals(other.mName))
      {
        return false;
      }
      if (mParent == null)
      {
        if (other.mParent != null)
        {
          return false;
        }
      }
      else if (!mParent.equals(other.mParent))
      {
        return false;
      }
      return true;
    }
  }

  /**
   * Uses getTreeViewer, so the dialog's controls must exist before this is called. The input is
   * set before the path search so the content provider is already connected. If cloning fails,
   * mValue keeps its previous value.
   */
  public void setValue(AutoCompleteTextPropertyValue value)
  {
    getTreeViewer().setInput(value);
    try
    {
      mValue = (AutoCompleteTextPropertyValue) value.clone();
    }
    catch (CloneNotSupportedException e)
    {
    }
    String text = value.getText();
    // Preselection runs only for non-empty text; when a path is found, the match is selected and
    // revealed.
    if (text.length() > 0)
    {
      ITreeContentProvider content = (ITreeContentProvider) getTreeViewer().getContentProvider();
      List path = new ArrayList();
      if (findPath(content, value, text, path))
      {
        ITreeSelection sel = new TreeSelection(new TreePath(path.toArray()));
        getTreeViewer().setSelection(sel, true);
      }
    }
  }

  /**
   * Depth-first search that collects in result the chain from the top level down to the element
   * whose text matches name, ignoring case. Branches that fail have their entries removed again,
   * so result is unchanged when false is returned. E.g. text "a.b" gives the path [root, SubSet
   * "a", SubSet "a.b"].
   */
  private boolean findPath(ITreeContentProvider content, Object root, String name, List result)
  {
    Object[] children;
    for (Object next : children = content.getChildren(root))
    {
      if (next instanceof VariableName)
      {
        if (name.equalsIgnoreCase(next.toString()))
        {
          result.add(next);
          return true;
        }
      }
      if (next instanceof ISyntaxProposalExtension.Proposal)
      {
        if (name.equalsIgnoreCase(((ISyntaxProposalExtension.Proposal) next).getValue()))
        {
          result.add(next);
          return true;
        }
      }
      if (next instanceof NamedCollection)
      {
        result.add(next);
        boolean found = findPath(content, next, name, result);
        if (found)
        {
          return true;
        }
        else
        {
          result.remove(result.size() - 1);
        }
      }
      // A SubSet is matched on its full name before its children are searched.
      if (next instanceof SubSet)
      {
        result.add(next);
        String fullName = ((SubSet) next).getName();
        if (name.equalsIgnoreCase(fullName))
        {
          return true;
        }
        boolean found = findPath(content, next, name, result);
        if (found)
        {
          return true;
        }
        else
        {
          result.remove(result.size() - 1);
        }
      }
    }
    return false;
  }

  public AutoCompleteTextPropertyValue getValue()
  {
    return mValue;
  }

  /**
   * Only the first selected element is used. A proposal value, a variable name or a SubSet's full
   * name becomes the text of the cloned value, which is returned as a one-element array; with no
   * selection or any other element type the result is null.
   */
  public Object[] getResult()
  {
    Object[] s = super.getResult();
    if (s == null || s.length == 0)
    {
      return null;
    }
    Object sel = s[0];
    if (sel instanceof ISyntaxProposalExtension.Proposal)
    {
      mValue.setText(((ISyntaxProposalExtension.Proposal) sel).getValue());
      return new Object[] { mValue };
    }
    else if (sel instanceof VariableName)
    {
      mValue.setText(sel.toString());
      return new Object[] { mValue };
    }
    else if (sel instanceof SubSet)
    {
      mValue.setText(sel.toString());
      return new Object[] { mValue };
    }
    return null;
  }
}
