package in2test.sql.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TestSQLRunner {

	@Test
	public void testTaskExceptionReachesMainGetFinalResult() {
		ParalellProcessor processor = new ParalellProcessor("test", 2, 2, ParalellProcessor.getTaskPool(2));
		final int[] done = new int[1];
		for (int i = 0; i < 3; i++) {
			final int n = i;
			processor.mainSubmitTask(new ProcessorTask() {
				public void run() {
					begin();
					try {
						if (n == 1)
							throw new IllegalStateException("task failed");
						synchronized (done) {
							done[0]++;
						}
						submitResult();
					} catch (RuntimeException e) {
						throwException(e);
					}
				}
			});
		}
		try {
			processor.mainGetFinalResult();
			fail("the exception of a task must reach mainGetFinalResult");
		} catch (IllegalStateException e) {
			assertEquals("task failed", e.getMessage());
		}
		assertEquals(2, done[0]);
		processor.shutdown();
	}
}
