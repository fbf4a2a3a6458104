/*
 * Describes one source result file. The constructor records its absolute path with forward
 * slashes, its file name without the last extension, and whether the path ends in ".suc". Name,
 * relative path, type, timestamp and result properties start unset, and are filled in through
 * setters. Equality and hashing use only the full path.
 */
package org.cybetro.toolkit.tl.converters.file;

import java.io.File;
import java.util.Map;

public class SucdifInfo
{

  private String basename;
  private String name;
  private String relativePath;
  private String fullname;
  private boolean withTimeStamp;
  private TestcaseFileTransformer.TimeStamp timeStamp;
  private boolean isSuc = false;
  private String type;
  private Map resultProperties;

  public SucdifInfo(File sucdif)
  {
    // Backslashes become '/', so "C:\\r\\t1.suc" is stored as "C:/r/t1.suc" and the ".suc" check
    // works the same on every platform.
    this.fullname = sucdif.getAbsolutePath().replace('\\', '/');
    if (fullname.endsWith(".suc"))
    {
      isSuc = true;
    }

    String filename = sucdif.getName();

    int lastindex = filename.lastIndexOf('.');
    // The check requires a dot after the first character, so "t1.suc" gives "t1", "a.b.dif" gives
    // "a.b", and ".suc" stays ".suc".
    if (lastindex > 0)
    {
      filename = filename.substring(0, lastindex);
    }

    this.basename = filename;
  }

  public String getBasename()
  {
    return basename;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getFullname()
  {
    return fullname;
  }

  public void setFullname(String fullname)
  {
    this.fullname = fullname;
  }

  public boolean isWithTimeStamp()
  {
    return withTimeStamp;
  }

  public void setWithTimeStamp(boolean withTimeStamp)
  {
    this.withTimeStamp = withTimeStamp;
  }

  public TestcaseFileTransformer.TimeStamp getTimeStamp()
  {
    return timeStamp;
  }

  public void setTimeStamp(TestcaseFileTransformer.TimeStamp timeStamp)
  {
    this.timeStamp = timeStamp;
  }

  public boolean isSuc()
  {
    return isSuc;
  }

  public void setSuc(boolean isSuc)
  {
    this.isSuc = isSuc;
  }

  public String getRelativePath()
  {
    return relativePath;
  }

  public void setRelativePath(String relativePath)
  {
    this.relativePath = relativePath;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public Map getResultProperties()
  {
    return resultProperties;
  }

  public void setResultProperties(Map resultProperties)
  {
    this.resultProperties = resultProperties;
  }

  /**
   * Two instances are equal when their full paths match, whatever their other fields hold.
   */
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o instanceof SucdifInfo)
    {
      SucdifInfo another = (SucdifInfo) o;
      if (this.fullname.equals(another.getFullname()))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Depends only on fullname, so calling setFullname while the object sits in a hash-based
   * collection changes its hash.
   */
  public int hashCode()
  {
    return 31 * this.fullname.hashCode();
  }

}
