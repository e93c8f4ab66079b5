#!/usr/bin/env python3
"""Stand-in for the parking cloud platform; not part of the service.

A TCP server the service connects to (etc.park.ip:etc.park.port). Prints each message the
service sends, one a line; answers ystx.heartbeat unless --silent; sends each line typed on
standard input to the connected service as it is.

    python3 stubs/platform.py [port] [--silent]
"""
import codecs
import json
import os
import socket
import sys
import threading

args = [a for a in sys.argv[1:] if a != "--silent"]
silent = "--silent" in sys.argv[1:]
if args:
    port = int(args[0])
else:
    props = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources", "application.properties")
    with open(props, encoding="utf-8") as f:
        port = int(next(l.split("=", 1)[1] for l in f if l.startswith("etc.park.port=")))

link = None


def serve(conn):
    decoder = json.JSONDecoder()
    utf8 = codecs.getincrementaldecoder("utf-8")("replace")
    buf = ""
    with conn:
        for chunk in iter(lambda: conn.recv(4096), b""):
            buf += utf8.decode(chunk)
            # 服务发出的消息首尾相连，逐条切开
            while buf:
                try:
                    msg, end = decoder.raw_decode(buf)
                except ValueError:
                    break
                buf = buf[end:].lstrip()
                print(json.dumps(msg, ensure_ascii=False), flush=True)
                if msg.get("method") == "ystx.heartbeat" and not silent:
                    conn.sendall(b'{"method":"ystx.heartbeat.response","data":{}}')
    print("-- service disconnected", flush=True)


def accept(server):
    global link
    while True:
        conn, addr = server.accept()
        print("-- service connected from %s:%d" % addr, flush=True)
        link = conn
        threading.Thread(target=serve, args=(conn,), daemon=True).start()


server = socket.create_server(("127.0.0.1", port))
print("-- platform listening on 127.0.0.1:%d%s" % (port, " (silent)" if silent else ""), flush=True)
accepter = threading.Thread(target=accept, args=(server,), daemon=True)
accepter.start()
for line in sys.stdin:
    if link is None:
        print("-- no service connected", flush=True)
        continue
    link.sendall(line.encode("utf-8"))
# 标准输入结束后继续服务
accepter.join()
