// Reports the page's interactive zones to the app (CefClient.syncInteractiveZones): a JSON array of
// {x, y, width, height} in view pixels. Touches outside them go to the game.
(function () {
  if (window.__ixvitecZones) return;
  window.__ixvitecZones = true;
  var selector = "button, a, input, select, textarea, [onclick], [data-interactive]";
  var pending = false;

  function sync() {
    pending = false;
    var ratio = window.devicePixelRatio || 1, zones = [];
    document.querySelectorAll(selector).forEach(function (el) {
      var r = el.getBoundingClientRect(), style = getComputedStyle(el);
      if (r.width <= 0 || r.height <= 0 || style.visibility === "hidden" || style.display === "none") return;
      zones.push({ x: Math.round(r.left * ratio), y: Math.round(r.top * ratio),
                   width: Math.round(r.width * ratio), height: Math.round(r.height * ratio) });
    });
    CefClient.syncInteractiveZones(JSON.stringify(zones));
  }

  function schedule() {
    if (pending) return;
    pending = true;
    setTimeout(sync, 150);
  }

  new MutationObserver(schedule).observe(document.documentElement, { childList: true, subtree: true, attributes: true });
  window.addEventListener("resize", schedule);
  window.addEventListener("scroll", schedule, true);
  sync();
})();
