/*
 * Writes PCL macro resources into the generator's output and remembers by name those whose file
 * was copied, so each file is sent once per manager. The macro ID either comes from the accessor's
 * settings or is read from the file's leading escape sequence; IDs inside the range reserved for
 * images are rejected. After a macro is included, the generator is given its ID and a macro
 * control. Static helpers check whether a resource exists and take the image name from a path.
 */
package de.dorrevia.mtext.fop.render.pcl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * manage resources for PCL printer
 */
public class PCLResourceManager
{
  private PCLGenerator gen;
  private PCLImageMacroManager.PCLMacroIDRange mMacroRangeReservedForImages;
  /**
   * Filled only for macros whose ID was read from the file; names with a configured ID are never
   * stored.
   */
  private final Map<String, PCLResource> includeResourceMap = new HashMap<String, PCLResource>();

  public PCLResourceManager(PCLGenerator gen, PCLImageMacroManager.PCLMacroIDRange macroRangeReservedForImages)
  {
    this.gen = gen;
    mMacroRangeReservedForImages = macroRangeReservedForImages;
  }

  /**
   * Three cases for macros. With a configured ID nothing is copied and the control is 4 for
   * invocation 4, otherwise 3. A name not seen before is read for its ID, copied in full and
   * stored. A known name reuses the stored ID. Other resource types do nothing.
   */
  public void createIncludedResource(String resourceName, PCLDefaultResourceAccessor accessor,
      PCLResourceType resourceType) throws IOException
  {
    PCLResource resource = includeResourceMap.get(resourceName);
    if (resourceType == PCLResourceType.MACRO)
    {
      Integer macroID = ((PCLMacroResourceAccessor) accessor).getmID();
      int macroInvocation = ((PCLMacroResourceAccessor) accessor).getmInvocation();
      if (macroID != null)
      {
        if (isMacroIDReservedForImages(macroID))
        {
          throw new IOException("Macro ID " + macroID
              + " is reserved for images! Change macro ID of resource" + " or 'macro-range' in the config file.");
        }
        gen.setMacroID(macroID);
        if (macroInvocation == 4)
        {
          gen.setMacroControl(4);
        }
        else
        {
          gen.setMacroControl(3);
        }
      }
      else if (resource == null)
      {
        String macroName = getNameWithoutExtension(resourceName);
        URI uri = createUri(macroName);
        InputStream resourceStream = accessor.createInputStream(uri);
        try
        {
          // Reading the ID consumes the start of the stream, which is why the file is opened again
          // below before being copied whole.
          macroID = readMacroID(resourceStream);
        }
        catch (IOException e)
        {
          IOUtils.closeQuietly(resourceStream);
          throw new IOException("Macro ID not found in " + macroName + "." + accessor.getmExt() + "!");
        }
        if (isMacroIDReservedForImages(macroID))
        {
          IOUtils.closeQuietly(resourceStream);
          throw new IOException("Macro ID " + macroID
              + " is reserved for images! Change macro ID of resource" + " or 'macro-range' in the config file.");
        }
        resource = new PCLMacroResource(resourceName, resourceType, macroID, macroInvocation);
        try
        {
          resourceStream.close();
          resourceStream = accessor.createInputStream(uri);
          IOUtils.copy(resourceStream, gen.getOutputStream());
        }
        finally
        {
          IOUtils.closeQuietly(resourceStream);
        }
        gen.setMacroID(macroID);
        // Here the invocation value is passed unchanged, while the other branches map it to 4 or
        // 3.
        gen.setMacroControl(macroInvocation);
        includeResourceMap.put(resourceName, resource);
      }
      else
      {
        gen.setMacroID(((PCLMacroResource) resource).getMacroID());
        if (macroInvocation == 4)
        {
          gen.setMacroControl(4);
        }
        else
        {
          gen.setMacroControl(3);
        }
      }
    }
  }

