/*
 * Two-way string lookup kept as a pair of hash maps, key to value and value to key, both updated
 * by put.
 */
package com.quasadex.pdf.seal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapPair {
	
	private Map<String, String> mKeyValue;
	private Map<String, String> mValueKey;
	
	public MapPair(){
		mKeyValue = new HashMap<String, String>();
		mValueKey = new HashMap<String, String>();
	}
	
	
	public void put(String key, String value){
		mKeyValue.put(key, value);
		// Re-putting a key with a new value leaves the old value still resolving to it in getKey,
		// and a value reused by another key now resolves to the newer key.
		mValueKey.put(value, key);
	}
	
	
	public String getValue(String key){
		return mKeyValue.get(key);
	}
	
	
	public String getKey(String value){
		return mValueKey.get(value);
	}
	
	
	public int size(){
		return mKeyValue.size();
	}
	
	
	/**
	 * Keys come in hash map order, while getValues is ordered by key, so the two arrays need not
	 * line up index by index.
	 */
	public String[] getKeys(){
		
		String[] options = new String[mKeyValue.size()];
		
		int i = 0;
		Iterator<Map.Entry<String, String>> iterator = mKeyValue.entrySet().iterator();
		while(iterator.hasNext()){
			
			Map.Entry<String, String> entry =  iterator.next();
			options[i++] = entry.getKey().toString();
		}
		
		return options;
	}
	
	public String[] getValues(){
		
		String[] options = new String[mKeyValue.size()];
		
		List<Map.Entry<String, String>> mapList = new ArrayList<Map.Entry<String, String>>(mKeyValue.entrySet());  
		// Sorted by key so the order is stable; put("b","2") then put("a","1") yields ["1","2"].
		Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {  
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {  
                return (o1.getKey().compareTo(o2.getKey())); 
            }  
        });

		int i = 0;
		Iterator<Map.Entry<String, String>> iterator = mapList.iterator();
		while(iterator.hasNext()){
			
			Map.Entry<String, String> entry =  iterator.next();
			options[i++] = entry.getValue();
		}
		
		return options;
	}

	
}
