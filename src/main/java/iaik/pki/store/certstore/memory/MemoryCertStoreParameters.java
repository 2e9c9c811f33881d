/*
 * Parameters for MemoryCertStore where the caller supplies only the id; read-only is fixed to
 * false and type to "memory", which matches the store's constructor checks.
 */
package iaik.pki.store.certstore.memory;

import iaik.pki.store.certstore.CertStoreParameters;

public class MemoryCertStoreParameters implements CertStoreParameters {
    
        String id_;
        
        public MemoryCertStoreParameters(String id) {
            id_ = id;
        }
    
        public String getId() {
	        return id_;
	    }

	    public boolean isReadOnly() {
	        return false;
	    }
	    
	    public String getType() {
	        return "memory";
	    }

	}
