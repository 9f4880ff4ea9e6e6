package in2test.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
* Wraps the Properties util to obtain the properties from the given
* file
*/
public class PropertiesExt
{
  Properties prop;
  String propFile = "";
  String prefix = "";

  /**
   * Initialize internal Properties object. Also provide file name so it will
   * be used in error messages.
   *
   * @param propFileName the name of the properties file to load
   */
  public PropertiesExt(String propFileName)
  {
    prop = new Properties();
    propFile = propFileName;

    try (FileInputStream in = new FileInputStream(propFileName.trim()))
    {
      // The name is trimmed only for opening the file. propFile keeps it as given, for use in
      // error messages.
      prop.load(in);
    }
    catch (IOException e)
    {
      // The IOException is logged before the throw, because the exception thrown carries only the
      // message and not the cause.
      Log.exceptionAlways("in2test.util.Properties: Error reading properties file " + propFileName, e);
      throw new In2testException("in2test.util.Properties", "Error reading properties file " + propFileName);
    }
  }

  /**
   * Initializes the localization of the properties file from which the values
   * have to be extracted and sets a prefix that will be added to every key. The
   * prefix acts like a qualifier, so in order to retrieve the value of a key,
   * the getProperty method should be called with the key without prefix.
   *
   * @param propFileName the name of the properties file to load
   * @param propPrefix a prefix that will be added to each requested key
   */
  public PropertiesExt(String propFileName, String propPrefix)
  {
    this(propFileName);

    // A null prefix fails here. The prefix is joined to keys with no separator, so it must carry
    // its own: "db." + "user" gives "db.user".
    prefix = propPrefix.trim();
  }

  /**
   * Return the value for property identified by given key.
   *
   * @param propName the key under which the value is to be found
   * @return the value for propName
   */
  public String getProperty(String propName)
  {
    // remove any spaces
    String propToSearch = propName.trim();

    // If a prefix was specified, concatenate it to the searched property
    if (!"".equals(prefix))
    {
      propToSearch = prefix + propToSearch;
    }
    // end of if "" != prefix

    String propValue = prop.getProperty(propToSearch);

    // A missing key always throws rather than returning null, so callers never need a null check.
    if (propValue == null)
    {
      throw new In2testException("Properties.get",
         "Can't find property " + propToSearch + " in file " + propFile);
    } // end of if (propValue == null)
    // Surrounding blanks in a value are dropped, including trailing spaces from the file.
    propValue = propValue.trim();

    return(propValue);
  } // end of getProperty
}
