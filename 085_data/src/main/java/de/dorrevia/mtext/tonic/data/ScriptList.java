/*
 * Holds scripts in insertion order and runs hash update and validation over all of them.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.ArrayList;
import java.util.List;

public class ScriptList implements Context
{
   private final List<Script> mScripts = new ArrayList<Script>();

   public void addScript(Script script)
   {
      mScripts.add(script);
   }

   Iterable<Script> getScripts()
   {
      return mScripts;
   }

   public boolean updateHash(Hasher hasher)
   {
      boolean result = false;
      for (Script script : mScripts)
      {
         // The non-short-circuit |= still calls updateHash on every script after one returns true;
         // the result is true if any script reported true.
         result |= script.updateHash(hasher);
      }

      return result;
   }

   public Script validateHash(Hasher hasher)
   {
      for (Script script : mScripts)
      {
         // Stops at the first script whose hash check fails and returns it; null means all passed,
         // which includes an empty list.
         if (!script.validateHash(hasher))
            return script;
      }

      return null;
   }
}
