// Channel monitor page: the chart layout comes from getChartOutlet, the values from getChannelChartData.
var layout = [];

function getJson(url, done) {
	var xhr = new XMLHttpRequest();
	xhr.onload = function () {
		if (xhr.status == 200) {
			done(JSON.parse(xhr.responseText));
		}
	};
	xhr.open('GET', url);
	xhr.send();
}

function cell(row, text, tag) {
	var c = document.createElement(tag || 'td');
	c.textContent = text;
	row.appendChild(c);
}

function draw(data) {
	var charts = document.getElementById('charts');
	charts.innerHTML = '';
	layout.forEach(function (chart) {
		var values = data[chart.chartKey] || {};
		var table = document.createElement('table');
		var caption = table.createCaption();
		caption.textContent = chart.chartKey + (chart.isSize ? ' (KB)' : '');
		chart.data.forEach(function (series) {
			var row = table.insertRow();
			row.style.color = series.borderColor;
			cell(row, series.label, 'th');
			var list = values[series.dataKey] || [];
			cell(row, list.length ? list[list.length - 1] : '-');
			cell(row, list.join(' '));
		});
		chart.optional.forEach(function (key) {
			var row = table.insertRow();
			cell(row, (data.OPTIONAL_KEYS || {})[key] || '', 'td');
		});
		charts.appendChild(table);
	});
	var uris = document.getElementById('uris');
	uris.innerHTML = '';
	var uriTable = data.CHANNEL_URI_TABLE || {};
	['ACTIVE_SERVER_CHANNEL_URI', 'ACTIVE_CLIENT_CHANNEL_URI'].forEach(function (key) {
		var table = document.createElement('table');
		table.createCaption().textContent = key;
		(uriTable[key] || []).forEach(function (uri) {
			cell(table.insertRow(), uri);
		});
		uris.appendChild(table);
	});
}

function refresh() {
	getJson('getChannelChartData', draw);
}

getJson('getChartOutlet', function (charts) {
	layout = charts;
	refresh();
	setInterval(refresh, 5000);
});
