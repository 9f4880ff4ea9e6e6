package in2test.portable;

/**
 * Deal with remote URL for reports
 */
public class RemotePath {

    /**
     * obtains the full path of a file inside jenkins_job_url or file system
     *
     * @param uniqueFileName unique file name, without directories
     * @return ${BUILD_URL}artifact/<jenkins_project_root>/<report_subdir>/<unique_file_name>
     */
    public String getFullPathUrl(String uniqueFileName) {
        String projectRoot = Parameters.getProjectRoot();
        String reportSubdir = Parameters.getReportSubdir();
        String jenkinsJobUrl = JavaCs.getEnvironmentVariable("BUILD_URL");
        // A non-empty BUILD_URL selects the artifact URL. Otherwise a file URL under the local
        // project root is built.
        if ((jenkinsJobUrl != null) && (!"".equals(jenkinsJobUrl))) {
            // sub_dir = <jenkins_project_root> / <report_subdir>
            String wsubDir = Parameters.getJenkinsProjectRoot().trim();
            String subDir;
            // An empty or "." project root puts the report subdir directly under artifact/, so no
            // "./" segment appears in the URL.
            if ("".equals(wsubDir) || (".".equals(wsubDir))) {
                subDir = reportSubdir;
            } else {
                subDir = wsubDir + "/" + reportSubdir;
            }
            // A slash is added only when missing, e.g. BUILD_URL "B" or "B/", subdir "reports" and
            // "r.html" both give "B/artifact/reports/r.html".
            return jenkinsJobUrl + (jenkinsJobUrl.endsWith("/") ? "" : "/") + "artifact/" + subDir + "/" + uniqueFileName;
        } else {
            String uniqueFile = FileUtil.getPath(projectRoot, reportSubdir, uniqueFileName);
            return "file:///" + FileUtil.getFullPath(uniqueFile);
        }
    }

    /**
     * obtains the full path of a file inside jenkins_job_url or file system
     *
     * @param uniqueFileName unique file name, without directories
     * @return html markup for url
     */
    public String getFullPathHtmlMarkup(String uniqueFileName) {
        String fullPath = getFullPathUrl(uniqueFileName);
        return "<a href=\"" + fullPath + "\">" + uniqueFileName + "</a>";
    }

}
