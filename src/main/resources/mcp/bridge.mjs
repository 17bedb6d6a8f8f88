// Relays newline-delimited JSON-RPC from stdin to the appliance MCP endpoint and writes each JSON
// reply to stdout, one line per reply. Usage: node bridge.mjs <mcp_url>
import { createInterface } from "node:readline";

const endpoint = process.argv[2];
if (!endpoint) {
  process.stderr.write("Usage: node bridge.mjs <mcp_url>\n");
  process.exit(2);
}

let pending = Promise.resolve();

async function relay(line) {
  let message;
  try {
    message = JSON.parse(line);
  } catch {
    return;
  }
  try {
    const response = await fetch(endpoint, {
      method: "POST",
      headers: { "Content-Type": "application/json", Accept: "application/json, text/event-stream" },
      body: JSON.stringify(message),
    });
    const text = await response.text();
    if (response.ok && text.trim() !== "") {
      process.stdout.write(JSON.stringify(JSON.parse(text)) + "\n");
    } else if (!response.ok && message.id !== undefined) {
      fail(message.id, `MCP gateway answered ${response.status}`);
    }
  } catch (error) {
    if (message.id !== undefined) fail(message.id, `MCP gateway unavailable: ${error.message}`);
  }
}

function fail(id, text) {
  process.stdout.write(JSON.stringify({ jsonrpc: "2.0", id, error: { code: -32000, message: text } }) + "\n");
}

createInterface({ input: process.stdin }).on("line", (line) => {
  if (line.trim() !== "") pending = pending.then(() => relay(line));
});
