#!/usr/bin/env bash
# The Blob service stand-in: Azurite (npm registry, pinned in package.json / package-lock.json).
# Installs it on first use, starts its Blob service on 127.0.0.1 in memory with the project's own account, stops it again.
#   azurite.sh start | stop | run CMD...   (run: start, run CMD, stop; exits with CMD's status)
# AZURITE_PORT (default 10000) and AZURITE_ACCOUNTS (name:key, default the account of conf/as_azu.properties) may be set.
set -u
here=$(cd "$(dirname "$0")" && pwd)
port=${AZURITE_PORT:-10000}
pidfile="$here/.data/azurite.pid"
prop() { sed -n "s/^$1=//p" "$here/conf/as_azu.properties"; }
export AZURITE_ACCOUNTS=${AZURITE_ACCOUNTS:-"$(prop azu.accessId):$(prop azu.secretKey)"}

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }

start() {
    if [ ! -x "$here/node_modules/.bin/azurite-blob" ]; then
        (cd "$here" && npm ci --no-audit --no-fund --loglevel=error) || return 1
    fi
    mkdir -p "$here/.data"
    if listening; then echo "azurite: port $port already in use" >&2; return 1; fi
    (cd "$here/.data" && exec "$here/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort "$port" \
        --inMemoryPersistence --disableTelemetry --skipApiVersionCheck --silent) > "$here/.data/azurite.log" 2>&1 &
    echo $! > "$pidfile"
    for _ in $(seq 1 100); do
        listening && { echo "azurite: Blob service on 127.0.0.1:$port" >&2; return 0; }
        kill -0 "$(cat "$pidfile")" 2>/dev/null || break
        sleep 0.2
    done
    echo "azurite: did not start" >&2; cat "$here/.data/azurite.log" >&2; return 1
}

stop() {
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null
    rm -f "$pidfile"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run) shift; start || exit 1; trap stop EXIT; "$@" ;;
    *) echo "usage: $0 start|stop|run CMD..." >&2; exit 2 ;;
esac
