/*
 * Starts a GreenMail SMTP server on a free loopback port, gives that port to the mail adapter's
 * connection factory, then runs mail/send and inspects what arrived. send fills in to, subject and
 * body, and leaves out to when it is given null.
 */
package corelogic.adapter.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

import corelogic.spi.management.AdapterManagementService;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** The shipped mail/send BLD through the shipped mail adapter, pointed at GreenMail on a free loopback port. */
class MailAdapterTest {
    static GreenMail smtp;

    @BeforeAll
    static void start() {
        // dynamicPort picks a free port, which is then read back and handed to the adapter.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        AdapterManagementService svc = (AdapterManagementService) TestApp.start().getBean("corelogic.adapterService");
        ((ConnectionFactoryImpl) svc.getResourceAdapter("mail").getConnectionFactory()).setPort(smtp.getSmtp().getPort());
    }

    @AfterAll
    static void stop() {
        smtp.stop();
    }

    static DataSet send(String to) {
        DataSet in = new DataSet();
        if (to != null)
            in.put("to", to);
        in.put("subject", "hello");
        in.put("body", "a body");
        return new InteractionBean().execute("mail/send", in);
    }

    @Test
    void sendsInputFieldsAsMail() throws Exception {
        send("kim@localhost, lee@localhost");
        // The two recipients yield two delivered messages; the call waits up to five seconds for
        // both.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage msg = smtp.getReceivedMessagesForDomain("localhost")[0];
        // The To header keeps both addresses as one comma-separated value, while the sender comes
        // from the adapter's settings rather than the input.
        assertEquals("kim@localhost, lee@localhost", msg.getHeader("To", ", "));
        assertEquals("fenlevex@localhost", msg.getFrom()[0].toString());
        assertEquals("hello", msg.getSubject());
        assertEquals("a body", GreenMailUtil.getBody(msg));
    }

    @Test
    void missingRecipientFails() {
        // Leaving out to makes the BLD call throw, and its message must say there is no recipient.
        ResourceException e = assertThrows(ResourceException.class, () -> send(null));
        assertTrue(e.getMessage().contains("no recipient"), e.getMessage());
    }
}
