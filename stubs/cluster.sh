#!/usr/bin/env bash
# Stands in for the cluster that the project was written for: starts, on loopback, a stock
# Elasticsearch 5.4.3 node (cluster es5.4, transport port 9310, HTTP port 9210) and a ZooKeeper
# server on 127.0.0.1:2181, waits until both answer, and loads stubs/docs.json into the index
# "scan". "stop" stops what "start" started. Run it from the project's root.
set -eu
dir=${TMPDIR:-/tmp}/scan-test-cluster
es=$dir/elasticsearch-5.4.3

wait_for() {
    for _ in $(seq 120); do
        if eval "$1" >/dev/null 2>&1; then return 0; fi
        sleep 1
    done
    echo "$2 did not answer" >&2
    return 1
}

case "${1:-}" in
start)
    mkdir -p "$dir"
    if [ ! -d "$es" ]; then
        mvn -B -q dependency:unpack -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:5.4.3:zip \
            -DoutputDirectory="$dir" -DmarkersDirectory="$dir/markers"
        # Java 17 has no CMS collector; a small heap does for a test node.
        sed -i -e '/ConcMarkSweep\|CMS/d' -e 's/^-Xm\([sx]\).*/-Xm\1512m/' "$es/config/jvm.options"
    fi
    mvn -B -q dependency:build-classpath -Dmdep.outputFile="$dir/classpath"
    # Elasticsearch refuses to run as root.
    run=()
    if [ "$(id -u)" = 0 ]; then
        id elasticsearch >/dev/null 2>&1 || useradd -r -M elasticsearch
        chown -R elasticsearch "$dir"
        run=(runuser -u elasticsearch --)
    fi
    "${run[@]}" "$es/bin/elasticsearch" -d -p "$dir/es.pid" -Ecluster.name=es5.4 -Etransport.tcp.port=9310 \
        -Ehttp.port=9210 -Enetwork.host=127.0.0.1
    nohup java -Dzookeeper.admin.enableServer=false -cp "$(cat "$dir/classpath")" \
        org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$dir/zookeeper" >"$dir/zookeeper.log" 2>&1 &
    echo $! >"$dir/zookeeper.pid"
    wait_for "exec 3<>/dev/tcp/127.0.0.1/2181" ZooKeeper
    wait_for "curl -sf 'http://127.0.0.1:9210/_cluster/health?wait_for_status=yellow'" Elasticsearch
    curl -sf -H 'Content-Type: application/x-ndjson' -XPOST 'http://127.0.0.1:9210/scan/doc/_bulk?refresh' \
        --data-binary @stubs/docs.json >/dev/null
    echo "Elasticsearch on 127.0.0.1:9310, ZooKeeper on 127.0.0.1:2181"
    ;;
stop)
    for pid in "$dir/es.pid" "$dir/zookeeper.pid"; do
        if [ -f "$pid" ]; then kill "$(cat "$pid")" 2>/dev/null || true; rm -f "$pid"; fi
    done
    ;;
*)
    echo "Usage: bash stubs/cluster.sh start|stop" >&2
    exit 1
    ;;
esac
