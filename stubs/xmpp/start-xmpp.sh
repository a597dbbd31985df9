#!/usr/bin/env bash
# Starts a real prosody XMPP server for the tests on 127.0.0.1:5222 (domain "localhost", TLS required)
# with accounts for every user of stubs/server-data.json (name = userId) plus "notifier", and returns
# once it accepts connections. Needs prosody, openssl, python3 and a JDK; run as root.
# Env: XMPP_STATE (state dir, default /tmp/stub-xmpp), STUB_DATA (data file), JAVA_HOME (optional).
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="${STUB_DATA:-$HERE/../server-data.json}"
STATE="${XMPP_STATE:-/tmp/stub-xmpp}"

XMPP_STATE="$STATE" "$HERE/stop-xmpp.sh"
STATE="$(mkdir -p "$STATE" && cd "$STATE" && pwd)"; CFG="$STATE/prosody.cfg.lua"; CERTS="$STATE/certs"
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  echo "port 5222 is already in use by another program (a system prosody? try: service prosody stop)" >&2
  exit 1
fi
mkdir -p "$CERTS"
rm -rf "$STATE/data" && mkdir -p "$STATE/data"
chmod 700 "$STATE" "$STATE/data"

# Test CA and a server certificate for localhost, made once and reused while valid for another day.
if ! { [ -s "$CERTS/localhost-chain.crt" ] && openssl x509 -checkend 86400 -noout -in "$CERTS/localhost.crt" >/dev/null 2>&1; }; then
  (
    cd "$CERTS"
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout ca.key -out ca.crt \
      -subj "/CN=Stub XMPP Test CA" -addext "basicConstraints=critical,CA:TRUE" \
      -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -sha256 -keyout localhost.key -out localhost.csr -subj "/CN=localhost" 2>/dev/null
    printf '%s\n' "subjectAltName=DNS:localhost" "basicConstraints=CA:FALSE" \
      "keyUsage=critical,digitalSignature,keyEncipherment" "extendedKeyUsage=serverAuth" > server.ext
    openssl x509 -req -sha256 -days 825 -in localhost.csr -CA ca.crt -CAkey ca.key -CAcreateserial \
      -extfile server.ext -out localhost.crt 2>/dev/null
    cat localhost.crt ca.crt > localhost-chain.crt
    chmod 600 ca.key localhost.key
  )
fi

# Trust the CA in the JDK trust store(s) that Smack reads: <java.home>/lib/security/cacerts.
homes=()
[ -n "${JAVA_HOME:-}" ] && homes+=("$JAVA_HOME")
if command -v java >/dev/null; then
  homes+=("$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')")
fi
done_stores=" "
for jh in "${homes[@]}"; do
  store="$jh/lib/security/cacerts"; [ -e "$store" ] || store="$jh/jre/lib/security/cacerts"
  [ -e "$store" ] || continue
  real="$(readlink -f "$store")"; case "$done_stores" in *" $real "*) continue;; esac
  done_stores="$done_stores$real "
  # keytool of that JDK with -cacerts, else any keytool on its store file
  if [ -x "$jh/bin/keytool" ]; then kt=("$jh/bin/keytool" -cacerts); else kt=(keytool -keystore "$store"); fi
  "${kt[@]}" -delete -noprompt -storepass changeit -alias stub-xmpp-ca >/dev/null 2>&1 || true
  out="$("${kt[@]}" -importcert -noprompt -storepass changeit -alias stub-xmpp-ca -file "$CERTS/ca.crt" 2>&1)" \
    || { echo "$out" >&2; exit 1; }
  echo "CA imported into $store"
done
[ "$done_stores" != " " ] || { echo "no JDK trust store found (set JAVA_HOME)" >&2; exit 1; }

sed "s#@STATE@#$STATE#g" "$HERE/prosody.cfg.lua.in" > "$CFG"

# Accounts: every data-file user (userId / password) and the server's notifier.
python3 - "$DATA" > "$STATE/accounts.txt" <<'PY'
import json, sys
d = json.load(open(sys.argv[1]))
for u in d["users"]:
    print(u["userId"], u["password"])
print("notifier", d["notifierPassword"])
PY
while read -r name pw; do
  timeout 60 prosodyctl --config "$CFG" register "$name" localhost "$pw" </dev/null >/dev/null
done < "$STATE/accounts.txt"
rm -f "$STATE/accounts.txt"

# Start in the background (-F: no self-daemonizing) and wait for the client port.
setsid prosody --config "$CFG" -F </dev/null >"$STATE/prosody.out" 2>&1 &
echo $! > "$STATE/launcher.pid"
for _ in $(seq 1 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
    echo "prosody running (pid $(cat "$STATE/launcher.pid")), c2s on 127.0.0.1:5222, state in $STATE"
    exit 0
  fi
  kill -0 "$(cat "$STATE/launcher.pid")" 2>/dev/null || break
  sleep 0.5
done
echo "prosody did not start; see $STATE/prosody.out and $STATE/prosody.log" >&2
tail -n 20 "$STATE/prosody.out" "$STATE/prosody.log" "$STATE/prosody.err" 2>/dev/null >&2 || true
exit 1
