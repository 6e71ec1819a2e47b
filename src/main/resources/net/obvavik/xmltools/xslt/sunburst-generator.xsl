<?xml version="1.0" encoding="utf-8"?>
<!--
  A tree to an HTML sunburst page (inline SVG drawn by an inline script, nothing fetched).
  Input: <tree title><node name value>...nested node...</node>*</tree>
  (any root element name; title optional; value a number, missing is 0).
  Each ring is one tree level; a node's arc is its value plus the values of all its descendants.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8" doctype-system="about:legacy-compat"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="*/@title"/> sunburst</title>
        <style>body{font-family:sans-serif;margin:1em}svg{display:block;width:100%;max-width:620px;height:auto}path{stroke:#fff;stroke-width:1}path:hover{opacity:.7}text{font-size:14px;pointer-events:none}</style>
      </head>
      <body>
        <h1><xsl:value-of select="*/@title"/> sunburst</h1>
        <p>One ring a level, from the centre out; an arc is its value plus its descendants' (hover for details).</p>
        <svg id="chart" viewBox="-400 -400 800 800"></svg>
        <ul id="data" hidden="hidden"><xsl:apply-templates select="*/node"/></ul>
        <script><![CDATA[
(function () {
  var svg = document.getElementById('chart'), NS = 'http://www.w3.org/2000/svg', depth = 0;
  function read(ul, path, level) {
    var list = [];
    depth = Math.max(depth, level);
    for (var i = 0; i < ul.children.length; i++) {
      var li = ul.children[i], sub = li.querySelector(':scope > ul');
      var n = { name: li.getAttribute('data-name'), value: +li.getAttribute('data-value') || 0 };
      n.path = path === null ? n.name : path + '/' + n.name;
      n.children = sub ? read(sub, n.path, level + 1) : [];
      n.total = n.children.reduce(function (s, c) { return s + c.total; }, n.value);
      list.push(n);
    }
    return list;
  }
  function add(name, attrs, parent) {
    var e = document.createElementNS(NS, name);
    for (var k in attrs) e.setAttribute(k, attrs[k]);
    (parent || svg).appendChild(e);
    return e;
  }
  function point(r, a) { return (r * Math.sin(a)).toFixed(2) + ' ' + (-r * Math.cos(a)).toFixed(2); }
  function arc(r0, r1, a0, a1) {
    a1 = Math.min(a1, a0 + 2 * Math.PI - 0.001);
    var large = a1 - a0 > Math.PI ? 1 : 0;
    return 'M' + point(r1, a0) + 'A' + r1 + ' ' + r1 + ' 0 ' + large + ' 1 ' + point(r1, a1)
      + 'L' + point(r0, a1) + 'A' + r0 + ' ' + r0 + ' 0 ' + large + ' 0 ' + point(r0, a0) + 'Z';
  }
  var top = read(document.getElementById('data'), null, 1);
  var total = top.reduce(function (s, c) { return s + c.total; }, 0), width = 390 / (depth + 1);
  function draw(nodes, a0, perUnit, level, hue) {
    nodes.forEach(function (n, i) {
      var h = level === 1 ? i * 360 / nodes.length : hue, a1 = a0 + n.total * perUnit;
      if (n.total > 0) {
        var r0 = level * width, r1 = r0 + width;
        var p = add('path', { d: arc(r0, r1, a0, a1), fill: 'hsl(' + h + ',60%,' + Math.min(40 + level * 8, 85) + '%)' });
        add('title', {}, p).textContent = n.path + '\nvalue: ' + n.value + '\nwith descendants: ' + n.total;
        var chars = Math.floor(Math.min((a1 - a0) * (r0 + width / 2), 2 * width) / 8);
        if (chars >= 3) {
          var t = add('text', { 'text-anchor': 'middle', dy: '0.35em', transform: 'translate(' + point(r0 + width / 2, (a0 + a1) / 2).replace(' ', ',') + ')' });
          t.textContent = n.name.length > chars ? n.name.slice(0, chars - 1) + '\u2026' : n.name;
        }
        draw(n.children, a0, perUnit, level + 1, h);
      }
      a0 = a1;
    });
  }
  if (total > 0) draw(top, 0, 2 * Math.PI / total, 1, 0);
  add('text', { 'text-anchor': 'middle', dy: '0.35em' }).textContent = 'total ' + total;
})();
]]></script>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="node">
    <li data-name="{@name}" data-value="{@value}">
      <xsl:if test="node">
        <ul><xsl:apply-templates select="node"/></ul>
      </xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
