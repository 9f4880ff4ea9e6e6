/*
 * Supplies the application build number "141" that BuildBase loads by class name.
 */
package in2test.application.common;

class BuildThisApplication implements BuildInterface {

    @Override
    public String getVersion() {
        return "141";
    }
}
