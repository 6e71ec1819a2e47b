#!/usr/bin/env bash
# Starts S3Proxy (org.gaul:s3proxy from Maven Central) with s3proxy.properties, making the
# self-signed localhost keystore first if it is missing. Stop it with Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")"
VERSION=2.6.0
JAR=s3proxy-$VERSION-jar-with-dependencies.jar
if [ ! -f "$JAR" ]; then
  mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.gaul:s3proxy:$VERSION:jar:jar-with-dependencies -DoutputDirectory=.
fi
if [ ! -f keystore.jks ]; then
  keytool -genkeypair -keystore keystore.jks -storepass password -keyalg RSA -alias s3proxy \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 365
fi
exec java -jar "$JAR" --properties s3proxy.properties
