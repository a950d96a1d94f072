/*
 * Serves a JNDI context whose lookup answers only java:comp/UserTransaction, and that transaction
 * only changes a per-thread status and records events. Commits and rollbacks therefore touch no
 * data, unlike a real JTA transaction manager.
 */
package stubs;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Stand-in for the JNDI of an application server (not part of the program): its context serves
 * "java:comp/UserTransaction", a UserTransaction that keeps one transaction per thread and records
 * each begin, commit and rollback (no resources take part). Configured in config.xml as
 * &lt;j2ee initialContext="stubs.JtaInitialContextFactory"/&gt;.
 * Run by hand: java -cp ... stubs.JtaInitialContextFactory (begins and commits one transaction).
 */
public class JtaInitialContextFactory implements InitialContextFactory {

    public static final String USER_TRANSACTION = "java:comp/UserTransaction";

    /** "begin", "commit" and "rollback", in the order they happened. */
    public static final List<String> RECORD = new ArrayList<String>();

    private static final ThreadLocal<Integer> status = ThreadLocal.withInitial(() -> Status.STATUS_NO_TRANSACTION);

    public static final UserTransaction userTransaction = new UserTransaction() {
        public void begin() throws NotSupportedException {
            if (status.get() != Status.STATUS_NO_TRANSACTION)
                throw new NotSupportedException("nested transaction");
            end(Status.STATUS_ACTIVE, "begin");
        }

        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException {
            int s = status.get();
            if (s == Status.STATUS_NO_TRANSACTION)
                throw new IllegalStateException("no transaction");
            end(Status.STATUS_NO_TRANSACTION, "commit");
            if (s == Status.STATUS_MARKED_ROLLBACK)
                throw new RollbackException("marked for rollback");
        }

        public void rollback() {
            if (status.get() == Status.STATUS_NO_TRANSACTION)
                throw new IllegalStateException("no transaction");
            end(Status.STATUS_NO_TRANSACTION, "rollback");
        }

        public void setRollbackOnly() {
            if (status.get() == Status.STATUS_NO_TRANSACTION)
                throw new IllegalStateException("no transaction");
            status.set(Status.STATUS_MARKED_ROLLBACK);
        }

        public int getStatus() {
            return status.get();
        }

        // The timeout is ignored here, whereas a JTA UserTransaction applies it to transactions
        // begun afterwards on that thread.
        public void setTransactionTimeout(int seconds) throws SystemException {
        }
    };

    private static void end(int newStatus, String event) {
        status.set(newStatus);
        synchronized (RECORD) {
            RECORD.add(event);
        }
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (p, m, a) -> {
            if (m.getName().equals("lookup")) {
                if (USER_TRANSACTION.equals(String.valueOf(a[0])))
                    return userTransaction;
                throw new NameNotFoundException(String.valueOf(a[0]));
            }
            if (m.getName().equals("close"))
                return null;
            throw new OperationNotSupportedException(m.getName());
        });
    }

    public static void main(String[] args) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JtaInitialContextFactory.class.getName());
        UserTransaction ut = (UserTransaction) new javax.naming.InitialContext(env).lookup(USER_TRANSACTION);
        ut.begin();
        ut.commit();
        System.out.println(RECORD);
    }
}
