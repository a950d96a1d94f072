/*
 * Boots and tears down the framework runtime as one process-wide instance. getInstance resolves a
 * config path. startup then checks that the file exists, fills the shared attribute map with
 * config and work directories, loads Configuration and builds a bean factory from the collected
 * bean definition paths. It then starts services and schedules a once-per-second periodic event.
 * The attribute map is state that most steps read and write, so initConfig must run before
 * getConfigFilePath and initBeanManager, and the bean factory must exist before startService.
 * shutdown reverses this, restores System.out and System.err and clears the instance; main can run
 * everything standalone with an optional command console.
 */
package fenlevex;

import fenlevex.beans.BeanFactory;
import fenlevex.beans.BeanNotFoundException;
import fenlevex.beans.DefaultBeanFactory;
import fenlevex.beans.SpringBeanFactory;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.io.SmartFile;
import fenlevex.log.Logger;
import fenlevex.log.LoggerFactory;
import fenlevex.pool.Selector;
import fenlevex.pool.SelectorPool;
import fenlevex.security.WebSecurityManager;
import fenlevex.security.impl.DummySecurityManager;
import fenlevex.service.Service;
import fenlevex.service.ServiceManager;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventListener;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.event.FrameworkEventManagerImpl;
import fenlevex.service.transaction.JdbcTransactionManager;
import fenlevex.service.transaction.JtaTransactionManager;
import fenlevex.service.transaction.TransactionManager;
import fenlevex.util.CollectionFactory;
import fenlevex.util.DateTime;
import fenlevex.util.FileUtil;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Application実行環境
 */
public final class CoreApplication {

    /** FENLEVEX CONFIG FILE PATH */
    public static final String FENLEVEX_CONFIG_FILE = "FENLEVEX_CONFIG_FILE";

    /** FENLEVEX CONFIG HOME PATH */
    public static final String FENLEVEX_CONFIG_HOME = "FENLEVEX_CONFIG_HOME";

    /** WEB document root attribute name. */
    public static final String WEB_DOCUMENT_ROOT = "WEB_DOCUMENT_ROOT";

    /** WEB context name attribute name. */
    public static final String WEB_CONTEXT_NAME = "WEB_CONTEXT_NAME";

    public static final String SERVLET_CONTEXT_EVENT = "SERVLET_CONTEXT_EVENT";

    /** BLD root directory path attribute name. */
    public static final String BLD_ROOT_DIRECTORY = "BLD_ROOT_DIRECTORY";

    /**
     * Attribute key under which startup stores the timestamp string of a successful load, just
     * before it logs the attribute dump.
     */
    public static final String FRAMEWORK_LOADTIME = "FRAMEWORK_LOADTIME";

    /**
     * Attribute key for the List of web application home folders that getConfigFilePath fills; it
     * is set only when WEB_DOCUMENT_ROOT has text.
     */
    public static final String WEBAPP_HOME_DIRS = "WEBAPP_HOME_DIRS";

    /**
     * Used both as a system property naming a separate work home and as an attribute key;
     * initConfig sets the attribute to the property value or else to the config file's folder.
     */
    public static final String FENLEVEX_WORK_HOME = "FENLEVEX_WORK_HOME";

    /**
     * File name appended to FENLEVEX_CONFIG_HOME or user.dir when no config file path is given.
     */
    public static final String DEFUALT_CONFIG_NAME = "config.xml";

    private static final String LOG_LINE = "------------------------------------------------------------------------";

    /**
     * Created lazily by getInstance(String) and reset to null at the end of shutdown;
     * getInstance() throws until it exists.
     */
    private static CoreApplication instance;

    /**
     * Resolved at construction; initConfig() requires this file to exist, and getConfigFilePath
     * resolves dot-relative bean paths against its folder.
     */
    private String configPath;

    private BeanFactory beanFactory;

    /**
     * Set to build.version, a dash and build.timestamp from the fenlevex.build bundle; it stays
     * empty when the bundle or key is missing.
     */
    private String versionInfo = ""; // build version

    private String majorVersion = "5";

    private String minorVersion = "5";

    private ConnectionFactory connectFactory;

    private ServiceManager serviceManager;

    /**
     * Shared name/value store for paths, load time and configuration values; startup logs it and
     * shutdown clears it.
     */
    private Map<String, Object> attributes = CollectionFactory.getDefaultMap();

    /**
     * Computed at the end of initConfig() and consumed by initBeanManager, so the two must run in
     * that order.
     */
    private String[] beanConfigPaths;

    /**
     * True from the end of a fully successful startup until shutdown begins; the console loop in
     * main polls it through isRunning.
     */
    private boolean isStartup = false;

    /**
     * Set when startup ends without reaching isStartup, so that shutdown still runs its cleanup
     * after a failed start.
     */
    private boolean isStartError = false;

    /**
     * Created in initConfig() as coreSelectorPool with arguments 8 and 16, with Configuration
     * added as a selector; shutdown waits on it for the shutdown timeout.
     */
    private SelectorPool selectorPool;

