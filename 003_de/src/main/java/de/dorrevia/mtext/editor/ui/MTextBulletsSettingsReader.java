/*
 * Builds per-level bullet property maps from the settings document "#MT-BULLET-SET", or
 * "#MT-BULLETG-SET" for graphics bullets, loaded through the resource provider from the given base
 * folder. Each text line is split with EditSet.extractNextParameter, and only ".SET" lines naming
 * a recognised MT_BULLET_* or MT_GBULLET_* variable with a one-digit level change the map for that
 * level. Once reading ends, levels 1 to 6 are always filled in with defaults for type, postfix or
 * graphics data, and indents, but no value read from the document is overwritten. The public
 * non-graphics reader builds both maps, then swaps in the graphics map for every level whose type
 * is GRAPHICS.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class reads default bullet settings from an MText document
 * with bullet settings.
 * Supported commands: MT_BULLET_DF, MT_BULLET_DT, MT_BULLET_DB, MT_BULLET_DS
 * for numbered, bulleted and lettered bullets and MT_GBULLET_DF, MT_GBULLET_DI,
 * MT_GBULLET_DT for graphics bullets.
 */
public class MTextBulletsSettingsReader {
    
    /**
     * Step between levels for the default indents, in the same units as
     * Constants.MTEXT_INDENT_STEP.
     */
    final static int DEFAULT_INDENT_INCREMENT = 5 * Constants.MTEXT_INDENT_STEP; 

    /**
     * Read by level-1 for levels 1 to 6. Level 1 defaults to NUMBER with ".", level 2 to LETTER
     * with ")", and level 3 to BULLET with an empty postfix.
     */
    static private final BulletType DEFAULT_BULLET_TYPE[] =
        { BulletType.NUMBER,
          BulletType.LETTER,
          BulletType.BULLET,
          BulletType.ROMAN_LOWCASE,
          BulletType.ROMAN,
          BulletType.NUMBER,
          BulletType.GRAPHICS,
          };
    
    static private final String DEFAULT_BULLET_SUFIX[] =
        {
          ".",
          ")",
          "",
          ".",
          ".",
          ".",
          "",
        };
    
    /**
     * Reads the default graphics bullet properties.
     * @return A HashMap with bullet levels as keys and HashMaps of the level
     * properties as values, or null if no resource provider or configuration
     * is given.
     */
    public static HashMap readDefaultGraphicsBulletProperties( IResourceProvider resourceProvider, EditorConfiguration conf, FolderName base ) {
        return readDefaultBulletProperties( resourceProvider, conf, true, base );
    }

    public static HashMap readDefaultBulletProperties( IResourceProvider resourceProvider, EditorConfiguration conf, FolderName base ) {
        // A null result here means the provider or the configuration was null. The graphics read
        // below cannot then return null, so grBulletProps is not checked.
        HashMap bulletProps = readDefaultBulletProperties( resourceProvider, conf, false, base );
        if( bulletProps==null ) {
            return null;
        }
        HashMap grBulletProps = readDefaultBulletProperties( resourceProvider, conf, true, base );
        Iterator iterator = bulletProps.entrySet().iterator();
        while( iterator.hasNext() ) {
            Map.Entry e = (Map.Entry)iterator.next();
            Integer level = (Integer)e.getKey();
            if( level!=null ) {
                HashMap levelProps = (HashMap)e.getValue();
                BulletType bt = (BulletType)levelProps.get("BULLET_TYPE");
                // The whole level map is replaced, not merged, so keys found only in the
                // non-graphics map for that level, such as BULLET_POSTFIX or BULLET_CHAR, are
                // lost. If the graphics map has no entry for the level, the non-graphics map
                // stays.
                if( BulletType.GRAPHICS.equals(bt) ) {
                    HashMap grLevelProps = (HashMap)grBulletProps.get(level);
                    if( grLevelProps!=null ) {
                        e.setValue(grLevelProps);
                    }
                }
            }
        }
        return bulletProps;
    }
    
