/*
 * Collects the script or stylesheet paths named in tag lines or passed in directly, along with
 * their version hashes. It then either emits one tag that points at a combined compressed resource
 * or returns the lines it could not use. Settings come from application attributes and the
 * "/web-element/compress" config in init. setTagInfo, setTextInfo and setFilepath fill idBuf,
 * md5Buf, fileList and notExist. getHtmlTag builds its tag from those buffers, and getCompressText
 * compresses every stored file once and caches the result.
 */
package coreview.layout.element.compress;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;
import fenlevex.util.TextZip;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * JS, CSS 리스트를 입력받아 정보를 저장하고 압축된 결과를 제공한다.
 */
public class CompressContent {

    public static final int UNDEFIEND_TYPE = -1;
    public static final int CSS_TYPE = 0;
    public static final int JS_TYPE = 1;
    private int type;
    private String typeName;
    private StringBuffer idBuf = new StringBuffer();
    private StringBuffer md5Buf = new StringBuffer();
    private List<File> fileList = CollectionFactory.getDefaultList();
    private String contextPath = "";
    private String docRoot= "";
    private StringBuffer compressText = null;
    private String id;
    private StringBuffer notExist = new StringBuffer();
    /**
     * Default 1 matches JsCompressor.LEVEL_SIMPLE; the value becomes the JsCompressor mode and the
     * l parameter of the tag URL.
     */
    private int compressLevel = 1;
    /**
     * Set false in init when resourceBaseUrl is configured, so setFile then accepts paths without
     * checking that they exist on disk.
     */
    private boolean checkFileExist = true;
    private boolean  isCompressEnable = true;
    private boolean lazyLoad  = false;
    
    public CompressContent(String type) {
        if ("js".equals(type)) {
            this.type = JS_TYPE;
        } else if ("css".equals(type)) {
            this.type = CSS_TYPE;
        }
        this.typeName = type;
        // init reads typeName for the type filter, so both constructors set it before calling
        // init.
        init();
    }
    
    public int getCompressLevel() {
        return compressLevel;
    }

    public void setCompressLevel(int compressLevel) {
        this.compressLevel = compressLevel;
    }

    public CompressContent(int type) {
        this.type = type;
        if (this.type == JS_TYPE) {
            typeName =  "js";
        } else if (this.type == CSS_TYPE) {
            typeName =  "css";
        }
        init();
    }
    
    /**
     * 설정 파일을 읽어옴.
     */
    private void init() {
        docRoot = CoreApplication.getInstance().getAttributeText("WEB_DOCUMENT_ROOT");
        contextPath =  CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
        // 컨피그 정보에서 압축정보 땡겨옮
        Config conf = Configuration.lookup("/web-element/compress");
        
        // 리소스 베이스 url 설정 시는 파일 존재 여부를 체크하지 않도록
        String resourceBaseUrl = conf.getString("resourceBaseUrl");
        if (StringUtil.hasText(resourceBaseUrl)) {
            checkFileExist = false;
        }
        String typeFilter = conf.getString("type-filter");
        if (StringUtil.hasText(typeFilter)) {
            // The filter is a plain substring test: "js,css" keeps both types enabled, while "css"
            // alone disables a "js" instance.
            if (typeFilter.indexOf(typeName) < 0) {
                isCompressEnable = false;
            }
        }
        lazyLoad = conf.getBoolean("isLazyLoading", false);
    }
    
    public void setTagInfo(String contents) {
        String[] tags = StringUtil.split(contents, "\n");
        String tag;
        boolean exist;
        // Each line is trimmed and tried on its own. Blank lines, lines that yield no usable file,
        // and every line when compression is disabled are kept in notExist so getHtmlTag can emit
        // them unchanged.
        for (int i = 0, end = tags.length; i < end; i++) {
            tag = tags[i].trim();
            exist = setTextInfo(tag);
            if (!isCompressEnable || !exist) notExist.append(tag).append("\n");
        }
    }

    public boolean setTextInfo(String content) {
        // URL 쌍따옴표 위치 찾아서 해당 패스만 집어냄 ( URL 한 줄 끝나면 어차피 뒤에 더 붙이고 하러 다시 들어올것.)
        if (!StringUtil.hasText(content)) {
            return false;
        }
        String attrName = "href";
        if (this.type == JS_TYPE) {
            attrName = "src";
        }
        // For <script src="/a.js">, stx lands on the opening quote and mark takes that quote
        // character, so single and double quotes both work; etx is the closing quote, which gives
        // "/a.js".
        int stx = content.indexOf(attrName + "=") + attrName.length() + 1;
        String mark = content.substring(stx, stx + 1);
        int etx = content.indexOf(mark, stx + 1);
        String filepath = content.substring(stx + 1, etx);
        return setFilepath(filepath);
    }
    
