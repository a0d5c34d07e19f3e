/*
 * Runs the stop and start actions against fake instances and sleeping scripts, then checks what
 * the scripts record and which processes survive. The first test chains the stop check, stop,
 * start-stop and start actions and reads the call log. It polls that log because the start calls
 * can arrive after run returns. The second test requires that only the redis-server under the API
 * Manager path is stopped.
 */
package com.adobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.zerog.ia.api.pub.InstallerProxy;

/**
 * Job B9: stopping and starting the instances with their own scripts.
 */
public class ServersTest extends InstallerTestSupport {

	@Test
	public void stopsAndStartsEachSelectedInstance() throws Exception {
		instance("cfusion", 1, 1);
		instance("inst2", 1, 1);
		instancesXml("cfusion", "inst2");
		vars.put("INSTANCE_LIST", "cfusion,inst2");
		vars.put("STARTSTOP_SERVER_LIST", "inst2,cfusion");
		InstallerProxy p = run(true, "com.adobe.ia.action.ServiceStopCheck", "com.adobe.ia.action.ServersStopAction",
				"com.adobe.ia.action.ServersStartStopAction", "com.adobe.ia.action.StartServersAction");
		// After the run, inst2, the head of STARTSTOP_SERVER_LIST, is the current server with its
		// root; the list is left with cfusion, and more servers remain.
		assertEquals("inst2 " + root + "/inst2 cfusion true",
				p.substitute("$STARTSTOP_SERVER_NAME$ $STARTSTOP_SERVER_ROOT$ $STARTSTOP_SERVER_LIST$ $IS_STARTSTOP_MORE_SERVERS$"));
		String calls = "";
		// Polls up to 50 times at 100 ms, five seconds in all, until inst2's start shows up.
		for (int i = 0; i < 50 && !calls.contains("inst2 start"); i++) {
			Thread.sleep(100);
			calls = callLog().exists() ? read(callLog()) : "";
		}
		// Stops follow INSTANCE_LIST order, cfusion first, not the order of STARTSTOP_SERVER_LIST.
		assertTrue(calls, calls.startsWith("cfusion stop\ninst2 stop\n"));
		assertTrue(calls, calls.contains("cfusion start") && calls.contains("inst2 start"));

		vars.put("STARTSTOP_SERVER_LIST", "cfusion");
		// With a single server in the list, none remain after it.
		assertEquals("false", run(true, "com.adobe.ia.action.ServersStopAction").substitute("$IS_STARTSTOP_MORE_SERVERS$"));
	}

	@Test
	public void stopsOnlyTheApiManagersOwnServices() throws Exception {
		File apim = new File(root, "apim");
		Process own = service(new File(apim, "database/datastore/redis-server"));
		Process other = service(new File(root, "other/redis-server"));
		try {
			vars.put("HOTFIX_APIMANAGER", "true");
			vars.put("APIMANAGER_EXISTS", "true");
			vars.put("APIMANAGER_INVM", "true");
			vars.put("APIMANAGER_PATH", apim.getPath());
			run(true, "com.adobe.ia.action.ServersStartStopAction");
			// The manager's own service must end within 10 seconds, well before its 30-second
			// sleep would finish.
			assertTrue(own.waitFor(10, TimeUnit.SECONDS));
			assertTrue(other.isAlive());
		} finally {
			own.destroyForcibly();
			other.destroyForcibly();
		}
	}

	/**
	 * Writes and starts a script that only sleeps 30 seconds, so the process stays alive until it
	 * is stopped.
	 */
	private static Process service(File script) throws Exception {
		write(script, "#!/bin/sh\nsleep 30\n");
		script.setExecutable(true);
		return new ProcessBuilder(script.getPath()).start();
	}
}
