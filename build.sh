#!/bin/bash
# Run by Maven: fetches Capacitor and the libraries, links all resources with aapt.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p $T/libs $T/aar $T/gen $T/classes
A=androidx
DEPS="$A.activity:activity:1.9.2 $A.annotation:annotation:1.8.1:jar $A.annotation:annotation-jvm:1.8.1:jar
$A.annotation:annotation-experimental:1.4.1 $A.appcompat:appcompat:1.7.0 $A.appcompat:appcompat-resources:1.7.0
$A.arch.core:core-common:2.2.0:jar $A.arch.core:core-runtime:2.2.0 $A.collection:collection:1.4.2:jar
$A.collection:collection-jvm:1.4.2:jar $A.concurrent:concurrent-futures:1.1.0:jar
$A.coordinatorlayout:coordinatorlayout:1.2.0 $A.core:core:1.15.0 $A.core:core-ktx:1.13.0
$A.cursoradapter:cursoradapter:1.0.0 $A.customview:customview:1.0.0 $A.drawerlayout:drawerlayout:1.0.0
$A.emoji2:emoji2:1.3.0 $A.emoji2:emoji2-views-helper:1.2.0 $A.fragment:fragment:1.8.4
$A.interpolator:interpolator:1.0.0 $A.loader:loader:1.0.0 $A.lifecycle:lifecycle-common:2.6.2:jar
$A.lifecycle:lifecycle-runtime:2.6.2 $A.lifecycle:lifecycle-livedata:2.0.0 $A.lifecycle:lifecycle-process:2.4.1
$A.lifecycle:lifecycle-livedata-core:2.6.1 $A.lifecycle:lifecycle-viewmodel:2.6.1
$A.lifecycle:lifecycle-viewmodel-savedstate:2.6.1 $A.profileinstaller:profileinstaller:1.3.1
$A.resourceinspection:resourceinspection-annotation:1.0.1:jar $A.savedstate:savedstate:1.2.1
$A.startup:startup-runtime:1.1.1 $A.tracing:tracing:1.2.0 $A.vectordrawable:vectordrawable:1.1.0
$A.vectordrawable:vectordrawable-animated:1.1.0 $A.versionedparcelable:versionedparcelable:1.1.1
$A.viewpager:viewpager:1.0.0 $A.webkit:webkit:1.12.1 org.apache.cordova:framework:10.1.1
org.jetbrains.kotlin:kotlin-stdlib:1.9.25:jar org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4:jar $A.test:monitor:1.8.0
$A.test.espresso:espresso-idling-resource:3.7.0"
if [ ! -d $T/cap ]; then
  (cd $T && npm pack -q @capacitor/android@7.6.10 && mkdir cap && tar xzf capacitor-android-7.6.10.tgz -C cap)
fi
if [ ! -e $T/libs/done ]; then
  x='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
  for d in $DEPS; do IFS=: read g a v t <<< "$d"
    D+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>$x</dependency>"
  done
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>f</groupId><artifactId>f</artifactId><version>1</version>
<dependencies>$D</dependencies></project>" > $T/fetch.xml
  mvn -q -f $T/fetch.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$T/libs
  for f in $T/libs/*.aar; do
    d=$T/aar/$(basename $f .aar); unzip -qqo $f -d $d
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
    [ -e $d/res/values/values.xml ] && sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' $d/res/values/values.xml
  done
  for f in $T/libs/*.jar $T/aar/*/classes.jar; do unzip -qqo $f -d $T/classes; done
  touch $T/libs/done
fi
C=$T/cap/package/capacitor/src/main
RES="-S src/main/res -S $C/res" PKGS=com.getcapacitor.android
for d in $T/aar/*; do
  [ -d $d/res ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --non-constant-id --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml $RES -A src/main/assets -A $C/assets --extra-packages $PKGS -J $T/gen -F $T/res.apk
rm $T/gen/in/landavo/app/R.java
