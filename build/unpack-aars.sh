#!/usr/bin/env bash
# Unpacks the androidx AARs that pom.xml copied to target/aar: their classes into target/classes,
# their res beside them with the two fixes that Debian's aapt 10 needs. Then aapt makes
# target/resources.ap_ and the libraries' R.java files in target/r; the app's R is src/main/java's.
# Debian's aapt, android-framework-res and unzip are installed first where missing (as root).
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $framework ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I $framework -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J $t/r -F $t/resources.ap_
rm $t/r/net/draronia/wonderlondon/personal/R.java
