/*
 * Binds two tomcat-jdbc DataSources in Tomcat's JNDI naming: one on a created config database, and
 * one on a port where no server listens. It checks that TenantAccessManager reads tenant 7 through
 * a web-context name, and how ODBCAccess.ConnectToContext behaves when the first name fails.
 */
package com.re.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class ODBCContextTest
{
	private static DataSource dataSource(String url)
	{
		DataSource dataSource = new DataSource();
		dataSource.setDriverClassName("com.mysql.jdbc.Driver");
		dataSource.setUrl(url);
		dataSource.setUsername("root");
		dataSource.setPassword("");
		return dataSource;
	}
	
	@BeforeClass
	public static void bind() throws Exception
	{
		// The test relies on these two properties so that later InitialContext objects, such as
		// the one ODBCContext creates on each look-up, resolve the names bound here.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		InitialContext context = new InitialContext();
		context.bind("configMaster", dataSource(TestDatabases.createAgentDatabases("webctx")));
		// The look-up of deadMaster succeeds but borrowing a connection from it fails; an unbound
		// name instead fails at the look-up itself.
		context.bind("deadMaster", dataSource("jdbc:mysql://127.0.0.1:1/none"));
	}
	
	@Test
	public void webApplicationReadsTheConfigThroughTheBoundNames() throws Exception
	{
		TenantAccessManager.getInstance().setLocation("Phoenix");
		// The same name serves as both master and backup, so any switch still lands on the live
		// database.
		TenantAccessManager.getInstance().setConfigWebContextInformation("configMaster", "configMaster");
		TenantAccessManager.getInstance().start();
		assertEquals(11, TestDatabases.sanDiegoAlive(TestDatabases.waitForAccess(7L, TenantAccessManager.READ_CONNECTION)));
	}
	
	@Test
	public void connectToContextTriesTheOtherNameOnce()
	{
		ODBCAccess odbcAccess = new ODBCAccess();
		// A dead master followed by a live backup connects. Two dead names, or an unbound name
		// followed by a dead one, are expected to give false rather than keep retrying.
		assertTrue(odbcAccess.ConnectToContext(new ODBCContext("deadMaster", "configMaster")));
		odbcAccess.Disconnect();
		assertFalse(odbcAccess.ConnectToContext(new ODBCContext("deadMaster", "deadMaster")));
		assertFalse(odbcAccess.ConnectToContext(new ODBCContext("unbound", "deadMaster")));
	}
}
