#!/usr/bin/env bash
# Builds the app and runs its Robolectric tests (the README's test command).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare-android.sh
# Robolectric at sdk 35 needs Java 21 or newer: take the Temurin JDK under /usr/lib/jvm.
export JAVA_HOME=${JAVA_HOME_21_PLUS:-$(ls -d /usr/lib/jvm/temurin-2[1-9]* /usr/lib/jvm/temurin-[3-9][0-9]* 2>/dev/null | head -n 1)}
mvn -B -Dstyle.color=never test "$@"
