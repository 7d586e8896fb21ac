/*
 * Checks a sequence of IOCA command ids against a grammar tree built with the static helpers. In
 * that tree, leaves match one id, ordered and unordered groups hold children, and each node
 * carries a minimum and maximum occurrence count. validate copies the ids into a queue and walks
 * it with validateGroup. validateGroup recurses into a nested group when the command that opens it
 * arrives. It returns to the parent when an id belongs to the parent or when an ordered group has
 * already seen its last child. Count, order and unknown-command problems are logged through the
 * context against the context node rather than thrown.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IOCAHierarchyValidator
{
  public static class GroupHierarchyNode extends HierarchyNode
  {
    enum Type
    {
      ORDERED,
      UNORDERED
    }

    private final Type mType;
    private final List<HierarchyNode> mNodes;

    /**
     * Rejects an empty array and rejects groups in the first or last position, so getFirstId and
     * groupAsString always end at a leaf. Each child may belong to only one group. Its parent link
     * is set here, so placing the same node in two groups throws.
     */
    public GroupHierarchyNode( Type type, HierarchyNode[] nodes )
    {
      if( nodes.length == 0 )
      {
        throw new IllegalArgumentException( "Array cannot be empty" );
      }
      if( nodes[0] instanceof GroupHierarchyNode )
      {
        throw new IllegalArgumentException( "First element cannot be GroupHierarchyNode" );
      }
      if( nodes[nodes.length - 1] instanceof GroupHierarchyNode )
      {
        throw new IllegalArgumentException( "Last element cannot be GroupHierarchyNode" );
      }
      validateUniqueIds( nodes );

      for( HierarchyNode node : nodes )
      {
        if( node.mParentGroup != null )
        {
          throw new IllegalArgumentException( "The node has a parent already" );
        }
        node.mParentGroup = this;
      }

      mType = type;
      mNodes = Arrays.asList( nodes );
    }

    /**
     * Compares leaf ids and, for nested groups, the id of their first child. Two siblings sharing
     * an id would make find ambiguous, because it returns the first match.
     */
    private void validateUniqueIds( HierarchyNode[] nodes )
    {
      long count = Stream.of( nodes )
          .map( n -> n instanceof LeafHierarchyNode ? ((LeafHierarchyNode) n).mId : ((LeafHierarchyNode) ((GroupHierarchyNode) n).mNodes.get( 0 )).mId )
          .distinct()
          .count();
      if( count != nodes.length )
      {
        throw new IllegalArgumentException( "Multiple nodes with the same id on the level" );
      }
    }

    @Override
    protected int getFirstId()
    {
      return mNodes.get( 0 ).getFirstId();
    }

    @Override
    protected boolean matches( int id )
    {
      if( mType == Type.ORDERED )
      {
        return getFirstId() == id;
      }
      else
      {
        return mNodes.stream().anyMatch( n -> n.matches( id ) );
      }
    }

    /**
     * Returns the index and child of the first matching child, or null; validateGroup uses the
     * index for its order checks.
     */
    private Map.Entry<Integer, HierarchyNode> find( int id )
    {
      for( int i = 0; i < mNodes.size(); i++ )
      {
        HierarchyNode node = mNodes.get( i );
        if( node.matches( id ) )
        {
          return new AbstractMap.SimpleImmutableEntry<>( i, node );
        }
      }
      return null;
    }

    @Override
    public String toString()
    {
      return "GroupHierarchyNode{type=" + mType + ", min-count=" + mMinCount + ", max-count=" + mMaxCount + ", children=" + mNodes + '}';
    }
  }

  public static abstract class HierarchyNode
  {
    /**
     * The default occurrence is exactly once; the optional and required helpers overwrite both
     * counts.
     */
    protected int mMinCount = 1;
    protected int mMaxCount = 1;
    /**
     * Set by the enclosing group's constructor; it stays null for the outermost group.
     */
    protected GroupHierarchyNode mParentGroup;

    protected abstract boolean matches( int id );

    protected abstract int getFirstId();
  }

  public static class LeafHierarchyNode extends HierarchyNode
  {
    private final int mId;

    private LeafHierarchyNode( int id )
    {
      mId = id;
    }

    @Override
    protected boolean matches( int id )
    {
      if( mId == id )
      {
        return true;
      }
      return false;
    }

    @Override
    protected int getFirstId()
    {
      return mId;
    }

    @Override
    public String toString()
    {
      return "LeafHierarchyNode{command=" + IOCAParser.IOCAOrders.toString( mId ) + ", min-count=" + mMinCount + ", max-count=" + mMaxCount + '}';
    }
  }

  public static LeafHierarchyNode node( int id )
  {
    return new LeafHierarchyNode( id );
  }

  public static HierarchyNode orderedGroup( HierarchyNode... hierarchyNodes )
  {
    return new GroupHierarchyNode( GroupHierarchyNode.Type.ORDERED, hierarchyNodes );
  }

  public static HierarchyNode unorderedGroup( HierarchyNode... hierarchyNodes )
  {
    return new GroupHierarchyNode( GroupHierarchyNode.Type.UNORDERED, hierarchyNodes );
  }

  /**
   * These helpers change the passed node in place and return it, so they are nested inside the
   * factory calls, as in orderedGroup(node(a), optional(node(b)), node(c)).
   */
  public static HierarchyNode optional( HierarchyNode hierarchyNode )
  {
    hierarchyNode.mMaxCount = 1;
    hierarchyNode.mMinCount = 0;
    return hierarchyNode;
  }

  public static HierarchyNode optionalOneOrMore( HierarchyNode hierarchyNode )
  {
    hierarchyNode.mMaxCount = Integer.MAX_VALUE;
    hierarchyNode.mMinCount = 0;
    return hierarchyNode;
  }

  public static HierarchyNode required( HierarchyNode hierarchyNode )
  {
    hierarchyNode.mMaxCount = 1;
    hierarchyNode.mMinCount = 1;
    return hierarchyNode;
  }

  public static HierarchyNode requiredOneOrMore( HierarchyNode hierarchyNode )
  {
    hierarchyNode.mMaxCount = Integer.MAX_VALUE;
    hierarchyNode.mMinCount = 1;
    return hierarchyNode;
  }

  private AFPObjectNode mContextNode;
  private AFPValidationContext mContext;

  public IOCAHierarchyValidator( AFPObjectNode contextNode, AFPValidationContext context )
  {
    mContextNode = contextNode;
    mContext = context;
  }

  public void validate( List<Integer> parameterIds, HierarchyNode inputGroup )
  {
    // A bare leaf is wrapped so that validateGroup always receives a group.
    if( inputGroup instanceof LeafHierarchyNode )
    {
      inputGroup = orderedGroup( inputGroup );
    }
    // Working on a copy leaves the caller's list untouched while validateGroup removes ids and
    // pushes them back.
    LinkedList<Integer> queue = new LinkedList<>( parameterIds );
    validateGroup( (GroupHierarchyNode) inputGroup, queue );

    // Ids left here came after the top group closed, for example a command repeated after an
    // ordered group's last child.
    if( !queue.isEmpty() )
    {
      String left = queue.stream().map( IOCAStructureValidationHelper::typeAsString ).collect( Collectors.joining( ", " ) );
      mContext.logError( mContextNode, "Unexpected IOCA commands: " + left );
    }
  }

  /**
   * Example: with ordered group [a, optional b, c] and ids a, c, b, a gets index 0. Then c gets
   * index 2 and marks the last child as matched. Then b is found, but the group is closed, so b is
   * pushed back and the method returns, leaving b for the caller.
   */
  private void validateGroup( GroupHierarchyNode currentGroup, LinkedList<Integer> queue )
  {
    Map<HierarchyNode, Integer> currentGroupMatches = new LinkedHashMap<>();
    // This is the highest child index seen so far; in an ordered group, any later child with a
    // lower index is reported as out of order.
    int currentGroupMaxIndex = 0;
    boolean currentGroupLastChildMatched = false;

    while( !queue.isEmpty() )
    {
      Integer nextId = queue.removeFirst();
      Map.Entry<Integer, HierarchyNode> found = currentGroup.find( nextId );
      if( found != null )
      {
        int index = found.getKey();
        // A command of this group arriving after its closing command starts a new occurrence.
        // Counting is finished, the id goes back to the queue, and the parent can match this group
        // again.
        if( currentGroupLastChildMatched )
        {
          finishGroup( currentGroup, currentGroupMatches );
          queue.addFirst( nextId );
          return;
        }
        if( currentGroup.mType == GroupHierarchyNode.Type.ORDERED )
        {
          // For children [a, b, c, d] and ids a, c, b, child b has index 1, below the maximum of
          // 2, so "b should be before c" is logged and processing continues.
          if( index < currentGroupMaxIndex )
          {
            HierarchyNode nodeWithMaxIndex = currentGroup.mNodes.get( currentGroupMaxIndex );
            mContext.logError( mContextNode, "Wrong order of IOCA commands - %s should be before %s",
                IOCAStructureValidationHelper.typeAsString( nextId ), IOCAStructureValidationHelper.typeAsString( nodeWithMaxIndex.getFirstId() ) );
          }
          if( index == currentGroup.mNodes.size() - 1 )
          {
            currentGroupLastChildMatched = true;
          }
        }

        currentGroupMaxIndex = Math.max( index, currentGroupMaxIndex );
        // Counts occurrences per child; a nested group is counted once each time it is entered.
        currentGroupMatches.put( found.getValue(), currentGroupMatches.getOrDefault( found.getValue(), 0 ) + 1 );
        if( found.getValue() instanceof GroupHierarchyNode )
        {
          // the nested group consumes the command that opened it
          GroupHierarchyNode nextGroup = (GroupHierarchyNode) found.getValue();
          queue.addFirst( nextId );
          // After the nested group returns, the loop continues with whatever it left at the head
          // of the queue.
          validateGroup( nextGroup, queue );
        }
      }
      else
      {
        // An id unknown to this group is handed back if the group is closed or if the direct
        // parent can match it. Only the immediate parent is consulted, so an id belonging further
        // up is logged here instead.
        if( currentGroupLastChildMatched || isUsedByFollowingGroups( currentGroup, nextId ) )
        {
          finishGroup( currentGroup, currentGroupMatches );
          queue.addFirst( nextId );

          return;
        }
        // The id was already removed from the queue, so it is dropped after this error.
        mContext.logError( mContextNode, "Unexpected IOCA command: %s", IOCAStructureValidationHelper.typeAsString( nextId ) );
      }
    }

    // Also reached when the queue runs out, so missing required children are still reported.
    finishGroup( currentGroup, currentGroupMatches );
  }

  private boolean isUsedByFollowingGroups( GroupHierarchyNode currentGroup, Integer id )
  {
    GroupHierarchyNode parentGroup = currentGroup.mParentGroup;
    if( parentGroup != null )
    {
      Map.Entry<Integer, HierarchyNode> found = parentGroup.find( id );
      if( found != null )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Children that never matched get a count of 0, so required ones fail the minimum check.
   */
  private void finishGroup( GroupHierarchyNode currentGroup, Map<HierarchyNode, Integer> currentGroupMatches )
  {
    for( HierarchyNode node : currentGroup.mNodes )
    {
      int matches = currentGroupMatches.getOrDefault( node, 0 );
      finishNode( node, matches );
    }
  }

  private void finishNode( HierarchyNode node, int matches )
  {
    if( matches < node.mMinCount || matches > node.mMaxCount )
    {
      if( node instanceof LeafHierarchyNode )
      {
        LeafHierarchyNode leafNode = (LeafHierarchyNode) node;
        String expectedCount;
        // A node made by optionalOneOrMore never reaches this point, since any count from zero up
        // fits its range.
        if( node.mMinCount == 1 && node.mMaxCount == 1 )
        {
          expectedCount = "exactly once";
        }
        else if( node.mMinCount == 1 && node.mMaxCount == Integer.MAX_VALUE )
        {
          expectedCount = "at least once";
        }
        else if( node.mMinCount == 0 && node.mMaxCount == 1 )
        {
          expectedCount = "at most once";
        }
        else
        {
          throw new UnsupportedOperationException( "Not implemented yet" );
        }
        // The location hint is added only when the parent group is ordered; it names that group's
        // opening and closing commands.
        String groupName = node.mParentGroup != null && node.mParentGroup.mType == GroupHierarchyNode.Type.ORDERED ? " between " + groupAsString( node.mParentGroup ) : "";
        mContext.logError( mContextNode, "IOCA command %s must be included %s%s, was %d times",
            IOCAStructureValidationHelper.typeAsString( leafNode.mId ), expectedCount, groupName, matches );
      }
      else
      {
        GroupHierarchyNode groupNode = (GroupHierarchyNode) node;
        // For a group, matches is the number of times it was entered, so too few means omitted and
        // too many means repeated.
        if( matches < node.mMinCount )
        {
          mContext.logError( mContextNode, "IOCA command group omitted: %s", groupAsString( groupNode ) );
        }
        else
        {
          mContext.logError( mContextNode, "IOCA command group not expected: %s", groupAsString( groupNode ) );
        }
      }
    }
  }

  /**
   * Both ends are leaves because of the constructor checks; their command names are joined with "
   * .. ".
   */
  private String groupAsString( GroupHierarchyNode group )
  {
    String begin = IOCAStructureValidationHelper.typeAsString( group.mNodes.get( 0 ).getFirstId() );
    String end = IOCAStructureValidationHelper.typeAsString( group.mNodes.get( group.mNodes.size() - 1 ).getFirstId() );
    return begin + " .. " + end;
  }

}
