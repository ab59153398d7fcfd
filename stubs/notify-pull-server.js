#!/usr/bin/env node
// Stand-in for the app's notification pull server, which can't be had here: a small working
// server for VidoNotificationHelper.pollServerOnce, written from that caller.
//
//   node stubs/notify-pull-server.js NOTIFICATIONS.json [PORT]
//
// NOTIFICATIONS.json maps a user key (userId, username or email) to that user's items:
//   {"u1": [{"id": "n1", "type": "dm", "title": "Hi", "body": "...", "url": "/inbox"}]}
// Each item may carry id, type, category, title, body, url and tag, and is stamped with the time
// it was loaded. GET /api/social/notifications/pull?mode=delta&userId&username&email&deviceId&lang&since
// answers {"ok":true,"serverTime":<now ms>,"notifications":[the user's items newer than since]}.
// PORT 0 (the default) takes a free port; the first line printed is "listening on <port>".
'use strict';
const fs = require('fs');
const http = require('http');

const [file, port = '0'] = process.argv.slice(2);
if (!file) {
    console.error('usage: node stubs/notify-pull-server.js NOTIFICATIONS.json [PORT]');
    process.exit(2);
}
const loadedAt = Date.now();
const byUser = JSON.parse(fs.readFileSync(file, 'utf8'));
for (const key of Object.keys(byUser)) {
    byUser[key] = byUser[key].map((item) => ({ ...item, createdAt: loadedAt }));
}

const server = http.createServer((req, res) => {
    const url = new URL(req.url, 'http://localhost');
    if (req.method !== 'GET' || url.pathname !== '/api/social/notifications/pull') {
        res.writeHead(404, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify({ ok: false, error: 'not_found' }));
        return;
    }
    const q = url.searchParams;
    const since = Number(q.get('since')) || 0;
    const key = ['userId', 'username', 'email'].map((k) => q.get(k)).find((v) => v && byUser[v]);
    const notifications = (key ? byUser[key] : []).filter((item) => item.createdAt > since);
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ ok: true, serverTime: Date.now(), notifications }));
});
server.listen(Number(port), '127.0.0.1', () => console.log('listening on ' + server.address().port));
