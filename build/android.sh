#!/usr/bin/env bash
# Builds what Maven cannot, before javac runs (pom.xml calls it in generate-sources):
# unpacks the AARs onto the class paths, makes R and the resource package (.ap_) with Debian's
# aapt, writes Robolectric's test_config.properties, and compiles the Kotlin sources with
# kotlinc 1.7.22 and its kotlin-android-extensions plugin (kotlinx.android.synthetic).
# Arguments: framework-res.apk, the app's compile class path (jars).
set -euo pipefail
framework=$1
classpath=$2
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
res=()
pkgs=()
rm -rf "$t/aar/x"
for kind in main test; do
    out=$t/classes
    [ "$kind" = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t/aar/$kind"/*.aar; do
        d=$t/aar/x/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        if [ "$kind" = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
        fi
    done
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralvelor.vizncompanionapp
PROPS

# kotlinc leaves its own -d folder off -classpath, hence a separate folder copied over afterwards
rm -rf "$t/kotlin-classes"
java -cp "$(printf '%s:' "$t"/kotlinc/*.jar)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 17 -nowarn \
    -classpath "$t/classes:$classpath" \
    -Xnullability-annotations=@android.annotation:ignore -Xskip-metadata-version-check \
    -Xplugin="$(ls "$t"/kotlinc/kotlin-android-extensions-*.jar)" \
    -P plugin:org.jetbrains.kotlin.android:package=com.ralvelor.vizncompanionapp \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$base/src/main/res" \
    -d "$t/kotlin-classes" src/main/java stubs "$t/generated-sources/r"
cp -r "$t/kotlin-classes/." "$t/classes/"
