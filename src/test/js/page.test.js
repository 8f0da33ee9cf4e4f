// The start page's script and PrinterBridge's shim, run against fake browser objects.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const page = fs.readFileSync('src/main/assets/public/index.html', 'utf8').match(/<script>([^]*)<\/script>/)[1];
const bridge = fs.readFileSync('src/main/java/space/welnovan/pos/PrinterBridge.java', 'utf8');
const shim = bridge.slice(bridge.indexOf('SHIM =')).split(';\n')[0].match(/"[^"]*"/g).map(JSON.parse).join('');

function open(search, stored) {
  const elements = {workspace: {hidden: true}, host: {}, message: {}};
  const location = {search, href: 'start'};
  vm.runInNewContext(page, {location, document: {getElementById: (id) => elements[id]},
    localStorage: {getItem: (key) => stored[key] || null, setItem: (key, value) => { stored[key] = value; }}});
  return {elements, location, submit(value) {
    elements.host.value = value;
    elements.workspace.onsubmit({preventDefault() {}});
  }};
}

test('a remembered workspace opens at once, unless ?change=1 asks for the form', () => {
  const remembered = {workspace: 'shop.pos-workspace.example'};
  assert.equal(open('', remembered).location.href, 'https://shop.pos-workspace.example/');
  const change = open('?change=1', remembered);
  assert.equal(change.location.href, 'start');
  assert.equal(change.elements.workspace.hidden, false);
});

test('a workspace entered is remembered and opened; an empty or foreign one is refused', () => {
  const stored = {};
  const start = open('', stored);
  for (const wrong of ['', 'evilpos-workspace.example', 'evil.example/.pos-workspace.example']) {
    start.submit(wrong);
    assert.equal(start.location.href, 'start');
    assert.match(start.elements.message.textContent, /pos-workspace/);
  }
  start.submit(' Shop.pos-workspace.example ');
  assert.deepEqual(stored, {workspace: 'shop.pos-workspace.example'});
  assert.equal(start.location.href, 'https://shop.pos-workspace.example/');
});

test('the shim numbers each call and settles it from its own reply, once', async () => {
  const posted = [];
  const port = {postMessage: (message) => posted.push(JSON.parse(message))};
  const window = {welnovanPrinterNative: port};
  vm.runInNewContext(shim, {window});
  const printer = window.Capacitor.Plugins.WelnovanPrinter;
  const list = printer.listUsb();
  const print = printer.print({type: 'usb'});
  assert.deepEqual(posted, [{id: 1, method: 'listUsb', args: {}}, {id: 2, method: 'print', args: {type: 'usb'}}]);
  port.onmessage({data: '{"id":3,"ok":false}'});
  port.onmessage({data: '{"id":2,"ok":false,"code":"NOT_FOUND","error":"Gone"}'});
  port.onmessage({data: '{"id":1,"ok":true,"result":{"devices":[]}}'});
  assert.equal(JSON.stringify(await list), '{"devices":[]}');
  await assert.rejects(print, {code: 'NOT_FOUND', message: 'Gone'});

  const first = [window.WelnovanNative, port.onmessage];
  vm.runInNewContext(shim, {window});
  assert.deepEqual([window.WelnovanNative, port.onmessage], first);
  const without = {};
  vm.runInNewContext(shim, {window: without});
  assert.deepEqual(without, {});
});