    /**
     * Comes from the fenlevex.eventManager bean or else a FrameworkEventManagerImpl; it receives
     * cf:serverStart, cf:periodicTrigger and cf:serverStopping.
     */
    private FrameworkEventManager eventManager;

    /**
     * Comes from the fenlevex.webSecurityManager bean or else a DummySecurityManager when that
     * lookup throws.
     */
    private WebSecurityManager webSecurityManager;

    /**
     * Fixed-size pool created by startup with core.threadPoolNum threads, or 10 when that
     * attribute is absent or not an integer.
     */
    private ExecutorService executorService = null;

    /**
     * Kept only when a UserTransaction lookup succeeds; when it is non-null, getTransactionManager
     * returns a JtaTransactionManager.
     */
    private InitialContext j2eeInitialContext = null;

    /**
     * Holds the collected startup messages once startup has ended; getStartLogStringArray reads
     * it, so that method needs a prior startup call.
     */
    private StartLogCollectEventManager startLogCollectEventMgr;

    /**
     * Exposed through getStartupLogCollectEventManager only while startup runs; startup's finally
     * block moves it to startLogCollectEventMgr and nulls this field.
     */
    private StartLogCollectEventManager activeStartLogCollectEventMgr;

    /**
     * Captured when startup begins and put back by shutdown, so stream redirection made after
     * startup is undone.
     */
    private PrintStream initSystemOut;

    private PrintStream initSystemErr;
    
    /**
     * Runs the cf:periodicTrigger task until shutdown cancels it; a cancelled java.util.Timer
     * accepts no new tasks.
     */
    private Timer timer = new Timer();

    /** コンストラクタ */
    private CoreApplication() throws IOException {
        // A null path makes initConfig fall back to system properties and then user.dir.
        this(null);
    }

    private CoreApplication(String configPath) throws IOException {
        // Only resolves the path; nothing is read or checked until startup calls initConfig().
        initConfig(configPath);
    }

    /** 既定のセレクタプールを取得 */
    public SelectorPool getSelectorPool() {
        return selectorPool;
    }

    /** コアフレームが起動状態かどうかを返す */
    public boolean isRunning() {
        return isStartup;
    }

    /** コアフレームを起動 */
    public void startup() {
        // A second call while running only logs and returns.
        if (isStartup) {
            Logger.sys.println("<f:CoreApplication> is already running");
            return;
        }

        // static logger導入の為、第一に資源の引数を行う
        initSystemOut = System.out;
        initSystemErr = System.err;

        // 起動処理のログを保持
        activeStartLogCollectEventMgr = new StartLogCollectEventManager();

        // Startup clears the lock so that initConfig can write attributes such as
        // FENLEVEX_CONFIG_FILE again; setAttribute rejects only WEB_DOCUMENT_ROOT and
        // WEB_CONTEXT_NAME while locked.
        attributeLock = false;
        // Any failure below is rethrown as a RuntimeException; the finally block then marks
        // isStartError, because isStartup is set only after every step succeeds.
        try {
            // システム設定の読み込み
            initConfig();

            // Bootサービス実装
            int threadPoolNum = getAttributeNumber("core.threadPoolNum", 10);
            // getAttributeNumber returns 10 when the key is absent or not an integer, for example
            // "abc".
            executorService = Executors.newFixedThreadPool(threadPoolNum);
            Logger.info.println("<f:CoreApplication> setup newFixedThreadPool:" + threadPoolNum);

            // Bean生成
            initBeanManager();

            // サービス開始
            startService();

            setAttribute(FRAMEWORK_LOADTIME, DateTime.getTimeStampString());

            // -----------------
            // for DEBUG LOG
            Set<String> keys = attributes.keySet();
            // Builds a dump of all attributes in two passes: keys that are entirely upper case
            // first, then all other keys.
            StringBuffer buf = new StringBuffer();
            for (String key : keys) {
                // Shadow keys holding _ORG_VALUE_ are left out; the test is indexOf > 0, so a key
                // that begins with it is still listed.
                if (key.indexOf("_ORG_VALUE_") > 0) {
                    continue;
                }
                Object val = attributes.get(key);
                Object orgVal = attributes.get(key + "_ORG_VALUE_");
                // A value is masked when its key starts with encrypt. or a shadow entry exists;
                // for example, db.password with db.password_ORG_VALUE_ present prints as
                // --encrypt--.
                if (key.indexOf("encrypt.") == 0 || orgVal != null) {
                    val = "--encrypt--";
                }
                if (key.equals(key.toUpperCase())) {
                    buf.append(System.getProperty("line.separator")).append("\t").append(StringUtil.fillSpace(key, 30, true));
                    buf.append("='").append(val).append("'");
                }
            }
            // Second pass with the same filtering and masking, for keys that contain lower-case
            // characters.
            for (String key : keys) {
                if (key.indexOf("_ORG_VALUE_") > 0) {
                    continue;
                }
                Object val = attributes.get(key);
                Object orgVal = attributes.get(key + "_ORG_VALUE_");
                if (key.indexOf("encrypt.") == 0 || orgVal != null) {
                    val = "--encrypt--";
                }
                if (!key.equals(key.toUpperCase())) {
                    buf.append(System.getProperty("line.separator")).append("\t").append(StringUtil.fillSpace(key, 30, true));
                    buf.append("='").append(val).append("'");
                }
            }
            Logger.info.println("FRAMEWORK STATIC PROPERTIES" + buf.toString());
            // -----------------

            Logger.debug.println(LOG_LINE);
            Logger.sys.println("fenleVex[Framework] startup. Version:" + getVersionInfo());
            Logger.debug.println(LOG_LINE);
            // Set before cf:serverStart is raised, so listeners already see isRunning() as true.
            isStartup = true;
            
            // フレームワーク起動イベント生成
            eventManager.raiseEvent("cf:serverStart", null);

            LoggerFactory.startAutoFlushService();

            // One EventObject is reused for every firing. Exceptions are swallowed because an
            // exception escaping a TimerTask stops the Timer's thread and all later runs.
            TimerTask runnable = new TimerTask() {
                EventObject source = new EventObject();
                
                @Override
                public void run() {
                    try {
                        getFrameworkEventManager().raiseEvent("cf:periodicTrigger", source);
                    } catch (Exception e) {
                    }
                }
            };
            long s = System.currentTimeMillis();
            // Aligns the first run to the next whole second: s=12345 gives next=13000 and
            // delay=655 ms, then it repeats every 1000 ms.
            long next = (s / 1000L * 1000L) + 1000L;
            long delay = next - s;
            timer.scheduleAtFixedRate(runnable, delay, 1000L);
        } catch (FileNotFoundException fe) {
            // A config file missing in initConfig() surfaces here, wrapped without the stack trace
            // printed for other failures.
            throw new RuntimeException(fe);
        } catch (ExecutionException ee) {
            // The cause is unwrapped so that the thrown exception shows the underlying failure
            // rather than the wrapper.
            ee.getCause().printStackTrace();
            throw new RuntimeException(ee.getCause());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.err.println("<c:CoreApplication> startup error. " + e.getMessage());
            throw new RuntimeException(e);
        } finally{
            // 起動ログの終了
            startLogCollectEventMgr = activeStartLogCollectEventMgr;
            activeStartLogCollectEventMgr = null;
            if (!isStartup) {
                isStartError = true;
            }
        }
    }

