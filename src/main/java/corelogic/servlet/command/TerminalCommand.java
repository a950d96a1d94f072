package corelogic.servlet.command;

import fenlevex.security.WebAuthorizer;

import corelogic.servlet.HttpServletCommand;
import corelogic.servlet.command.cmd.base.FrameworkCommand;
import corelogic.servlet.command.cmd.base.HttpTerminalSession;
import corelogic.servlet.command.cmd.base.TerminalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin terminal ("terminal"): without a command line it answers the terminal page; with one
 * (parameter c) it runs the FrameworkCommand its first word names, e.g. "service list" runs
 * ServiceCmd with the options {"list"}, and answers its output as table rows.
 */
public class TerminalCommand implements HttpServletCommand {

    public void init(ServletConfig config) {
    }

    public WebAuthorizer getWebAithorizer() {
        return null;
    }

    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String line = req.getParameter("c");
        // Set before either branch writes anything, the page or the rows.
        resp.setContentType("text/html; charset=utf-8");
        if (line == null) {
            try (InputStream in = getClass().getResourceAsStream("terminal.html")) {
                in.transferTo(resp.getOutputStream());
            }
            return;
        }
        // A blank line gives words {""}, which fails the name check and answers "command not
        // found".
        String[] words = line.trim().split("\\s+");
        FrameworkCommand output = new RowOutput(resp.getWriter());
        FrameworkCommand cmd = newCommand(words[0]);
        if (cmd == null) {
            output.println(words[0] + " : command not found");
            output.end();
            return;
        }
        // The attributes live in the HTTP session, so they last across this client's command
        // lines.
        TerminalSession session = new HttpTerminalSession(req.getSession());
        session.setAttribute("clientIp", req.getRemoteAddr());
        cmd.setTerminalSession(session);
        // The command's output goes through RowOutput to the response.
        cmd.setNextFrameworkCommand(output);
        // An exception from the options or the run becomes an output row instead of failing the
        // request.
        try {
            cmd.setOptions(Arrays.copyOfRange(words, 1, words.length));
            cmd.println(line);
        } catch (RuntimeException e) {
            output.println(words[0] + " : " + e);
        }
        // Also reached after an exception, so every command that was started is ended.
        cmd.end();
    }

    /** The command class named after the word (bean is BeanCmd), or null. */
    private static FrameworkCommand newCommand(String name) {
        // Only lowercase letters are accepted, so the word cannot add dots or a package. For
        // example, "service" becomes corelogic.servlet.command.cmd.ServiceCmd.
        if (!name.matches("[a-z]+")) {
            return null;
        }
        try {
            Class<?> c = Class.forName("corelogic.servlet.command.cmd." + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Cmd");
            return (FrameworkCommand) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Writes each line as a table row: HTML rows pass through, ROW_STRONG lines are bold, columns
     * split at COL_DELIMITER, other text is escaped.
     */
    static class RowOutput extends FrameworkCommand {
        private static final long serialVersionUID = 1L;
        private transient PrintWriter out;

        RowOutput(PrintWriter out) {
            this.out = out;
        }

        public void println(String msg) {
            // Rows a command has already built pass through unescaped.
            if (msg.startsWith("<tr>")) {
                out.println(msg);
                return;
            }
            boolean strong = msg.startsWith(ROW_STRONG);
            if (strong) {
                msg = msg.substring(ROW_STRONG.length());
            }
            out.print(strong ? "<tr class='strong'>" : "<tr>");
            // Limit -1 keeps trailing empty columns as empty cells.
            for (String col : msg.split(COL_DELIMITER, -1)) {
                // & is replaced first, so the entities added afterwards are not escaped again.
                out.print("<td>" + col.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</td>");
            }
            out.println("</tr>");
        }

        public void end() {
            out.flush();
        }
    }
}
