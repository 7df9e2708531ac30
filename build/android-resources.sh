#!/usr/bin/env bash
# Unpacks the AARs that maven-antrun-plugin copied to <target>/aar, puts their classes into
# <target>/classes, links app and AAR res with Debian's aapt into R and <target>/resources.ap_,
# and writes the test config that tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
while IFS= read -r aar; do
  name=$(dirname "${aar#$target/aar/}" | tr / _)
  dir=$unpacked/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done < <(find "$target/aar" -name '*.aar' | sort)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
CONFIG
# Self-signed key pair for the app's host names (stubs/hosts), made once: the stand-in servers
# (stubs/host/standin/Servers.java) serve HTTPS with it and the tests trust it (pom.xml argLine).
# The store is PKCS12 (Java reads it whatever the file name says).
if [ ! -f "$target/standin.jks" ]; then
  keytool_output=$(keytool -genkeypair -keystore "$target/standin.jks" -storetype PKCS12 -storepass standin -keypass standin \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=sm.updates.example \
    -ext SAN=dns:sm.updates.example,dns:www.versions.example,dns:api.example,dns:diag.example,dns:docs.example,dns:manuals.vendor.example,dns:www.shop.example,dns:localhost,ip:127.0.0.1 \
    2>&1) || { echo "$keytool_output" >&2; exit 1; }
fi
