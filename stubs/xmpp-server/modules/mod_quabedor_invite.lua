-- Stand-in for the Quabedor invite service (namespace http://quabedor.com/protocol/invite). It
-- sends no SMS: an <invite> set (numbers, name, lang; or jid and number) is logged and answered
-- with a result. <languages/> get lists the invite languages as <language code="...">name.
local st = require "util.stanza";

local xmlns = "http://quabedor.com/protocol/invite";
local languages = {
	{ "eng", "English" }, { "deu", "German" }, { "fra", "French" }, { "spa", "Spanish" },
	{ "ita", "Italian" }, { "por", "Portuguese" }, { "nld", "Dutch" }, { "pol", "Polish" },
	{ "ind", "Indonesian" }, { "tur", "Turkish" },
};

local function handle_invite(event)
	local origin, stanza = event.origin, event.stanza;
	local invite = stanza.tags[1];
	for number in invite:childtags("number") do
		module:log("info", "Invite from %s to %s (lang %s) not sent: stand-in", origin.username, number:get_text(), invite.attr.lang or "-");
	end
	origin.send(st.reply(stanza));
	return true;
end

local function handle_languages(event)
	local reply = st.reply(event.stanza):tag("languages", { xmlns = xmlns });
	for _, language in ipairs(languages) do
		reply:tag("language", { code = language[1] }):text(language[2]):up();
	end
	event.origin.send(reply);
	return true;
end

for _, target in ipairs({ "self", "host" }) do
	module:hook("iq-set/"..target.."/"..xmlns..":invite", handle_invite);
	module:hook("iq-get/"..target.."/"..xmlns..":languages", handle_languages);
end
