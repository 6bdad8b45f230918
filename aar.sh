#!/bin/bash
# Maven puts no AAR on a class path: this fetches the AARs in $1 (group:artifact:version) alone, puts
# their classes into target/classes and links their resources through aapt. The app keeps its R.java.
set -e
rm -rf target/aarx target/gen
mkdir -p target/classes target/gen target/aarx
cd target
for c in $1; do IFS=: read g a v <<< $c
  [ -f aar/$a-$v.aar ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$c:aar -DoutputDirectory=aar
done
res=() pk=
for a in aar/*.aar; do
  d=aarx/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  if [ -d $d/res ]; then
    # aapt v1 reads no <id name=".."/> and knows no android:lStar (API 31)
    find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
    res+=(-S $d/res)
  fi
  pk=$pk:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen --extra-packages ${pk#:}
rm -r gen/com/renrarel
javac -d classes $(find gen -name R.java)
