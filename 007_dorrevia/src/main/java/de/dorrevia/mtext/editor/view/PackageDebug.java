package de.dorrevia.mtext.editor.view;

/**
 * The package static DEBUG flag controls whether debug mode is enabled or not.
 * 
 */
class PackageDebug
{
   /**
    * Being a compile-time constant, code guarded by this flag is compiled out while it is false.
    */
   static final boolean DEBUG = false;
}
