#!/usr/bin/env bash
# Makes the test TLS set for the local MQTT broker (mosquitto): a CA, the broker's certificate for 127.0.0.1/localhost,
# and the app's client key store src/main/res/raw/key_store_bks (BKS, password KEYSTORE_PASSWORD, client key signed by the CA).
# Valid 2025-01-01 .. 2045-12-31. Run from the repo root; needs openssl, keytool and bcprov-jdk18on in ~/.m2.
set -euo pipefail
cd "$(dirname "$0")"; t=$(mktemp -d); trap 'rm -rf "$t"' EXIT
bc=$(ls ~/.m2/repository/org/bouncycastle/bcprov-jdk18on/*/bcprov-jdk18on-*.jar | tail -1)
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$t/ca.key" -out ca.pem -subj "/CN=Privora test CA" -days 7300 \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign
touch "$t/index"; echo 1000 > "$t/serial"
cat > "$t/ca.cnf" <<CNF
[ca]
default_ca=d
[d]
database=$t/index
serial=$t/serial
new_certs_dir=$t
default_md=sha256
policy=p
copy_extensions=none
[p]
commonName=supplied
[server]
subjectAltName=IP:127.0.0.1,DNS:localhost
extendedKeyUsage=serverAuth
[client]
extendedKeyUsage=clientAuth
CNF
sign() { openssl req -new -newkey rsa:2048 -nodes -keyout "$2" -out "$t/$1.csr" -subj "/CN=$3"
  openssl ca -batch -notext -config "$t/ca.cnf" -cert ca.pem -keyfile "$t/ca.key" -extensions "$1" \
    -startdate 20250101000000Z -enddate 20451231000000Z -in "$t/$1.csr" -out "$4"; }
sign server server.key localhost server.pem
sign client "$t/client.key" privora-android "$t/client.pem"
openssl pkcs12 -export -inkey "$t/client.key" -in "$t/client.pem" -certfile ca.pem -name client -passout pass:KEYSTORE_PASSWORD -out "$t/client.p12"
rm -f ../../src/main/res/raw/key_store_bks; mkdir -p ../../src/main/res/raw
keytool -importkeystore -noprompt -srckeystore "$t/client.p12" -srcstoretype PKCS12 -srcstorepass KEYSTORE_PASSWORD \
  -destkeystore ../../src/main/res/raw/key_store_bks -deststoretype BKS -deststorepass KEYSTORE_PASSWORD -destkeypass KEYSTORE_PASSWORD \
  -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$bc"
