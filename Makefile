# Builds and tests the Java bindings of the Go package export.
JAVA_HOME ?= $(realpath $(dir $(realpath $(shell which javac)))..)
G = target/gobind
CP = 'target/classes:target/lib/*'

all: target/lib
	go tool gobind -lang=go,java -outdir=$(G) ./src/main/go
	cd $(G)/src/gobind && for f in *_android.[cg]*; do mv $$f $${f%_android.*}_jni.$${f##*.}; done && sed -i '/-llog\|-Werror/d' seq_jni.go
	CGO_CFLAGS="-D__GOBIND_ANDROID__ -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux -I$(CURDIR)/stubs" go build -buildmode=c-shared -o target/libgojni.so ./$(G)/src/gobind
	javac -d target/classes -cp $(CP) src/main/java/export/*.java $(G)/java/go/*.java
	go build -o target/server ./stubs/server

target/lib:
	for a in junit:junit:4.13.2 org.hamcrest:hamcrest-core:1.3 com.google.android:android:4.1.1.4; do \
		mvn -q -B dependency:copy -Dartifact=$$a -DoutputDirectory=$@ || exit 1; done

test: all
	javac -d target/classes -cp $(CP) src/test/java/export/*.java
	java -Djava.library.path=target -cp $(CP) org.junit.runner.JUnitCore export.ClientTest
