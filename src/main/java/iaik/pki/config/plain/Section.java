/*
 * Holds one named group of string key/value pairs. Keys are matched exactly, so lookups are
 * case-sensitive and a missing key yields null.
 */
package iaik.pki.config.plain;

import java.util.Enumeration;
import java.util.Hashtable;

class Section {

    protected Hashtable params_ = new Hashtable();
    
    protected String name_ = null; 
    
    public Section(String name) {
        if(name == null) {
            throw new NullPointerException("Name must not be null.");
        }
        name_ = name;
    }

    public String getName() {
        return name_;
    }

    public String getParameter(String param) {
        return (String)params_.get(param);
    }

    public void setParameter(String param, String value) {
        if(param == null) {
            throw new NullPointerException("Parameter must not be null.");
        }
        // Hashtable rejects null values, and a repeated key replaces the earlier value.
        params_.put(param, value);
    }

    public Enumeration getParameters() {
        return params_.keys();
    }
}
