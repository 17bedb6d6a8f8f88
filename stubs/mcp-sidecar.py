#!/usr/bin/env python3
"""Stand-in for an MCP sidecar process that runs beside the appliance daemon.

A plain local replacement, stdlib only. It serves streamable-HTTP MCP (JSON replies) at
http://127.0.0.1:PORT/mcp: initialize, ping, tools/list and tools/call ("add" sums its
arguments, "caller" tells which Authorization header reached it), prompts/list and prompts/get,
resources/list, resources/templates/list and resources/read (one note and one template). It
registers itself on the appliance's process-events socket with an mcp.register frame (again
every 30 seconds), optionally naming an authorization socket, and can send one event report.

Usage: stubs/mcp-sidecar.py --socket PATH --process-id ID [--port N]
                            [--authorization-socket PATH] [--event MESSAGE]
"""
import argparse
import datetime
import json
import socket
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TOOLS = [
    {"name": "add", "description": "Add two numbers.",
     "inputSchema": {"type": "object", "properties": {"a": {"type": "number"}, "b": {"type": "number"}},
                     "required": ["a", "b"]}},
    {"name": "caller", "description": "Tell which Authorization header reached this sidecar.",
     "inputSchema": {"type": "object", "properties": {}}},
]


def call(method, params, authorization):
    """The result of one MCP request, computed from its parameters."""
    prefix = "note://%s/" % ARGUMENTS.process_id
    if method == "initialize":
        return {"protocolVersion": params.get("protocolVersion", "2025-06-18"),
                "capabilities": {"tools": {"listChanged": False}, "prompts": {"listChanged": False},
                                 "resources": {"subscribe": False, "listChanged": False}},
                "serverInfo": {"name": "sidecar-" + ARGUMENTS.process_id, "version": "1.0.0"}}
    if method == "ping":
        return {}
    if method == "tools/list":
        return {"tools": TOOLS}
    if method == "tools/call":
        arguments = params.get("arguments") or {}
        if params.get("name") == "add":
            total = arguments.get("a", 0) + arguments.get("b", 0)
            return {"content": [{"type": "text", "text": str(total)}], "structuredContent": {"sum": total},
                    "isError": False}
        if params.get("name") == "caller":
            return {"content": [{"type": "text", "text": authorization or "anonymous"}], "isError": False}
        raise LookupError("Unknown tool")
    if method == "prompts/list":
        return {"prompts": [{"name": "summarize", "description": "Summarize a topic.",
                             "arguments": [{"name": "topic", "required": True}]}]}
    if method == "prompts/get":
        topic = (params.get("arguments") or {}).get("topic", "")
        return {"description": "Summarize a topic.",
                "messages": [{"role": "user", "content": {"type": "text", "text": "Summarize " + topic}}]}
    if method == "resources/list":
        return {"resources": [{"uri": prefix + "welcome", "name": "welcome", "mimeType": "text/plain"}]}
    if method == "resources/templates/list":
        return {"resourceTemplates": [{"uriTemplate": prefix + "{name}", "name": "note", "mimeType": "text/plain"}]}
    if method == "resources/read":
        uri = params.get("uri", "")
        if not uri.startswith(prefix):
            raise LookupError("Unknown resource")
        return {"contents": [{"uri": uri, "mimeType": "text/plain",
                              "text": "Note %s from %s" % (uri[len(prefix):], ARGUMENTS.process_id)}]}
    raise LookupError("Method not found")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        pass

    def send(self, status, body=None):
        payload = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        self.send(405)

    def do_DELETE(self):
        self.send(405)

    def do_POST(self):
        if self.path != "/mcp":
            return self.send(404)
        message = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
        if "id" not in message:
            return self.send(202)
        try:
            result = call(message.get("method"), message.get("params") or {}, self.headers.get("Authorization"))
            reply = {"jsonrpc": "2.0", "id": message["id"], "result": result}
        except LookupError as failure:
            reply = {"jsonrpc": "2.0", "id": message["id"], "error": {"code": -32601, "message": str(failure)}}
        print("%s %s" % (message.get("method"), "with authorization" if self.headers.get("Authorization")
                         else "anonymous"), flush=True)
        self.send(200, reply)


def exchange(frame):
    """Sends one frame on the process-events socket and returns the appliance's reply."""
    with socket.socket(socket.AF_UNIX, socket.SOCK_STREAM) as intake:
        intake.connect(ARGUMENTS.socket)
        intake.sendall((json.dumps(frame) + "\n").encode())
        return json.loads(intake.makefile().readline() or "null")


def register(endpoint):
    frame = {"version": 1, "operation": "mcp.register", "processId": ARGUMENTS.process_id, "endpoint": endpoint}
    if ARGUMENTS.authorization_socket:
        frame["authorizationSocket"] = ARGUMENTS.authorization_socket
    while True:
        try:
            print("register:", exchange(frame), flush=True)
        except OSError as failure:
            print("register fails:", failure, flush=True)
        time.sleep(30)


parser = argparse.ArgumentParser(description="Stand-in for an MCP sidecar")
parser.add_argument("--socket", required=True, help="the appliance's process-events socket")
parser.add_argument("--process-id", required=True)
parser.add_argument("--port", type=int, default=0)
parser.add_argument("--authorization-socket")
parser.add_argument("--event", help="send one event report with this message")
ARGUMENTS = parser.parse_args()
server = ThreadingHTTPServer(("127.0.0.1", ARGUMENTS.port), Handler)
server.daemon_threads = True
endpoint = "http://127.0.0.1:%d/mcp" % server.server_port
print("MCP sidecar %s on %s" % (ARGUMENTS.process_id, endpoint), flush=True)
threading.Thread(target=server.serve_forever, daemon=True).start()
if ARGUMENTS.event:
    print("event:", exchange({
        "version": 1, "eventId": str(uuid.uuid4()), "processId": ARGUMENTS.process_id,
        "occurredAt": datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"),
        "type": "started", "severity": "info", "message": ARGUMENTS.event, "state": "healthy"}), flush=True)
register(endpoint)
