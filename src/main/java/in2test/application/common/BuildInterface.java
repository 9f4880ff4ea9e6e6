/*
 * Contract for classes that report a build number as a string, which BuildBase creates by class
 * name.
 */
package in2test.application.common;

public interface BuildInterface {

    String getVersion();

}
