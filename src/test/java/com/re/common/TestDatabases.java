package com.re.common;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Test helper: databases made from schema.sql in the local MariaDB (root, empty password).
 */
class TestDatabases
{
	static String url(String database)
	{
		return "jdbc:mysql://127.0.0.1:3306/" + database + "?useSSL=false";
	}
	
	static void create(String database) throws Exception
	{
		String schema = new String(TestDatabases.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
		try (Connection conn = DriverManager.getConnection(url(""), "root", ""); Statement stm = conn.createStatement())
		{
			stm.execute("DROP DATABASE IF EXISTS " + database);
			stm.execute("CREATE DATABASE " + database);
			stm.execute("USE " + database);
			for (String sql : schema.split(";"))
			{
				if (!sql.isBlank())
					stm.execute(sql);
			}
		}
	}
	
	static void update(String database, String sql, Object... values) throws Exception
	{
		try (Connection conn = DriverManager.getConnection(url(database), "root", ""); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}
	
	/**
	 * prefix_master and prefix_backup with dbalive 'Phoenix' 1 and 'San Diego' 11 and 22, and
	 * prefix_config whose dbaccess row dbAccessId (masterLocation 'Phoenix', all uses) holds tenant 7.
	 */
	static String createAgentDatabases(String prefix) throws Exception
	{
		for (String side : new String[] {"master", "backup"})
		{
			create(prefix + "_" + side);
			update(prefix + "_" + side, "INSERT INTO dbalive VALUES (?, ?), (?, ?)", "Phoenix", 1, "San Diego",
					side.equals("master") ? 11 : 22);
		}
		create(prefix + "_config");
		addDbAccess(prefix, 1, 1, "Phoenix");
		update(prefix + "_config", "INSERT INTO tenants VALUES (?, ?)", 7, 1);
		return url(prefix + "_config");
	}
	
	static void addDbAccess(String prefix, int dbAccessId, int useReports, String masterLocation) throws Exception
	{
		update(prefix + "_config", "INSERT INTO dbaccess VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", dbAccessId, url(prefix + "_master"),
				url(prefix + "_backup"), "root", "", 5, 5, 1, 30000, 1, 1, 1, useReports, masterLocation, 60);
	}
	
	/**
	 * Reads the 'San Diego' alive value through the access, then disconnects it.
	 */
	static int sanDiegoAlive(ODBCAccess odbcAccess) throws Exception
	{
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT alive FROM dbalive WHERE id = ?");
			odbcAccess.SetField(1, "San Diego");
			ResultSet r = odbcAccess.Select();
			r.next();
			return r.getInt("alive");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Polls getODBCAccess for up to 15 seconds while the manager loads its connections.
	 */
	static ODBCAccess waitForAccess(Long tenantId, int connectionType) throws Exception
	{
		for (int i = 0; i < 75; i++)
		{
			ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, connectionType);
			if (odbcAccess != null)
				return odbcAccess;
			Thread.sleep(200);
		}
		return null;
	}
}