    /**
     * システムプロパティの指定が読める場合のみのconfigパスの取得
     */
    public static String getSystemPropertyConfig(boolean useUserDir) {

        // Lookup order: FENLEVEX_CONFIG_FILE, then FENLEVEX_CONFIG_HOME plus "/config.xml", then
        // user.dir plus "/config.xml" when useUserDir is true; otherwise null may be returned.
        String configPath = System.getProperty(FENLEVEX_CONFIG_FILE);

        // 未指定 -> System Property
        if (configPath == null) {
            configPath = System.getProperty(FENLEVEX_CONFIG_HOME);
            if (configPath != null) {
                configPath = configPath + "/" + DEFUALT_CONFIG_NAME;
            }
        }

        // 未指定
        if (configPath == null && useUserDir) {
            configPath = System.getProperty("user.dir") + "/" + DEFUALT_CONFIG_NAME;
        }

        return configPath;
    }

    /** システム設定の読み込み */
    private void initConfig(String aConfigPath) throws IOException {

        String configPath = aConfigPath;

        // getSystemPropertyConfig(true) never returns null, because user.dir is its last choice.
        if (configPath == null) {
            configPath = getSystemPropertyConfig(true);
        }

        this.configPath = configPath;
    }

    private String getWorkingDirectoryPath() {
        // Null or empty means there is no separate work home, so initConfig() uses the config
        // file's folder instead.
        return System.getProperty(FENLEVEX_WORK_HOME);
    }

