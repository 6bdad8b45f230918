#!/bin/bash
# Maven puts no AAR on a class path, and the AARs' POMs name their AAR dependencies as jars. This
# fetches the AARs named in $1 (group:artifact:version) alone into target/aar, puts their classes into
# target/classes, and links their resources with the app's through Debian's aapt into
# target/resources.ap_, compiling each library's R class. The app keeps its own R.java.
set -e
rm -rf target/aarx target/gen
mkdir -p target/classes target/gen target/aarx
cd target
items=$(for c in $1; do IFS=: read g a v <<< $c
  echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"; done)
echo "<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration>
<outputDirectory>aar</outputDirectory><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>" > aar.xml
mvn -B -q -f aar.xml dependency:copy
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
javac -nowarn -d classes $(find gen -name R.java)
