/*
 * Holds one configurable file path and turns it into a concrete file. The path is written to and
 * read from XML as a "location" attribute on an element whose tag is chosen by the caller. Path
 * resolution runs through resolvePath, which picks a base directory, and then expandWildcard,
 * which lists that directory through a FileLister. Subclasses adjust the XML form through the
 * encode/decode and writeExtra/readExtra hooks, while writeXml and readXml themselves are final.
 */
package com.melmedor.config.items;

import com.welneria.internal.util.StringUtil;
import com.melmedor.config.ConfigRoot;
import com.melmedor.config.ConfigItem;
import com.melmedor.util.PathResolver;

import java.io.File;
import java.io.IOException;

import org.jdom2.Element;

public class FileLocation
  extends ConfigItem
  implements Cloneable
{
  public static final String LOCATION = "location";
  private String location = "";
  /**
   * Tag of the element that writeXml creates; it is fixed at construction and plays no part in
   * equals or hashCode.
   */
  private String elementName;
  
  public FileLocation(ConfigRoot baseConfig, String elementName)
  {
    super(baseConfig);
    this.elementName = elementName;
  }
  
  public String getLocation(boolean resolve)
  {
    return resolveValue(this.location, resolve);
  }
  
  public File getBaseFile()
  {
    // The expanded location is resolved against the reference file and then made canonical.
    File baseFile = PathResolver.resolve(resolvePath("."), getReferenceFile());
    
    try
    {
      baseFile = baseFile.getCanonicalFile();
    }
    catch (IOException e)
    {
      // If canonicalization fails, the non-canonical file is returned instead.
      e.printStackTrace();
    }
    return baseFile;
  }
  
  public String resolvePath(String path)
  {
    File file = new File(path);
    // Only a relative path with a known reference file is re-resolved. An absolute path, or any
    // path when there is no reference file, is used as given and becomes the lister's base
    // directory.
    if ((!file.isAbsolute()) && (getReferenceFile() != null)) {
      file = PathResolver.resolve(path, this);
    }
    // The returned string comes from this item's own location. The path only decides which
    // directory a relative or missing parent is listed in.
    return expandWildcard(new DirectoryLister(file));
  }
  
  public String expandWildcard(FileLister lister)
  {
    String location = getLocation(true);
    String file = new File(location).getName();
    // a single '*' in the file name is replaced by the shortest matching name
    if (StringUtil.countChar('*', file) == 1)
    {
      // For "lib/app*.jar" the prefix is "app", the suffix is ".jar" and the parent is "lib". If
      // the lister returns "app-1.2.jar" and "app.jar", the result is "lib" + separator +
      // "app.jar".
      int idx = file.indexOf('*');
      final String prefix = file.substring(0, idx);
      final String suffix = file.substring(idx + 1);
      
      String parent = new File(location).getParent();
      String[] files = lister.listMatching(parent, prefix, suffix);
      // When the listing is null or empty, the location keeps its '*'. The location is also
      // unchanged when the name has no star or several.
      if ((files != null) && (files.length > 0))
      {
        String minimum = pickShortest(files);
        // A bare name such as "app*.jar" has no parent, so the matched name is used on its own.
        if (parent == null) {
          location = minimum;
        } else {
          location = parent + File.separator + minimum;
        }
      }
    }
    return location;
  }
  
  private static String pickShortest(String[] names)
  {
    // The caller guarantees at least one name. The strict less-than keeps the earliest entry when
    // lengths are equal.
    String shortest = names[0];
    for (int i = 1; i < names.length; i++)
    {
      String nextString = names[i];
      if (nextString.length() < shortest.length()) {
        shortest = nextString;
      }
    }
    return shortest;
  }
  
  public void setLocation(String location)
  {
    // The old value is handed over before the field is overwritten.
    firePropertyChange("location", this.location, location);
    this.location = location;
  }
  
  @Override
  public final void writeXml(Element parentElement)
  {
    Element element = new Element(this.elementName);
    writeAttribute(element, "location", encodeLocation(this.location, element), "");
    writeExtra(element);
    addChildElement(element, parentElement);
  }
  
  protected String encodeLocation(String location, Element element)
  {
    return location;
  }
  
  @Override
  public final void readXml(Element element)
  {
    // Decoding receives the raw attribute text and the element, mirroring encodeLocation, so an
    // override should pair with it for a value to survive a write and read.
    this.location = decodeLocation(readAttribute(element, "location", this.location), element);
    readExtra(element);
  }
  
  protected String decodeLocation(String location, Element element)
  {
    return location;
  }
  
  protected void writeExtra(Element element) {}
  
  protected void readExtra(Element element) {}
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // Classes must match exactly, so a subclass instance never equals a plain FileLocation. Only
    // location is compared, which keeps equals consistent with hashCode.
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    
    FileLocation that = (FileLocation) o;
    
    return this.location.equals(that.location);
  }
  
  @Override
  public int hashCode()
  {
    return this.location.hashCode();
  }
  
  @Override
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "{location='" + this.location + '\'' + '}';
  }
  
  public String getFileName(File file)
  {
    return file.getName();
  }
  
  public static abstract interface FileLister
  {
    public abstract String[] listMatching(String parentDirName, String prefix, String suffix);
  }
  
  public static class DirectoryLister
    implements FileLocation.FileLister
  {
    private final File dir;
    
    public DirectoryLister(File dir)
    {
      this.dir = dir;
    }
    
    @Override
    public String[] listMatching(String parentDirName, final String prefix, final String suffix)
    {
      File parentDir;
      // A null parent uses the base directory. An absolute parent is used as it is, and a relative
      // one is taken under the base directory.
      if (parentDirName == null) {
        parentDir = this.dir;
      } else if (new File(parentDirName).isAbsolute()) {
        parentDir = new File(parentDirName);
      } else {
        parentDir = new File(this.dir, parentDirName);
      }
      // File.list returns null when the directory cannot be listed, and expandWildcard treats that
      // as no match.
      return parentDir.list((dir, name) -> (name.startsWith(prefix)) && (name.endsWith(suffix)));
    }
  }
}
