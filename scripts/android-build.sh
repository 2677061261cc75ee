#!/usr/bin/env bash
# The Android part of the Maven build (called by pom.xml in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the class paths,
# runs Debian's aapt over the app's res and every AAR's res (R.java for the app and each library package, and
# the resource APK), and writes the config that Robolectric reads from the test class path.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
classes=$target/classes
test_classes=$target/test-classes
mkdir -p "$classes" "$test_classes" "$target/generated-sources/r"

# unpack AAR $1 into $2
unpack() {
  local aar=$1 dir=$2
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
}

# classes of AAR dir $1 into class folder $2
add_classes() {
  local dir=$1 out=$2 jar
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out"; fi
  done
  rm -f "$out/META-INF/MANIFEST.MF"
}

res_args=()
packages=()
for aar in "$aars"/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/x/$name
  if [ ! -f "$dir/.done" ]; then
    unpack "$aar" "$dir"
    if [ -d "$dir/res" ]; then
      # Debian's aapt (API 29) does not read some newer forms
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      if [ -f "$dir/R.txt" ] && grep -q '^int id ' "$dir/R.txt"; then
        mkdir -p "$dir/res/values"
        { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
          # ids that R.txt lists and the AAR's values do not declare
          { grep -rhoE '<item [^>]*type="id"[^>]*>' "$dir/res" || true; } | sed -E 's/.*name="([^"]+)".*/\1/' | sort -u > "$dir/ids.declared"
          awk '$1=="int" && $2=="id" {print $3}' "$dir/R.txt" | sort -u | comm -23 - "$dir/ids.declared" \
            | awk '{print "  <item type=\"id\" name=\"" $1 "\"/>"}'
          echo '</resources>'; } > "$dir/res/values/aar-ids.xml"
      fi
    fi
    add_classes "$dir" "$classes"
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# AARs needed by the tests alone
for aar in "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$aars/main/$name.aar" ] && continue
  dir=$aars/t/$name
  if [ ! -f "$dir/.done" ]; then
    unpack "$aar" "$dir"
    add_classes "$dir" "$test_classes"
    rm -f "$test_classes"/META-INF/*.kotlin_module
    touch "$dir/.done"
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

# the app's Manifest class is checked in (src/main/java)
rm -f "$target/generated-sources/r/co/evbedex/alaska/Manifest.java"

mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=co.evbedex.alaska
EOF
