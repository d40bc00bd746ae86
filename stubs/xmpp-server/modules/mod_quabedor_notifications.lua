-- Stand-in for the Quabedor server's contact requests and notifications (namespace
-- http://quabedor.com/protocol/notifications). Kept in memory only.
--   <request to="jid" type="call|chat|message"><text/></request> set: the requester asks a
--     contact to call, chat or message back. A contact whose account setting allowbuzz
--     (mod_quabedor_account) is not "True" refuses it: a not-allowed error (cancel) with no
--     code, whose own text the client shows. Offline contact: error code 3 (wait). Otherwise
--     a result (pending) and the contact gets a <notifications> push; when the contact has not
--     answered it within quabedor_request_timeout seconds (60) the requester gets an error with
--     the request's id, code 5 (cancel, timeout).
--   <notifications/> get: the contact's notifications not yet seen (an empty result when none).
--   <ack id="n"/> set: the contact has seen notification n (it is not listed again).
--   <accept id="n"/> / <decline id="n"/> set: the contact's answer. A decline reaches the
--     requester as an error with the request's id, code 2 (cancel, declined); an accept ends the
--     wait (the contact then calls, chats or writes).
-- Error codes are the legacy code= numbers the client reads (code, type): 2/cancel declined,
-- 3/wait offline, 5/cancel timeout.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;

local xmlns = "http://quabedor.com/protocol/notifications";
local timeout = module:get_option_number("quabedor_request_timeout", 60);
local pending = {}; -- username -> list of notifications not yet seen
local waiting = {}; -- notification id -> notification not yet answered
local account_settings = module:open_store("quabedor_account");
local next_id = 1;

local function error_with_code(stanza, error_type, condition, code, text)
	local reply = st.error_reply(stanza, error_type, condition, text);
	reply:get_child("error").attr.code = tostring(code);
	return reply;
end

local function notifications_stanza(list)
	local push = st.stanza("notifications", { xmlns = xmlns });
	for _, item in ipairs(list) do
		push:tag("item")
			:text_tag("jid", item.from)
			:text_tag("id", tostring(item.id))
			:text_tag("type", item.type)
			:text_tag("text", item.text)
		:up();
	end
	return push;
end

local function handle_request(event)
	local origin, stanza = event.origin, event.stanza;
	local request = stanza.tags[1];
	local to = jid_bare(request.attr.to or "");
	local username, host = jid_split(to);
	if not username or host ~= module.host or not prosody.bare_sessions[to] then
		origin.send(error_with_code(stanza, "wait", "recipient-unavailable", 3, "The contact is offline."));
		return true;
	end
	local allowbuzz = (account_settings:get(username) or {}).allowbuzz or "";
	if allowbuzz:lower() ~= "true" then -- as the client's "allow buzzes" box: only "True" is on
		origin.send(st.error_reply(stanza, "cancel", "not-allowed", "This user does not accept buzzes."));
		return true;
	end
	local item = {
		id = next_id, from = jid_bare(origin.full_jid), type = request.attr.type or "message",
		text = request:get_child_text("text") or "", requester = origin.full_jid, request_id = stanza.attr.id, to = username,
	};
	next_id = next_id + 1;
	pending[username] = pending[username] or {};
	table.insert(pending[username], item);
	waiting[item.id] = item;
	origin.send(st.reply(stanza));
	-- An iq to a bare JID is answered by the server, so each resource gets its own push.
	for _, session in pairs(prosody.bare_sessions[to].sessions) do
		module:send(st.iq({ type = "set", to = session.full_jid, from = module.host, id = "notifpush_"..item.id })
			:add_child(notifications_stanza({ item })));
	end
	module:add_timer(timeout, function ()
		if waiting[item.id] == item then
			waiting[item.id] = nil;
			local list = pending[username] or {};
			for i, unseen in ipairs(list) do
				if unseen == item then
					table.remove(list, i);
					break;
				end
			end
			module:send(st.stanza("iq", { type = "error", id = item.request_id, to = item.requester, from = module.host })
				:tag("error", { type = "cancel", code = "5" })
				:tag("remote-server-timeout", { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" }));
		end
	end);
	return true;
end

local function handle_get(event)
	local origin, stanza = event.origin, event.stanza;
	local list = pending[origin.username] or {};
	local reply = st.reply(stanza);
	if #list > 0 then
		reply:add_child(notifications_stanza(list));
	end
	origin.send(reply);
	return true;
end

local function handle_ack(event)
	local origin, stanza = event.origin, event.stanza;
	local id = tonumber(stanza.tags[1].attr.id);
	local list = pending[origin.username] or {};
	for i, item in ipairs(list) do
		if item.id == id then
			table.remove(list, i);
			break;
		end
	end
	origin.send(st.reply(stanza));
	return true;
end

local function handle_answer(event)
	local origin, stanza = event.origin, event.stanza;
	local answer = stanza.tags[1];
	local item = waiting[tonumber(answer.attr.id)];
	if item and item.to == origin.username then
		waiting[item.id] = nil;
		if answer.name == "decline" then
			module:send(st.stanza("iq", { type = "error", id = item.request_id, to = item.requester, from = module.host })
				:tag("error", { type = "cancel", code = "2" })
				:tag("not-allowed", { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" }));
		end
	end
	origin.send(st.reply(stanza));
	return true;
end

for _, target in ipairs({ "self", "host" }) do
	module:hook("iq-set/"..target.."/"..xmlns..":request", handle_request);
	module:hook("iq-get/"..target.."/"..xmlns..":notifications", handle_get);
	module:hook("iq-set/"..target.."/"..xmlns..":ack", handle_ack);
	module:hook("iq-set/"..target.."/"..xmlns..":accept", handle_answer);
	module:hook("iq-set/"..target.."/"..xmlns..":decline", handle_answer);
end
