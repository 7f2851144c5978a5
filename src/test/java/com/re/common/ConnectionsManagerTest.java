/*
 * Runs ConnectionsManager against real master and backup databases and tells which pool answered
 * by the 'San Diego' alive value: 11 means the master, 22 the backup. Setting the master's
 * 'Phoenix' dbalive row to 0 and then back to 1 is expected to move the decider thread to the
 * backup and back again. Each test stops that thread at its end.
 */
package com.re.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionsManagerTest
{
	private static DatabaseAccess access(String url)
	{
		return new DatabaseAccess(1, url, "root", "", 5, 5, 1, 30000, 1, 60);
	}
	
	private static int alive(ConnectionsManager manager) throws Exception
	{
		ODBCAccess odbcAccess = new ODBCAccess();
		// The access must connect through the manager's pool before the read, and sanDiegoAlive
		// disconnects it afterward.
		assertTrue(odbcAccess.ConnectToDataSource(manager));
		return TestDatabases.sanDiegoAlive(odbcAccess);
	}
	
	private static boolean waitForMaster(ConnectionsManager manager, boolean active) throws Exception
	{
		// Polls at most 50 times, 100 ms apart, so about five seconds. It returns the final
		// comparison, so a switch that never happens fails the assert instead of hanging the test.
		for (int i = 0; i < 50 && manager.isMasterActive() != active; i++)
			Thread.sleep(100);
		return manager.isMasterActive() == active;
	}
	
	@Test
	public void poolMovesToTheBackupWhileTheMasterIsDown() throws Exception
	{
		TestDatabases.createAgentDatabases("failover");
		ConnectionsManager manager = new ConnectionsManager(access(TestDatabases.url("failover_master")),
				access(TestDatabases.url("failover_backup")), "Phoenix");
		assertEquals(11, alive(manager));
		
		TestDatabases.update("failover_master", "UPDATE dbalive SET alive = ? WHERE id = ?", 0, "Phoenix");
		assertTrue(waitForMaster(manager, false));
		assertEquals(22, alive(manager));
		
		TestDatabases.update("failover_master", "UPDATE dbalive SET alive = ? WHERE id = ?", 1, "Phoenix");
		assertTrue(waitForMaster(manager, true));
		assertEquals(11, alive(manager));
		manager.stopMasterBackupThread();
	}
	
	@Test
	public void unreachableMasterLeavesTheBackup() throws Exception
	{
		TestDatabases.createAgentDatabases("unreachable");
		// Nothing listens on port 1 of the loopback address, so the master can never connect, and
		// the backup's 22 is expected even before the thread has run.
		ConnectionsManager manager = new ConnectionsManager(access("jdbc:mysql://127.0.0.1:1/none"),
				access(TestDatabases.url("unreachable_backup")), "Phoenix");
		assertEquals(22, alive(manager));
		assertTrue(waitForMaster(manager, false));
		assertEquals(22, alive(manager));
		manager.stopMasterBackupThread();
	}
}
