#!/usr/bin/env bash
# Makes the servers the tests and the example need ready on this machine (localhost only):
# installs MariaDB and Redis with apt-get when missing, starts them when not running,
# and creates the example database, its user and its schema.
set -euo pipefail
cd "$(dirname "$0")/.."

REDIS_PORT=6380
REDIS_PASSWORD=yyredis

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client redis-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
	for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

if ! redis-cli -p "$REDIS_PORT" -a "$REDIS_PASSWORD" --no-auth-warning ping >/dev/null 2>&1; then
	redis-server --bind 127.0.0.1 --port "$REDIS_PORT" --requirepass "$REDIS_PASSWORD" --daemonize yes --save '' --appendonly no
	for i in $(seq 1 30); do redis-cli -p "$REDIS_PORT" -a "$REDIS_PASSWORD" --no-auth-warning ping >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS yy_example DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'yy'@'localhost' IDENTIFIED BY 'yy123';
GRANT ALL PRIVILEGES ON yy_example.* TO 'yy'@'localhost';
FLUSH PRIVILEGES;
SQL
mariadb yy_example < example/sql/schema.sql
echo "MariaDB and Redis (port $REDIS_PORT) are ready"