    /** システム設定の読み込み */
    private void initConfig() throws IOException, SAXException {

        // 設定ファイルを読み込む前に存在確認
        SmartFile f = new SmartFile(configPath);
        // Checked first so that a wrong path fails before any attribute or file is touched.
        if (!f.exists()) {
            throw new FileNotFoundException(configPath);
        }

        try {
            // build.timestamp is read only when build.version has text; a missing bundle or key
            // only logs a warning and leaves versionInfo as it was.
            ResourceBundle rb = ResourceBundle.getBundle("fenlevex.build");
            String buildVersion = rb.getString("build.version");
            String timestamp = "";
            if (StringUtil.hasLength(buildVersion)) {
                timestamp = rb.getString("build.timestamp");
            }
            versionInfo = buildVersion + "-" + timestamp;
        } catch (MissingResourceException e) {
            Logger.warn.println(e.getMessage());
        }

        // 作業ディレクトリの設定
        String workingDir = getWorkingDirectoryPath();

        // With a work home set, the _work and _replace folders are also taken from it.
        if (StringUtil.hasLength(workingDir)) {

            setAttribute(FENLEVEX_WORK_HOME, workingDir);
            Logger.sys.println("<f:CoreApplication> FENLEVEX_WORK_HOME:" + workingDir);

            // A config.xml in the work home takes precedence over the one found at configPath for
            // FENLEVEX_CONFIG_FILE.
            File wf = new File(workingDir, "config.xml");
            if(wf.exists()){
                setAttribute(FENLEVEX_CONFIG_FILE, wf.getCanonicalPath());                
            }else{
                setAttribute(FENLEVEX_CONFIG_FILE, f.getCanonicalPath());
            }
            Logger.sys.println("<f:CoreApplication> " + FENLEVEX_CONFIG_FILE + ":" + getAttributeText(FENLEVEX_CONFIG_FILE));

            // The _work folder next to config.xml seeds the work home's _work only when the latter
            // is absent; if neither exists, an empty one is created.
            SmartFile workDir = new SmartFile(f.getParentFile() + "/_work");
            SmartFile newWorkdir = new SmartFile(workingDir + "/_work");
            if (!newWorkdir.exists()) {
                if (workDir.exists()) {
                    FileUtil.copyFolder(workDir, newWorkdir);
                } else {
                    newWorkdir.mkdirs();
                }
            }

            SmartFile replaceDir = new SmartFile(workingDir + "/_replace");
            
            // The _replace folder is copied over the web document root on every start, which
            // relies on WEB_DOCUMENT_ROOT having been set before startup.
            if (replaceDir.exists()) {
                String documentRoot = getAttributeText(WEB_DOCUMENT_ROOT);
                SmartFile webDir = new SmartFile(documentRoot);
                FileUtil.copyFolder(replaceDir, webDir);
                Logger.sys.println("<f:CoreApplication> copy resource. FROM:" + replaceDir);
                Logger.sys.println("<f:CoreApplication> copy resource. TO:" + webDir);
            }

        } else {
            setAttribute(FENLEVEX_CONFIG_FILE, f.getCanonicalPath());
            // 作業パスはconfig.xmlのパスと同じ
            setAttribute(FENLEVEX_WORK_HOME, f.getParentFile().getCanonicalPath());
        }

        // The optional replace-file.xml in the work home lists /replace/file entries, and each
        // existing from file is copied to its to path. Any error here is only logged, and startup
        // continues.
        try{
            String workDir = getAttributeText(FENLEVEX_WORK_HOME);
            SmartFile replaceMetaFile = new SmartFile(workDir + "/replace-file.xml");
            if(replaceMetaFile.exists()){
                try {
                    XMLReferer xmlReferer = new XMLReferer(replaceMetaFile);
                    xmlReferer.lookup("/replace/file");
                    while (xmlReferer.next()) {
                        xmlReferer.mark();
                        String documentRoot = getAttributeText(WEB_DOCUMENT_ROOT);
                        // The paths are plain concatenation: root /var/www with from /a.html gives
                        // /var/www/a.html, so entries need a leading separator.
                        String from = documentRoot + xmlReferer.find("from").getText();
                        String to = documentRoot + xmlReferer.find("to").getText();
                        File fromFile = new File(from);
                        if(fromFile.exists()){
                            File toFile = new File(to);
                            FileUtil.copy(fromFile, toFile);
                            Logger.sys.println("<f:CoreApplication> copy file. FROM:" + from + " TO:" + to);
                        }else{
                            Logger.debug.println("<f:CoreApplication> copy file not exist. FROM:" + from + " TO:" + to);
                        }
                        xmlReferer.reset();
                    }
                } catch (SAXException se) {
                    Logger.warn.println("<f:CoreApplication> file error:" + replaceMetaFile, se);
                }
            }                    
        }catch(Exception e){
            Logger.warn.println("<f:CoreApplication> replace-file.xml error." + e);
        }

        // コンフィグホームの正準パスへの設定
        setAttribute(FENLEVEX_CONFIG_HOME, f.getParentFile().getCanonicalPath());

        // 設定読込
        Configuration configuration = Configuration.init(this);

        selectorPool = new SelectorPool("coreSelectorPool", 8, 16);

        // Logger setup reads the loaded Configuration, so this must follow Configuration.init.
        LoggerFactory.startup(configuration);
        selectorPool.addSelector(configuration);

        // Log Start -------------------------------------------
        Logger.sys.println("<f:CoreApplication> fenleVex Version : " + getVersionInfo() + " [JAVA:" + System.getProperty("java.version")
                + "]");
        URL classUrl = this.getClass().getResource("/fenlevex/CoreApplication.class");
        // Logged only when the class file can be located as a resource.
        if (classUrl != null) {
            Logger.info.println("<f:CoreApplication> fenleVex classHome : " + classUrl.getFile());
        }

        // The file reported and backed up is the one stored in FENLEVEX_CONFIG_FILE, which may be
        // the work home copy rather than configPath.
        String confilgFilePath = getAttributeText(FENLEVEX_CONFIG_FILE);
        SmartFile configFile = new SmartFile(confilgFilePath);
        String modifiedDateTxt = DateTime.getString(configFile.lastModified(), "yyyy-MM-dd HH:mm:ss");

        Logger.sys.println("<f:CoreApplication> fenleVex config : " + confilgFilePath + " " + modifiedDateTxt + " size:" + configFile.length());

        // コンフィグのバックアップ作成
        String workTmpDir = Configuration.getInstance().getWorkDirPath() + "/_work";
        File workTmpDirFile = new File(workTmpDir);
        // The backup goes under _work/config_backup and is named config.xml followed by the file's
        // last-modified time as yyyyMMddHHmmss. An existing backup with the same name is kept, so
        // one copy is written per modification.
        if(workTmpDirFile.exists()){
            SmartFile sf = new SmartFile(workTmpDir + "/config_backup");
            sf.mkdirs();
            SmartFile backupConfigFile = new SmartFile(workTmpDir + "/config_backup/config.xml." + DateTime.getString(configFile.lastModified(), "yyyyMMddHHmmss"));
            if(!backupConfigFile.exists()){
                configFile.copy(backupConfigFile);
                Logger.info.println("<f:CoreApplication> fenleVex config backup : " + backupConfigFile.getAbsolutePath());
            }else{
                Logger.info.println("<f:CoreApplication> fenleVex config backup[skip] : " + backupConfigFile.getAbsolutePath());
            }
        }
        
        Logger.debug.println("<f:CoreApplication> starting ...........................................  ");
        System.out.println();

        // Computed last because it needs both the loaded Configuration and the WEB_DOCUMENT_ROOT
        // attribute.
        beanConfigPaths = getConfigFilePath(configuration, configPath);
    }

