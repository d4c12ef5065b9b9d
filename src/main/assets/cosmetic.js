(function (c, generic) {
  var sel = (c.css + (c.g ? "\n" + generic : "")).split("\n").filter(function (s) { return s.trim(); });
  var root = document.head || document.documentElement;
  if (sel.length) {
    var st = document.createElement("style");
    st.textContent = sel.map(function (s) { return s + "{display:none!important}"; }).join("\n");
    root.appendChild(st);
  }
  c.js.forEach(function (src) {
    var s = document.createElement("script");
    s.textContent = src;
    root.appendChild(s);
  });
})
