/*
 * Reports the fixed build number "999" through BuildInterface.
 */
package in2test.application.common;

class BuildTemplate implements BuildInterface {

    @Override
    public String getVersion() {
        return "999";
    }
}