    private static HashMap readDefaultBulletProperties( IResourceProvider resourceProvider, EditorConfiguration conf, boolean graphics, FolderName base ) {
        // The configuration is only checked for null and is not read otherwise.
        if( resourceProvider==null || conf==null ) {
            return null;
        }
        
        HashMap bulletProps = new HashMap();
    
        String modelName;
        if(graphics) {
            modelName = "#MT-BULLETG-SET";
        }
        else {
            modelName = "#MT-BULLET-SET";
        }
        
        DocumentName name = new DocumentName( FolderName.EMPTY, modelName );

        try
        {
            IDocumentResource doc = (IDocumentResource) resourceProvider.loadResource(
                    base, name, ResourceType.DOCUMENT, null, null, null );
            Reader rd = doc.getTextContent();
            try {
                BufferedReader br = new BufferedReader(rd);
                String line = null;
                while(( line=br.readLine() ) != null )
                {
                    // Lines are handled in order, and a later line that sets the same key for the
                    // same level overwrites the earlier value.
                    processLine(bulletProps, line);
                }
            } finally {
                rd.close();
            }
        }
        catch (ProviderException e1)
        {
            // A load or read failure only logs a message. Whatever was parsed before the failure
            // is kept, and the defaults below still apply, so the result is never null at this
            // point.
            Debug.message("Error reading "+ modelName +" "+e1.toString(), 3);
        }
        catch (IOException e)
        {
            Debug.message("Error reading "+ modelName +" "+e.toString(), 3);
        }
        

        
        // Only levels 1 to 6 get defaults. Maps that the document creates for levels 0, 7, 8 or 9
        // are returned as they were read.
        for( int level=1; level<=6; level++ ) {
            Integer levelKey = level;
            HashMap levelProps = (HashMap)bulletProps.get(levelKey);
            if( levelProps==null ) {
                levelProps = new HashMap();
                bulletProps.put(levelKey, levelProps);
            }
            
            // Type defaults apply only when the document set no BULLET_TYPE, so a level whose type
            // came from the document gets no default postfix or graphics data. A postfix read from
            // the document also survives here, because putDefault never overwrites.
            if( !levelProps.containsKey("BULLET_TYPE") ) {
                if( graphics ) {
                    putDefault(levelProps, "BULLET_TYPE", BulletType.GRAPHICS);
                    putDefault(levelProps, "BULLET_GRAPHICS_DATA", new GraphicsBulletData(GraphicsBulletType.CIRCLE, 12.0));
                }
                else {
                    putDefault(levelProps, "BULLET_TYPE", DEFAULT_BULLET_TYPE[level-1]);
                    putDefault(levelProps, "BULLET_POSTFIX", DEFAULT_BULLET_SUFIX[level-1]);
                }
            }
            
            // For example, level 1 gets first 0 and left 1 increment, and level 3 gets first 2
            // increments and left 3 increments, where an increment is DEFAULT_INDENT_INCREMENT.
            int first = (level-1) * DEFAULT_INDENT_INCREMENT;
            putDefault(levelProps, "INDENT_FIRST", Integer.valueOf(first) );   
            
            int left = first + DEFAULT_INDENT_INCREMENT;
            putDefault(levelProps, "INDENT_LEFT", Integer.valueOf(left) );                    
        }
        
        return bulletProps;
    }

    private static void putDefault(HashMap props, String key, Object value) {
        // Present keys are left alone, so values parsed from the document always take priority
        // over defaults, even when the stored value is an empty string.
        if( !props.containsKey(key) ) {
            props.put(key, value);
        }
    }

    /**
     * Process next line of bullet settings - this is very rough version
     * which just checks whether it can find .set with correct syntax...
     */    
    private static void processLine( HashMap props, String line )
    {
        StringBuilder param = new StringBuilder();
        int pos = 0;

        pos = EditSet.extractNextParameter(line, pos, true, param );

        String cmd = param.toString();
        if(cmd.length()==0)
        {
            return;
        }
        // Only the first token is upper-cased, so ".set" and ".SET" both match. The variable name
        // in processSet is compared case-sensitively.
        cmd = cmd.toUpperCase();
        switch( cmd.charAt(0) )
        {
            case '.':
                if( ".SET".equals(cmd) )
                {
                    processSet( props, line, pos );
                }
                break;                
        }
    }

