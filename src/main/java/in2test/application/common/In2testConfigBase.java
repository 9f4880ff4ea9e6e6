/*
 * Keeps process-wide static settings for an application: its version string, whether it runs in
 * production, and its name and titles. From these it derives server root paths, web service URLs
 * and stylesheet links. A version must be set first, by setVersion or by a configure overload
 * taking major and minor numbers, because the three-argument configure throws while the version is
 * empty. That configure sets CONFIGURED, which getServiceURL and setServiceURL demand through
 * assertConfigured. The path-and-host overload picks development or production and then runs the
 * same chain.
 */
package in2test.application.common;

import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.WebUtil;


public class In2testConfigBase extends In2testConfigBasePlatform {



    public static boolean isJava() {
        return PLATFORM_J2SE;
    }

    /**
     * The inherited J2SE flag is split by the IKVM flag: J2SE without IKVM is native Java, and
     * J2SE with IKVM is .NET through IKVM; isNetNative reads a separate flag.
     */
    public static boolean isJavaNative() {
        return PLATFORM_J2SE && !PLATFORM_IKVM;
    }

    public static boolean isNetIkvm() {
        return PLATFORM_J2SE && PLATFORM_IKVM;
    }

    public static boolean isNetNative() {
        return PLATFORM_NET;
    }


    /**
     * The production host is used as is, while development root paths also get
     * IN2TEST_DEVELOPMENT_SUBDIR appended.
     */
    protected static final String IN2TEST_SERVER = "prod.example";
    protected static final String IN2TEST_DEVELOPMENT_SERVER = "dev.example";
    protected static final String IN2TEST_DEVELOPMENT_SUBDIR = "/desarrollo";
    protected static final String STYLE_WEBDIR = "/styles";
    /**
     * Each name is appended to the current root path plus STYLE_WEBDIR to form one stylesheet
     * link.
     */
    protected static final String STYLE_NAMES[] = {
            "/default.css",
            "/ApplicationColors.css",
    };
    private static String APPLICATION_VERSION = "";
    /**
     * Set only by the three-argument configure, and checked by assertConfigured.
     */
    protected static boolean CONFIGURED = false;
    /**
     * Read by the no-argument getRootPath, by getServiceURL(name) and by getVersionAndPlatform, so
     * those follow whatever the last configure chose.
     */
    public static boolean PRODUCTION_ENVIRONMENT = false;
    public static String APPLICATION_NAME = "NAME NOT DEFINED";
    public static String APPLICATION_HEADER = "HEADER NOT DEFINED";
    public static String APPLICATION_TITLE_NOVERSION = "TITLE NOT DEFINED";
    public static String APPLICATION_TITLE = "TITLE NOT DEFINED";

    /**
     * These paths use backslash separators and are concatenated once at class initialization, so
     * assigning TEST_PATH_ROOT later does not change the other four.
     */
    public static String TEST_PATH_ROOT = IN2TEST_PROJECT_ROOT + "dat\\";
    public static String TEST_PATH_INPUT = TEST_PATH_ROOT + "inp\\";
    public static String TEST_PATH_OUTPUT = TEST_PATH_ROOT + "out\\";
    public static String TEST_PATH_BENCHMARK = TEST_PATH_ROOT + "bmk\\";
    public static String TEST_PATH_TMP = TEST_PATH_ROOT + "tmp\\";
    public static boolean DEBUG_CHECK_PARSE_RULE = false;
    public static final String DEFAULT_APPLICATION_LANGUAGE = "en";


    public static String getServiceURL(String name) {
        return getServiceURL(name, PRODUCTION_ENVIRONMENT);
    }

    public static String getServiceURL(String serviceName, boolean prodEnv) {
        assertConfigured();
        if (serviceName.toLowerCase().equals("sqlmutationws")) {
            return SQLMUTATIONWS_ALTERNATE_URL.equals("") ? getRootPath(prodEnv) + "/sqlmutationws/SQLMutationWS.asmx" :
                SQLMUTATIONWS_ALTERNATE_URL;
        } else if (serviceName.toLowerCase().equals("sqlfpcws")) {
            return SQLFPCWS_ALTERNATE_URL.equals("") ? getRootPath(prodEnv) + "/sqlfpcws/SQLFpcWS.asmx" :
               SQLFPCWS_ALTERNATE_URL;
        } else {
            throw new In2testException("In2testConfig.getServiceURL",
                    "There is no URL defined for " + serviceName + ", production " + prodEnv);
        }
    }

