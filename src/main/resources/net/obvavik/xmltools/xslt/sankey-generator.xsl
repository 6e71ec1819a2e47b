<?xml version="1.0" encoding="utf-8"?>
<!--
  Flows to an HTML sankey page (inline SVG drawn by an inline script, nothing fetched).
  Input: <flows title><node id name/>*<flow source target value/>*</flows>
  (any root element name; title and node elements optional: a node names an id, else the id is shown;
  value a number, missing is 0). Flows of the same pair add up; a flow from a node to itself is not drawn.
  Nodes stand in columns by their longest chain of incoming flows; a flow that closes a cycle is drawn grey.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" doctype-system="about:legacy-compat"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="*/@title"/> sankey</title>
        <style>body{font-family:sans-serif;margin:1em}svg{display:block}path{fill:none;stroke-opacity:.4}path:hover{stroke-opacity:.7}text{font-size:12px;paint-order:stroke;stroke:#fff;stroke-width:3px}</style>
      </head>
      <body>
        <h1><xsl:value-of select="*/@title"/> sankey</h1>
        <p>Flows from left to right, as wide as their value (hover for details).</p>
        <svg id="chart"></svg>
        <ul id="nodes" hidden="hidden">
          <xsl:for-each select="*/node">
            <li data-id="{@id}" data-name="{@name}"></li>
          </xsl:for-each>
        </ul>
        <ul id="flows" hidden="hidden">
          <xsl:for-each select="*/flow">
            <li data-source="{@source}" data-target="{@target}" data-value="{@value}"></li>
          </xsl:for-each>
        </ul>
        <script><![CDATA[
(function () {
  var svg = document.getElementById('chart'), NS = 'http://www.w3.org/2000/svg';
  var byId = Object.create(null), nodes = [], flows = {}, links = [];
  function node(id) {
    if (!byId[id]) nodes.push(byId[id] = { id: id, name: id, ins: [], outs: [] });
    return byId[id];
  }
  function items(id) { return Array.prototype.slice.call(document.getElementById(id).children); }
  items('nodes').forEach(function (li) { node(li.getAttribute('data-id')).name = li.getAttribute('data-name') || li.getAttribute('data-id'); });
  items('flows').forEach(function (li) {
    var s = li.getAttribute('data-source'), t = li.getAttribute('data-target'), v = +li.getAttribute('data-value') || 0;
    if (s === t || v <= 0) return;
    var key = JSON.stringify([s, t]);
    if (flows[key]) { flows[key].v += v; return; }
    var l = flows[key] = { s: node(s), t: node(t), v: v };
    l.s.outs.push(l); l.t.ins.push(l); links.push(l);
  });
  function visit(n) {
    if (n.seen) return;
    n.seen = n.busy = true;
    n.outs.forEach(function (l) { if (l.t.busy) l.back = true; else visit(l.t); });
    n.busy = false;
  }
  nodes.filter(function (n) { return !n.ins.length; }).concat(nodes).forEach(visit);
  function column(n) {
    if (n.col === undefined) {
      n.col = 0;
      n.ins.forEach(function (l) { if (!l.back) n.col = Math.max(n.col, column(l.s) + 1); });
    }
    return n.col;
  }
  function sum(list) { return list.reduce(function (a, l) { return a + l.v; }, 0); }
  var columns = [];
  nodes.forEach(function (n, i) {
    n.v = Math.max(sum(n.ins), sum(n.outs));
    n.color = 'hsl(' + (i * 137.5 % 360) + ',60%,45%)';
    if (n.v > 0) (columns[column(n)] = columns[column(n)] || []).push(n);
  });
  var nodeW = 12, pad = 12, margin = 90, W = Math.max(900, (columns.length - 1) * 160 + 2 * margin + nodeW), H = 400, k = Infinity;
  columns.forEach(function (c) { H = Math.max(H, c.length * 24); });
  columns.forEach(function (c) {
    k = Math.min(k, (H - pad * (c.length - 1)) / c.reduce(function (a, n) { return a + n.v; }, 0));
  });
  var step = columns.length > 1 ? (W - 2 * margin - nodeW) / (columns.length - 1) : 0;
  function add(name, attrs, parent) {
    var e = document.createElementNS(NS, name);
    for (var a in attrs) e.setAttribute(a, attrs[a]);
    (parent || svg).appendChild(e);
    return e;
  }
  columns.forEach(function (c, i) {
    var y = 0;
    c.forEach(function (n) {
      n.x = margin + i * step; n.y = y; n.h = Math.max(n.v * k, 1); y += n.h + pad;
    });
  });
  nodes.forEach(function (n) {
    n.outs.sort(function (a, b) { return a.t.y - b.t.y; });
    n.ins.sort(function (a, b) { return a.s.y - b.s.y; });
  });
  nodes.forEach(function (n) {
    var y = n.y;
    n.outs.forEach(function (l) { l.y0 = y + l.v * k / 2; y += l.v * k; });
    y = n.y;
    n.ins.forEach(function (l) { l.y1 = y + l.v * k / 2; y += l.v * k; });
  });
  links.forEach(function (l) {
    var x0 = l.s.x + nodeW, x1 = l.t.x, bend = Math.max((x1 - x0) / 2, 80);
    var p = add('path', { d: 'M' + x0 + ' ' + l.y0 + 'C' + (x0 + bend) + ' ' + l.y0 + ' ' + (x1 - bend) + ' ' + l.y1 + ' ' + x1 + ' ' + l.y1,
      stroke: l.back ? '#999' : l.s.color, 'stroke-width': Math.max(l.v * k, 1) });
    add('title', {}, p).textContent = l.s.name + ' \u2192 ' + l.t.name + ': ' + l.v + (l.back ? ' (closes a cycle)' : '');
  });
  nodes.forEach(function (n) {
    if (!(n.v > 0)) return;
    var r = add('rect', { x: n.x, y: n.y, width: nodeW, height: n.h, fill: n.color });
    add('title', {}, r).textContent = n.name + ' (' + n.id + '): ' + n.v;
    var left = n.col === columns.length - 1 && columns.length > 1;
    add('text', { x: left ? n.x - 4 : n.x + nodeW + 4, y: n.y + n.h / 2, dy: '0.35em', 'text-anchor': left ? 'end' : 'start' })
      .textContent = n.name + ' (' + n.v + ')';
  });
  svg.setAttribute('width', W);
  svg.setAttribute('height', H + 20);
  svg.setAttribute('viewBox', '0 -10 ' + W + ' ' + (H + 20));
})();
]]></script>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