    /**
     * Uses SpringBeanFactory only when /beans factoryClass names it exactly, otherwise
     * DefaultBeanFactory, each fed with beanConfigPaths. It then probes JNDI for a UserTransaction
     * to decide JTA support, and fetches the event and security managers as beans, with built-in
     * fallbacks when a lookup throws.
     */
    private void initBeanManager() throws XPathExpressionException, IOException, SAXException {
        String factoryClassName = Configuration.lookup("/beans").getString("factoryClass",
                "fenlevex.beans.DefaultBeanFactory");
        if ("fenlevex.beans.SpringBeanFactory".equals(factoryClassName)) {
            Logger.info.println("<f:CoreApplication> setup beanFactory:" + factoryClassName);
            beanFactory = new SpringBeanFactory(beanConfigPaths);
        } else {
            Logger.info.println("<f:CoreApplication> setup beanFactory:" + DefaultBeanFactory.class.getName());
            beanFactory = new DefaultBeanFactory(beanConfigPaths);
        }

        try {
            Config conf = Configuration.lookup("/j2ee");
            String initialContext = conf.getString("initialContext");
            InitialContext ctx = null;
            // The value "default" uses the environment's JNDI settings; any other value is taken
            // as a factory class name paired with providerURL.
            if ("default".equals(initialContext)) {
                ctx = new InitialContext();
            } else {
                String providerURL = conf.getString("providerURL");
                Properties ctxProps = new Properties();
                ctxProps.put("java.naming.factory.initial", initialContext);
                ctxProps.put("java.naming.provider.url", providerURL);
                ctx = new InitialContext(ctxProps);
            }
            // Any exception in this block is caught below and leaves JTA off, so transactions fall
            // back to JDBC.
            UserTransaction ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
            if (ut != null) {
                j2eeInitialContext = ctx;
                Logger.sys.println("<f:CoreApplication> support JTA : true");
            }
        } catch (Exception e) {
            j2eeInitialContext = null;
            Logger.info.println("<f:CoreApplication> support JTA:false -> Using Basic JdbcTransaction.");
        }

        try {
            // The fallbacks keep eventManager non-null after this method, and startup calls
            // raiseEvent on it without a null check.
            eventManager = (FrameworkEventManager) beanFactory.getBean("fenlevex.eventManager");
        } catch (Exception e) {
            eventManager = new FrameworkEventManagerImpl();
        }

        try {
            webSecurityManager = (WebSecurityManager) beanFactory.getBean("fenlevex.webSecurityManager");
        } catch (Exception e) {
            webSecurityManager = new DummySecurityManager();
        }

        Logger.info.println("<f:CoreApplication> initBeanManager - COMPLETE");
    }

