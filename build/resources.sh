#!/usr/bin/env bash
# Does what Android's build tools would, for a Maven build run under Robolectric (called by pom.xml
# in generate-sources, after target/aars.txt lists the AARs):
# - puts each AAR's classes (classes.jar, libs/*.jar) into target/classes, on the class path;
# - has Debian's aapt make R.java, for the app and for every library whose classes use R, and the
#   resources .ap_ from src/main/res and the AARs' res;
# - writes the test config from which Robolectric reads the manifest and the .ap_.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
gen=$t/generated-sources/r
stamp=$t/resources.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$t/aars.txt" -newer "$stamp" 2>/dev/null)" ]; then
    exit 0
fi
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for aar in $(tr ':' '\n' < "$t/aars.txt"); do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # some classes.jar are empty, and unzip then exits non-zero
        [ -f "$jar" ] && { unzip -qqo "$jar" -d "$t/classes" -x "META-INF/*" 2>/dev/null || true; }
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -qa "${package//.//}/R\\$"; then
        packages+=("$package")
    fi
    # the support libraries' res clash with AndroidX's; their R comes out right from AndroidX's res
    case "$aar" in */com/android/support/*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt 1 takes no <id name="x"/> shorthand
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$gen" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
EOF
touch "$stamp"
