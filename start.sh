#!/usr/bin/env bash
# Starts the app here: the stand-ins from stubs/ and the app at its launcher activity under
# Robolectric (stubs/server/standin/DeviceLauncher.java), printing the screen after the splash.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=stubs/standin.jks -Djavax.net.ssl.trustStorePassword=standin \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" standin.DeviceLauncher
