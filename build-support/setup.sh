#!/bin/sh
# Machine setup for the build: Debian's aapt and framework-res (R and resources), and Maven, when missing.
set -e
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v mvn >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends aapt android-framework-res maven
fi
