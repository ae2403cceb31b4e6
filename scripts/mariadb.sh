#!/usr/bin/env bash
# Installs Debian's MariaDB server when it is absent, starts it in the background and creates the
# databases and the password user that the tests and the example connect to. Safe to run again.
set -euo pipefail

DB_USER="${VAULT_DB_USER:-vault}"
DB_PASSWORD="${VAULT_DB_PASSWORD:-vault}"

if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    # No systemd here: start the daemon directly and wait until it answers.
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    nohup mariadbd-safe >/tmp/mariadb-start.log 2>&1 </dev/null &
    for _ in $(seq 1 60); do
        mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb-admin ping --silent >/dev/null

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS vault_test;
CREATE DATABASE IF NOT EXISTS vault_test_main;
CREATE DATABASE IF NOT EXISTS vault_example;
CREATE DATABASE IF NOT EXISTS vault_example_main;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON \`vault\_%\`.* TO '${DB_USER}'@'localhost';
SQL
echo "MariaDB is up; databases vault_test, vault_test_main, vault_example, vault_example_main for user ${DB_USER}"
