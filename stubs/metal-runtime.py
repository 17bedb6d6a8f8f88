#!/usr/bin/env python3
"""Stand-in for the llama.cpp Metal server (llama-server) that the appliance starts.

A plain local replacement, stdlib only: no Metal device and no real model. It takes the
arguments that MetalModelProcess passes (--model WEIGHTS --host SOCKET ... --ctx-size N and a
reasoning flag), prints the GPU offload line, and serves HTTP on the Unix socket: GET /health and
POST /v1/chat/completions. A completion is computed from the request: with a json_schema
response_format, the smallest JSON value that satisfies the schema; otherwise text made from the
last user message. finish_reason is always "stop".
"""
import argparse
import json
import os
import socketserver
import sys
from http.server import BaseHTTPRequestHandler


def smallest(schema):
    """The smallest JSON value that the (simple) JSON schema accepts."""
    if "const" in schema:
        return schema["const"]
    if "enum" in schema:
        return schema["enum"][0]
    for choice in ("anyOf", "oneOf"):
        if choice in schema:
            return smallest(schema[choice][0])
    kind = schema.get("type", "object")
    if isinstance(kind, list):
        kind = "null" if "null" in kind else kind[0]
    if kind == "object":
        properties = schema.get("properties", {})
        return {name: smallest(properties.get(name, {})) for name in schema.get("required", [])}
    if kind == "array":
        return [smallest(schema.get("items", {})) for _ in range(schema.get("minItems", 0))]
    if kind == "string":
        return "a" * schema.get("minLength", 0)
    if kind in ("integer", "number"):
        return schema.get("minimum", 0)
    if kind == "boolean":
        return False
    return None


def completion(request):
    schema = ((request.get("response_format") or {}).get("json_schema") or {}).get("schema")
    if schema is not None:
        content = json.dumps(smallest(schema), separators=(",", ":"))
    else:
        users = [message for message in request.get("messages", []) if message.get("role") == "user"]
        last = users[-1].get("content") if users else ""
        content = "Answer to: " + (last if isinstance(last, str) else json.dumps(last))
    return {"object": "chat.completion", "model": MODEL,
            "choices": [{"index": 0, "finish_reason": "stop",
                         "message": {"role": "assistant", "content": content}}]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def address_string(self):
        return "unix"

    def log_message(self, format, *args):
        print("request: " + format % args, flush=True)

    def reply(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        if self.path == "/health":
            return self.reply(200, {"status": "ok"})
        return self.reply(404, {"error": "not found"})

    def do_POST(self):
        if self.path != "/v1/chat/completions":
            return self.reply(404, {"error": "not found"})
        length = int(self.headers.get("Content-Length") or 0)
        try:
            request = json.loads(self.rfile.read(length))
        except ValueError:
            return self.reply(400, {"error": "invalid JSON"})
        return self.reply(200, completion(request))


class Server(socketserver.ThreadingMixIn, socketserver.UnixStreamServer):
    daemon_threads = True


parser = argparse.ArgumentParser(description="Stand-in for the llama.cpp Metal server")
parser.add_argument("--model", required=True)
parser.add_argument("--host", required=True)
parser.add_argument("--ctx-size", type=int, required=True)
parser.add_argument("--reasoning")
parser.add_argument("--reasoning-effort")
arguments, _ = parser.parse_known_args()
if not os.path.isfile(arguments.model):
    sys.exit("error: cannot open model " + arguments.model)
MODEL = os.path.basename(arguments.model)
layers = 28
print("load_tensors: offloaded %d/%d layers to GPU" % (layers, layers), flush=True)
print("llama_context: n_ctx = %d, reasoning = %s" % (
    arguments.ctx_size, arguments.reasoning or arguments.reasoning_effort), flush=True)
if os.path.exists(arguments.host):
    os.unlink(arguments.host)
server = Server(arguments.host, Handler)
print("main: server is listening on unix://" + arguments.host, flush=True)
server.serve_forever()
