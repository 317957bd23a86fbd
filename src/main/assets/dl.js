// Saves downloads that WebView's DownloadListener can't fetch: links to blob: and data: URLs.
// Each file goes to the app as one JSON string on the BravetraDL listener:
// {"data": "data:<mime>;base64,...", "name": <file name>, "mime": <type>}, or {"error": ...}.
(function () {
  if (window.__bwDl || typeof BravetraDL === 'undefined') return;
  window.__bwDl = true;
  var MAX = 25 * 1024 * 1024;
  function send(o) { BravetraDL.postMessage(JSON.stringify(o)); }
  function save(href, name) {
    fetch(href).then(function (r) { return r.blob(); }).then(function (b) {
      if (b.size > MAX) { send({ error: 'too big', name: name }); return; }
      var fr = new FileReader();
      fr.onload = function () { send({ data: fr.result, name: name, mime: (b.type || '').split(';')[0].trim() }); };
      fr.onerror = function () { send({ error: 'unreadable', name: name }); };
      fr.readAsDataURL(b);
    }).catch(function () { send({ error: 'unreadable', name: name }); });
  }
  function grab(e) {
    var a = e.target && e.target.closest ? e.target.closest('a[href]') : null;
    if (!a || !/^(blob|data):/i.test(a.href)) return;
    e.preventDefault();
    save(a.href, a.getAttribute('download') || 'download');
  }
  document.addEventListener('click', grab, true);
  // A link never put in the page gets its click() on itself alone, so catch that one there.
  var click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (!this.isConnected) this.addEventListener('click', grab, { once: true });
    return click.call(this);
  };
})();
