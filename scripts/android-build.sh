#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml.
#   main: fetch Capacitor's Android library from npm, unpack the AARs that Maven copied to
#         target/aars (classes into target/classes, res for aapt), link all res with aapt into
#         target/app.ap_ and generate the libraries' R classes.
#   test: link again with src/test/assets into target/test.ap_ and point Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main

link() { # $1: output .ap_, then extra aapt arguments
    local out=$1; shift
    local res=(-S src/main/res -S "$CAP/res")
    for d in "$T"/aars/*/; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
        "${res[@]}" -A "$CAP/assets" -F "$out" "$@"
}

if [ "${1:-main}" = main ]; then
    [ -d "$CAP" ] || npm install --no-audit --no-fund
    mkdir -p "$T/classes"
    pkgs=()
    for aar in "$T"/aars/*.aar; do
        d=${aar%.aar}
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
        [ -d "$d/res" ] || continue
        # aapt 1 reads resources up to the API of framework-res.apk: drop newer qualifiers and
        # rewrite the AAPT2-only forms.
        rm -rf "$d"/res/*-v3?
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
    gen="$T/generated-sources/aapt"
    rm -rf "$gen" && mkdir -p "$gen"
    link "$T/app.ap_" -J "$gen" --extra-packages "com.getcapacitor.android$(printf ':%s' "${pkgs[@]}")"
    # The committed src/main/java/com/melvatec/app/R.java is the app's R class.
    rm -f "$gen/com/melvatec/app/R.java"
else
    link "$T/test.ap_" -A src/test/assets
    cfg="$T/test-classes/com/android/tools"
    mkdir -p "$cfg"
    cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/test/assets
android_resource_apk=$PWD/$T/test.ap_
android_custom_package=com.melvatec.app
CFG
fi
