-- One schema for the config database (tenants, dbaccess) and each tenant database (dbalive).
CREATE TABLE tenants (
	id BIGINT PRIMARY KEY,
	dbAccessId INT NOT NULL
);

CREATE TABLE dbaccess (
	dbAccessId INT PRIMARY KEY,
	masterURI VARCHAR(255) NOT NULL,
	backupURI VARCHAR(255) NOT NULL,
	dbUsername VARCHAR(64) NOT NULL,
	dbPassword VARCHAR(64) NOT NULL,
	maxActive INT NOT NULL,
	maxIdle INT NOT NULL,
	initialSize INT NOT NULL,
	maxWait INT NOT NULL,
	minIdle INT NOT NULL,
	useWrite INT NOT NULL,
	useRead INT NOT NULL,
	useReports INT NOT NULL,
	masterLocation VARCHAR(64) NOT NULL,
	removeAbandonedTimeout INT NOT NULL
);

CREATE TABLE dbalive (
	id VARCHAR(64) PRIMARY KEY,
	alive INT NOT NULL
);
