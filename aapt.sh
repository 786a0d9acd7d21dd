#!/usr/bin/env bash
# Unpacks the aar libraries, makes R.java for the app and each library with aapt, and writes BuildConfig.java.
# Usage (from Maven's generate-sources): bash aapt.sh FLAVOR
set -eu
cd "$(dirname "$0")"
out=target/generated-sources/r
mkdir -p target/classes "$out/org/zalrarex/eralive"
res=() packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$out" -F target/resources.ap_
cat > "$out/org/zalrarex/eralive/BuildConfig.java" <<JAVA
package org.zalrarex.eralive;

public final class BuildConfig {
    public static final String FLAVOR = "$1";
}
JAVA
