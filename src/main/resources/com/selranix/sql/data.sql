INSERT INTO users (id, logname, fullname, email, notes, psw, status) VALUES (0, 'admin', 'Administrator', 'admin@localhost', '', '1b23d5c312353dd288605d39ea5b389d', 'E');
