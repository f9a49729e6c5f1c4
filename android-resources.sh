#!/usr/bin/env bash
# Run by Maven: fetches the AARs alone (their POMs name AARs as jars), puts their classes into
# target/classes and links all resources with aapt2 into target/resources.ap_ and the R classes of
# Capacitor and the AARs, against Android 14's framework (androidx core needs android:attr/lStar).
set -euo pipefail
copy="mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -DoutputDirectory=target/aar"
for artifact in androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0 \
    androidx.core:core:1.15.0 androidx.activity:activity:1.9.2 androidx.fragment:fragment:1.8.4 \
    androidx.coordinatorlayout:coordinatorlayout:1.2.0 androidx.webkit:webkit:1.12.1 \
    org.apache.cordova:framework:10.1.1 androidx.lifecycle:lifecycle-runtime:2.6.1 \
    androidx.lifecycle:lifecycle-viewmodel:2.6.1 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1 \
    androidx.savedstate:savedstate:1.2.1 androidx.vectordrawable:vectordrawable:1.1.0 \
    androidx.drawerlayout:drawerlayout:1.0.0 androidx.arch.core:core-runtime:2.2.0 androidx.test:monitor:1.8.0; do
    IFS=: read -r group id version <<< "$artifact"
    [ -f target/aar/$id-$version.aar ] || $copy -Dartifact=$artifact:aar
done
android=target/aar/android-all-14-robolectric-10818077.jar
[ -f $android ] || $copy -Dartifact=org.robolectric:android-all:14-robolectric-10818077
capacitor=node_modules/@capacitor/android/capacitor/src/main
r=target/generated-sources/r
rm -rf target/res $r
mkdir -p target/res $r
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=target/res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    [ ! -d "$dir/res" ] || aapt2 compile --dir "$dir/res" -o "$dir.zip"
done
aapt2 compile --dir $capacitor/res -o target/res/capacitor.zip
aapt2 compile --dir src/main/res -o target/app.zip
aapt2 link -o target/resources.ap_ -I $android --manifest src/main/AndroidManifest.xml -A $capacitor/assets \
    --auto-add-overlay $(printf -- '-R %s ' target/res/*.zip) -R target/app.zip --java $r --extra-packages $packages
rm $r/ru/zennetra/game/R.java