    /**
     * An empty string means no override, so setting a URL back to "" restores the URL derived from
     * the root path.
     */
    private static String SQLMUTATIONWS_ALTERNATE_URL = "";
    private static String SQLFPCWS_ALTERNATE_URL = "";
    /**
     * Also requires configure to have run, so alternate URLs can only be set after configuration;
     * an unknown service name throws.
     */
    public static void setServiceURL(String serviceName, String url) {
        assertConfigured();
        if (serviceName.toLowerCase().equals("sqlmutationws")) {
            SQLMUTATIONWS_ALTERNATE_URL = url;
        } else if (serviceName.toLowerCase().equals("sqlfpcws")) {
            SQLFPCWS_ALTERNATE_URL = url;
        } else {
            throw new In2testException("In2testConfig.setServiceURL",
                    "There is no Service defined for " + serviceName);
        }
    }


    public static String getRootPath() {
        return getRootPath(PRODUCTION_ENVIRONMENT);
    }

    public static String getRootPath(boolean produccion) {
        String server = getServer(produccion);
        if (produccion) {
            return "http://" + server;
        } else {
            return "http://" + server + IN2TEST_DEVELOPMENT_SUBDIR;
        }
    }

    public static String getTestPathUrl() {
        return getRootPath() + "/urlfortest/";
    }

    /**
     * The local host name is read and lowercased on every call. Only development on host-a maps to
     * localhost, and production always uses IN2TEST_SERVER whatever the host is.
     */
    public static String getServer(boolean produccion) {
        String host;
        String server = "";
        host = WebUtil.getLocalHostName().toLowerCase();
        if (host.equals("host-a") && !produccion) {
            server = "localhost";
        } else if (produccion) {
            server = IN2TEST_SERVER;
        } else {
            server = IN2TEST_DEVELOPMENT_SERVER;
        }
        return server;
    }


    /**
     * The returned instance name is empty for every input; the server substitution does not affect
     * the result.
     */
    public static String getDefaultSQLServerInstanceName(String server) {
        if (server.equals("") || server.equalsIgnoreCase("(local)") ||
                server.equalsIgnoreCase("localhost")) {
            server = WebUtil.getLocalHostName().toLowerCase();
        }
        String instance = "";
        return instance;
    }


    /**
     * Only the substituted local name is lowercased, so names passed in are matched
     * case-sensitively. For example, "localhost" on a machine named HOST-B becomes "host-b" and
     * gives ":XE", while any unlisted server gives ":ORCL".
     */
    public static String getDefaultOracleInstanceName(String server) {
        if (server.equals("") || server.equalsIgnoreCase("(local)") ||
                server.equalsIgnoreCase("localhost")) {
            server = WebUtil.getLocalHostName().toLowerCase();
        }
        String instance = "";
        if (server.equals("host-a") || server.equals("host-a.example") ||
                server.equals("203.0.113.45")) {
            instance = ":XE";
        } else if (server.equals("host-b") || server.equals("host-b.example") ||
                server.equals("203.0.113.14")) {
            instance = ":XE";
        } else {
            instance = ":ORCL";
        }
        return instance;
    }

