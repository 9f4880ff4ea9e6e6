package in2test.sql.runner;

/**
 * Receives the progress messages of a runner (set with SQLRunnerBase.setStatusDisplay).
 */
public interface SQLRunnerStatusInterface
{
    public void showStatus(String status);

    public void showRuleStatus(String ruleType, int ruleId);
}
