-- Stand-in for how the Quabedor server ends a BOSH session with a stream error. The phone polls
-- without leaving a request held, so when the server closes its session with a stream error (as
-- Prosody's conflict when another login of the account replaces it) no request is there to
-- carry the error, and Prosody answers the next poll with item-not-found, which the phone takes
-- as a lost connection and logs in again. This module keeps the terminate body of such a session
-- and answers the next request for that sid with it, once.
module:set_global(); -- as mod_bosh, whose events are global

local t_insert = table.insert;
local server = require "net.http.server";

local closed = {}; -- sid -> the terminate body nobody received

module:hook("bosh-session", function(event)
	local session = event.session;
	local close = session.close;
	session.close = function(self, reason)
		if reason and #self.requests == 0 then
			local sid = self.sid;
			-- mod_bosh sends the terminate body to each held request: this one keeps it
			t_insert(self.requests, { send = function(_, body) closed[sid] = body; end });
		end
		return close(self, reason);
	end;
end);

module:hook_object_event(server, "POST /http-bind", function(event)
	local sid = event.request.body and event.request.body:match("sid=[\"']([^\"']+)[\"']");
	local body = sid and closed[sid];
	if body then
		closed[sid] = nil;
		event.response.headers.content_type = "text/xml; charset=utf-8";
		return body;
	end
end, 10);
