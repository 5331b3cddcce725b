CREATE TABLE users (
  id INT NOT NULL PRIMARY KEY,
  logname VARCHAR(64) NOT NULL,
  fullname VARCHAR(128),
  email VARCHAR(128),
  notes TEXT,
  psw VARCHAR(64),
  status CHAR(1) NOT NULL DEFAULT 'E'
);
CREATE TABLE groups (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  description VARCHAR(255)
);
CREATE TABLE usersingroup (
  group_id INT NOT NULL,
  user_id INT NOT NULL
);
CREATE TABLE folderperms (
  path VARCHAR(255) NOT NULL,
  foldername VARCHAR(255) NOT NULL,
  group_id INT NOT NULL,
  plevel INT NOT NULL
);
CREATE TABLE counters (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  iValue INT NOT NULL
);
