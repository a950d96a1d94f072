/*
 * Transaction boundaries that callers open with begin and close with commit or rollback.
 */
package fenlevex.service.transaction;

public interface TransactionManager {

    void begin();

    void commit();

    void rollback();
}
