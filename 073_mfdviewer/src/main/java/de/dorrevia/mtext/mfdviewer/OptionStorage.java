/*
 * Copies the integer fields of an Options object that carry the PropertyOption annotation to and
 * from a UTF-8 properties file, keying each field by a name derived from its own. Loading reads
 * the file and sets each annotated field, or sets it to null when its key is absent. Saving first
 * reads the existing file so that other keys survive, then overwrites the annotated keys that have
 * values and writes the whole file back. A reflection problem on one field is reported and that
 * field skipped, while a file error is reported and ends the call.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class OptionStorage {

  /**
   * The field must accept an Integer or null. A missing key sets it to null and a present key is
   * parsed as a decimal integer. A non-numeric value throws NumberFormatException, which is caught
   * outside the field loop, so fields after it are not loaded.
   */
  private void loadOption(Options op, Properties props, String optionName)
      throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
    Field field = op.getClass().getDeclaredField(optionName);
    // setAccessible lets the private fields of Options be read and written.
    field.setAccessible(true);
    optionName = adjustOptionName(optionName);
    field.set(op, (props.getProperty(optionName) != null)
             ? (Integer) Integer.parseInt(props.getProperty(optionName))
             : null);
  }

  private void saveOption(Options op, Properties props, String optionName)
      throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
    Field field = op.getClass().getDeclaredField(optionName);
    field.setAccessible(true);
    optionName = adjustOptionName(optionName);
    // A field left null (its key was missing when loading) is not written.
    Object value = field.get(op);
    if (value != null) {
      props.setProperty(optionName, value.toString());
    }
  }

  // drops the field prefix character and lower-cases the following letter
  private String adjustOptionName(String optionName) {
    // For a field named mWindowX this yields WindowX and then windowX.
    optionName = optionName.substring(1);
    optionName = optionName.replaceFirst(optionName.substring(0, 1),
                                         optionName.substring(0, 1).toLowerCase());
    return optionName;
  }

  @SuppressFBWarnings("SECPTI")
  public void getOptionsFromStorage(Options op, String path) {
    File configFile = new File(path);
    FileReader reader = null;
    try {
      reader = new FileReader(configFile, StandardCharsets.UTF_8);
      Properties props = new Properties();
      props.load(reader);
      // getDeclaredFields lists only the fields declared in op's runtime class, not inherited
      // ones.
      for (Field field : op.getClass().getDeclaredFields()) {
        if (field.isAnnotationPresent(PropertyOption.class)) {
          try {
            loadOption(op, props, field.getName());
          } catch (NoSuchFieldException nsf) {
            Debug.reportException("Cannot find field.", nsf, 4);
          } catch (SecurityException sce) {
            Debug.reportException("Field security problem.", sce, 4);
          } catch (IllegalArgumentException ila) {
            Debug.reportException("Wrong argument in field.", ila, 4);
          } catch (IllegalAccessException ile) {
            Debug.reportException("Illegal field access.", ile, 4);
          }
        }
      }
    } catch (FileNotFoundException e) {
      // A missing file leaves every option as it was.
      Debug.reportException("File mfdviewer.properties not found", e, 4);
    } catch (IOException e) {
      Debug.reportException("Error loading options file.", e, 4);
    } catch (NumberFormatException e) {
      Debug.reportException("Error loading options file.", e, 4);
    } finally {
      // The reader is closed here whether or not loading succeeded.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Debug.reportException("Error loading options file.", e, 4);
        }
      }
    }
  }

  @SuppressFBWarnings("SECPTI")
  public void setOptionToStorage(Options op, String path) {
    File configFile = new File(path);
    FileWriter writer = null;
    try {
      Properties props = new Properties();
      // Existing entries are read first so that keys with no annotated field are written back
      // unchanged. If the file cannot be opened, the catch below reports it and nothing is
      // written.
      try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8)) {
        props.load(reader);
      }
      for (Field field : op.getClass().getDeclaredFields()) {
        if (field.isAnnotationPresent(PropertyOption.class)) {
          try {
            saveOption(op, props, field.getName());
          } catch (NoSuchFieldException nsf) {
            Debug.reportException("Cannot find field.", nsf, 4);
          } catch (SecurityException sce) {
            Debug.reportException("Field security problem.", sce, 4);
          } catch (IllegalArgumentException ila) {
            Debug.reportException("Wrong argument in field.", ila, 4);
          } catch (IllegalAccessException ile) {
            Debug.reportException("Illegal field access.", ile, 4);
          }
        }
      }
      writer = new FileWriter(configFile, StandardCharsets.UTF_8);
      // Replaces the file's content with all properties under the given comment header.
      props.store(writer, "User window settings");

    } catch (FileNotFoundException ex) {
      Debug.reportException("Error loading options file.", ex, 4);
    } catch (IOException ex) {
      Debug.reportException("Error loading options file.", ex, 4);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ex) {
          Debug.reportException("Error loading options file.", ex, 4);
        }
      }
    }
  }
}