    private String[] getConfigFilePath(Configuration conf, String baseConfigPath) throws IOException {

        StringBuffer path = new StringBuffer(Configuration.lookup("/beans/configLocation").getText());

        String docRoot = getAttributeText(WEB_DOCUMENT_ROOT);
        if (StringUtil.hasLength(docRoot)) {

            List<String> webappHomeDirs = new ArrayList<String>();
            // The list is stored before it is filled, so the attribute holds every folder added
            // below.
            setAttribute(WEBAPP_HOME_DIRS, webappHomeDirs);

            // WEB-APPを探索
            String webAppPath = docRoot + "/WEB-APP";
            File webAppDir = new File(webAppPath);
            if (webAppDir.exists()) {
                File[] files = webAppDir.listFiles();
                for (File webappPath : files) {
                    String resourcePath = webappPath.getAbsolutePath() + "/_resource";
                    File resourceFilePath = new File(resourcePath);
                    // A WEB-APP child counts as a web app home whenever it has a _resource folder,
                    // even without a bean-info.xml.
                    if (resourceFilePath.exists()) {
                        webappHomeDirs.add(webappPath.getAbsolutePath());
                        String beanPath = webappPath.getAbsolutePath() + "/_resource/" + "bean-info.xml";
                        File beanInfoFile = new File(beanPath);
                        if (beanInfoFile.exists()) {
                            path.append(",").append(beanPath);
                        }
                    }
                }
            }

            // (WEB-APPでない)HTMLを探索
            webAppPath = docRoot;
            webAppDir = new File(webAppPath);
            if (webAppDir.exists()) {
                File[] files = webAppDir.listFiles();
                for (File webappPath : files) {
                    String beanPath = webappPath.getAbsolutePath() + "/_resource/" + "bean-info.xml";
                    File beanInfoFile = new File(beanPath);
                    // Outside WEB-APP, a child of the document root counts as a home only when it
                    // holds _resource/bean-info.xml.
                    if (beanInfoFile.exists()) {
                        path.append(",").append(beanPath);
                        webappHomeDirs.add(webappPath.getAbsolutePath());
                    }
                }
            }
        }

        String[] paths = StringUtil.split(path.toString(), ",");

        // ca_basePathへ変換
        File f = new File(baseConfigPath);
        // Relative entries resolve against the folder of the original configPath, not the work
        // home copy.
        f = f.getParentFile();

        List<String> configPathList = new ArrayList<String>();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < paths.length; i++) {
            String file = paths[i].trim();
            // Blank entries, such as those from doubled or trailing commas, are skipped.
            if (file == null || file.length() == 0) {
                continue;
            }

            int sp = file.indexOf('*');
            int ep = file.lastIndexOf('/');
            if (sp > 0) {
                String typeName = file.substring(sp + 1);
                file = file.substring(0, ep);

                // An entry starting with a dot is joined to the config folder: /app/conf with
                // ./beans becomes /app/conf/./beans.
                if (file.indexOf(".") == 0) {
                    file = f.getAbsolutePath() + "/" + file;
                }

                File dir = new File(file);
                if (!dir.exists()) {
                    Logger.warn.println("<f:CoreApplication> bean config path [NOT FOUND] " + file);
                } else {
                    File[] childFiles = dir.listFiles();
                    for (File child : childFiles) {
                        String fn = child.getName();
                        int z = fn.indexOf(typeName);
                        int chk = z + typeName.length();
                        // The first occurrence of the suffix must come after the first character
                        // and end the name, and the name must not contain skip. With -bean.xml,
                        // a-bean.xml matches, while a-bean.xml.bak and a-skip-bean.xml do not.
                        if (fn.indexOf(typeName) > 0 && chk == fn.length() && fn.indexOf("skip") < 0) {
                            configPathList.add(child.getAbsolutePath());
                            buf.append("\t").append(child.getCanonicalPath()).append(System.getProperty("line.separator"));
                        }
                    }
                }
            } else {
                if (file.indexOf(".") == 0) {
                    file = f.getAbsolutePath() + "/" + file;
                }
                configPathList.add(file);
                buf.append("\t").append(file).append(System.getProperty("line.separator"));
            }
        }

