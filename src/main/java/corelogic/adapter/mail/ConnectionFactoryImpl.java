package corelogic.adapter.mail;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

import java.util.Properties;

import javax.mail.Session;

/**
 * Connection factory of the mail adapter: its connections send through the SMTP server of
 * /resource/corelogic/mail (host, port) in config.xml.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {
    private static final long serialVersionUID = 1L;
    private Properties mailProperties = new Properties();

    public ConnectionFactoryImpl() {
        Config conf = Configuration.lookup("/resource/corelogic/mail");
        mailProperties.setProperty("mail.smtp.host", conf.getString("host", "127.0.0.1"));
        setPort(conf.getInt("port", 25));
    }

    public void setPort(int port) {
        mailProperties.setProperty("mail.smtp.port", String.valueOf(port));
    }

    /** A mail session on the current SMTP settings. */
    Session getSession() {
        return Session.getInstance(mailProperties);
    }

    @Override
    public Connection getConnection() throws ResourceException {
        return new MailConnection(this);
    }

    @Override
    public Connection getConnection(ConnectionSpec spec) throws ResourceException {
        return new MailConnection(this);
    }
}
