/*
 * Turns captured response bytes into page text. enable decides per request whether transformation
 * is needed; transform parses the bytes to a DOM, runs any matched DOM processors and applies an
 * XSLT stylesheet if one is named. The two methods share state through the request attribute under
 * KEY: enable stores the processors that match the URI and menu, and transform reads them, so
 * enable must run first on the same request for processors to take effect. Without a stylesheet or
 * processor output, the original bytes are returned as text.
 */
package coreview.transform.impl;

import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;
import fenlevex.xml.DocBuilder;

import coreview.menu.entity.MenuItem;
import coreview.transform.HtmlDomProcessor;
import coreview.transform.TransformService;
import coreview.xslt.TransformerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML转换器实体类
 */
public class HtmlTransformService implements TransformService {

    /**
     * Request attribute that carries the matched processor list from enable to transform.
     */
    private final static String KEY = "cv.transform.DOM";

    private boolean useTidy = true;
    private List<HtmlDomProcessor> processList = new ArrayList<HtmlDomProcessor>();

    public void setUseTidy(boolean useTidy) {
        this.useTidy = useTidy;
    }

    public void setHtmlDomProcessorList(List<HtmlDomProcessor> list) {
        this.processList = list;
    }

    public boolean enable(HttpServletRequest request, String xslName) {
        MenuItem menu = (MenuItem) request.getAttribute("coreview.menu");
        {
            // 请求指定的XSLT
            final String requestXsl = (String) request.getAttribute("coreview.xsl");
            // A stylesheet set on the request wins over the menu's inherited xsl parameter, which
            // in turn wins over the name passed in.
            if (requestXsl != null) {
                xslName = requestXsl;
            } else {
                // 菜单层级参数
                if (menu != null) {
                    final String menuXsl = menu.getParentParam("xsl");
                    if (StringUtil.hasText(menuXsl)) {
                        xslName = menuXsl;
                    }
                }
            }
        }
        // Processors are matched only when no stylesheet is chosen; with a stylesheet this returns
        // true without storing a list.
        if (xslName == null) {
            // 检测是否需要DOM处理
            final String uri = request.getRequestURI();
            // 取对应的处理集
            List<HtmlDomProcessor> customProcessList = new ArrayList<HtmlDomProcessor>();
            // seq tracks the position of process in processList, so the entry added is the one
            // just tested.
            int seq = 0;
            for (HtmlDomProcessor process : processList) {
                if (process.isFiltering(uri, menu)) {
                    customProcessList.add(processList.get(seq));
                }
                seq++;
            }
            if (customProcessList.size() > 0) {
                request.setAttribute(KEY, customProcessList);
                return true;
            }
            return false;
        }
        return true;
    }

    private Document getDocument(HttpServletRequest request, byte[] cntBytes, String encoding) throws IOException,
            SAXException {
        // 提前校验编码是否可用
        new String(cntBytes, encoding);
        return DocBuilder.getDocument(new ByteArrayInputStream(cntBytes), encoding);
    }

    public String transform(ServletContext ctx, HttpServletRequest request, HttpServletResponse resp, MenuItem menu,
            String xslName, byte[] cntBytes, String encoding) throws ServletException {
        String result = null;
        try {
            Document doc = getDocument(request, cntBytes, encoding);
            XmlDataSet xds = new XmlDataSet(doc);
            // 文档过程处理
            @SuppressWarnings("unchecked")
            List<HtmlDomProcessor> customProcessList = (List<HtmlDomProcessor>) request.getAttribute(KEY);
            // Set only inside the loop, so an empty stored list counts as no processing.
            boolean isProcessing = false;
            if (customProcessList != null) {
                for (HtmlDomProcessor process : customProcessList) {
                    isProcessing = true;
                    // Processors run in list order; the first one returning false ends the
                    // transform with null, and later ones are skipped.
                    if (!process.process(request, resp, xds)) {
                        // 不做任何处理，跳出
                        return null;
                    }
                }
            }

            if (isProcessing) {
                // Later steps use the processor-modified document, both as the fallback result and
                // as the XSLT input.
                result = xds.toString();
                doc = xds.getDocument();
            }

            // XSLT转换处理
            if (xslName != null && xslName.length() > 0) {
                boolean isCache = true;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DOMSource source = new DOMSource(doc);
                // Passes the servlet context and stylesheet name to TransformerHelper with caching
                // on; the output bytes are decoded with the given encoding, else the platform
                // default.
                TransformerHelper.trans(ctx, xslName, source, baos, isCache);
                byte[] xformBytes = baos.toByteArray();
                if (encoding != null) {
                    result = new String(xformBytes, encoding);
                    return result;
                }

                result = new String(xformBytes);
                return result;
            }

            // Reached only without a stylesheet; result holds the processed document if processors
            // ran, else the original bytes are returned as text.
            if (result == null) {
                if (encoding != null) {
                    result = new String(cntBytes, encoding);
                    return result;
                }
                result = new String(cntBytes);
            }

        } catch (UnsupportedEncodingException uee) {
            // Each failure is rethrown as a ServletException that keeps its cause; the first two
            // also put the encoding name in the message.
            throw new ServletException("UnsupportedEncodingException:" + encoding, uee);
        } catch (IOException ioe) {
            throw new ServletException("IOException:" + encoding, ioe);
        } catch (Exception e) {
            throw new ServletException("Exception", e);
        }

        return result;
    }

}
