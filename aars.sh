# Puts each androidx AAR's classes, with R$id classes, beside it as <artifactId>-<version>.jar for Maven.
set -e
m=~/.m2/repository d=$(mktemp -d) dep=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
mvn -q $dep:tree -DoutputFile=$d/tree
for a in $(grep -o 'androidx[^ ]*' $d/tree | cut -d: -f1,2,4); do
  IFS=: read g n v <<< $a; p=$m/${g//.//}/$n/$v/$n-$v
  grep -q '<packaging>aar' $p.pom || continue
  (cd $d && mvn -q $dep:get -Dtransitive=false -Dartifact=$a:aar)
  unzip -qqp $p.aar R.txt >> $d/R.txt 2>/dev/null || :
  k=$(unzip -p $p.aar AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  mkdir -p $d/r/$k && echo "$p ${k//.//}" >> $d/aars
done
ids=$(awk '$2 == "id" && !seen[$3]++ {printf "public static final int %s = 0x7f000000 + %d;", $3, ++n}' $d/R.txt)
for k in $(ls $d/r); do echo "package $k; public final class R { public static final class id { $ids } }" > $d/r/$k/R.java; done
javac -d $d/c $d/r/*/R.java
while read p k; do
  unzip -qqp $p.aar classes.jar > $p.jar 2>/dev/null || rm $p.jar
  (cd $d/c && zip -q $p.jar $k/R*.class)
done < $d/aars
