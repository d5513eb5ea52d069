#!/bin/bash
# The start: the stand-in IPTV server on 127.0.0.1:8096, then the app under Robolectric (StartApp),
# which writes the screen it ends on to target/start-screen.png and its texts to target/start-screen.txt.
cd "$(dirname "$0")/.."
python3 stubs/server/server.py 8096 & server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
