package in2test.portable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Version of a Maven artifact: the one recorded in the jar that holds the program
 * (META-INF/maven/group/artifact/pom.properties), or, when run from the compiled classes
 * (target/classes), the version in the pom.xml of the project they were built from; "0.0.0" if
 * neither is found.
 */
public class Versions {

    public static final String DEFAULT_VERSION = "0.0.0";

    private String version;

    /**
     * @param pomFile pom.xml read when the program does not run from its jar; null for the one
     *            two levels above the classes directory
     * @param groupId Maven group
     * @param artifactId Maven artifact
     */
    public Versions(String pomFile, String groupId, String artifactId) {
        version = getJarVersion(groupId, artifactId);
        if (version == null)
            version = getPomVersion(pomFile == null ? getClassesPom() : new File(pomFile), groupId, artifactId);
        if (version == null)
            version = DEFAULT_VERSION;
    }

    public String getVersion() {
        return version;
    }

    private String getJarVersion(String groupId, String artifactId) {
        String resource = "/META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
        try (InputStream in = Versions.class.getResourceAsStream(resource)) {
            if (in == null)
                return null;
            Properties prop = new Properties();
            prop.load(in);
            return prop.getProperty("version");
        } catch (IOException e) {
            return null;
        }
    }

    private File getClassesPom() {
        try {
            File classes = new File(Versions.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new File(classes.getParentFile().getParentFile(), "pom.xml");
        } catch (Exception e) {
            return new File("pom.xml");
        }
    }

    /**
     * The version of the pom's project, only if the pom is the one of this artifact.
     */
    private String getPomVersion(File pom, String groupId, String artifactId) {
        if (!pom.exists())
            return null;
        try {
            Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom).getDocumentElement();
            if (!groupId.equals(getChildText(project, "groupId")) || !artifactId.equals(getChildText(project, "artifactId")))
                return null;
            return getChildText(project, "version");
        } catch (Exception e) {
            return null;
        }
    }

    private String getChildText(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
                return child.getTextContent().trim();
        return null;
    }
}
