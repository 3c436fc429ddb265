/*
 * Runs a fresh AppDriver with printing on: a first-time launch, then the steps from the
 * start.steps property, then 25 rounds for late output.
 */
package com.ixveto.d120g.prod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): AppDriver.main runs it with the steps of the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		String steps = System.getProperty("start.steps", "");
		AppDriver driver = new AppDriver();
		driver.print = true;
		UnityPlayerNativeActivity activity = driver.launch();
		// An empty property gives no steps, because splitting an empty string would yield one
		// empty step and fail to find a method.
		driver.run(activity, steps.isEmpty() ? new String[0] : steps.split("\u001f"));
		driver.settle(25);
	}
}
