#!/bin/sh
# Android resource step of the Maven build (exec-maven-plugin, generate-sources).
# The dependency plugin has copied every AAR, transitive ones too, to
# target/aar/main/*.aar (compile scope) and target/aar/test/*.aar (test scope).
# This script
#  1. unpacks each AAR and puts its classes.jar and libs/*.jar on the class path
#     by unpacking them into target/classes (main) or target/test-classes (test);
#  2. merges the AARs' <application> children and <uses-permission> elements into
#     target/AndroidManifest.xml (${applicationId} filled in);
#  3. runs aapt over src/main/res plus every AAR's res (app first, then the
#     libraries, AndroidX ones last), writing R.java for the app and for every
#     AAR's package to target/generated-sources/r and the resources to
#     target/resources.ap_;
#  4. writes com/android/tools/test_config.properties for Robolectric.
# Needs: aapt and framework-res.apk (apt-get install -y aapt android-framework-res),
# a JDK (java; jar when there is no unzip).
set -eu
T=${1:-target}
HERE=$(cd "$(dirname "$0")" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "aar.sh: needs aapt and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2; exit 1; }

if command -v unzip >/dev/null; then
  extract() { unzip -qo "$1" -d "$2" || [ $? -eq 1 ]; } # 1 = warning, e.g. an empty classes.jar
else
  extract() { mkdir -p "$2"; src=$(cd "$(dirname "$1")" && pwd)/${1##*/}; (cd "$2" && "${JAVA%java}jar" xf "$src"); }
fi
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
APP_PKG=$(package_of $MANIFEST)

# Prints a library manifest's <uses-permission> elements (as "P ...") and the
# children of its <application> (as "A ...").
manifest_parts() {
  sed -e "s/\${applicationId}/$APP_PKG/g" -e 's/ tools:[A-Za-z]*="[^"]*"//g' "$1" | awk '
    s == 0 && /<uses-permission/ { perm = 1 }
    perm { print "P " $0; if (index($0, "/>")) perm = 0; next }
    s == 0 { i = index($0, "<application"); if (!i) next; s = 1; $0 = substr($0, i + 12) }
    s == 1 { j = index($0, ">"); if (!j) next
             if (substr($0, j - 1, 1) == "/") { s = 3; next }
             s = 2; $0 = substr($0, j + 1) }
    s == 2 { k = index($0, "</application>")
             if (k) { print "A " substr($0, 1, k - 1); s = 3 } else print "A " $0 }'
}

RES=""      # -S options, highest priority first
BASE_FIRST="" # the same res dirs, in the order aapt reads them
PKGS=""
SUMS=""
mkdir -p "$T/aar"
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for pass in other androidx; do
    for aar in "$T"/aar/$scope/*.aar; do
      [ -f "$aar" ] || continue
      case ${aar##*/} in androidx.*) [ $pass = androidx ] ;; *) [ $pass = other ] ;; esac || continue
      dir=${aar%.aar}
      rm -rf "$dir"; extract "$aar" "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && extract "$jar" "$out"
      done
      if [ -d "$dir/res" ]; then # a res tree identical to one already taken adds nothing
        sum=$(cd "$dir/res" && find . -type f -exec md5sum {} + | LC_ALL=C sort | md5sum)
        case $SUMS in *"${sum%% *}"*) ;; *)
          SUMS="$SUMS ${sum%% *}"; RES="$RES -S $dir/res"; BASE_FIRST="$dir/res $BASE_FIRST" ;;
        esac
      fi
      PKGS="$PKGS:$(package_of "$dir/AndroidManifest.xml")"
      manifest_parts "$dir/AndroidManifest.xml"
    done
  done
done >"$T/aar/manifest-parts"

awk -v parts="$T/aar/manifest-parts" '
  /<application/ && !p { while ((getline l < parts) > 0) if (l ~ /^P /) print substr(l, 3); close(parts); p = 1 }
  /<\/application>/ && !a { while ((getline l < parts) > 0) if (l ~ /^A .*[^ \t]/) print substr(l, 3); a = 1 }
  { print }' $MANIFEST >"$T/AndroidManifest.xml"

aapt dump resources "$FRAMEWORK" | sed -n 's/.* android:attr\/\([^:]*\):.*/\1/p' >"$T/aar/framework-attrs"
# shellcheck disable=SC2086
[ -z "$BASE_FIRST" ] || "$JAVA" "$HERE/ValuesFix.java" "$T/aar/framework-attrs" $BASE_FIRST

echo "$RES" >"$T/aar/res-options" # for a resource-only re-check
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-crunch -M "$T/AndroidManifest.xml" \
  -S src/main/res $RES $ASSETS -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" ${PKGS:+--extra-packages "${PKGS#:}"} -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat >"$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(cd "$T" && pwd)/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=$APP_PKG
PROPS
