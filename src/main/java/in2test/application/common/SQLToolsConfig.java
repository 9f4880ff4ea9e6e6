package in2test.application.common;

/**
 * Configuration of the SQL tools: the In2testConfig settings plus the credits shown by the
 * application's About.
 */
public class SQLToolsConfig extends In2testConfig {

    private static String creditsInstitution = "";
    private static String creditsYears = "";
    private static String creditsAuthors = "";
    private static String creditsAcknowledgements = "";

    public static void configureCredits(String institution, String years, String authors, String acknowledgements) {
        creditsInstitution = institution;
        creditsYears = years;
        creditsAuthors = authors;
        creditsAcknowledgements = acknowledgements;
    }

    /**
     * Application title and version followed by the credits, one item a line.
     */
    public static String getCredits() {
        return APPLICATION_TITLE_NOVERSION + "\nVersion " + getVersionAndPlatform() + "\n\n"
                + creditsInstitution + " (" + creditsYears + ")\n"
                + creditsAuthors + "\n\n"
                + creditsAcknowledgements;
    }
}
