package in2test.sql.runner;

import in2test.util.sql.Data;

/**
 * Factory of new database connections: the runner calls it to replace a connection after an
 * error it does not know, and DataPool to open its connections.
 */
public interface SQLRunnerRecoveryInterface
{
    public Data getNewData();
}
