#!/usr/bin/env bash
# Starts Debian's redis-server on localhost:${REDIS_PORT:-6379} unless one already answers there; installs it when missing.
set -euo pipefail
port="${REDIS_PORT:-6379}"
if ! command -v redis-server > /dev/null; then
  apt-get update && apt-get install -y redis-server
fi
if redis-cli -h localhost -p "$port" ping > /dev/null 2>&1; then echo "Redis: already up on localhost:$port"; exit 0; fi
redis-server --daemonize yes --bind localhost --port "$port" --save "" --appendonly no --dir /tmp
for _ in $(seq 50); do
  if redis-cli -h localhost -p "$port" ping > /dev/null 2>&1; then echo "Redis on localhost:$port"; exit 0; fi
  sleep 0.2
done
echo "Redis did not start" >&2
exit 1
