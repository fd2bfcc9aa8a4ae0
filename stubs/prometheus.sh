#!/usr/bin/env bash
# Not a stand-in: starts the real Debian Prometheus and node exporter (packages prometheus,
# prometheus-node-exporter) on loopback, Prometheus scraping the node exporter, with
# --web.enable-lifecycle so that POST /-/reload works.
#
# Usage: stubs/prometheus.sh [start|stop]      (default start; start waits until both answer)
#   PROMETHEUS_PORT     Prometheus port      (default 9090)
#   NODE_EXPORTER_PORT  node exporter port   (default 9100)
#   PROMETHEUS_DIR      config, data, logs and pid files (default /tmp/tallera-prometheus)
set -euo pipefail

PROMETHEUS_PORT="${PROMETHEUS_PORT:-9090}"
NODE_EXPORTER_PORT="${NODE_EXPORTER_PORT:-9100}"
DIR="${PROMETHEUS_DIR:-/tmp/tallera-prometheus}"

stop() {
    for name in prometheus node-exporter; do
        if [ -f "$DIR/$name.pid" ]; then
            kill "$(cat "$DIR/$name.pid")" 2>/dev/null || true
            rm -f "$DIR/$name.pid"
        fi
    done
}

wait_http() { # url
    for _ in $(seq 1 100); do
        curl -fsS -o /dev/null "$1" 2>/dev/null && return 0
        sleep 0.2
    done
    echo "not answering: $1" >&2
    return 1
}

if [ "${1:-start}" = stop ]; then
    stop
    exit 0
fi

if ! command -v prometheus >/dev/null || ! command -v prometheus-node-exporter >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prometheus prometheus-node-exporter
fi

stop
mkdir -p "$DIR/data"
cat > "$DIR/prometheus.yml" <<EOF
global:
  scrape_interval: 5s
scrape_configs:
  - job_name: prometheus
    static_configs:
      - targets: ['127.0.0.1:$PROMETHEUS_PORT']
  - job_name: node
    static_configs:
      - targets: ['127.0.0.1:$NODE_EXPORTER_PORT']
EOF

nohup prometheus-node-exporter --web.listen-address="127.0.0.1:$NODE_EXPORTER_PORT" \
    > "$DIR/node-exporter.log" 2>&1 &
echo $! > "$DIR/node-exporter.pid"

nohup prometheus --config.file="$DIR/prometheus.yml" --storage.tsdb.path="$DIR/data" \
    --web.listen-address="127.0.0.1:$PROMETHEUS_PORT" --web.enable-lifecycle \
    > "$DIR/prometheus.log" 2>&1 &
echo $! > "$DIR/prometheus.pid"

wait_http "http://127.0.0.1:$NODE_EXPORTER_PORT/"
wait_http "http://127.0.0.1:$PROMETHEUS_PORT/-/ready"
echo "prometheus http://127.0.0.1:$PROMETHEUS_PORT  node-exporter http://127.0.0.1:$NODE_EXPORTER_PORT  ($DIR)"