  /**
   * Expects the bytes ESC & f, then decimal digits ended by 'Y' or 'y'. For example ESC "&f12Y"
   * gives 12. Any other byte, end of stream or no digits at all ("&fY" makes parseInt fail) throws
   * IOException.
   */
  private int readMacroID(final InputStream stream) throws IOException
  {
    final byte[] macroStartSeq = new byte[] {
        (byte) 0x1B, // escape
        0x26, // &
        0x66 // f
    };

    final byte[] bytes = new byte[3];
    int readed = stream.read(bytes);
    if (readed == -1 || !Arrays.equals(bytes, macroStartSeq))
    {
      throw new IOException("Macro ID not found!");
    }
    int oneByte = stream.read();
    final ByteArrayOutputStream macroIDBytes = new ByteArrayOutputStream();
    while (oneByte != -1)
    {
      if (Character.isDigit(oneByte))
      {
        macroIDBytes.write(oneByte);
        oneByte = stream.read();
      }
      else if (oneByte == 'Y' || oneByte == 'y')
      {
        break;
      }
      else
      {
        // Invalid macro format: terminate.
        oneByte = -1;
        break;
      }
    }
    if (oneByte == -1)
    {
      throw new IOException("Macro ID not found!");
    }
    try
    {
      return Integer.parseInt(macroIDBytes.toString(StandardCharsets.US_ASCII));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Macro ID not found!", e);
    }
  }

  /**
   * The name is trimmed first; a URISyntaxException becomes an IOException with the cause
   * attached.
   */
  private static URI createUri(String name) throws IOException
  {
    try
    {
      final URI uri = new URI(name.trim());
      return uri;
    }
    catch (URISyntaxException e)
    {
      final IOException ioex =
          new IOException("Could not create URI from resource name: " + name + " (" + e.getMessage() + ")");
      ioex.initCause(e);
      throw ioex;
    }
  }

  /**
   * Returns false for a null name or accessor. A macro with a configured ID counts as present
   * without opening anything; otherwise it counts only if its stream opens. Non-macro types always
   * return true.
   */
  public static boolean existResource(String resourceName, PCLDefaultResourceAccessor accessor,
      PCLResourceType resourceType)
  {
    if (resourceName == null || accessor == null)
    {
      return false;
    }
    if (resourceType != null && resourceType == PCLResourceType.MACRO)
    {
      Integer macroID = ((PCLMacroResourceAccessor) accessor).getmID();
      if (macroID != null)
      {
        return true;
      }
      else
      {
        InputStream resourceStream = null;
        try
        {
          String macroName = getNameWithoutExtension(resourceName);
          URI uri = createUri(macroName);
          resourceStream = accessor.createInputStream(uri);
          if (resourceStream != null)
          {
            return true;
          }
          else
          {
            return false;
          }
        }
        catch (IOException e)
        {
          return false;
        }
        finally
        {
          IOUtils.closeQuietly(resourceStream);
        }
      }
    }
    return true;
  }

  /**
   * Removes only the last extension: "logo.pcl" gives "logo", "a.b.pcl" gives "a.b", and a name
   * without a dot is returned as is.
   */
  private static String getNameWithoutExtension(String resourceName)
  {
    String macroName = resourceName;
    int index = macroName.lastIndexOf('.');
    if (index != -1)
    {
      macroName = macroName.substring(0, index);
    }
    return macroName;
  }

  /**
   * Drops any query, treats both slash kinds as separators and keeps the last part:
   * "dir/sub\logo.pcl?page=1" gives "logo.pcl".
   */
  public static String extractImageName(String path)
  {
    String imageName = path;
    int queryIndex = path.indexOf('?');
    if (queryIndex != -1)
    {
      imageName = path.substring(0, queryIndex);
    }
    imageName = imageName.replace('/', '\\');
    queryIndex = imageName.lastIndexOf('\\');
    if (queryIndex != -1)
    {
      imageName = imageName.substring(queryIndex + 1, imageName.length());
    }
    return imageName;
  }

  private boolean isMacroIDReservedForImages(int macroID)
  {
    // A null range means no IDs are reserved.
    return mMacroRangeReservedForImages != null && mMacroRangeReservedForImages.contains(macroID);
  }

}