    public static void configure(String appName, String appTitle, boolean production) {
        if (APPLICATION_VERSION.equals("")) {
            throw new In2testException("In2testConfigBase.configure",
                    "Application Version has not been previously configured");
        }
        APPLICATION_NAME = appName;
        Log.write("In2testConfig.configure: Entorno de produccion(" + production +
                "), version " + APPLICATION_VERSION +
                " aplicacion " + APPLICATION_NAME);
        if (!production) {
            PRODUCTION_ENVIRONMENT = false;
            APPLICATION_HEADER = appName + " - DESARROLLO";
            APPLICATION_TITLE_NOVERSION = APPLICATION_HEADER +
                    (appTitle.equals("") ? "" : " - " + appTitle);
            APPLICATION_TITLE = APPLICATION_HEADER +
                    " (v " + APPLICATION_VERSION + ")" +
                    (appTitle.equals("") ? "" : " - " + appTitle);
            CONFIGURED = true;
        } else {
            PRODUCTION_ENVIRONMENT = true;
            APPLICATION_HEADER = appName;
            APPLICATION_TITLE_NOVERSION = APPLICATION_HEADER +
                    (appTitle.equals("") ? "" : " - " + appTitle);
            APPLICATION_TITLE = APPLICATION_HEADER +
                    " (v " + APPLICATION_VERSION + ")" +
                    (appTitle.equals("") ? "" : " - " + appTitle);
            CONFIGURED = true;
        }
    }
    /**
     * Uses the no-argument getRootPath, which does not check configuration, so before configure it
     * links to development URLs because PRODUCTION_ENVIRONMENT starts false.
     */
    public static String getCssStylesHtml401() {
        String styles = "";
        for (int i=0; i<STYLE_NAMES.length; i++) {
            styles += "<link href=\"" + getRootPath() + STYLE_WEBDIR + STYLE_NAMES[i] + "\" type=\"text/css\" rel=\"stylesheet\">";
        }
        return styles;
    }
    /**
     * Same links as the HTML 4.01 form, but each tag is self-closed with " />" as XHTML needs.
     */
    public static String getCssStylesXHtml10() {
        String styles = "";
        for (int i=0; i<STYLE_NAMES.length; i++) {
            styles += "<link href=\"" + getRootPath() + STYLE_WEBDIR + STYLE_NAMES[i] + "\" type=\"text/css\" rel=\"stylesheet\" />";
        }
        return styles;
    }


    /**
     * Sets the version before delegating, which satisfies the version check in the three-argument
     * configure.
     */
    public static void configure(String appName, String appTitle,
            boolean production, int majorVersion, int minorVersion) {
        setVersion(majorVersion, minorVersion);
        configure(appName, appTitle, production);
    }

    /**
     * Reads the running path and host name, both lowercased, then lets the next overload decide
     * the environment.
     */
    public static void configure(String appName, String appTitle,
            int majorVersion, int minorVersion) {
        String path = WebUtil.getPath().toLowerCase();
        String host = WebUtil.getLocalHostName().toLowerCase();
        configure(path, host, appName, appTitle, majorVersion, minorVersion);
    }

    /**
     * The path is lowercased before matching, but hostName is compared exactly, so callers must
     * pass it in lowercase. For example, the path "c:/web/desarrollo/app" selects development, as
     * do the two listed hosts; anything else is production.
     */
    public static void configure(String path, String hostName,
                    String appName, String appTitle,
                    int majorVersion, int minorVersion) {
        setVersion(majorVersion, minorVersion);
        Log.write("In2testConfig.configure: ejecutandose en path: " + path);
        if (path.toLowerCase().lastIndexOf("/desarrollo/") >= 0) {
            configure(appName, appTitle, false, majorVersion, minorVersion);
        } else if (hostName.equals("host-c.example") || hostName.equals("host-a.example")) {
            configure(appName, appTitle, false, majorVersion, minorVersion);
        } else {
            configure(appName, appTitle, true, majorVersion, minorVersion);
        }
    }

    /**
     * Throws until a configure overload has completed.
     */
    public static void assertConfigured() {
        if (!CONFIGURED) {
            throw new In2testException ( "Environment.assertConfigured",
                    "Environment has not been configured" );
        }
    }

    public static void setVersion(int major, int minor) {
        APPLICATION_VERSION = String.valueOf(major) + "." + String.valueOf(minor) + "." + 
                getBuildVersion();
    }

    public static String getVersion() {
        return APPLICATION_VERSION;
    }

    public static String getVersionAndPlatform() {
        String appVersion = getVersion();
        String platformVersion = " " + getImplementationTitle() + " " + getImplementationVersion();
        if (PRODUCTION_ENVIRONMENT) {
            if (isNetNative()) {
                platformVersion = "n";
            } else if (isNetIkvm()) {
                platformVersion = "i";
            } else {
                platformVersion = "j";
            }
        }
        return appVersion + platformVersion;
    }

    public static String getApplicationVersion() {
        String[] vs = Str.split(APPLICATION_VERSION, ".");
        return vs[0] + "." + vs[1];
    }

    /**
     * With the shown build classes this gives "141.204"; each part becomes "0" when its class
     * cannot be loaded.
     */
    public static String getBuildVersion() {
        return Build.getApplicationBuild() + "." + Build.getCoreBuild();
    }
}
