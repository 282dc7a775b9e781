/*
 * Stand-in for the backend server, which can't be had here: one process on port 80 (PORT) that
 * serves the realtime datastore, as the Firebase 1.0.12 client speaks to it over a WebSocket
 * (ws://<host>/_ws/.ws?ns=<namespace>&v=5), and the file-transfer service
 * (/filetransfer/signature and the file store it signs for, under /files).
 * Credentials and file signatures are checked against one secret: STUB_SECRET.
 * Everything is held in memory.
 */
'use strict';
const http = require('http');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const PORT = Number(process.env.PORT || 80);
const SECRET = process.env.STUB_SECRET || 'stub-secret';

// ---------------------------------------------------------------- datastore
// A tree per namespace, in the client's JSON form: an object with a priority keeps it under
// ".priority", a leaf with a priority is {".value": v, ".priority": p}; empty nodes are absent.
const trees = new Map();

const parts = (path) => String(path || '').split('/').filter((p) => p.length > 0);
const isObject = (v) => v !== null && typeof v === 'object';
const children = (node) => (isObject(node) && !('.value' in node) ? node : {});

function getNode(node, keys) {
  for (const key of keys) {
    const child = children(node)[key];
    if (child === undefined) return null;
    node = child;
  }
  return node === undefined ? null : node;
}

// Resolves server values and drops empty nodes and a ".value" without priority.
function normalize(value, now) {
  if (!isObject(value)) return value === undefined ? null : value;
  if (value['.sv'] === 'timestamp') return now;
  if ('.value' in value) {
    const leaf = normalize(value['.value'], now);
    if (leaf === null || value['.priority'] === undefined || value['.priority'] === null) return leaf;
    return { '.value': leaf, '.priority': value['.priority'] };
  }
  const out = {};
  for (const [key, child] of Object.entries(value)) {
    if (key === '.priority') continue;
    const norm = normalize(child, now);
    if (norm !== null) out[key] = norm;
  }
  if (Object.keys(out).length === 0) return null;
  if (value['.priority'] !== undefined && value['.priority'] !== null) out['.priority'] = value['.priority'];
  return out;
}

function setNode(node, keys, value) {
  if (keys.length === 0) return value;
  const copy = Object.assign({}, children(node));
  delete copy['.priority'];
  const child = setNode(copy[keys[0]] === undefined ? null : copy[keys[0]], keys.slice(1), value);
  if (child === null) delete copy[keys[0]];
  else copy[keys[0]] = child;
  if (Object.keys(copy).length === 0) return null;
  if (isObject(node) && node['.priority'] !== undefined) copy['.priority'] = node['.priority'];
  return copy;
}

function withPriority(node, priority) {
  if (node === null) return null;
  if (isObject(node) && !('.value' in node)) {
    const copy = Object.assign({}, node);
    delete copy['.priority'];
    if (priority !== null) copy['.priority'] = priority;
    return copy;
  }
  return normalize({ '.value': isObject(node) ? node['.value'] : node, '.priority': priority });
}

function write(ns, path, value) {
  const keys = parts(path);
  const tree = trees.get(ns) || null;
  if (keys[keys.length - 1] === '.priority') {
    const target = keys.slice(0, -1);
    trees.set(ns, setNode(tree, target, withPriority(getNode(tree, target), value)));
  } else {
    trees.set(ns, setNode(tree, keys, normalize(value, Date.now())));
  }
}

// The hash the client computes for a node (NodeUtilities.NodeFromJSON(value).getHash()).
const sha1 = (text) => crypto.createHash('sha1').update(text, 'utf8').digest('base64');
function doubleHash(n) {
  const buf = Buffer.alloc(8);
  buf.writeDoubleBE(n);
  return buf.toString('hex');
}
const leafHash = (v) => (typeof v === 'number' ? 'number:' + doubleHash(v) : typeof v + ':' + v);

// Children in the client's order: by priority (none, numbers, strings), then by name
// (integer names first, by value).
function rank(p) {
  return p === undefined || p === null ? [0, 0] : typeof p === 'number' ? [1, p] : [2, p];
}
const asInt = (name) => (/^-?\d{1,10}$/.test(name) && Math.abs(Number(name) + 0.5) <= 2147483648 ? Number(name) : null);
function nameCompare(a, b) {
  const ia = asInt(a);
  const ib = asInt(b);
  if (ia !== null && ib !== null) return ia - ib || (a < b ? -1 : a > b ? 1 : 0);
  if (ia !== null) return -1;
  if (ib !== null) return 1;
  return a < b ? -1 : a > b ? 1 : 0;
}
function childCompare(node) {
  return (a, b) => {
    const [ta, va] = rank(isObject(node[a]) ? node[a]['.priority'] : undefined);
    const [tb, vb] = rank(isObject(node[b]) ? node[b]['.priority'] : undefined);
    if (ta !== tb) return ta - tb;
    if (va !== vb) return va < vb ? -1 : 1;
    return nameCompare(a, b);
  };
}

