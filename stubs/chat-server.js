// Stand-in for the app's chat server, which can't be had here: `node stubs/chat-server.js [port]`.
// It serves only what MainActivity sends and reads, on 127.0.0.1, keeping everything in memory.
// SMS can't be had either: the login code is printed on this console. Translation is a plain
// stand-in too: the text marked with the target language, "[kk] hello".
'use strict';
const http = require('http');
const crypto = require('crypto');

const port = Number(process.argv[2] || 8080);
const codes = new Map();           // "+7 7011234567" -> last code sent
const users = new Map();           // number -> {id, phone, uiLanguage, chatLanguage}, languages once set
const tokens = new Map();          // token -> user
const conversations = [];          // {id, members: [user, user], messages: []}
const audio = new Map();           // id -> {mime, bytes}
let nextId = 1;

class Failure extends Error { constructor(status, key) { super(key); this.status = status; } }
const number = (body) => `${body.countryCode || ''} ${String(body.phone || '').trim()}`;
const publicUser = (user) => ({ id: user.id, phone: user.phone, uiLanguage: user.uiLanguage });
const view = (c, me) => ({ id: c.id, peer: publicUser(c.members.find((u) => u !== me)) });
const translate = (text, source, target) => (!text || target === source ? '' : `[${target}] ${text}`);

function conversationOf(me, id) {
  const c = conversations.find((x) => x.id === id);
  if (!c || !c.members.includes(me)) throw new Failure(404, 'not_found');
  return c;
}

function handle(method, path, body, me) {
  if (method === 'POST' && path === '/api/auth/send-code') {
    const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    codes.set(number(body), code);
    console.log(`code for ${number(body)}: ${code}`);
    return { ok: true };
  }
  if (method === 'POST' && path === '/api/auth/verify') {
    const key = number(body);
    if (!codes.has(key) || codes.get(key) !== String(body.code || '')) throw new Failure(400, 'invalid_code');
    codes.delete(key);
    if (!users.has(key)) users.set(key, { id: String(nextId++), phone: key });
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, users.get(key));
    return { token };
  }
  if (!me) throw new Failure(401, 'unauthorized');
  if (method === 'PATCH' && path === '/api/me') {
    if (body.uiLanguage) me.uiLanguage = body.uiLanguage;
    if (body.chatLanguage) me.chatLanguage = body.chatLanguage;
    return publicUser(me);
  }
  if (method === 'POST' && path === '/api/contacts') {
    const peer = users.get(number(body));
    if (!peer) throw new Failure(404, 'user_not_found');
    if (peer === me) throw new Failure(400, 'cannot_add_self');
    let c = conversations.find((x) => x.members.includes(me) && x.members.includes(peer));
    if (!c) conversations.push(c = { id: String(nextId++), members: [me, peer], messages: [] });
    return { conversation: view(c, me), contact: publicUser(peer) };
  }
  if (method === 'GET' && path === '/api/conversations') {
    return { conversations: conversations.filter((c) => c.members.includes(me)).map((c) => view(c, me)) };
  }
  const match = path.match(/^\/api\/conversations\/([^/]+)\/messages$/);
  if (match && method === 'GET') return { messages: conversationOf(me, match[1]).messages };
  if (match && method === 'POST') {
    const c = conversationOf(me, match[1]);
    const text = String(body.text || '').trim();
    const message = { id: String(nextId++), type: body.type === 'voice' ? 'voice' : 'text', text };
    if (message.type === 'voice') {
      audio.set(message.id, { mime: body.audioMime || 'application/octet-stream', bytes: Buffer.from(body.audioBase64 || '', 'base64') });
      message.durationMs = Number(body.durationMs) || 0;
      message.audioUrl = `/audio/${message.id}`;
    } else if (!text) throw new Failure(400, 'text_required');
    message.translatedText = translate(text, body.sourceLanguage, body.targetLanguage);
    c.messages.push(message);
    return { message };
  }
  throw new Failure(404, 'not_found');
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    const path = new URL(req.url, 'http://localhost').pathname;
    const sound = req.method === 'GET' && path.startsWith('/audio/') && audio.get(path.slice(7));
    if (sound) {
      res.writeHead(200, { 'Content-Type': sound.mime, 'Content-Length': sound.bytes.length });
      return res.end(sound.bytes);
    }
    let status = 200, answer;
    try {
      const raw = Buffer.concat(chunks).toString('utf8');
      const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
      answer = handle(req.method, path, raw ? JSON.parse(raw) : {}, auth && tokens.get(auth[1]));
    } catch (e) {
      status = e.status || 400;
      answer = { error: e.status ? e.message : 'bad_request' };
    }
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer));
  });
}).listen(port, '127.0.0.1', () => console.log(`chat server stand-in on http://127.0.0.1:${port}`));
