#!/usr/bin/env bash
# Stops the test prosody started by start-xmpp.sh (if running).
STATE="${XMPP_STATE:-/tmp/stub-xmpp}"
pids=()
for f in "$STATE/prosody.pid" "$STATE/launcher.pid"; do
  [ -s "$f" ] && pids+=("$(cat "$f")")
done
for p in "${pids[@]}"; do
  if kill -0 "$p" 2>/dev/null && grep -q prosody "/proc/$p/cmdline" 2>/dev/null; then kill "$p" 2>/dev/null || true; fi
done
for p in "${pids[@]}"; do
  for _ in $(seq 1 50); do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
  kill -0 "$p" 2>/dev/null && kill -9 "$p" 2>/dev/null
done
rm -f "$STATE/prosody.pid" "$STATE/launcher.pid"
exit 0
