#!/bin/bash
# Run by Maven before compiling (pom.xml). Fetches Capacitor from npm and the AndroidX and Cordova
# libraries from Maven Central, puts their classes into target/classes, builds with aapt the
# resource apk and the libraries' R classes, writes Robolectric's test config, and makes the
# release-server stand-in's certificate with the trust store and hosts file that point the tests at it.
set -e
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm install --no-package-lock --no-audit --no-fund
mkdir -p $T/aar $T/classes $T/r $T/test-classes/com/android/tools
if [ ! -f $T/aar/done ]; then
  { echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>x</groupId><artifactId>aar</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done <<LIST
androidx.activity:activity:1.8.1:aar
androidx.annotation:annotation-experimental:1.4.1:aar
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.appcompat:appcompat:1.7.0:aar
androidx.appcompat:appcompat-resources:1.7.0:aar
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0:aar
androidx.collection:collection:1.1.0:jar
androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.13.1:aar
androidx.cursoradapter:cursoradapter:1.0.0:aar
androidx.customview:customview:1.0.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar
androidx.emoji2:emoji2:1.3.0:aar
androidx.emoji2:emoji2-views-helper:1.2.0:aar
androidx.fragment:fragment:1.8.4:aar
androidx.interpolator:interpolator:1.0.0:aar
androidx.lifecycle:lifecycle-common:2.6.2:jar
androidx.lifecycle:lifecycle-livedata:2.0.0:aar
androidx.lifecycle:lifecycle-livedata-core:2.6.1:aar
androidx.lifecycle:lifecycle-process:2.4.1:aar
androidx.lifecycle:lifecycle-runtime:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar
androidx.loader:loader:1.0.0:aar
androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.savedstate:savedstate:1.2.1:aar
androidx.startup:startup-runtime:1.1.1:aar
androidx.tracing:tracing:1.0.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar
androidx.vectordrawable:vectordrawable-animated:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar
androidx.viewpager:viewpager:1.0.0:aar
androidx.webkit:webkit:1.12.1:aar
androidx.test:monitor:1.8.0:aar
com.google.guava:listenablefuture:1.0:jar
org.apache.cordova:framework:10.1.1:aar
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4:jar
LIST
    echo '</dependencies></project>'; } > $T/aar/pom.xml
  mvn -q -B -f $T/aar/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$T/aar
  cd $T/aar
  for f in *.aar; do
    unzip -q -o -d ${f%.aar} $f
    unzip -q -o -d $T/classes ${f%.aar}/classes.jar
  done
  for f in *.jar; do unzip -q -o -d $T/classes $f -x 'META-INF/*'; done
  # aapt v1 against the API 29 framework knows no android:lStar and no <id name="..."/>.
  sed -i '/android:lStar/d' core-*/res/values/values.xml
  sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' */res/values/values.xml
  cd - >/dev/null
  touch $T/aar/done
fi
PACKAGES=com.getcapacitor.android
for m in $T/aar/*/AndroidManifest.xml; do
  [ -d ${m%/*}/res ] && PACKAGES=$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $m | head -1)
done
rm -rf $T/r/*
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $CAP/res \
  $(for d in $T/aar/*/res; do echo "-S $d"; done) -F $T/app.ap_ -J $T/r --extra-packages $PACKAGES
# The app's own R is the committed src/main/java/net/welsalia/app/R.java.
rm $T/r/net/welsalia/app/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$PWD/$CAP/assets
android_custom_package=net.welsalia.app
PROPS
echo '127.0.0.1 release-server.example localhost' > $T/hosts
if [ ! -f $T/trust.p12 ]; then
  keytool -genkeypair -keystore $T/release.p12 -storepass changeit -alias release -keyalg RSA \
    -dname CN=release-server.example -ext san=dns:release-server.example -validity 3650
  keytool -exportcert -keystore $T/release.p12 -storepass changeit -alias release -file $T/release.crt
  keytool -importcert -noprompt -keystore $T/trust.p12 -storepass changeit -alias release -file $T/release.crt
fi
