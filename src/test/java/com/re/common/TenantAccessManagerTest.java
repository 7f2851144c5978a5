/*
 * Builds one config database with three dbaccess rows and four tenants: 7 and 10 on row 1, 8 on
 * row 2 and 9 on row 3. It starts the shared TenantAccessManager once for the class and reads the
 * 'San Diego' alive value to tell which side each tenant and connection type reaches, with 11 for
 * the master and 22 for the backup. The last test runs a separate manager of its own.
 */
package com.re.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class TenantAccessManagerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		String config = TestDatabases.createAgentDatabases("tenants");
		// Rows 2 and 3 reuse the tenants_master and tenants_backup databases. Row 2 has useReports
		// 0; row 3 allows reports but has master location 'Elsewhere'.
		TestDatabases.addDbAccess("tenants", 2, 0, "Phoenix");
		TestDatabases.addDbAccess("tenants", 3, 1, "Elsewhere");
		TestDatabases.update("tenants_config", "INSERT INTO tenants VALUES (?, ?), (?, ?)", 8, 2, 9, 3);
		TenantAccessManager.getInstance().setLocation("Phoenix");
		// No backup config database is given, only the master URL.
		TenantAccessManager.getInstance().setConfigDataSourceInformation(config, null, "root", "");
		TenantAccessManager.getInstance().start();
		// Waits until the manager has loaded tenant 7, so the tests below find the connections
		// ready.
		TestDatabases.waitForAccess(7L, TenantAccessManager.READ_CONNECTION).Disconnect();
	}
	
	@Test
	public void everyConnectionTypeReadsTheMasterDatabase() throws Exception
	{
		// Row 1 allows all three uses, so each connection type is expected to reach the master.
		for (int type : new int[] {TenantAccessManager.READ_CONNECTION, TenantAccessManager.WRITE_CONNECTION, TenantAccessManager.REPORT_CONNECTION})
		{
			ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(7L, type);
			assertEquals("Master Database", odbcAccess.getConnectedTo());
			assertEquals(11, TestDatabases.sanDiegoAlive(odbcAccess));
		}
	}
	
	@Test
	public void tenantAddedAfterTheStartIsReadOnDemand() throws Exception
	{
		// Tenant 10 is inserted after the start and is expected to be found without restarting the
		// manager.
		TestDatabases.update("tenants_config", "INSERT INTO tenants VALUES (?, ?)", 10, 1);
		assertEquals(11, TestDatabases.sanDiegoAlive(TenantAccessManager.getInstance().getODBCAccess(10L, TenantAccessManager.READ_CONNECTION)));
	}
	
	@Test
	public void unknownTenantTypeOrUnusedPoolGiveNull() throws Exception
	{
		assertNull(TenantAccessManager.getInstance().getODBCAccess(99L, TenantAccessManager.READ_CONNECTION));
		// Type 4 is none of the three constants and gives null. Tenant 8 gets null for reports
		// because row 2 has useReports 0, yet it still gets a read access.
		assertNull(TenantAccessManager.getInstance().getODBCAccess(7L, 4));
		assertNull(TenantAccessManager.getInstance().getODBCAccess(8L, TenantAccessManager.REPORT_CONNECTION));
		assertNotNull(TenantAccessManager.getInstance().getODBCAccess(8L, TenantAccessManager.READ_CONNECTION));
	}
	
	@Test
	public void rowOfAnotherLocationServesItsBackupFirst() throws Exception
	{
		// Row 3's master location differs from the manager's 'Phoenix', and the test expects that
		// row to serve its backup, 22.
		assertEquals(22, TestDatabases.sanDiegoAlive(TenantAccessManager.getInstance().getODBCAccess(9L, TenantAccessManager.READ_CONNECTION)));
	}
	
	@Test
	public void connectionsAreLoadedOnARefreshWhenTheConfigDatabaseWasMissingAtTheStart() throws Exception
	{
		// Dropping later_config makes the manager start with no config database to read.
		TestDatabases.update("", "DROP DATABASE IF EXISTS later_config");
		// This is a separate instance rather than the shared one, and no location is set on it;
		// the test expects tenant 7 to be served by the backup, 22.
		TenantAccessManager manager = new TenantAccessManager();
		manager.setConfigDataSourceInformation(TestDatabases.url("later_config"), null, "root", "");
		manager.start();
		// Waits until the manager thread sleeps between refreshes. The interrupt after the
		// databases are created then wakes it early, so it loads them without waiting out the full
		// sleep.
		while (manager.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(50);
		TestDatabases.createAgentDatabases("later");
		manager.interrupt();
		ODBCAccess odbcAccess = null;
		// Polls up to 75 times, 200 ms apart, giving the refresh about 15 seconds.
		for (int i = 0; i < 75 && odbcAccess == null; i++)
		{
			Thread.sleep(200);
			odbcAccess = manager.getODBCAccess(7L, TenantAccessManager.READ_CONNECTION);
		}
		assertEquals(22, TestDatabases.sanDiegoAlive(odbcAccess));
		manager.stopThread();
	}
}
