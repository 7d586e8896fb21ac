/*
 * Builds a tree of folders and files for a viewer from a list of activated document names.
 * inputChanged splits each full name at backslashes, skips the first two segments and walks down
 * from a hidden root, reusing nodes with the same name. It makes folders for the middle segments
 * and a file carrying the document's state for the last one. The viewer then reads the tree
 * through getElements, getChildren, getParent and hasChildren. The root is created once and never
 * cleared, so each new input merges into the existing tree.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 
 * Content-Provider für den TreeViewer, der die Ergebnisse der Aktivierung enthält.
 * 
 */

public class RepositorySynchronisationResultContentProvider
   implements ITreeContentProvider
{
   /**
    * Baumknoten.
    * 
    */

   public static class ActFile
   {
      /**
       * Null only for the root; every node made by createFile or createFolder points to the folder
       * that made it.
       */
      final ActFolder mParent;
      final String mName;
      final ActivatedDocumentName.ActivatedDocumentState mState;

      public ActFolder getParent()
      {
         return this.mParent;
      }

      public ActivatedDocumentName.ActivatedDocumentState getState()
      {
         return this.mState;
      }

      public String getName()
      {
         return this.mName;
      }

      ActFile(ActFolder parent, String name, ActivatedDocumentName.ActivatedDocumentState state)
      {
         this.mParent = parent;
         this.mName = name;
         this.mState = state;
      }

      @Override
      public String toString()
      {
         return this.mName;
      }

   }

   /**
    * Ordner im Baum.
    */
   public static class ActFolder
      extends ActFile
   {
      ActFolder(ActFolder parent, String name)
      {
         // Every folder gets the asModified state, whatever the states of its children.
         super(parent, name, ActivatedDocumentName.ActivatedDocumentState.asModified);
      }

      /**
       * Kept in insertion order, so the viewer shows children in the order their paths first
       * appeared.
       */
      final List<ActFile> mChildren = new ArrayList<ActFile>();

      public List<ActFile> getChildren()
      {
         return this.mChildren;
      }

      public ActFile createFile(String name, ActivatedDocumentName.ActivatedDocumentState state)
      {
         ActFile actFile = new ActFile(this, name, state);
         this.mChildren.add(actFile);
         return actFile;
      }

      public ActFolder createFolder(String name)
      {
         ActFolder actFile = new ActFolder(this, name);
         this.mChildren.add(actFile);
         return actFile;
      }

      /**
       * Linear search with exact, case-sensitive matching; returns the first match, or null if
       * none. Names are unique in practice only because inputChanged looks a name up before
       * creating it.
       */
      public ActFile getChildByName(String name)
      {
         for (ActFile file : this.mChildren)
         {
            if (file.getName().equals(name))
               return file;
         }
         return null;
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.viewers.IContentProvider#dispose()
    */
   @Override
   public void dispose()
   {
   }

   /**
    * The root itself is never shown; its children are the top-level items returned by getElements.
    */
   ActFolder mRoot = new ActFolder(null, "root");

   /*
    * (non-Javadoc)
    * 
    * @see
    * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer
    * , java.lang.Object, java.lang.Object)
    */
   @SuppressWarnings("unchecked")
   @Override
   public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
   {
      // Any input that is not a List is ignored and the existing tree stays as it is.
      if (!(newInput instanceof List<?>))
         return;
      List<ActivatedDocumentName> docs = (List<ActivatedDocumentName>) newInput;
      for (ActivatedDocumentName doc : docs)
      {
         // The regex matches a single backslash. Example: "A\B\docs\letter" gives ["A", "B",
         // "docs", "letter"]; the loop starts at index 2 and builds folder "docs" holding file
         // "letter".
         String[] path = doc.getFullName().split("\\\\");
         /*
          * /TopLevel-Ordner /Server-Ordner /Pfadbauen
          */
         ActFolder current = this.mRoot;
         for (int i = 2; i < path.length; i++)
         {
            ActFile childByName = current.getChildByName(path[i]);
            if (childByName == null)
            {
               // Only the last segment becomes a file with the document's state; if a node with
               // that name already exists, it is reused and the state of the new document is not
               // applied.
               childByName = (i != path.length - 1) ? current.createFolder(path[i])
                  : current.createFile(path[i], doc.getState());
            }
            // The walk descends only into folders. If an existing node at a middle segment is a
            // file, current stays put and later segments are added to the same folder.
            current = childByName instanceof ActFolder ? (ActFolder) childByName
               : current;
         }
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
    */
   @Override
   public Object[] getElements(Object inputElement)
   {
      // Folders yield their children and files yield nothing; any other object, such as the List
      // input itself, yields the root's children.
      if (inputElement instanceof ActFolder)
         return ((ActFolder) inputElement).getChildren().toArray();
      else if (inputElement instanceof ActFile)
         return new Object[0];
      return this.mRoot.getChildren().toArray();
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
    */
   @Override
   public Object[] getChildren(Object parentElement)
   {
      // Shares the same rules as getElements, so a folder node and the input resolve the same way.
      return getElements(parentElement);
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
    */
   @Override
   public Object getParent(Object element)
   {
      // Top-level nodes return the hidden root as their parent, and the root returns null.
      return (element instanceof ActFile) ? ((ActFile) element).getParent() : null;
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
    */
   @Override
   public boolean hasChildren(Object element)
   {
      // Only a folder with at least one child can be expanded; files and empty folders cannot.
      return (element instanceof ActFolder)
         ? ((ActFolder) element).getChildren().size() > 0 : false;
   }

}
