-- Sample data for the JBoss stand-in (standin.JBoss); loaded after src/main/resources/powerpro-schema.sql.
-- Every password is "secret", stored as AccountUtil.createPasswordHash: SHA-256 of user name + password, in hex.
INSERT INTO base_account (id, expiring, username, pass, enabled, log_message, login_attempts) VALUES
    (1, 0, 'web', LOWER(RAWTOHEX(HASH('SHA-256', 'websecret'))), 1, NULL, NULL),
    (2, 0, 'admin', LOWER(RAWTOHEX(HASH('SHA-256', 'adminsecret'))), 1, NULL, NULL),
    (3, 0, 'ddb', LOWER(RAWTOHEX(HASH('SHA-256', 'ddbsecret'))), 1, NULL, NULL),
    (4, 0, 'anna', LOWER(RAWTOHEX(HASH('SHA-256', 'annasecret'))), 1, NULL, NULL);
INSERT INTO base_roles (id, expiring, name) VALUES (1, 0, 'user'), (2, 0, 'editor'), (3, 0, 'reports'), (4, 0, 'admin');
INSERT INTO base_groups (id, expiring) VALUES (1, 0);
-- web is in group 1: group roles user, editor, reports less reports; its own role admin, less editor
INSERT INTO base_account_groups VALUES (1, 0, 1, 0);
INSERT INTO base_group_en_role VALUES (1, 0, 1, 0), (1, 0, 2, 0), (1, 0, 3, 0);
INSERT INTO base_group_dis_role VALUES (1, 0, 3, 0);
INSERT INTO base_account_enabled_role VALUES (1, 0, 4, 0), (2, 0, 4, 0);
INSERT INTO base_account_disabled_role VALUES (1, 0, 2, 0);
INSERT INTO base_glob_account_policy (id, max_login_attempts) VALUES (0, 2);