    private static void processSet( HashMap props, String line, int pos )
    {
        StringBuilder param = new StringBuilder();
        
        // pos continues right after the ".SET" token, so this reads the variable name, for example
        // "*MT_BULLET_DT(2)".
        pos = EditSet.extractNextParameter( line, pos, true, param );
        String paramStr = param.toString();
        
        HashMap levelProps;
        if(Pattern.matches("\\*MT_BULLET_D[F|T|B|S]\\(\\d\\)", paramStr)) {
            
            // "*MT_BULLET_D" plus the letter and "(" are 14 characters, so the single level digit
            // sits at index 14. "*MT_BULLET_DT(2)" gives level 2.
            String levelStr = paramStr.substring(14, 15);
            Integer level = Integer.decode(levelStr);
            levelProps = (HashMap)props.get(level);
            if( levelProps==null ) {
                levelProps = new HashMap();
                props.put(level, levelProps);
            }
        } else if(Pattern.matches("\\*MT_GBULLET_D[F|I|T]\\(\\d\\)", paramStr)) {
            
            // The "G" makes this prefix one character longer, so the digit sits at index 15.
            String levelStr = paramStr.substring(15, 16);
            Integer level = Integer.decode(levelStr);
            levelProps = (HashMap)props.get(level);
            if( levelProps==null ) {
                levelProps = new HashMap();
                props.put(level, levelProps);
            }
        } else {
            return;
        }
        
        // Expected tokens after the name: a command, which must be STF or STR or else the line is
        // ignored, then the left indent, a token that is skipped, and the first-line indent.
        if(Pattern.matches("\\*MT_BULLET_DF\\(\\d\\)", paramStr)) {
            
            param.setLength(0);
            pos = EditSet.extractNextParameter( line, pos, true, param );
            
            MTextCommand cmd = MTextCommand.getCommand(param.toString());
            if( MTextCommand.STF.equals(cmd) || MTextCommand.STR.equals(cmd) )
            {
                // Both numbers go through Constants.mtextToTwipsX. If either is not an integer,
                // this level loses INDENT_FIRST, INDENT_LEFT and INDENT_RIGHT, even values from
                // earlier lines or a left indent this line already stored. Later the default loop
                // restores only FIRST and LEFT.
                try {
                    // Read left indent first (=INDENT_L)
                    param.setLength(0);
                    pos = EditSet.extractNextParameter( line, pos, true, param );            
                    Integer val = Constants.mtextToTwipsX(Integer.parseInt(param.toString()), true);
                    levelProps.put( "INDENT_LEFT", val );   
                    
                    // Skip the next parameter
                    param.setLength(0);
                    pos = EditSet.extractNextParameter( line, pos, true, param );
                    
                    // Read first line indent (=INDENT_F)
                    param.setLength(0);
                    pos = EditSet.extractNextParameter( line, pos, true, param ); 
                    
                    val = Constants.mtextToTwipsX(Integer.parseInt(param.toString()), true);
                    levelProps.put( "INDENT_FIRST", val );
                    
                } catch( NumberFormatException ex ) {
                    // Invalid indent values: drop the indent settings
                    levelProps.remove("INDENT_FIRST");
                    levelProps.remove("INDENT_LEFT");
                    levelProps.remove("INDENT_RIGHT");                    
                }
            }
        } else if (Pattern.matches("\\*MT_BULLET_DT\\(\\d\\)", paramStr)) {
            param.setLength(0);
            pos = EditSet.extractNextParameter( line, pos, true, param );
            // Letters are compared case-sensitively, and any other value leaves the level's type
            // unchanged. "G" marks the level for replacement by the graphics map in the public
            // merge.
            if( "B".equals(param.toString()) ) {
                levelProps.put( "BULLET_TYPE", BulletType.BULLET);
            }
            else if( "N".equals(param.toString()) ) {
                levelProps.put( "BULLET_TYPE", BulletType.NUMBER);
            }
            else if( "L".equals(param.toString()) ) {
                levelProps.put( "BULLET_TYPE", BulletType.LETTER);
            }
            else if( "G".equals(param.toString()) ) {
                levelProps.put( "BULLET_TYPE", BulletType.GRAPHICS);
            }
        } else if (Pattern.matches("\\*MT_BULLET_DB\\(\\d\\)", paramStr)) {
            param.setLength(0);
            pos = EditSet.extractNextParameter( line, pos, true, param ); 
            if( param.length()>0 ) {
                // Only the first character is kept, stored as a Character. An empty token leaves
                // BULLET_CHAR unset.
                levelProps.put( "BULLET_CHAR", param.charAt(0) );
            }
        } else if (Pattern.matches("\\*MT_BULLET_DS\\(\\d\\)", paramStr)) {
            param.setLength(0);
            pos = EditSet.extractNextParameter( line, pos, true, param );
            // An empty token is stored as "", which then stops the default postfix from being
            // applied.
            levelProps.put( "BULLET_POSTFIX", param.toString() ); 
        } else if(Pattern.matches("\\*MT_GBULLET_DF\\(\\d\\)", paramStr)) {
            
            // ignored
            param.setLength(0);
            // This token is discarded unchecked, unlike the command check for MT_BULLET_DF. The
            // next two tokens are the left and right indents.
            pos = EditSet.extractNextParameter( line, pos, true, param );
            
            try {
                // Read left indent first (=INDENT_L)
                param.setLength(0);
                pos = EditSet.extractNextParameter( line, pos, true, param );            
                Integer val = Constants.mtextToTwipsX(Integer.parseInt(param.toString()), true);
                levelProps.put( "INDENT_LEFT", val );   
                
                // Read  right indent (=INDENT_R)
                param.setLength(0);
                pos = EditSet.extractNextParameter( line, pos, true, param );
                
                val = Constants.mtextToTwipsX(Integer.parseInt(param.toString()), true);
                levelProps.put( "INDENT_RIGHT", val );
                
            } catch( NumberFormatException ex ) {
                // Invalid indent values: drop the indent settings
                levelProps.remove("INDENT_LEFT");
                levelProps.remove("INDENT_RIGHT");
            }            
        } else if(Pattern.matches("\\*MT_GBULLET_DI\\(\\d\\)", paramStr)) {
            
            try {
                param.setLength(0);
                // A single token gives the first-line indent. If it is not an integer, only
                // INDENT_FIRST is dropped, and the default loop refills it later.
                pos = EditSet.extractNextParameter( line, pos, true, param );            
                Integer val = Constants.mtextToTwipsX(Integer.parseInt(param.toString()), true);
                levelProps.put( "INDENT_FIRST", val );   
                
            } catch( NumberFormatException ex ) {
                // Invalid indent value: drop the indent setting
                levelProps.remove("INDENT_FIRST");
            }
        } else if(Pattern.matches("\\*MT_GBULLET_DT\\(\\d\\)", paramStr)) {
            param.setLength(0);
            pos = EditSet.extractNextParameter( line, pos, true, param );
            GraphicsBulletData grData;
            // Codes "1" to "6" choose the shape. Any other token, including an empty one, gives
            // the no-argument GraphicsBulletData. In every case the type is set to GRAPHICS, so
            // this level's default CIRCLE data is never applied.
            if( "1".equals(param.toString()) ) {
                grData = new GraphicsBulletData( GraphicsBulletType.CIRCLE );
            } else if( "2".equals(param.toString()) ) {
                grData = new GraphicsBulletData( GraphicsBulletType.BOX );
            } else if( "3".equals(param.toString()) ) {
                grData = new GraphicsBulletData( GraphicsBulletType.BOX_SHADE_SMALL );
            } else if( "4".equals(param.toString()) ) {
                grData = new GraphicsBulletData( GraphicsBulletType.BOX_SHADE_LARGE );
            } else if( "5".equals(param.toString()) ) {
                grData = new GraphicsBulletData( GraphicsBulletType.DIAMOND );
            } else if( "6".equals(param.toString()) ) {
                grData = new GraphicsBulletData( GraphicsBulletType.TRIANGLE );
            } else {
                grData = new GraphicsBulletData();
            }
            levelProps.put( "BULLET_GRAPHICS_DATA", grData );
            levelProps.put( "BULLET_TYPE", BulletType.GRAPHICS);
        } 
    }
    
    
}
