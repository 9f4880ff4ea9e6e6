/*
 * Common base for the SOAP facades: it checks configuration on construction and turns a service
 * name into a URL through In2testConfigBase.
 */
package in2test.application.services;

import in2test.application.common.In2testConfigBase;
import in2test.util.Log;
import in2test.util.xml.Options;

public abstract class SQLWSBase {
    /**
     * Static, so every facade instance shares one name, and each constructor overwrites it.
     */
    private static String name = "";
    protected SQLWSBase(String wsName) {
        In2testConfigBase.assertConfigured();
        name = wsName;
    }
    private SQLWSBase() {
    }
    protected static String getUrl() {
        String serviceUrl = In2testConfigBase.getServiceURL(name, In2testConfigBase.PRODUCTION_ENVIRONMENT);
        Log.write("SQLWSBase: Web service proxy url for " + name + ": " + serviceUrl);
        return serviceUrl;
    }
    /**
     * Always logged; it delegates to setServiceURL, so it throws before configure or for an
     * unknown name.
     */
    protected static void setUrl(String wsName, String serviceUrl) {
        Log.writeAlways("SQLWSBase: Configuring alternate Web service proxy url for " + wsName + ": " + serviceUrl);
        In2testConfigBase.setServiceURL(wsName, serviceUrl);
    }
    /**
     * Parses the option string, stamps in the application name and version, and serializes it
     * again.
     */
    protected String reprocess(String optionString) {
        Options opt = new Options(optionString);
        opt.setClientInfo(In2testConfigBase.APPLICATION_NAME, In2testConfigBase.getVersion());
        return opt.toString();
    }
}