function hash(node) {
  if (node === null) return '';
  const priority = isObject(node) ? node['.priority'] : undefined;
  let text = priority === undefined ? '' : 'priority:' + leafHash(priority) + ':';
  if (!isObject(node) || '.value' in node) {
    return sha1(text + leafHash(isObject(node) ? node['.value'] : node));
  }
  const keys = Object.keys(node).filter((k) => k !== '.priority').sort(childCompare(node));
  for (const key of keys) {
    const childHash = hash(node[key]);
    if (childHash !== '') text += ':' + key + ':' + childHash;
  }
  return text === '' ? '' : sha1(text);
}

// HS256 JSON Web Token signed with the secret; its claims, or null.
function verifyToken(token) {
  const [header, payload, signature] = String(token).split('.');
  if (!header || !payload || signature === undefined) return null;
  const expected = crypto.createHmac('sha256', SECRET).update(header + '.' + payload).digest('base64url');
  const given = Buffer.from(signature);
  if (given.length !== expected.length || !crypto.timingSafeEqual(given, Buffer.from(expected))) return null;
  try {
    if (JSON.parse(Buffer.from(header, 'base64url').toString()).alg !== 'HS256') return null;
    const claims = JSON.parse(Buffer.from(payload, 'base64url').toString());
    return claims.exp && claims.exp * 1000 < Date.now() ? null : claims;
  } catch (e) {
    return null;
  }
}

const clients = new Set();
const within = (inner, outer) => outer.length <= inner.length && outer.every((k, i) => inner[i] === k);

function send(client, message) {
  if (client.socket.readyState === 1) client.socket.send(JSON.stringify(message));
}

// Sends the new data to every listener whose path overlaps the written one.
function broadcast(ns, path) {
  const written = parts(path).filter((key) => key !== '.priority');
  for (const client of clients) {
    if (client.ns !== ns) continue;
    const sent = [];
    for (const listen of client.listens) {
      const listened = parts(listen);
      if (!within(written, listened) && !within(listened, written)) continue;
      const at = written.length >= listened.length ? written : listened;
      if (sent.some((p) => within(at, p))) continue;
      sent.push(at);
      send(client, { t: 'd', d: { a: 'd', b: { p: at.join('/'), d: getNode(trees.get(ns) || null, at) } } });
    }
  }
}

function apply(ns, action, path, data) {
  if (action === 'm') {
    for (const [key, value] of Object.entries(data || {})) write(ns, parts(path).concat(parts(key)).join('/'), value);
  } else {
    write(ns, path, data);
  }
  broadcast(ns, path);
}

function handle(client, request) {
  const { r, a, b } = request;
  const body = b || {};
  const reply = (s, d) => send(client, { t: 'd', d: { r, b: { s, d: d === undefined ? '' : d } } });
  const tree = () => trees.get(client.ns) || null;
  switch (a) {
    case 'l':
      client.listens.add(parts(body.p).join('/'));
      send(client, { t: 'd', d: { a: 'd', b: { p: body.p, d: getNode(tree(), parts(body.p)) } } });
      return reply('ok');
    case 'u':
      client.listens.delete(parts(body.p).join('/'));
      return reply('ok');
    case 'p':
    case 'm':
      if (body.h !== undefined && hash(getNode(tree(), parts(body.p))) !== body.h) {
        send(client, { t: 'd', d: { a: 'd', b: { p: body.p, d: getNode(tree(), parts(body.p)) } } });
        return reply('datastale', 'transaction hash differs');
      }
      apply(client.ns, a, body.p, body.d);
      return reply('ok');
    case 'o':
    case 'om':
      client.onDisconnect.push({ action: a === 'o' ? 'p' : 'm', path: body.p, data: body.d });
      return reply('ok');
    case 'oc': {
      const cancelled = parts(body.p);
      client.onDisconnect = client.onDisconnect.filter((op) => !within(parts(op.path), cancelled));
      return reply('ok');
    }
    case 'auth': {
      const claims = verifyToken(body.cred);
      if (!claims) return reply('invalid_token', 'Could not parse auth token.');
      client.auth = claims;
      return reply('ok', { auth: claims.d === undefined ? claims : claims.d, expires: claims.exp || null });
    }
    case 'unauth':
      client.auth = null;
      return reply('ok');
    default:
      return reply('error', 'unknown action ' + a);
  }
}

