#!/usr/bin/env bash
# Prepares a Debian machine for SwingDemo18, as root and with no input; safe to run again.
# Installs PostgreSQL and Xvfb from Debian's packages where missing, starts the cluster, gives
# user postgres the password the program uses, creates database pippo and applies utenti.sql.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null || ! command -v xvfb-run >/dev/null || ! command -v xauth >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql xvfb xauth
fi

if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -n 1)" main
fi
read -r version cluster _ status _ < <(pg_lsclusters -h | head -n 1)
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start

pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
pg -c "ALTER USER postgres PASSWORD 'YOUR_PASSWORD'"
[ "$(pg -c "SELECT 1 FROM pg_database WHERE datname = 'pippo'")" = 1 ] || pg -c "CREATE DATABASE pippo"
pg -d pippo < utenti.sql
