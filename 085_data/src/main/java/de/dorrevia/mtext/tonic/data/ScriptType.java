/*
 * Script kinds; ScriptTypeConverter stores them in lowercase and falls back to DEFAULT.
 */
package de.dorrevia.mtext.tonic.data;

public enum ScriptType
{
   DEFAULT,

   DATANODEREF,

   STRING
}
