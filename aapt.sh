#!/bin/bash
# Called by Maven in generate-sources: unpacks the AARs that the dependency plugin copied into
# target/aar (their classes into target/classes, the test ones into target/test-classes), fetches
# the splash-screen library from npm into target/npm (the build compiles its Java sources), then
# makes R for the app, com.cyneto, each AAR and that library, and the resource apk that Robolectric
# loads.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/npm
splash=$t/npm/react-native-splash-screen
if [ ! -d $splash ]; then
  npm pack -q react-native-splash-screen@3.3.0 --pack-destination $t/npm >/dev/null
  mkdir -p $splash && tar xzf $t/npm/react-native-splash-screen-3.3.0.tgz -C $splash --strip-components 1
  # refs.xml only declares launch_screen, which the app's layout replaces as a Gradle merge would.
  rm $splash/android/src/main/res/values/refs.xml
fi
res=(-S $splash/android/src/main/res) pkgs=com.cyneto:org.devio.rn.splashscreen
for aar in $t/aar/main/*/*.aar $t/aar/test/*/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  out=$t/classes
  case $aar in $t/aar/test/*) out=$t/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
  done
  [ $out = $t/classes ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$pkgs" -F $t/resources.ap_
