#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin would: puts the classes of the AARs that
# pom.xml resolves into one jar, packages the app's resources with theirs through Debian's aapt
# (R classes for the library packages, resources.ap_ for Robolectric), fetches the Compose compiler
# plugin, and writes Robolectric's test_config.properties. Everything goes to .android-build/.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
out=$root/.android-build
framework=/usr/share/android-framework-res/framework-res.apk
kotlin_version=$(sed -n 's:.*<kotlin.version>\(.*\)</kotlin.version>.*:\1:p' pom.xml)

rm -rf "$out"
mkdir -p "$out/aar" "$out/classes" "$out/res" "$out/gen" "$out/test-config/com/android/tools"

mvn -q -B -Dstyle.color=never -Dprepare dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$out/aars"
mvn -q -B -Dstyle.color=never -Dprepare dependency:copy \
  -Dartifact="org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:$kotlin_version" \
  -DoutputDirectory="$out" -Dmdep.stripVersion=true

packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 (Android 10) can't read what newer platforms added: drop -v31+ folders but the
    # layouts (Glance inflates its -v31/-v33 layouts on SDK 35), clipToOutline and lStar, and
    # write <id name="X"/> in its older form.
    res=$out/res/$name
    cp -r "$dir/res" "$res"
    find "$res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?' ! -name 'layout-*' -exec rm -rf {} +
    find "$res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#[[:space:]]android:(lStar|clipToOutline)="[^"]*"##g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$out"/classes/META-INF/*.SF "$out"/classes/META-INF/*.RSA "$out"/classes/META-INF/*.DSA
(cd "$out/classes" && jar cf "$out/aar-classes.jar" .)

# The app's resources keep the ids of the committed R.java.
cp -r src/main/res "$out/app-res"
python3 scripts/public_ids.py src/main/java/com/dorvevan/wiseweather/R.java src/main/res "$out/app-res/values/public.xml"
res_args=(-S "$out/app-res")
for res in "$out"/res/*; do res_args+=(-S "$res"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" \
  -J "$out/gen" -F "$out/resources.ap_" >"$out/aapt.log"
# The committed R classes keep their ids (res/values/public.xml pins them): compile those instead.
rm -f "$out/gen/com/dorvevan/wiseweather/R.java" "$out/gen/androidx/recyclerview/R.java"

# The push service's base class, io.invertase's ReactNativeFirebaseMessagingService, is served as
# source by npm (@react-native-firebase/messaging and the app package it uses): build the files it
# needs with the app, and the BuildConfig their Gradle script writes when there is no firebase.json.
rnfb=21.6.1
mkdir -p "$out/npm"
(cd "$out/npm" && npm pack --silent "@react-native-firebase/app@$rnfb" "@react-native-firebase/messaging@$rnfb" >/dev/null &&
  for tgz in *.tgz; do mkdir -p "${tgz%.tgz}" && tar -xzf "$tgz" -C "${tgz%.tgz}"; done)
messaging=$out/npm/react-native-firebase-messaging-$rnfb/package/android/src/main/java/io/invertase/firebase
app=$out/npm/react-native-firebase-app-$rnfb/package/android/src/reactnative/java/io/invertase/firebase
gen=$out/gen/io/invertase/firebase
mkdir -p "$gen/messaging" "$gen/common" "$gen/interfaces"
cp "$messaging"/messaging/ReactNativeFirebaseMessaging{Service,Serializer}.java "$gen/messaging/"
cp "$app"/common/{ReactNativeFirebaseEventEmitter,ReactNativeFirebaseEvent,SharedUtils,ReactNativeFirebaseJSON}.java "$gen/common/"
cp "$app"/interfaces/NativeEvent.java "$gen/interfaces/"
printf 'package io.invertase.firebase;\n\npublic final class BuildConfig {\n  public static final String FIREBASE_JSON_RAW = "{}";\n}\n' >"$gen/BuildConfig.java"

mkdir -p "$out/assets"
cat >"$out/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=com.dorvevan.wiseweather
EOF
