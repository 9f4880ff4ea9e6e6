/*
 * Supplies the core build number "204" that BuildBase loads by class name.
 */
package in2test.application.common;

class BuildThisCore implements BuildInterface {

    @Override
    public String getVersion() {
        return "204";
    }
}
