package corelogic.adapter.mail;

import fenlevex.Config;
import fenlevex.Configuration;

import corelogic.adapter.ProcessConnectionFactory;

import java.util.Properties;

import javax.mail.Session;

/**
 * Connection factory of the mail adapter: its BLDs' processors send through the SMTP server of
 * /resource/corelogic/mail (host, port) in config.xml.
 */
public class ConnectionFactoryImpl extends ProcessConnectionFactory {
    private static final long serialVersionUID = 1L;
    private Properties mailProperties = new Properties();

    public ConnectionFactoryImpl() {
        // Read once, when the factory is made; missing settings fall back to the local host and
        // port 25.
        Config conf = Configuration.lookup("/resource/corelogic/mail");
        mailProperties.setProperty("mail.smtp.host", conf.getString("host", "127.0.0.1"));
        setPort(conf.getInt("port", 25));
    }

    public void setPort(int port) {
        mailProperties.setProperty("mail.smtp.port", String.valueOf(port));
    }

    /** A mail session on the current SMTP settings. */
    Session getSession() {
        // A new session is made on each call, so a setPort after construction applies to the next
        // mail.
        return Session.getInstance(mailProperties);
    }
}
