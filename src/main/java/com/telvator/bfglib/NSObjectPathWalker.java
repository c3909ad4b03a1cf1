/*
 * Looks up values in nested Hashtables by slash-separated key paths, starting from the root
 * dictionary given to initWithDictionary, and can coerce the found value to an int.
 */
package com.telvator.bfglib;

import java.util.Hashtable;

public class NSObjectPathWalker 
{
    private Hashtable<String, Object> root = null;
    
    public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object> dictionary)
    {
        NSObjectPathWalker walker = new NSObjectPathWalker();
        
        walker.root = dictionary;
        
        return walker;
    }
    
    @SuppressWarnings("unchecked")
    public Object objectFromPath(String path)
    {
        // For root {a={b=5}}, "a/b" yields 5, "a/b/c" yields null because 5 is not a Hashtable,
        // and "/a" looks up an empty-string key first.
        String[] pathParts = path.split("[/]");
        
        Object obj = root;
        
        for (String pathPart: pathParts)
        {
            if (obj instanceof Hashtable)
            {
                Hashtable dictionary = (Hashtable)obj;
                
                obj = dictionary.get(pathPart);
                
                if (obj == null)
                {
                    return null;
                }                
            }
            else
            {
                obj = null;
                break;
            }
        }
        
        return obj;
    }
    
    public int objectFromPathAsInteger(String path)
    {
        Object obj = objectFromPath(path);
        
        int val = 0;
        
        // Strings are parsed as doubles and truncated toward zero, so "3.9" gives 3 and "-2.5"
        // gives -2; a non-numeric string throws NumberFormatException, and a missing or other
        // value gives 0.
        if (obj instanceof String)
        {
            Double d = Double.valueOf(obj.toString());
            val = d.intValue();
        }
        else if (obj instanceof Number)
        {
            Number num = (Number)obj;
            
            val = num.intValue();
        }
        
        return val;
    }
}
