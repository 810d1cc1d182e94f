/*
 * Keeps a map from string ids to entries, each holding a filter object and a data object.
 * getCacheEntry creates and stores an empty entry the first time an id is asked for, so
 * setCacheEntry always writes into an entry that is in the map, while hasCacheEntry tests without
 * adding one. Only the whole-map getter and setter are synchronized.
 */
package components.core.interfaces;

import java.util.HashMap;
import java.util.Map;

public class CacheData {

    Map<String, CacheEntry> cacheEntries;

    public CacheData() {
        
        this.cacheEntries = new HashMap();
                
    }
    
    public boolean hasCacheEntry(String id) {

        return this.cacheEntries.containsKey(id);

    }

    public void setCacheEntry(String id, Object filter, Object data) {

        CacheEntry cacheEntry = this.getCacheEntry(id);

        cacheEntry.filter = filter;
        cacheEntry.data = data;

    }

    /**
     * Example: on an empty cache, getCacheEntry("a") stores a new entry with null filter and data
     * and returns it; a second call with "a" returns that same instance.
     */
    public CacheEntry getCacheEntry(String id) {

        if (!this.cacheEntries.containsKey(id)) {

            this.cacheEntries.put(id, new CacheEntry());

        }

        return this.cacheEntries.get(id);

    }

    public class CacheEntry {

        public Object filter;

        public Object data;

        public CacheEntry() {

        }

        public CacheEntry(Object filter, Object data) {

            this.filter = filter;
            this.data = data;
        }
    }

    public synchronized Map<String, CacheEntry> getCacheEntries() {
        return cacheEntries;
    }

    public synchronized void setCacheEntries(Map<String, CacheEntry> cacheEntries) {
        this.cacheEntries = cacheEntries;
    }
}
