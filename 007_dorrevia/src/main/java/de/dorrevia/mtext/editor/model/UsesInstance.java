/*
 * Instance modes of a uses declaration. Each constant's toString gives a lowercase word, while
 * name() still returns the upper-case constant name.
 */
package de.dorrevia.mtext.editor.model;

public enum UsesInstance
{
  REQUIRED {
    public String toString()
    {
      return "required";
    }
  },
  OPTIONAL {
    public String toString()
    {
      return "optional";
    }
  },
  OWNED {
    public String toString()
    {
      return "owned";
    }
  }
}
