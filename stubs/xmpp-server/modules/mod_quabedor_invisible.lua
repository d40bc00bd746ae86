-- Stand-in for the Quabedor server's invisible status. The client sends a broadcast
-- <presence type='invisible'> (priority, status). The session then counts as available for
-- routing (messages, offline messages, its contacts' presence via probes), but nothing goes to
-- the contacts: a session that was visible is shown to them as gone, and their probes are
-- answered as if it were offline. Any later normal presence makes it visible again.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local rostermanager = require "core.rostermanager";
local recalc_resource_map = require "util.presence".recalc_resource_map;
local core_post_stanza = prosody.core_post_stanza;
local bare_sessions = prosody.bare_sessions;

module:hook("pre-presence/bare", function(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or stanza.attr.to ~= nil then
		return;
	end
	if stanza.attr.type ~= "invisible" then
		origin.quabedor_invisible = nil;
		return;
	end
	local roster = origin.roster or {};
	local user = bare_sessions[origin.username.."@"..origin.host];
	if origin.presence and not origin.quabedor_invisible then
		local gone = st.presence({ type = "unavailable", from = origin.full_jid });
		for jid, item in pairs(roster) do
			if jid and (item.subscription == "both" or item.subscription == "from") then
				gone.attr.to = jid;
				core_post_stanza(origin, gone, true);
			end
		end
	end
	origin.quabedor_invisible = true;
	local presence = st.clone(stanza);
	presence.attr.type = nil;
	local priority = tonumber(presence:get_child_text("priority") or "0") or 0;
	local initial = not origin.presence;
	origin.presence = presence;
	if origin.priority ~= priority then
		origin.priority = priority;
		recalc_resource_map(user);
	end
	origin.send(presence);
	if initial then
		local probe = st.presence({ from = origin.full_jid, type = "probe" });
		for jid, item in pairs(roster) do
			if jid and (item.subscription == "both" or item.subscription == "to") then
				probe.attr.to = jid;
				core_post_stanza(origin, probe, true);
			end
		end
		if priority >= 0 then
			module:fire_event("message/offline/broadcast", { origin = origin });
		end
	end
	return true;
end, 10);

-- Probes from contacts see only the visible sessions, or an unavailable presence.
module:hook("presence/bare", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "probe" then
		return;
	end
	local to_bare = jid_bare(stanza.attr.to);
	local user = bare_sessions[to_bare];
	if not user then
		return;
	end
	local hidden = false;
	for _, session in pairs(user.sessions) do
		if session.quabedor_invisible then
			hidden = true;
		end
	end
	if not hidden then
		return;
	end
	local node, host = user.username, user.host or module.host;
	local from_bare = jid_bare(stanza.attr.from);
	if rostermanager.is_contact_subscribed(node, host, from_bare) then
		local sent = false;
		for _, session in pairs(user.sessions) do
			if session.presence and not session.quabedor_invisible then
				local presence = st.clone(session.presence);
				presence.attr.to = stanza.attr.from;
				presence.attr.from = session.full_jid;
				core_post_stanza(session, presence, true);
				sent = true;
			end
		end
		if not sent then
			module:send(st.presence({ type = "unavailable", from = to_bare, to = stanza.attr.from }));
		end
	end
	return true;
end, 10);
