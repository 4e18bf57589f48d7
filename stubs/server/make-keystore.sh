#!/bin/sh
# Local stand-in server for the app's web services: makes its TLS key store for every host of stubs/hosts.
# Usage: make-keystore.sh [out-file] [password]   (defaults: target/standin.jks, standin)
set -e
cd "$(dirname "$0")/../.."
OUT=${1:-target/standin.jks}
PW=${2:-standin}
SAN=$(awk '$1 !~ /^#/ && NF > 1 && $2 != "localhost" {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
mkdir -p "$(dirname "$OUT")"
rm -f "$OUT"
keytool -genkeypair -keyalg RSA -keysize 2048 -alias standin -dname CN=standin -ext "SAN=$SAN" -validity 3650 \
  -keystore "$OUT" -storepass "$PW" -keypass "$PW"
