/*
 * Exercises ODBCAccess on a plain JDBC connection to a freshly created database holding one files
 * table. It checks a prepared insert that sets a string, an int, a long, a double and a stream,
 * reads the row back through both the prepared Select and the SQL-string Select, and checks the
 * codes InsertUpdate returns on failure.
 */
package com.re.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

public class ODBCAccessTest
{
	private static final byte[] DATA = {1, 2, 3};
	/**
	 * JUnit makes a new test instance per test method and connect recreates the database, so each
	 * test starts with an empty table and its own connection.
	 */
	private ODBCAccess odbcAccess = new ODBCAccess();
	
	@Before
	public void connect() throws Exception
	{
		TestDatabases.create("access");
		TestDatabases.update("access", "CREATE TABLE files (name VARCHAR(64) PRIMARY KEY, size INT, owner BIGINT, ratio DOUBLE, data BLOB)");
		// Hands an already opened connection to the access under the label "test", so no pool is
		// involved.
		odbcAccess.setConnection(DriverManager.getConnection(TestDatabases.url("access"), "root", ""), "test");
	}
	
	/**
	 * Indexes 1 to 5 follow the column order of the CREATE TABLE; the stream is set together with
	 * its length of 3 bytes, and a single inserted row returns 1.
	 */
	private int insertFile()
	{
		odbcAccess.SetField(1, "a.bin");
		odbcAccess.SetField(2, DATA.length);
		odbcAccess.SetField(3, 7L);
		odbcAccess.SetField(4, 0.5);
		odbcAccess.SetField(5, new ByteArrayInputStream(DATA), DATA.length);
		return odbcAccess.InsertUpdate();
	}
	
	@Test
	public void preparedInsertIsReadBackByBothSelects() throws Exception
	{
		odbcAccess.CreatePrepareStatement("INSERT INTO files VALUES (?, ?, ?, ?, ?)");
		assertEquals(1, insertFile());
		
		odbcAccess.CreatePrepareStatement("SELECT * FROM files WHERE name = ?");
		odbcAccess.SetField(1, "a.bin");
		ResultSet r = odbcAccess.Select();
		assertTrue(r.next());
		assertEquals(3, r.getInt("size"));
		assertEquals(7L, r.getLong("owner"));
		assertEquals(0.5, r.getDouble("ratio"), 0);
		assertArrayEquals(DATA, r.getBytes("data"));
		
		r = odbcAccess.Select("SELECT name FROM files");
		assertTrue(r.next());
		assertEquals("a.bin", r.getString("name"));
	}
	
	@Test
	public void duplicateKeyRejectedSqlAndNoConnectionGiveTheirCodes()
	{
		odbcAccess.CreatePrepareStatement("INSERT INTO files VALUES (?, ?, ?, ?, ?)");
		insertFile();
		// The test expects -2 for a duplicate primary key, both from the prepared insert and from
		// the SQL-string insert. It expects -1 for other SQL errors such as a missing table, and
		// null from Select in that case.
		assertEquals(-2, insertFile());
		assertEquals(-2, odbcAccess.InsertUpdate("INSERT INTO files SELECT * FROM files"));
		
		assertEquals(-1, odbcAccess.InsertUpdate("INSERT INTO missing SELECT * FROM files"));
		assertNull(odbcAccess.Select("SELECT * FROM missing"));
		
		// After Disconnect, both calls are expected to report failure through -1 and null rather
		// than throw.
		odbcAccess.Disconnect();
		assertEquals(-1, odbcAccess.InsertUpdate("DELETE FROM files"));
		assertNull(odbcAccess.Select("SELECT name FROM files"));
	}
}