// Frames: a message, a count of the frames that make up the next message, or "0" (keep-alive).
function onFrame(client, text) {
  if (client.pending === 0 && /^\d{1,6}$/.test(text)) {
    client.pending = Number(text);
    client.buffer = '';
    return;
  }
  if (client.pending > 0) {
    client.buffer += text;
    if (--client.pending > 0) return;
    text = client.buffer;
  }
  const message = JSON.parse(text);
  if (message.t === 'd') handle(client, message.d);
}

// ---------------------------------------------------------------- file transfer
const files = new Map();

function sign(method, ns, fileName, contentType, date) {
  const text = [method, contentType || '', date, '/' + ns + fileName].join('\n');
  return 'WEBCOM ' + crypto.createHmac('sha256', SECRET).update(text).digest('base64');
}

function fileTransfer(req, res, url) {
  const json = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  if (url.pathname === '/filetransfer/signature') {
    const q = url.searchParams;
    if (!q.get('fileName') || !q.get('method') || !q.get('ns')) return json(400, { error: 'fileName, method and ns are required' });
    const date = new Date().toISOString().replace(/[-:]|\.\d{3}/g, '');
    return json(200, {
      fileServerUri: 'http://' + req.headers.host + '/files',
      authorization: sign(q.get('method'), q.get('ns'), q.get('fileName'), q.get('contentType'), date),
      date,
    });
  }
  // <fileServerUri>//<ns>/<name>
  const [ns, ...rest] = parts(decodeURIComponent(url.pathname.slice('/files'.length)));
  const name = '/' + rest.join('/');
  const contentType = req.method === 'PUT' ? req.headers['content-type'] : '';
  if (!ns || !rest.length || req.headers.authorization !== sign(req.method, ns, name, contentType, req.headers['x-amz-date'])) {
    res.writeHead(403);
    return res.end();
  }
  const key = ns + name;
  const file = files.get(key);
  if (req.method === 'PUT') {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      files.set(key, { body: Buffer.concat(chunks), type: contentType || 'application/octet-stream', modified: new Date() });
      res.writeHead(200);
      res.end();
    });
    return;
  }
  if (!file) {
    res.writeHead(404);
    return res.end();
  }
  const headers = { 'Content-Type': file.type, 'Content-Length': file.body.length, 'Last-Modified': file.modified.toUTCString() };
  if (req.method === 'GET' || req.method === 'HEAD') {
    res.writeHead(200, headers);
    return res.end(req.method === 'GET' ? file.body : undefined);
  }
  if (req.method === 'DELETE') {
    files.delete(key);
    res.writeHead(204);
    return res.end();
  }
  res.writeHead(405);
  res.end();
}

// ---------------------------------------------------------------- server
const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://' + (req.headers.host || 'localhost'));
  if (url.pathname === '/filetransfer/signature' || url.pathname.startsWith('/files/')) return fileTransfer(req, res, url);
  res.writeHead(404);
  res.end();
});

const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const url = new URL(req.url, 'http://' + (req.headers.host || 'localhost'));
  if (!url.pathname.endsWith('/.ws') || !url.searchParams.get('ns')) return socket.destroy();
  wss.handleUpgrade(req, socket, head, (ws) => {
    const client = { socket: ws, ns: url.searchParams.get('ns'), listens: new Set(), onDisconnect: [], auth: null, pending: 0, buffer: '', missed: 0 };
    clients.add(client);
    const host = req.headers.host + url.pathname.slice(0, -'/.ws'.length);
    send(client, { t: 'c', d: { t: 'h', d: { ts: Date.now(), v: '5', h: host, s: crypto.randomUUID() } } });
    ws.on('pong', () => (client.missed = 0));
    ws.on('message', (data) => {
      try {
        onFrame(client, data.toString());
      } catch (e) {
        console.error('closing a connection after a bad message: ' + e.message);
        ws.close();
      }
    });
    ws.on('close', () => {
      clients.delete(client);
      for (const op of client.onDisconnect) apply(client.ns, op.action, op.path, op.data);
    });
  });
});

// A connection drops when it misses five pings in a row, or once it is closing: the client never
// closes its side of the socket after the closing handshake.
setInterval(() => {
  for (const client of clients) {
    if (client.missed >= 5 || client.socket.readyState !== 1) {
      client.socket.terminate();
    } else {
      client.missed++;
      client.socket.ping();
    }
  }
}, 1000);

server.listen(PORT, () => console.log('stand-in server on port ' + PORT));