    public boolean setFilepath(String filepath) {
        // CSS, JS 경로와 함께 md5 값으로 추출된 해시값을 같은 파일을 비교 할수 있는 또는 캐시를 강제로 삭제 할수 있게 하기 위한 테크닉 정보
        int contextPathSize = contextPath.length();
        // With context "/ctx", "/ctx/a.js?s=abc" becomes "/a.js?s=abc" before the query is
        // handled.
        if (contextPathSize > 0 && filepath.indexOf(contextPath) == 0) {
            filepath = filepath.substring(contextPathSize);
        }
        int paramIdx = filepath.indexOf("?");
        if (paramIdx > -1) {
            // Everything after "s=" is the hash, so "/a.js?s=abc" adds "abc" to md5Buf and leaves
            // "/a.js". The hash is recorded before setFile runs, so it stays even if the file is
            // refused.
            String md5 = filepath.substring(filepath.indexOf("s=") + 2);
            if (md5Buf.length() > 0) {
                md5Buf.append(" ");
            }
            md5Buf.append(md5);
            filepath = filepath.substring(0, paramIdx);
        }

        // url 체크 및 파일 존재 여부 체크
        if (!setFile(filepath)) {
            return false;
        }
        
        if (idBuf.length() > 0) {
            idBuf.append(" ");
        }
        // The space-separated accepted paths are what getHtmlTag digests into the resource name.
        idBuf.append(filepath);
        return true;
    }

    /**
     * URL 과 root 경로 체크, 파일존재 유무 체크 
     * 
     * @param filepath
     * @return
     */
    private boolean setFile(String filepath) {
        if (filepath.indexOf("http") == 0 || filepath.indexOf("?") > 0) {
            return false;
        }
        
        File f = new File(docRoot + filepath);
        if (checkFileExist && !f.exists()) {
            return false;
        }
        
        fileList.add(f);
        return true;
    }
    
    public String getId() {
        id = idBuf.toString();
        return id;
    }
    
    /**
     * jsp tag 리턴
     * 
     * @return
     */
    public String getHtmlTag() {
        // 예외 처리 
        if (!isCompressEnable || idBuf.length() == 0) {
            // When compression is disabled or no file was accepted, only the unused lines come
            // back, so the page keeps its original tags.
            return notExist.toString();
        }

        String contextName = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
        String path = TextZip.digest(idBuf.toString());
        String s = TextZip.digest(md5Buf.toString());
        try {
            // 인코딩
            path = URLEncoder.encode(path, "utf-8");
            s = URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        
        // For a JS instance at level 1 this gives contextName + "/corelogic/comp/" + encoded path
        // digest + ".jsp?c=j&l=1&s=" + encoded hash digest; c is "c" for CSS.
        String srcUrl = contextName + "/corelogic/comp/" +  path + ".jsp" + "?c=" + typeName.substring(0, 1) + "&l=" + compressLevel + "&s=" + s;

        if (type == JS_TYPE) {
            if (lazyLoad) {
                // Lazy mode adds an async script element before the first script once the window
                // loads, using attachEvent where it exists and addEventListener otherwise.
                return "<script type=\"text/javascript\">(function(){function asl(){"
                    + "var s = document.createElement('script');"
                    + "s.type = 'text/javascript';"
                    + "s.async = true;"
                    + "s.src = '" + srcUrl + "';"
                    + "var x = document.getElementsByTagName('script')[0];"
                    + "x.parentNode.insertBefore(s, x);"
                    + "}"
                    + "window.attachEvent ? window.attachEvent('onload', asl) : window.addEventListener('load', asl, false);})();</script>\n" + notExist.toString();
            }
            return "<script type=\"text/javascript\" src=\"" + srcUrl + "\"></script>\n" + notExist.toString();
        } 
        
        return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + srcUrl + "\"/>\n" + notExist.toString();
    }
    
    /**
     * 압축된 스트링 버퍼를 리턴 
     * 
     * @return
     * @throws IOException 
     */
    public String getCompressText() throws IOException {
        // The text is built only on the first call; files added or a level changed afterwards do
        // not alter the cached result.
        if (compressText == null) {
            compress();
        }
        return compressText.toString();
    }
    
    /**
     * 압축해서 탑재
     * 
     * @throws IOException
     */
    private void compress() throws IOException {
        WebElementCompressor compressor = null;
        
        if (type == JS_TYPE) {
            compressor = new JsCompressor(compressLevel);
        } else if (type == CSS_TYPE) {
            compressor = new CssCompressor();
        }

        compressText = new StringBuffer();
        // Each file is compressed on its own, and the outputs are joined in the order the paths
        // were accepted.
        for (File f : fileList) {
            compressText.append(compressor.compress(f));
        }
    }

}
