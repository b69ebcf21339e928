#!/usr/bin/env bash
# The README's start command: runs the app under Robolectric as Android would (AppStart) and
# prints what it shows.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare-android.sh
export JAVA_HOME=${JAVA_HOME_21_PLUS:-$(ls -d /usr/lib/jvm/temurin-2[1-9]* /usr/lib/jvm/temurin-[3-9][0-9]* 2>/dev/null | head -n 1)}
mvn -B -q -Dstyle.color=never test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
