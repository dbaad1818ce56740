#!/usr/bin/env bash
# Starts the DynamoDB stand-in (stubs: com.torneno.stubs.dynamodb.LocalDynamoDbServer) in the background on
# localhost:${DYNAMODB_PORT:-8000} unless something already answers there, and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${DYNAMODB_PORT:-8000}"
answers() { curl -s -o /dev/null "http://localhost:$port/"; }
if answers; then echo "DynamoDB: something already answers on localhost:$port"; exit 0; fi
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/dynamodb.classpath
# run from a copy of the classes, so that later builds (mvn clean, recompiles) leave the running server alone
dir="$(mktemp -d)"
cp -r target/classes "$dir/classes"
nohup java -cp "$dir/classes:$(cat target/dynamodb.classpath)" com.torneno.stubs.dynamodb.LocalDynamoDbServer "$port" \
  > "$dir/dynamodb.log" 2>&1 &
for _ in $(seq 100); do
  if answers; then echo "DynamoDB stand-in on localhost:$port (log: $dir/dynamodb.log)"; exit 0; fi
  sleep 0.2
done
echo "DynamoDB stand-in did not start: see $dir/dynamodb.log" >&2
exit 1
