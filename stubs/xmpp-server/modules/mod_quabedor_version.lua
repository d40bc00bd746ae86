-- Stand-in for the version answer of the Quabedor server, in place of Prosody's mod_version: the
-- domain's jabber:iq:version reply names the newest client and where to fetch it, from the
-- settings quabedor_client_version and quabedor_client_url. The phone offers the update
-- (platformRequest of the url) whenever the reply carries a url. Both unset (the default): the
-- reply carries the server's own name and version and no url, so the phone shows no prompt.
local st = require "util.stanza";

local xmlns = "jabber:iq:version";
local client_version = module:get_option_string("quabedor_client_version", "");
local client_url = module:get_option_string("quabedor_client_url", "");

module:add_feature(xmlns);

module:hook("iq-get/host/jabber:iq:version:query", function(event)
	local reply = st.reply(event.stanza):tag("query", { xmlns = xmlns });
	if client_version ~= "" and client_url ~= "" then
		reply:text_tag("name", "Quabedor"):text_tag("version", client_version):text_tag("url", client_url);
	else
		reply:text_tag("name", "Prosody"):text_tag("version", prosody.version);
	end
	event.origin.send(reply);
	return true;
end);
