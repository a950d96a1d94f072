package coreview.layout;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Picks the device of a request from its User-Agent, so layout elements can be chosen per device
 * ("menu.mobile" before "menu").
 */
public class LayoutManager {

    private static final LayoutManager instance = new LayoutManager();

    /**
     * find() matches a token anywhere in the header, case-sensitively; tablets such as iPad count
     * as mobile too.
     */
    private static final Pattern MOBILE = Pattern.compile("Mobi|Android|iPhone|iPad|iPod|BlackBerry|Opera Mini|IEMobile");

    public static LayoutManager getInstance() {
        return instance;
    }

    /**
     * "mobile" for a mobile browser, otherwise "pc".
     */
    public String getDeviceName(HttpServletRequest req) {
        String agent = req.getHeader("User-Agent");
        // A request without a User-Agent header is treated as "pc".
        if (agent != null && MOBILE.matcher(agent).find()) {
            return "mobile";
        }
        return "pc";
    }
}
