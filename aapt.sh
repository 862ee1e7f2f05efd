#!/bin/sh
# Compiles src/main/res, with the resources of every AAR unpacked in target/aar, into
# target/resources.ap_ and the R classes of the app and of each library package.
set -e
cd "$(dirname "$0")"
res=""
packages=""
for manifest in $(find target/aar -name AndroidManifest.xml | sort); do
    dir=$(dirname "$manifest")
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "${packages#:}" -J target/generated-sources/r -F target/resources.ap_
