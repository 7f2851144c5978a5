package com.re.common;

/**
 * The pools of one dbaccess row: the first access is the master, the second the backup, and the
 * decider thread moves between them by the master's dbalive row for the location.
 */
public class ConnectionsManager extends ODBCDataSource
{
	public ConnectionsManager(DatabaseAccess master, DatabaseAccess backup, String location)
	{
		createDataSource(master, ODBCDataSource.CONNECTION_MASTER);
		createDataSource(backup, ODBCDataSource.CONNECTION_BACKUP);
		startMasterBackupThread(location);
	}
}
