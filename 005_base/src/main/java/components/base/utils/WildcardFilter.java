/*
 * Filters directory listings by treating the wildcard as a Java regular expression that must match
 * the whole file name.
 */
package components.base.utils;

import java.io.File;
import java.io.FilenameFilter;

class WildcardFilter implements FilenameFilter {

    private String wildcard;

    public WildcardFilter(String wildcard) {
    	this.wildcard = wildcard;
    }
    
    public boolean accept(File dir, String name) {
        return name.matches(wildcard);
    }	
}
