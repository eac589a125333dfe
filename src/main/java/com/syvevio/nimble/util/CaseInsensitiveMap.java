/*
 * Holds String keys that match regardless of case but keep the casing of the first put, by
 * resolving every key through upperToActual before it reaches the underlying HashMap. put, get,
 * containsKey and remove all resolve keys with caseKey, so they agree on one stored casing, and
 * inherited views such as keySet show that casing.
 */
package com.syvevio.nimble.util;

import java.util.HashMap;
import java.util.Map;

public class CaseInsensitiveMap<T> extends HashMap<String,T> implements Map<String,T>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps each upper-cased key to the casing actually stored in the map; put adds entries and
	 * remove drops them.
	 */
	private HashMap<String,String> upperToActual = new HashMap<String,String>();

	public CaseInsensitiveMap() 
	{
		super();
	}
	
	public CaseInsensitiveMap(int initialCapacity, float loadFactor) 
	{
	    super(initialCapacity, loadFactor);
	 }
	
	public CaseInsensitiveMap(int initialCapacity) 
	{
	    super(initialCapacity);
	}
	
	public CaseInsensitiveMap(Map<String, ? extends T> m) 
	{
        super(m);
        // Records the casing of each copied key so that later lookups in another case resolve to
        // it.
        for (String cKey : super.keySet()) 
        {
        	String fstCKey = caseKey(cKey);
            caseMap(fstCKey);
        }
    }
	
	private String caseMap(String key) 
	{
		String cKey = caseKey(key);
		String upper = key.toUpperCase();
		upperToActual.put(upper, cKey);
		return upper;
    }
	
	public T get(Object key) 
	{
		if (!(key instanceof String))
			return null;
		
		return super.get(caseKey(key));
	}

	/**
	 * Example: after put("Foo", 1), get("FOO") upper-cases to "FOO", finds "Foo" and reads that
	 * entry; a key not yet seen comes back unchanged.
	 */
	private String caseKey(Object key)
	{
		String uKey = key.toString().toUpperCase();
		String cKey = upperToActual.get(uKey);
		return (cKey != null ? cKey : key.toString());
	}

	public T put(String cKey, T value) 
	{
    	String fstCKey = caseKey(cKey);
    	caseMap(fstCKey);
        return super.put(fstCKey, value);
    }

    public void putAll(Map<? extends String, ? extends T> m) 
    {
        for (Map.Entry<? extends String, ? extends T> e : m.entrySet()) 
        {
            put(e.getKey(), e.getValue());
        }
    }
    
    public boolean containsKey(Object key) 
    {
    	if (!(key instanceof String))
    		return false;
    	
    	return super.containsKey(caseKey(key));
    }
    
    public T remove(Object key) 
    {
    	if (!(key instanceof String))
    		return null;
    	
    	String cKey = caseKey(key);
    	upperToActual.remove(key.toString().toUpperCase());
    	return super.remove(cKey);
    }
    
}
