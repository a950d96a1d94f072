/*
 * Starts a container transaction only when the thread has none and remembers that it did. Any
 * failure from the UserTransaction surfaces as an unchecked ServiceException.
 */
package fenlevex.service.transaction;

import fenlevex.service.ServiceException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Transactions through the container's UserTransaction. Like JdbcTransactionManager, only the
 * manager that began the thread's transaction commits or rolls it back; a nested one does nothing.
 */
public class JtaTransactionManager implements TransactionManager {

    private UserTransaction userTransaction;

    /**
     * Set only by a begin that started the transaction. Commit and rollback clear it before
     * calling the container, so a second call after a failing one does nothing.
     */
    private boolean isRootTransaction = false;

    public JtaTransactionManager(InitialContext ctx) throws NamingException {
        // The lookup runs once, at construction. A missing binding fails the constructor with
        // NamingException.
        userTransaction = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
    }

    public void begin() {
        try {
            // Any other status, for example active, means an outer caller owns the transaction, so
            // the flag stays false.
            if (userTransaction.getStatus() == Status.STATUS_NO_TRANSACTION) {
                userTransaction.begin();
                isRootTransaction = true;
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void commit() {
        if (!isRootTransaction) return;
        isRootTransaction = false;
        try {
            userTransaction.commit();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void rollback() {
        if (!isRootTransaction) return;
        isRootTransaction = false;
        try {
            userTransaction.rollback();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
