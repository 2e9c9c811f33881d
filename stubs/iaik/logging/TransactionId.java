/* Stand-in for the outside toolkit: marker type for transaction ids passed to the log (toString is logged). */
package iaik.logging;

/**
 * Identifies a transaction in log messages; its toString() is used as prefix.
 */
public interface TransactionId {
}
