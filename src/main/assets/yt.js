// YouTube tabs: tells the app on BravetraYT whether a video plays ("1") or not ("0"), and lets it
// fit the playing video to the mini screen with window.__bwMini(on).
(function () {
  if (window.__bwYt || typeof BravetraYT === 'undefined') return;
  window.__bwYt = true;
  var last = null;
  function report() {
    var playing = Array.prototype.some.call(document.querySelectorAll('video'), function (v) {
      return !v.paused && !v.ended && v.readyState > 2;
    });
    var s = playing ? '1' : '0';
    if (s !== last) { last = s; BravetraYT.postMessage(s); }
  }
  ['play', 'playing', 'pause', 'ended', 'emptied'].forEach(function (t) {
    document.addEventListener(t, report, true);
  });
  var style = null;
  window.__bwMini = function (on) {
    if (on && !style) {
      style = document.createElement('style');
      style.textContent = 'video{position:fixed!important;top:0!important;left:0!important;'
        + 'width:100vw!important;height:100vh!important;z-index:2147483647!important;'
        + 'background:#000!important;object-fit:contain!important}';
      document.documentElement.appendChild(style);
    } else if (!on && style) { style.remove(); style = null; }
  };
})();
