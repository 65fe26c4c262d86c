-- Schema for FilesystemDAO; run as MariaDB's root, as often as needed.
CREATE DATABASE IF NOT EXISTS filesystem;
USE filesystem;

CREATE TABLE IF NOT EXISTS principal (
	id INT AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(64) NOT NULL UNIQUE,
	password VARCHAR(128) NOT NULL,
	homedir VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS webservice (
	id INT AUTO_INCREMENT PRIMARY KEY,
	uri VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS principal_webservice_map (
	p_id INT NOT NULL,
	ws_id INT NOT NULL,
	PRIMARY KEY (p_id, ws_id),
	FOREIGN KEY (p_id) REFERENCES principal (id) ON DELETE CASCADE,
	FOREIGN KEY (ws_id) REFERENCES webservice (id) ON DELETE CASCADE
);

INSERT IGNORE INTO webservice (uri) VALUES ('urn:filesystem');

-- The account FilesystemDAO connects as (USERID, PASSWD), over the socket or TCP; Debian's own
-- 'mysql'@'localhost' keeps its socket login.
CREATE USER IF NOT EXISTS 'mysql'@'localhost';
ALTER USER 'mysql'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('<db-password>') OR unix_socket;
GRANT SELECT ON filesystem.* TO 'mysql'@'localhost';
GRANT SELECT ON filesystem.* TO 'mysql'@'127.0.0.1' IDENTIFIED BY '<db-password>';
