#!/usr/bin/env bash
# Stand-in for the game's backend server: makes its self-signed TLS certificate (tests and the start command).
# Creates, if absent, under the project root: target/standin/server.p12 (key and certificate for
# api.backend.example and api.levels.example) and target/standin/trust.p12 (that certificate, trusted).
# Both are PKCS12 with the password "standin".
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=target/standin
[ -f "$dir/server.p12" ] && [ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.cer"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.backend.example" -ext "SAN=dns:api.backend.example,dns:api.levels.example" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass standin -keypass standin
keytool -exportcert -alias standin -storetype PKCS12 -keystore "$dir/server.p12" -storepass standin -file "$dir/server.cer"
keytool -importcert -noprompt -alias standin -file "$dir/server.cer" \
  -storetype PKCS12 -keystore "$dir/trust.p12" -storepass standin
rm -f "$dir/server.cer"
