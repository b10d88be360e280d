// Request flow page: one table per recorded connection from fetchflowData.
function cell(row, text, tag) {
	var c = document.createElement(tag || 'td');
	c.textContent = text;
	row.appendChild(c);
}

function addEvents(table, events) {
	events.forEach(function (event) {
		var row = table.insertRow();
		cell(row, event.event);
		cell(row, new Date(event.recordTime).toISOString());
		cell(row, event.timeTaken + ' ms');
		cell(row, event.uri || '');
	});
}

function draw(flows) {
	var div = document.getElementById('flows');
	div.innerHTML = '';
	Object.keys(flows).forEach(function (id) {
		var flow = flows[id];
		var table = document.createElement('table');
		table.createCaption().textContent = id + ' - ' + (flow.host || '') + ' - ' + flow.totalTime + ' ms';
		var head = table.insertRow();
		['Event', 'Time', 'Taken', 'URI'].forEach(function (name) {
			cell(head, name, 'th');
		});
		addEvents(table, flow.commonEvents || []);
		(flow.eventList || []).forEach(function (request, i) {
			cell(table.insertRow(), 'Request ' + (i + 1), 'th');
			addEvents(table, request);
		});
		div.appendChild(table);
	});
}

function refresh() {
	var xhr = new XMLHttpRequest();
	xhr.onload = function () {
		draw(JSON.parse(xhr.responseText));
	};
	xhr.open('GET', 'fetchflowData');
	xhr.send();
}

refresh();
