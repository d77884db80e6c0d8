#!/bin/bash
# Unpacks each AAR and puts its classes where javac and surefire find them, then builds R and the
# resource APK with Debian's aapt from src/main/res and every AAR's resources.
# Arguments: the Maven target folder, the framework-res.apk to link against.
set -e
target=$1
framework=$2
res_args=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    # androidx.test's monitor serves the tests alone.
    dest=$target/classes
    case $(basename "$aar") in monitor*) dest=$target/aar-test-classes ;; esac
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Robolectric reads the manifest, the resource APK and the R package from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.fenvivio.a54iocar
PROPS
