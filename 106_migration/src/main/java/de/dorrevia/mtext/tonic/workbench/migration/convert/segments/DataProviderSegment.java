/*
 * Holds one data provider taken from a legacy declaration: the parameter name without its leading
 * "$", a datamodel path with forward slashes and a ".datamodel" suffix, an optional node from the
 * uses command, an alias flag and a mapping that can be set later. getDataReference joins these
 * into a dotted "$name.node" reference, and the static helpers split such legacy references back
 * into provider name and node.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments;

import de.dorrevia.mtext.editor.model.VariableName;

public class DataProviderSegment
{
  /**
   * A single backslash; the doubled character is only the Java escape.
   */
  private static final String RELATIVE_ONE_UP_SIGNIFIER = "\\";

  private static final String DATA_REF_SEPARATOR = ".";

  private static final String VARIABLE_SIGNIFIER = "$";

  private static final String DATAMODEL_EXTENSION = ".datamodel";

  private final String        mTonicParamDefName;

  private final String        mTonicParamDefRef;

  private final String        mTonicNodeFromUsesCommand;

  private final boolean       mAlias;

  private String              mMapping;

  public DataProviderSegment( VariableName variable, String datamodelPath, String datamodelNode, boolean isAlias )
  {
    // Only one leading "$" is removed, so "$$x" becomes "$x".
    mTonicParamDefName = removeLeading( variable.getOriginalName(), VARIABLE_SIGNIFIER );
    mTonicNodeFromUsesCommand = datamodelNode;

    // Example: "\models\order" loses its leading backslash, turns into "models/order" and, lacking
    // the extension, becomes "models/order.datamodel". The extension test ignores case, so
    // "Order.DataModel" is kept as it is.
    String path = removeLeading( datamodelPath, RELATIVE_ONE_UP_SIGNIFIER ).replace( RELATIVE_ONE_UP_SIGNIFIER, "/" );
    mTonicParamDefRef = path.toLowerCase().endsWith( DATAMODEL_EXTENSION ) ? path : path + DATAMODEL_EXTENSION;
    mAlias = isAlias;
  }

  /**
   * Example: name "order", uses node "items" and node "price" give "$order.items.price"; with both
   * nodes null the result is "$order". Trailing dots are trimmed, so an empty node yields
   * "$order.items" and not "$order.items.".
   */
  public String getDataReference( String node )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( VARIABLE_SIGNIFIER );
    sb.append( mTonicParamDefName );
    if( mTonicNodeFromUsesCommand != null )
    {
      sb.append( DATA_REF_SEPARATOR );
      sb.append( mTonicNodeFromUsesCommand );
    }
    if( node != null )
    {
      sb.append( DATA_REF_SEPARATOR );
      sb.append( node );
    }

    return removeTrailingDots( sb.toString() );
  }

  public String getTonicParamDefName()
  {
    return mTonicParamDefName;
  }

  public String getTonicParamDefRef()
  {
    return mTonicParamDefRef;
  }

  public static String getProviderNameFromLegacyReference( String reference )
  {
    int firstDot = reference.indexOf( DATA_REF_SEPARATOR );
    // The test uses > 0, so a reference that starts with a dot keeps the whole string as its root.
    // Example: "$order.items" gives root "$order" and then "order".
    String root = firstDot > 0 ? reference.substring( 0, firstDot ) : reference;

    return removeLeading( root, VARIABLE_SIGNIFIER );
  }

  /**
   * Get the node name from a legacy reference, e.g. $variable.node.subnode
   * 
   * @param reference
   *          the reference string
   * @return the part after the first dot without trailing dots, i.e. node.subnode, or null if it is empty
   */
  public static String getProviderNodeFromLegacyReference( String reference )
  {
    int firstDot = reference.indexOf( DATA_REF_SEPARATOR );
    // Example: "$order.items.price" gives "items.price"; "$order" and "$order." both give an empty
    // string and so return null.
    String node = removeTrailingDots( firstDot < 0 ? "" : reference.substring( firstDot + 1 ) );

    return node.length() > 0 ? node : null;
  }

  private static String removeTrailingDots( String node )
  {
    // Strips one dot per pass until none are left, so "a.." becomes "a".
    for( ; node.endsWith( DATA_REF_SEPARATOR ); node = node.substring( 0, node.length() - 1 ) )
      ;
    return node;
  }

  public static String removeLeading( String s, String character )
  {
    // Removes exactly one character when there is a match, so it fits single-character prefixes
    // such as "$" and the backslash.
    return s.startsWith( character ) ? s.substring( 1 ) : s;
  }

  public boolean isAlias()
  {
    return mAlias;
  }

  public String getMapping()
  {
    return mMapping;
  }

  public void setMapping( String mapping )
  {
    this.mMapping = mapping;
  }

  @Override
  public String toString()
  {
    return "DataProviderSegment [mTonicParamDefName=" + mTonicParamDefName + ", mTonicParamDefRef=" + mTonicParamDefRef
        + ", mTonicNodeFromUsesCommand=" + mTonicNodeFromUsesCommand + ", mAlias=" + mAlias + ", mMapping=" + mMapping + "]";
  }
}
