/*
 * Pairs a revocation type with a URI, both required to be non-null, and compares pairs by value so
 * they can serve as hash keys.
 */
package iaik.pki;

class RevocationData {
    String uri_ = null;
    String type_ = null;

    RevocationData(String type, String uri) {
	if (type == null) {
	    throw new NullPointerException("Type must not be null.");
	}
	if (uri == null) {
	    throw new NullPointerException("URI must not be null.");
	}
	uri_ = uri;
	type_ = type;
    }

    public int hashCode() {
	// Hashes the joined strings, so ("ab","c") and ("a","bc") collide; equals still tells them
	// apart.
	return type_.concat(uri_).hashCode();
    }

    public boolean equals(Object o) {
	if (!(o instanceof RevocationData)) {
	    return false;
	}

	RevocationData data = (RevocationData)o;

	if (data.type_.equals(type_) && data.uri_.equals(uri_)) {
	    return true;
	}

	return false;
    }
}
