package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.ArrayList;
import java.util.List;

//-----------------------------------------------------------------------------
/** Utility class to provide static method for all required tasks related to 
 * the syntax element ID generation.
 * 
 * This concerns the following aspects:
 * <ul>
 * <li>The generation of a new unique ID for a block command.
 * <li>The validation of an entered ID
 * </ul>
 * 
 */
public class SyntaxElementIdGenerator
  {
  //---------------------------------------------------------------------------
  /**
   * Creates a new ID that can be assigned to an MTEXT syntax element.
   *
   * @param id
   *          The element to create an ID for. If <code>null</code> no
   *          action is performed.
   *          
   *          The new id is unique within the MTEXT syntax tree this
   *          element is part of.
   * 
   * @return The generated new ID as string or <code>null</code> if the passed
   *         element was <code>null</code> or has no parent.
   */
  public static String generateId (IIdentifiableSyntax id)
    {
    // Returns null for a null element or one without a parent, because ID uniqueness is checked
    // against the whole tree.
    if (id != null && id.getParent() != null)
      {
      String defId = id.getGeneratedIdBase();
      // Without a base, IDs come out as "id1", "id2", and so on.
      if (defId == null)
        defId = "id";
      
      ArrayList<String> usedIds = collectUsedIds(id);
      
      // The lowest unused suffix is taken, so gaps are filled first. If only "id2" is used, "id1"
      // is returned.
      int suffix = 1;
      while (!isValidId(defId + suffix, usedIds))
        suffix++;
      
      return defId + suffix;
      }
    return null;
    }

  //---------------------------------------------------------------------------
  private static boolean isValidId(String id, ArrayList<String> usedIds)
    {
    return !usedIds.contains(id);
    }

  //---------------------------------------------------------------------------
  private static void traverseSyntaxTree(ISyntaxElement root, List<String> ids)
    {
    if (root == null || ids == null)
      return;

    if (root instanceof IIdentifiableSyntax)
      {
      // Elements with an empty ID are not recorded, so they never block a generated or entered ID.
      String id = ((IIdentifiableSyntax)root).getId(false);
      if (!StringUtilities.isEmpty(id))
        {
        ids.add(id);
        }
      }

    for (int i = 0; i < root.getChildCount(); i++)
      {
      traverseSyntaxTree(root.getChild(i), ids);
      }
    }

  //---------------------------------------------------------------------------
  public static boolean validateId(String id, IIdentifiableSyntax idCommand)
    {
    // An empty ID, or an element outside a tree, is always invalid.
    if (idCommand == null || idCommand.getParent() == null || StringUtilities.isEmpty(id))
      return false;

    // The element's own current ID is dropped from the used list, so keeping an unchanged ID
    // validates. remove drops only one occurrence, so an ID shared with another element still
    // counts as taken.
    String ownId = idCommand.getId(false);
    
    ArrayList<String> usedIds = collectUsedIds(idCommand);
    if (!StringUtilities.isEmpty(ownId))
      usedIds.remove(ownId);
    
    return isValidId(id, usedIds);
    }

  //---------------------------------------------------------------------------
  private static ArrayList <String> collectUsedIds(IIdentifiableSyntax forElement)
    {
    // Walk up to the root of the syntax tree
    ISyntaxElement parent = forElement.getParent();
    // The whole tree from the root is scanned, not only siblings. Callers must ensure the element
    // has a parent.
    while (parent.getParent() != null)
      {
      parent = parent.getParent(); 
      }

    ArrayList<String> usedIds = new ArrayList<String>();
    traverseSyntaxTree(parent, usedIds);
    return usedIds;
    }

  //---------------------------------------------------------------------------
  }
