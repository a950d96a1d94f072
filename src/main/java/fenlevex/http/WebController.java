package fenlevex.http;

import fenlevex.data.DataSet;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Binds an HTTP request to a BLD input.
 */
public class WebController {

    /**
     * Puts every request parameter into input, each of its values as a row; keys already in input
     * are overwritten, others are kept.
     */
    public static void bind(HttpServletRequest req, DataSet input) {
        Enumeration<String> names = req.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String[] values = req.getParameterValues(name);
            // The i-th value goes to row i: a=1&a=2 puts "1" in row 0 and "2" in row 1.
            for (int i = 0; i < values.length; i++) {
                input.put(name, values[i], i);
            }
        }
    }
}
