package in2test.sql.schema;

import in2test.util.In2testException;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a generic storage and retrieval of objects from a collection
 * using as a key and index a String provide by the user.
 * It is usually used by the SQLSchema to locate a database element 
 * from a name provided in a query.
 */
public class SQLCollectionIndex
{
    
    // Keeps the last object stored under a key and how many objects used that key.
    private class Container
    {
        /**
         * Starts at 1 because a Container is only created together with its first object; the key
         * argument is not kept.
         */
        private int objCount = 1;
        private Object lastObj;
        
        public Container(String key, Object obj)
        {
            this.lastObj = obj;
        }

        public int getObjCount()
        {
            return objCount;
        }

        public void setObjCount(int objCount)
        {
            this.objCount = objCount;
        }

        public Object getLastObj()
        {
            return lastObj;
        }

        public void setLastObj(Object lastObj)
        {
            this.lastObj = lastObj;
        }
    }
    private Map<String, Container> index = new HashMap<String, Container>();
    /**
     * Example: add("ID", a) then add("id", b) keeps b under "id" with count 2. get then returns b,
     * or throws when throwDuplicates is set.
     */
    public void add(String name, Object obj)
    {
        name = name.toLowerCase(); // keys are stored in lowercase
        Container foundContainer = index.get(name);
        if (foundContainer == null)
        {
            index.put(name, new Container(name, obj));
        }
        else
        {
            foundContainer.setLastObj(obj);
            foundContainer.setObjCount( foundContainer.getObjCount()+1 );
        }
    }
    
    // returns the object, or throws an exception if throwDuplicates is set and this name is used by more than one object
    public Object get(String name, boolean throwDuplicates)
    {
        // The name is lowercased the same way as in add. An unknown name gives null rather than an
        // exception.
        name = name.toLowerCase();
        Container foundContainer = index.get(name);
        if (foundContainer == null)
        {
            return null;
        }
        else
        {
            if (throwDuplicates && foundContainer.getObjCount()>1)
            {
                throw new In2testException("SQLCollectionIndex.get", "found duplicate");
            }
            else
            {
                return foundContainer.getLastObj();
            }
        }
    }
}
