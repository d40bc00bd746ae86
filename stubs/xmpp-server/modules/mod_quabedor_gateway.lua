-- Stand-in for a Quabedor social-network gateway (XEP-0100), loaded as the component
-- "<network>.<domain>" for each network the client names. It reaches no outside network:
--   jabber:iq:register get: the form, with <registered/> and the username when registered;
--     set with username and password: registers (any non-empty pair is accepted) and asks to
--     subscribe to the user, as a gateway does; set with <remove/>: unregisters and cancels both
--     subscriptions (unsubscribe, unsubscribed), as XEP-0100 has it, so the user's roster item
--     for the gateway is left with subscription "none".
--   Subscriptions to the gateway or to a contact "user%host@<gateway>" are approved at once, and
--   such contacts show as available while the user is registered.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;

local xmlns_register = "jabber:iq:register";
local registrations = module:open_store("quabedor_gateway");

local function account_key(from)
	local node, host = jid_split(jid_bare(from));
	return (node or "").."@"..(host or "");
end

local function handle_register(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if not query or query.name ~= "query" or query.attr.xmlns ~= xmlns_register then return; end
	local key = account_key(stanza.attr.from);
	local registered = registrations:get(key);
	if stanza.attr.type == "get" then
		local reply = st.reply(stanza):tag("query", { xmlns = xmlns_register })
			:text_tag("instructions", "Enter your user name and password for "..module.host..".");
		if registered then
			reply:tag("registered"):up():text_tag("username", registered.username):tag("password"):up();
		else
			reply:tag("username"):up():tag("password"):up();
		end
		origin.send(reply);
		return true;
	elseif stanza.attr.type == "set" then
		if query:get_child("remove") then
			registrations:set(key, nil);
			origin.send(st.reply(stanza));
			module:send(st.presence({ type = "unsubscribe", to = jid_bare(stanza.attr.from), from = module.host }));
			module:send(st.presence({ type = "unsubscribed", to = jid_bare(stanza.attr.from), from = module.host }));
			return true;
		end
		local username, password = query:get_child_text("username"), query:get_child_text("password");
		if not username or username == "" or not password or password == "" then
			origin.send(st.error_reply(stanza, "modify", "not-acceptable", "User name and password are needed."));
			return true;
		end
		registrations:set(key, { username = username });
		origin.send(st.reply(stanza));
		module:send(st.presence({ type = "subscribe", to = jid_bare(stanza.attr.from), from = module.host }));
		return true;
	end
end
module:hook("iq/host", handle_register, 10);

local function handle_presence(event)
	local stanza = event.stanza;
	local from, to = jid_bare(stanza.attr.from), stanza.attr.to;
	if stanza.attr.type == "subscribe" then
		module:send(st.presence({ type = "subscribed", to = from, from = jid_bare(to) }));
		module:send(st.presence({ to = from, from = jid_bare(to) }));
	elseif stanza.attr.type == "probe" or stanza.attr.type == nil then
		if registrations:get(account_key(from)) then
			module:send(st.presence({ to = from, from = jid_bare(to) }));
		end
	end
	return true;
end
module:hook("presence/host", handle_presence, 10);
module:hook("presence/bare", handle_presence, 10);
module:hook("presence/full", handle_presence, 10);
