package de.dorrevia.mtext.tonic.format.numbering;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

/**
 * Tracks the numbered paragraphs of one numbering as a tree. The root has level 0 and no Par, and
 * each child is one level deeper than its parent. Children keep their registration order, so a
 * node's last child is always the most recent one at that level.
 */
public class NumberingTree
{
   private class NumberingTreeNode
   {
      /**
       * The numbering value for this paragraph.
       */
      int            mValue = DEFAULT;

      /**
       * The level of this node.
       */
      int            mLevel;

      /**
       * Each par (except the {@link #mRoot}) referenced exactly one numbering level. So the par belongs to the node.
       */
      Par            mPar;

      /**
       * The instance path of the {@link #mPar}. if Par is instantiated future references using the same origin par are
       * going to reference this one.
       */
      Object         mInstancePath;

      /**
       * The list of numbering child nodes.
       */
      List<NumberingTreeNode>   mChildren;

      /**
       * The parent node.
       */
      NumberingTreeNode mParent;

      NumberingTreeNode addChild(Par par, PartInstancePath instancePath, Level level)
      {
         NumberingTreeNode newNode = new NumberingTreeNode();
         newNode.mLevel = mLevel + 1;
         newNode.mParent = this;
         newNode.mPar = par;
         newNode.mInstancePath = instancePath;
         // The value must be computed before the new node is appended. getNextChildValue inspects
         // the existing children and would otherwise count the new node itself.
         newNode.mValue = getNextChildValue(level, this);

         if (mChildren == null)
         {
            mChildren = new ArrayList<>(5);
         }
         mChildren.add(newNode);

         return newNode;
      }

      /**
       * Tries to find a corresponding numbering node based on its references available at the DOM tree.
       */
      NumberingTreeNode find(Par par, PartInstancePath instancePath)
      {
         if (mChildren != null)
         {
            for (NumberingTreeNode node : mChildren)
            {
               // The Par identity and an equal instance path must both match, so the same Par
               // reached through different instances gets separate nodes.
               if (node.mPar == par && Objects.equals(node.mInstancePath, instancePath))
               {
                  return node;
               }
            }
         }
         return null;
      }
   }

   private static final int         DEFAULT = 1;

   private final Numbering          mNumbering;
   private final Levels             mLevels;
   private final NumberingTreeNode  mRoot;

   NumberingTree(Numbering numbering)
   {
      mNumbering = numbering;
      mLevels = numbering.getStyle().getLevels();
      mRoot = new NumberingTreeNode();
   }

   public Numbering getNumbering()
   {
      return mNumbering;
   }

   public Levels getLevels()
   {
      return mLevels;
   }

   /**
    * Tries to find the current Par and its corresponding node in the numbering tree. If the corresponding node
    * does not exist it is created.
    * returns the value list.
    */
   List<String> registerPar(Par par, PartInstancePath instancePath, Level level, List<Integer> levelsToGetValuesFrom)
   {

      int thisLevelNumber = level.getNumber();
      // Only levels 1 to 9 are accepted. For any other level the error is reported and one "?" per
      // requested level is returned, and the tree is left unchanged.
      if (thisLevelNumber < 1 || thisLevelNumber > 9)
      {
         ElementException.globalHandler(new ElementException(par, "Numbering level out of range: " + thisLevelNumber,
               "LEVEL_PROPERTY"));
         String[] dummy = new String[levelsToGetValuesFrom.size()];
         Arrays.fill(dummy, "?");
         return Arrays.asList(dummy);
      }

      LinkedList<String> values = new LinkedList<>();

      //  all positions, for which no definition is known at this position, need leading "?"
      LinkedList<Integer> levelsCopy = new LinkedList<>(levelsToGetValuesFrom);
      // Requested levels are expected in ascending order, so levels below 1 can only appear at the
      // front.
      while (!levelsCopy.isEmpty() && levelsCopy.peek() < 1)
      {
         values.add("?");
         levelsCopy.poll();
      }

      // A Par registered before keeps its node and value. Only a new Par extends the tree.
      NumberingTreeNode node = findByPar(par, instancePath, mRoot, thisLevelNumber);
      if (node == null)
      {
         registerParRecursive(par, instancePath, level, levelsCopy, values, 0, mRoot);
      }
      else
      {
         // Walks from the node up towards the root, matching requested levels from the deepest
         // one. Values are inserted after the leading "?" so the result stays in ascending level
         // order. Requested levels deeper than the node get a "?" each.
         int leadingCount = values.size();
         while (!levelsCopy.isEmpty() && levelsCopy.peekLast() > node.mLevel)
         {
            values.add("?");
            levelsCopy.pollLast();
         }
         while (node != null && !levelsCopy.isEmpty())
         {
            if (node.mLevel == levelsCopy.peekLast())
            {
               values.add(leadingCount, getFormattedValue(node, node.mLevel));
               levelsCopy.pollLast();
            }

            node = node.mParent;
         }

      }
      //  all remaining positions without a value get a "?"
      for (int i = 0; i < levelsCopy.size(); i++)
      {
         values.add("?");
      }

      return values;
   }

