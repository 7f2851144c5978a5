/*
 * Starts the shared TenantAccessManager on a config database made for this test and sends log4j
 * root output into a StringWriter. It checks that Main.checkConnection logs the master's 'San
 * Diego' value 11 for tenant 7, and logs no connected line for the unknown tenant 99.
 */
package com.re.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class MainTest
{
	@Test
	public void checkConnectionLogsTheMastersAliveValueForAKnownTenantOnly() throws Exception
	{
		String config = TestDatabases.createAgentDatabases("agent");
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		
		TenantAccessManager.getInstance().setLocation("Phoenix");
		TenantAccessManager.getInstance().setConfigDataSourceInformation(config, config, "root", "");
		TenantAccessManager.getInstance().start();
		// Blocks until tenant 7 gets an access, so the connections are loaded before
		// checkConnection runs; the probe access is disconnected at once.
		TestDatabases.waitForAccess(7L, TenantAccessManager.READ_CONNECTION).Disconnect();
		
		Main.checkConnection(7L, TenantAccessManager.READ_CONNECTION);
		assertTrue(log.toString().contains("checkConnection:: CONENCTED TO DB [Master Database]: [11]"));
		
		// Empties the captured text so the second check sees only its own output.
		log.getBuffer().setLength(0);
		Main.checkConnection(99L, TenantAccessManager.READ_CONNECTION);
		assertFalse(log.toString().contains("CONENCTED"));
	}
}
