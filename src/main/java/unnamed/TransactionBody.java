package unnamed;

/**
 * Work run inside a database transaction; its result goes back to the caller.
 */
public interface TransactionBody {
    Object runTransaction();
}
