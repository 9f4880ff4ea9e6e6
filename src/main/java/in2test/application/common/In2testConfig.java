package in2test.application.common;

/**
 * Public name of the static configuration.
 */
public class In2testConfig extends In2testConfigBase {

    public static boolean isProductionEnvironment() {
        return PRODUCTION_ENVIRONMENT;
    }
}
