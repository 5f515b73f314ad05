-- Sample data for the JBoss stand-in (standin.JBoss); loaded after src/main/resources/powerpro-schema.sql.
-- Every password is "secret", stored as AccountUtil.createPasswordHash: PBKDF2 salted with the user name's SHA-256, in hex.
INSERT INTO base_account (id, expiring, username, pass, enabled, log_message, login_attempts) VALUES
    (1, 0, 'web', '797e7c36b56fcfca0d03293a11653d082c72044bbc28270c73fcca5248f434c8', 1, NULL, NULL),
    (2, 0, 'admin', '0dfccd0d4fe17ab8b759d9ef6bc534790606978ac045c79783eee9c9d3b92cc6', 1, NULL, NULL),
    (3, 0, 'ddb', '1b9715daa8b639dfef001094cdf4d1f02555e94dabc9aab083a042501f4a7d8d', 1, NULL, NULL),
    (4, 0, 'anna', '7db1bc819ad80140110c91dbf8010414a7ef15cd4ba311eeb6b5c7d3e4243467', 1, NULL, NULL);
INSERT INTO base_roles (id, expiring, name) VALUES (1, 0, 'user'), (2, 0, 'editor'), (3, 0, 'reports'), (4, 0, 'admin');
INSERT INTO base_groups (id, expiring) VALUES (1, 0);
-- web is in group 1: group roles user, editor, reports less reports; its own role admin, less editor
INSERT INTO base_account_groups VALUES (1, 0, 1, 0);
INSERT INTO base_group_en_role VALUES (1, 0, 1, 0), (1, 0, 2, 0), (1, 0, 3, 0);
INSERT INTO base_group_dis_role VALUES (1, 0, 3, 0);
INSERT INTO base_account_enabled_role VALUES (1, 0, 4, 0), (2, 0, 4, 0);
INSERT INTO base_account_disabled_role VALUES (1, 0, 2, 0);
INSERT INTO base_glob_account_policy (id, max_login_attempts) VALUES (0, 2);
