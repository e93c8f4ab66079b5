#!/usr/bin/env python3
"""Stand-in for a lane's ETC device; not part of the service.

HTTP server on 127.0.0.1:8003. POST /app/do prints the request body and answers success with
the lane_id, license, money and serial of its biz_content.

    python3 stubs/lane_device.py
"""
import json
from http.server import BaseHTTPRequestHandler, HTTPServer


class Device(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        print(body, flush=True)
        if self.path != "/app/do":
            self.send_error(404)
            return
        biz = json.loads(body).get("biz_content", {})
        answer = {"code": 0, "msg": "扣款成功"}
        answer.update({k: biz.get(k) for k in ("lane_id", "license", "money", "serial")})
        data = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


print("-- lane device listening on 127.0.0.1:8003", flush=True)
HTTPServer(("127.0.0.1", 8003), Device).serve_forever()
