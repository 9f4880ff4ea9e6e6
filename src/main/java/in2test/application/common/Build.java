/*
 * Build numbers come from BuildBase's lookup by class name; this subclass adds no members of its
 * own.
 */
package in2test.application.common;

public class Build extends BuildBase {


}