        return configPathList.toArray(new String[configPathList.size()]);
    }

    /** at Web-AP startup */
    public static CoreApplication getInstance() {
        // Returns only an instance already made by getInstance(String); before that, or after
        // shutdown, it throws.
        if (instance == null) {
            throw new IllegalArgumentException("CoreApplication is not initialized");
        }
        return instance;
    }

    /** at Batch-AP startup */
    public static synchronized CoreApplication getInstance(String configFilePath) {
        // Synchronized so that concurrent first calls build one instance. A path passed once an
        // instance exists is ignored, and if construction throws, the exception is logged and null
        // is returned.
        try {
            if (instance == null) {
                instance = new CoreApplication(configFilePath);
            }
        } catch (Exception e) {
            Logger.warn.println(e.getMessage());
        }
        return instance;
    }

    public Object getBean(String objectId) {
        return beanFactory.getBean(objectId);
    }

    public String[] getBeanDefinitionNames() {
        return beanFactory.getBeanDefinitionNames();
    }

    public BeanFactory getBeanFactory() {
        return beanFactory;
    }

    public static boolean isWindowsOs() {
        // Lower-cases os.name with the English locale so that the match does not depend on the
        // default locale.
        if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0) {
            return true;
        }
        return false;
    }

    public static String getFrameworkLibraryPath() {
        return getJarPath("fenlevex.Configuration");
    }

    public static String getJarPath(String className) {

        // For example, fenlevex.Configuration becomes fenlevex/Configuration.class.
        String baseClassName = StringUtil.replaceStr(className, ".", "/") + ".class";

        // The class resource URL is reduced to its jar or directory path; e.g.
        // "file:/C:/lib/a.jar!/fenlevex/Configuration.class" becomes "/C:/lib/a.jar", then
        // "C:/lib/a.jar" on Windows.
        URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(baseClassName);
        if (resourceUrl == null) {
            return null;
        }
        String jarPath = resourceUrl.getPath();
        int p = jarPath.indexOf("file:/");
        if (p >= 0) {
            jarPath = jarPath.substring(p + 5);
        }
        p = jarPath.indexOf('!');
        if (p >= 0) {
            jarPath = jarPath.substring(0, p);
        }

        int precutIdx = 0;
        // If os.name cannot be read, precutIdx stays 0; outside Windows the leading slash is kept
        // as the root of an absolute path.
        try {
            if (isWindowsOs()) {
                precutIdx = 1;
            }
        } catch (Exception e) {
        }

        jarPath = jarPath.substring(precutIdx);

        // For classes loaded from a directory, the trailing "/fenlevex/Configuration.class" is
        // cut off to leave the class root.
        int sp = jarPath.indexOf(baseClassName);
        if (sp > 0) {
            // sp - 1 also drops the slash that precedes the class path.
            jarPath = jarPath.substring(0, sp - 1);

        }

        return jarPath;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectFactory;
    }

    public SelectorPool getDefaultSelectorPool() {
        return selectorPool;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Both beans are optional: without them, getConnectionFactory and getServiceManager return
     * null, and main and shutdown check for that. Other exceptions, including those from
     * startService, propagate to startup.
     */
    private void startService() throws Exception {
        try {
            connectFactory = (ConnectionFactory) getBean("corelogic.connectionFactory");
        } catch (BeanNotFoundException bnfe) {
            Logger.warn.println("<f:CoreApplication> ConnectionFactory does not support");
        }

        try {
            serviceManager = (ServiceManager) beanFactory.getBean("fenlevex.serviceManager");
            serviceManager.startService(this);
            Logger.sys.println("<f:CoreApplication> startService - COMPLETE");
        } catch (BeanNotFoundException bnfe) {
            Logger.warn.println("<f:CoreApplication> ServiceManager does not support");
        }

    }

    private static void systemLog(String msg) {
        // Falls back to standard output whenever Logger.sys is null.
        if (Logger.sys == null) {
            System.out.println(msg);
        } else {
            Logger.sys.println(msg);
        }
    }

    public void shutdown() {
        // Gives the selector pool up to 10000 ms to finish waiting jobs.
        shutdown(10000);
    }

    /** コアフレームを停止 */
    public void shutdown(long timeout) {
        // Teardown runs after both a successful and a failed startup; a repeated call returns at
        // once because both flags are cleared below.
        if (!isStartup && !isStartError) {
            systemLog("<f:CoreApplication> fenlevex already shutdown");
            return;
        }

        isStartup = false;
        isStartError = false;

        systemLog("fenleVex[Framework] stopping.");

        timer.cancel();

        try {
            // Each resource is null-checked, since a failed startup may not have created it.
            if (eventManager != null) {
                eventManager.raiseEvent("cf:serverStopping", null);
            }

            // A RuntimeException from stopping services is ignored and other exceptions are only
            // logged, so the rest of the teardown still runs.
            try {
                if (serviceManager != null) {
                    serviceManager.stopService(this);
                }
            } catch (RuntimeException e) {
            } catch (Exception e) {
                systemLog("<f:CoreApplication> " + e.getMessage());
            }

            if (beanFactory != null) {
                beanFactory.close();
            }

            if (selectorPool != null) {
                // Waits for selector jobs before the loggers and Configuration they may use are
                // closed.
                selectorPool.stopWaitingJob(timeout);
            }

            LoggerFactory.close();

            // 設定クローズ
            Configuration.close();
            // Removes every attribute, including WEB_DOCUMENT_ROOT, so these must be set again
            // before another start.
            attributes.clear();

            if (executorService != null) {
                // shutdownNow tries to interrupt running tasks and returns queued tasks that never
                // started; those are only logged.
                List<Runnable> remain = executorService.shutdownNow();
                if (remain != null) {
                    for (Runnable runnable : remain) {
                        // 返却されたrunnableは作業停止しているので待つことはできない
                        systemLog("<f:CoreApplication> remain executorService:" + runnable.getClass().getName());
                    }
                }
            }

            if (j2eeInitialContext != null) {
                try {
                    j2eeInitialContext.close();
                } catch (NamingException ne) {
                    ne.printStackTrace();
                }
                systemLog("<f:CoreApplication> j2eeInitialContext close.");
            }

        } finally {
            // Placed in finally so that the instance is released and the original streams restored
            // even if a step above throws.
            instance = null;
            System.setOut(initSystemOut);
            System.setErr(initSystemErr);
            systemLog("fenleVex [CoreApplication] shutdown.");
        }
    }

    /**
     * A new manager is built on each call: JTA when a UserTransaction was found during startup,
     * otherwise JDBC, which is also used if creating the JTA manager throws NamingException.
     */
    public TransactionManager getTransactionManager() {
        if (j2eeInitialContext != null) {
            try {
                return new JtaTransactionManager(j2eeInitialContext);
            } catch (NamingException ne) {
                Logger.warn.println("<f:CoreApplication> " + ne.getMessage());
            }
        }

        // JTAが利用不可能
        return new JdbcTransactionManager();
    }

    /**
     * Set only through lockingAttributeValue; while it is set, only the two web keys are guarded.
     */
    private boolean attributeLock = false;

    public void lockingAttributeValue() {
        attributeLock = true;
    }

    public void setAttribute(String key, Object value) {

        if (attributeLock && (WEB_DOCUMENT_ROOT.equals(key) || WEB_CONTEXT_NAME.equals(key))) {
            throw new IllegalArgumentException("cannot change attribute value : " + key);
        }

        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public String getAttributeText(String key) {
        Object val = attributes.get(key);
        // Any stored object is converted with toString, so a List stored under WEBAPP_HOME_DIRS
        // comes back as its string form.
        if (val == null) {
            return null;
        }

        return val.toString();
    }

    public int getAttributeNumber(String key, int defaultValue) {
        try {
            // "12" gives 12, while " 12", "abc" and a missing key all give defaultValue, because
            // parseInt throws on them.
            return Integer.parseInt(getAttributeText(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns a new array of the current keys, which the caller may keep while attributes change.
     */
    public String[] getAttribyteKeyArray() {
        Set<String> s = attributes.keySet();
        return s.toArray(new String[s.size()]);
    }

    public FrameworkEventManager getFrameworkEventManager() {
        return eventManager;
    }

    public WebSecurityManager getWebSecurityManager() {
        return webSecurityManager;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public static void main(String[] args) throws IOException, InterruptedException {

        // A null path uses the system-property lookup and then user.dir; startup throws if no
        // config file exists there.
        CoreApplication app = CoreApplication.getInstance(null);

        app.startup();

        // Prints each registered service with its status text, or none when no service manager
        // bean exists.
        Service[] svcs = app.getServiceManager() == null ? new Service[0] : app.getServiceManager().getServiceArray();
        StringBuffer bf = new StringBuffer();
        for (Service svc : svcs) {
            String className = svc.getClass().getName();
            String svcName = svc.getName();
            bf.append(System.getProperty("line.separator")).append(" [" + svc.getStatusText() + "]\tclass=\"" + className + "\"  name=\""
                    + svcName + "\"");
        }
        Logger.sys.println("fenleVex Service status" + bf);

        // Only with "console" as the first argument does main read commands; "exit" leaves the
        // loop and shuts down. Polling available(), and ready() for the lines the reader has already
        // buffered, keeps the loop from blocking on readLine.
        if ("console".equals(StringUtil.getArrayValue(args, 0))) {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

            boolean isFirst = true;
            while (app.isRunning()) {
                if (System.in.available() > 0 || br.ready()) {
                    if (isFirst) {
                        Logger.info.println(LOG_LINE);
                        Logger.info.println("    fenleVex Command Consol");
                        Logger.info.println(LOG_LINE);
                        Logger.info.print(">");

                        isFirst = false;
                    }
                    String cmd = br.readLine();

                    // help lists only version and help, although config and exit are recognized as
                    // well.
                    if ("help".equals(cmd)) {
                        Logger.info.println("command: version ");
                        Logger.info.println("command: help ");
                    } else if ("version".equals(cmd)) {
                        Logger.info.println("fenleVex " + app.getVersionInfo());
                    } else if ("config".equals(cmd)) {
                        Logger.info.println("FENLEVEX_CONFIG_HOME:" + Configuration.getInstance().getConfigDirPath());
                        Logger.info.println("FENLEVEX_CONFIG:" + Configuration.getInstance().getConfigFilePath());
                    } else if ("exit".equals(cmd)) {
                        // exit leaves the loop; the loop also ends when the framework stops some
                        // other way and isRunning turns false.
                        break;
                    }

                    Logger.info.print(">");
                } else {
                    Thread.sleep(100);
                }
            }
            // Reached only in console mode; without console, main returns with the framework still
            // running.
            app.shutdown();
        }
    }

    /**
     * Non-null only while startup runs; afterwards it returns null.
     */
    public FrameworkEventManager getStartupLogCollectEventManager() {
        return activeStartLogCollectEventMgr;
    }

    public List<String> getStartLogStringArray() {
        // Requires a previous startup call, because the collector is assigned only in startup's
        // finally block.
        return startLogCollectEventMgr.toStringArray();
    }

    /**
     * Event manager that ignores listeners and only records messages: each raised event's cf.df
     * value is appended to an in-memory list, which is returned as is.
     */
    private final class StartLogCollectEventManager implements FrameworkEventManager {

        private List<String> logBuf = new ArrayList<String>();

        public void setEventListenerMap(Map<String, FrameworkEventListener> eventListenerMap) {
        }

        public void registFrameworkEventListener(FrameworkEventListener eventListener) {
        }

        public void unregistFrameworkEventListener(FrameworkEventListener eventListener) {
        }

        public void raiseEvent(String eventName, EventObject eventSource) {
            // Expects a non-null source holding a String under cf.df; the event name is ignored.
            String msg = (String) eventSource.get("cf.df");
            logBuf.add(msg);
        }

        public boolean existEventListener(String scope) {
            // Reports a listener for every scope.
            return true;
        }

        public List<String> toStringArray() {
            return logBuf;
        }
    }

    private class PeriodicTrgger implements Selector {

        @Override
        public long runSelectJob() throws InterruptedException {
            return 0;
            
        }
    }
}
