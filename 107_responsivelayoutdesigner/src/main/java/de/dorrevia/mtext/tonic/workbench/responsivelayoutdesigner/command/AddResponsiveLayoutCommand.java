/*
 * Adds a responsive layout of a given type to a layout collection and removes it on undo. The
 * layout is created on the first redo only and reused afterwards, so undo and redo add and remove
 * the same instance and getAddedLayout keeps returning it. For the CUSTOM type the minimum media
 * width is moved up until no existing layout uses it.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;

import org.eclipse.gef.commands.Command;

public class AddResponsiveLayoutCommand extends Command
{
    private ResponsiveLayouts mLayouts;
    private ResponsiveLayoutType mType;
    private ResponsiveLayout mAddedLayout;

    public AddResponsiveLayoutCommand( ResponsiveLayouts layouts, ResponsiveLayoutType type )
    {
        mLayouts = layouts;
        mType = type;
    }

    @Override
    public void execute( )
    {
        redo( );
    }

    @Override
    public void redo( )
    {
        if ( mAddedLayout == null )
        {
            PixelValue minMediaWidth = mType.getValue();
            if ( ResponsiveLayoutType.CUSTOM.equals( mType ) )
            {
                boolean valueChecking = true;
                // Example with type width W and existing layouts at W and W + 100: the first pass
                // finds W, the second finds W + 100, and the third finds no match, leaving W +
                // 200. Layouts without a media query or minimum width never match.
                while ( valueChecking )
                {
                    // Check if the minMediaWidth exists
                    boolean valueExists = false;
                    for ( ResponsiveLayout responsiveLayout : mLayouts.getLayouts() )
                    {
                        MediaQuery mediaQuery = responsiveLayout.getMediaQuery();
                        if ( mediaQuery != null && mediaQuery.getMinMediaWidth() != null && mediaQuery.getMinMediaWidth().equals( minMediaWidth ) )
                        {
                            valueExists = true;
                            break;
                        }
                    }
                    
                    if ( !valueExists )
                    {
                        valueChecking = false;
                    }
                    else
                    {
                        minMediaWidth = new PixelValue( minMediaWidth.getValue() + 100.0 );
                    }
                }
            }

            mAddedLayout = ResponsiveLayout.getDefaultInstance( minMediaWidth );
        }
        mLayouts.getLayouts().add( mAddedLayout );
    }

    @Override
    public void undo( )
    {
        mLayouts.getLayouts().remove( mAddedLayout );
    }

    public ResponsiveLayout getAddedLayout( )
    {
        // Null until the first execute or redo.
        return mAddedLayout;
    }
}