   /**
    * Descends from the given node along the last child of each level until the parent level of
    * currentLevel is reached. On the way it collects formatted values for requested levels in
    * ascending order. For example, registering a level-3 Par in an empty tree creates placeholder
    * nodes at levels 1 and 2, each with its start value, and then the node for the Par.
    */
   private void registerParRecursive(Par par, PartInstancePath instancePath, Level currentLevel, Queue<Integer> levelsToGetValuesFrom, List<String> values, int currentCreationLevelNumber, NumberingTreeNode currentCreationNode)
   {
      assert currentLevel.getNumber() > currentCreationLevelNumber;

      if (!levelsToGetValuesFrom.isEmpty() && currentCreationLevelNumber == levelsToGetValuesFrom.peek())
      {
            values.add(getFormattedValue(currentCreationNode, currentCreationLevelNumber));
            levelsToGetValuesFrom.poll();
      }

      if (currentLevel.getNumber() == currentCreationLevelNumber + 1)
      {
         // Only the direct children of the parent are checked here.
         NumberingTreeNode finalNode = currentCreationNode.find(par, instancePath);
         if (finalNode == null)
         {
            finalNode = currentCreationNode.addChild(par, instancePath, currentLevel);
         }

         if (!levelsToGetValuesFrom.isEmpty() && currentCreationLevelNumber + 1 == levelsToGetValuesFrom.peek())
         {
            values.add(getFormattedValue(finalNode, currentCreationLevelNumber + 1));
            levelsToGetValuesFrom.poll();
         }
      }
      else if (currentCreationNode.mChildren == null || currentCreationNode.mChildren.isEmpty())
      {
         // a level is skipped: a new node is created without a corresponding Par
         Level nextLevel = mLevels.getLevel(currentCreationLevelNumber + 1);

         NumberingTreeNode newNode = currentCreationNode.addChild(null, null, nextLevel);
         registerParRecursive(par, instancePath, currentLevel, levelsToGetValuesFrom, values, currentCreationLevelNumber + 1, newNode);
      }
      else
      {
         // Later Pars attach below the last child, which is the most recent entry at that level.
         int nextNodeIndex = currentCreationNode.mChildren.size() - 1;
         NumberingTreeNode nextNode = currentCreationNode.mChildren.get(nextNodeIndex);
         registerParRecursive(par, instancePath, currentLevel, levelsToGetValuesFrom, values, currentCreationLevelNumber + 1, nextNode);
      }
   }

   private String getFormattedValue(NumberingTreeNode node, int levelNumber)
   {
      Level level = mLevels.getLevel(levelNumber);
      LevelDefinition levelDefinition = level.getDefinition();
      if (levelDefinition instanceof TextDefinition)
      {
         TextDefinition textDefinition = (TextDefinition) levelDefinition;
         NumberingFormat format = textDefinition.getFormat();
         return NumberingValueConverter.convert(format, null, node.mValue);
      }
      // Levels without a TextDefinition contribute an empty string.
      return "";
   }

   /**
    * Depth-first search. Recursion goes below a child only while its parent's level is below the
    * requested level, so deeper branches are not scanned.
    */
   private NumberingTreeNode findByPar(Par par, PartInstancePath instancePath, NumberingTreeNode treeNode, int level)
   {
      if (treeNode.mChildren == null)
      {
         return null;
      }

      for (NumberingTreeNode childNode : treeNode.mChildren)
      {
         if (par == childNode.mPar && Objects.equals(instancePath, childNode.mInstancePath))
         {
            return childNode;
         }

         if (treeNode.mLevel < level && childNode.mChildren != null)
         {
            childNode = findByPar(par, instancePath, childNode, level);
            if (childNode != null)
            {
               return childNode;
            }
         }
      }

      return null;
   }

   /**
    * Calculates the next value for numbering nodes.
   */
   private int getNextChildValue(Level level, NumberingTreeNode parentNode)
   {
      assert parentNode != null;

      LevelDefinition levelDefinition = level.getDefinition();
      if (levelDefinition instanceof TextDefinition)
      {
         TextDefinition textDefinition = (TextDefinition) levelDefinition;

         if (parentNode.mChildren == null || parentNode.mChildren.isEmpty())
         {
            if (textDefinition.getRestartValue() == -1)
            {
               return textDefinition.getStartValue();
            }

            // This runs before the new node is appended, so the search cannot find the node being
            // created.
            NumberingTreeNode lastLevelNode = findLastOnLevel(parentNode, level.getNumber(), textDefinition.getRestartValue());
            if (lastLevelNode == null)
            {
               return textDefinition.getStartValue();
            }

            return lastLevelNode.mValue + 1;
         }
         else
         {
            int lastItemIndex = parentNode.mChildren.size() - 1;
            return parentNode.mChildren.get(lastItemIndex).mValue + 1;
         }
      }

      return DEFAULT;
   }

   /**
    * Recursively searches all leaves from right to left for the requested level.
    * Reports back the last node found on that level.
    */
   private NumberingTreeNode findLastOnLevel(NumberingTreeNode node, int level)
   {
      if (node.mLevel == level)
      {
         return node;
      }
      if (node.mChildren == null || node.mChildren.isEmpty())
      {
         return null;
      }

      // Children are searched right to left, so the first hit is the most recently added node on
      // that level.
      for (int i = node.mChildren.size() - 1; i >= 0; i--)
      {
         NumberingTreeNode result = findLastOnLevel(node.mChildren.get(i), level);
         if (result != null)
         {
            return result;
         }
      }

      return null;
   }

   private NumberingTreeNode findLastOnLevel(NumberingTreeNode node, int level, int restartFromLevel)
   {
      //  find the parent node to start with the search to restart from that node
      NumberingTreeNode child = node;
      // Climbs to the first ancestor whose level is not above restartFromLevel. A value of 0
      // climbs to the root, so numbering continues over the whole tree.
      while (child != null && child.mLevel > restartFromLevel)
      {
         child = child.mParent;
      }
      return findLastOnLevel(child, level);
   }
}
