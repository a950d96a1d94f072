package corelogic.adapter.mail;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.Processor;
import fenlevex.util.StringUtil;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Processor of the mail adapter's BLDs: sends one text mail to the input field "to" (addresses
 * separated by commas) with the input fields "subject" and "body", from the input property or
 * processor property "from".
 */
public class MailProcessor extends Processor {
    private ConnectionFactoryImpl connectionFactory;

    void setConnectionFactory(ConnectionFactoryImpl connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    protected void executeAll(DataSet input, DataSet output) throws Exception {
        String to = input.getText("to");
        // Checked first, so a missing recipient fails before any session is made.
        if (!StringUtil.hasText(to))
            throw new ResourceException("mail: no recipient in input field \"to\"", getIOSchema());

        MimeMessage msg = new MimeMessage(connectionFactory.getSession());
        String from = getProperty("from", input);
        // Without a "from" value, no sender is set on the message.
        if (StringUtil.hasText(from))
            msg.setFrom(new InternetAddress(from));
        // InternetAddress.parse splits at commas and throws AddressException on a malformed
        // address.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(input.getText("subject"), "UTF-8");
        String body = input.getText("body");
        // A missing body is sent as empty text.
        msg.setText(body == null ? "" : body, "UTF-8");
        // Transport.send connects, sends and closes on each call.
        Transport.send(msg);
    }
}
