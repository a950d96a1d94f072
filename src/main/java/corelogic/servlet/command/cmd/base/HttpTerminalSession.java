/*
 * Stores terminal session attributes in an HttpSession, wrapping each value in a holder that is
 * always serializable. Serializable values are kept in a normal field and others in a transient
 * one. After the container serializes and restores the session, a non-serializable value therefore
 * reads back as null, while serializable ones survive.
 */
package corelogic.servlet.command.cmd.base;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * -- Terminal 세션의 HttpSession 에 입각한 구현체.
 */
public class HttpTerminalSession implements TerminalSession {

    private HttpSession session;

    public HttpTerminalSession(HttpSession session) {
        this.session=session;
    }

    public void setAttribute(String key, Object value) {
        session.setAttribute(key, new AttributeValue(value));
    }

    public Object getAttribute(String key) {
        // The cast assumes the key was written through setAttribute; any other object under the
        // same key makes it throw ClassCastException.
        AttributeValue val = (AttributeValue) session.getAttribute(key);

        if (val != null) {
            return val.getValueObject();
        }

        return val;
    }

    public void removeAttribute(String key) {
        session.removeAttribute(key);
    }

    private static final class AttributeValue implements Serializable {
        private static final long serialVersionUID = 2702910956827229698L;
        private Object serializableObject;
        private transient Object value;

        private AttributeValue(Object value) {
            if (Serializable.class.isInstance(value)) {
                serializableObject = value;

            } else {
                this.value = value;
            }
        }

        private Object getValueObject() {
            Object val = serializableObject;
            if (val == null) {
                val = value;
            }
            return val;
        }
    }
}
