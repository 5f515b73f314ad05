CREATE TABLE base_account (id INT NOT NULL, expiring INT NOT NULL, username VARCHAR(255) NOT NULL,
    pass VARCHAR(255), enabled INT NOT NULL, log_message VARCHAR(1000), login_attempts INT,
    PRIMARY KEY (id, expiring));
CREATE TABLE base_roles (id INT NOT NULL, expiring INT NOT NULL, name VARCHAR(255) NOT NULL, PRIMARY KEY (id, expiring));
CREATE TABLE base_groups (id INT NOT NULL, expiring INT NOT NULL, PRIMARY KEY (id, expiring));
CREATE TABLE base_account_enabled_role (idleftfk INT NOT NULL, expleftfk INT NOT NULL, idrightfk INT NOT NULL, exprightfk INT NOT NULL);
CREATE TABLE base_account_disabled_role (idleftfk INT NOT NULL, expleftfk INT NOT NULL, idrightfk INT NOT NULL, exprightfk INT NOT NULL);
CREATE TABLE base_account_groups (idleftfk INT NOT NULL, expleftfk INT NOT NULL, idrightfk INT NOT NULL, exprightfk INT NOT NULL);
CREATE TABLE base_group_en_role (idleftfk INT NOT NULL, expleftfk INT NOT NULL, idrightfk INT NOT NULL, exprightfk INT NOT NULL);
CREATE TABLE base_group_dis_role (idleftfk INT NOT NULL, expleftfk INT NOT NULL, idrightfk INT NOT NULL, exprightfk INT NOT NULL);
CREATE TABLE base_glob_account_policy (id INT NOT NULL PRIMARY KEY, max_login_attempts INT);
