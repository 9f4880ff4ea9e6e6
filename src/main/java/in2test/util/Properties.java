package in2test.util;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Wrapper para acceder a propiedades de un fichero.
 */
public class Properties {
    
    java.util.Properties prop;
    
    String propFile = "";
    String prefix = "";
    
    /**
     * @param propFileName Nombre del fichero de propiedades.
     */
    public Properties(String propFileName) {
        
        prop = new java.util.Properties();
        
        propFile = propFileName; // Guarda el nombre para mensajes de error
        
        try (FileInputStream in = new FileInputStream(propFileName.trim())) {
            
            // Spaces around the file name are ignored; a read failure is logged and rethrown as
            // In2testException, so no instance is built without its file.
            prop.load(in);
            
        } catch (IOException e) {
            
            Log.exceptionAlways("in2test.util.Properties: Error reading properties file "+propFileName,e);
            throw new In2testException("in2test.util.Properties","Error reading properties file "+propFileName);
        }
        
    }
    
    /**
     * Devuelve un wrapper para buscar una propiedad en un fichero de propiedades.
     * La propiedad concreta se buscará poniendo delante del nombre recibido en
     * el método {@link #getProperty(java.lang.String)} el prefijo recibido en este constructor.
     *
     * @param propFileName Nombre del fichero de propiedades.
     * @param propPrefix Prefijo que se antepone al nombre de cada propiedad.
     */
    public Properties(String propFileName, String propPrefix) {
        
        this(propFileName); // Se lee el fichero de propiedades
        
        // The prefix is trimmed once here and joined to each name in getProperty.
        this.prefix = propPrefix.trim(); // Se recoge el prefijo
    }
    
    public String getProperty(String propName) {
        
        // Name and value are both trimmed; with prefix "db." the name " user " looks up "db.user".
        String propToSearch=propName.trim();
        
        if (!"".equals(prefix))
            propToSearch=prefix+propToSearch;
        
        String propValue = prop.getProperty(propToSearch);
        
        // A missing key throws instead of returning null.
        if (propValue==null) {
            
            throw new In2testException("Properties.get","Can't find property " + propToSearch + " in file " + propFile);
            
        } else {
            
            propValue=propValue.trim();
        }
        
        return propValue;
        
    }
}
