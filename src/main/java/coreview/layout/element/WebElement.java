package coreview.layout.element;

import fenlevex.CoreApplication;
import fenlevex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named HTML snippet of a layout (one tag per line) with the names of the elements it needs.
 * Its lines are split by type: "&lt;link" lines are "css", "&lt;script" lines "js", the rest "html".
 */
public class WebElement {

    /**
     * Non-greedy, so two attributes on one line give two matches; only double-quoted values are
     * found.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(src|href)=\"(.*?)\"", Pattern.CASE_INSENSITIVE);

    private final String name;
    private final String[] requireElementNameArray;
    private final String content;
    private final Map<String, String> typeContentMap = new LinkedHashMap<String, String>();
    private final Map<String, ElementInfo> elementInfoMap = new LinkedHashMap<String, ElementInfo>();

    /**
     * Each src/href value naming a file under WEB_DOCUMENT_ROOT (after WEB_CONTEXT_NAME) gets an
     * ElementInfo with the file's MD5.
     */
    public WebElement(String name, String[] requireElementNameArray, String content) {
        this.name = name;
        // A null list becomes an empty array so callers can loop without a null check.
        this.requireElementNameArray = requireElementNameArray == null ? new String[0] : requireElementNameArray;
        this.content = content;
        for (String line : StringUtil.split(content, "\n")) {
            if (!StringUtil.hasText(line)) {
                continue;
            }
            // "<link" is checked first, so a line holding both "<link" and "<script" counts as
            // css.
            String type = line.indexOf("<link") > -1 ? "css" : line.indexOf("<script") > -1 ? "js" : "html";
            String prev = typeContentMap.get(type);
            // Lines keep their order within a type, trimmed and each ending in "\n"; types keep
            // the order of first appearance for getKeyIterator.
            typeContentMap.put(type, (prev == null ? "" : prev) + line.trim() + "\n");
        }
        String docRoot = CoreApplication.getInstance().getAttributeText(CoreApplication.WEB_DOCUMENT_ROOT);
        String contextPath = CoreApplication.getInstance().getAttributeText(CoreApplication.WEB_CONTEXT_NAME);
        Matcher m = URL_PATTERN.matcher(content);
        // Without a document root no ElementInfo is made at all.
        while (docRoot != null && m.find()) {
            String path = m.group(2);
            // E.g. with context "/app", "/app/css/a.css" is looked up as docRoot + "/css/a.css".
            if (StringUtil.hasLength(contextPath) && path.indexOf(contextPath) == 0) {
                path = path.substring(contextPath.length());
            }
            File f = new File(docRoot + path);
            try {
                // Values naming no regular file, such as directories or missing paths, get no
                // ElementInfo.
                if (f.isFile()) {
                    // Keyed by the value as written, context path included, so a tag finds it by
                    // its own src/href.
                    elementInfoMap.put(m.group(2), new ElementInfo(f));
                }
            } catch (IOException e) {
                // an unreadable file keeps its tag without "?s="
            }
        }
    }

    public String getName() {
        return name;
    }

    public String[] getRequireElementNameArray() {
        return requireElementNameArray;
    }

    public String getContent() {
        return content;
    }

    public Map<String, ElementInfo> getElementInfoMap() {
        return elementInfoMap;
    }

    public Iterator<String> getKeyIterator() {
        return typeContentMap.keySet().iterator();
    }

    public String getTypeContent(String type) {
        return typeContentMap.get(type);
    }
}
