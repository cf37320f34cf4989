#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that Maven copied out, puts their
# classes on the class paths and has aapt build R and the resource table that Robolectric loads.
# Arguments: target folder, AAR folder, test AAR folder, R source folder, framework-res.apk.
set -euo pipefail
target=$1 aars=$2 test_aars=$3 r_dir=$4 framework=$5
mkdir -p "$target/classes" "$target/test-classes" "$r_dir"

unpack() { # AAR, class folder
  rm -rf "${1%.aar}"
  unzip -qo "$1" -d "${1%.aar}"
  if [ -f "${1%.aar}/classes.jar" ]; then unzip -qo "${1%.aar}/classes.jar" -d "$2" -x 'META-INF/*'; fi
}

for aar in "$test_aars"/*.aar; do unpack "$aar" "$target/test-classes"; done
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  unpack "$aar" "$target/classes"
  dir=${aar%.aar}
  if [ -d "$dir/res" ]; then
    # aapt 1 can't read <id name="x"/>.
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
    fi
    res_args+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.recyclerview's R is the project's own source.
  if [ "$package" != androidx.recyclerview ]; then packages+=("$package"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$r_dir" -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
