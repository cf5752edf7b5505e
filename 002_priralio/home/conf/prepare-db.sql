-- PriraLio: database and user that conf/config.xml names (run as root: mysql -uroot < prepare-db.sql).
-- The agent creates its tables (SC_TRAN, SC_LOG) itself at start (database/autoCreation=Y).
CREATE DATABASE IF NOT EXISTS priralio DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS priralio_test DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'agent'@'localhost' IDENTIFIED BY 'agent';
CREATE USER IF NOT EXISTS 'agent'@'127.0.0.1' IDENTIFIED BY 'agent';
-- priralio, priralio_test and any other priralio* database (a test run may name its own: -Dpriralio.test.db)
GRANT ALL PRIVILEGES ON `priralio%`.* TO 'agent'@'localhost', 'agent'@'127.0.0.1';
FLUSH PRIVILEGES;
