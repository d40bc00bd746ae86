-- Stand-in for the Quabedor server's account-settings query (namespace
-- http://quabedor.com/protocol/account), which the client sends right after the roster and whose
-- reply brings its initial presence. Each child of <query> is one setting (number, country,
-- email, allowbuzz, ...), stored per user by element name; empty text clears it. Both get and set
-- are answered with the whole stored query.
local st = require "util.stanza";

local xmlns_account = "http://quabedor.com/protocol/account";
local store = module:open_store("quabedor_account");

local function reply_with_settings(origin, stanza, settings)
	local reply = st.reply(stanza):tag("query", { xmlns = xmlns_account });
	for _, name in ipairs({ "number", "country", "email", "allowbuzz" }) do -- always present, "" when unset
		if settings[name] == nil then reply:text_tag(name, ""); end
	end
	for name, value in pairs(settings) do
		reply:text_tag(name, value);
	end
	origin.send(reply);
	return true;
end

module:hook("iq-get/self/"..xmlns_account..":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	return reply_with_settings(origin, stanza, store:get(origin.username) or {});
end);

module:hook("iq-set/self/"..xmlns_account..":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local settings = store:get(origin.username) or {};
	for child in stanza.tags[1]:childtags() do
		local value = child:get_text();
		if value == "" then
			settings[child.name] = nil;
		else
			settings[child.name] = value;
		end
	end
	local ok, err = store:set(origin.username, settings);
	if not ok then
		origin.send(st.error_reply(stanza, "wait", "internal-server-error", err));
		return true;
	end
	return reply_with_settings(origin, stanza, settings);
end);

-- The allowbuzz setting: a buzz (a message carrying <x xmlns='http://quabedor.com/protocol/buzz'/>)
-- to a local user whose allowbuzz is "False" is refused with not-allowed instead of delivered.
local jid_split = require "util.jid".split;

local function refuse_buzz(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type == "error" or not stanza:get_child("x", "http://quabedor.com/protocol/buzz") then
		return;
	end
	local username, host = jid_split(stanza.attr.to);
	if not username or host ~= module.host then return; end
	local settings = store:get(username) or {};
	if settings.allowbuzz and settings.allowbuzz:lower() == "false" then
		origin.send(st.error_reply(stanza, "cancel", "not-allowed", "This user does not accept buzzes."));
		return true;
	end
end
module:hook("message/bare", refuse_buzz, 10);
module:hook("message/full", refuse_buzz, 10);

-- The account's service type (namespace http://quabedor.com/protocol/service), which the client
-- asks for once the account has a mobile number (its callback service): <type>1</type> with a
-- stored number, <type>0</type> without.
module:hook("iq-get/self/http://quabedor.com/protocol/service:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local settings = store:get(origin.username) or {};
	origin.send(st.reply(stanza):tag("query", { xmlns = "http://quabedor.com/protocol/service" })
		:text_tag("type", settings.number and "1" or "0"));
	return true;
end);
