-- Stand-in for the Quabedor server's people search, over the users registered on this host.
-- Namespace http://quabedor.com/protocol/search, <query> get with term, max (page size) and after
-- (the last user id of the previous page). A user matches when term is part of the user name or of
-- the nickname or full name in the stored vCard. The reply lists <item> with userid and jid, with
-- <first> (1-based position of the first item) and <total>; no match gives item-not-found.
local st = require "util.stanza";
local usermanager = require "core.usermanager";

local xmlns_search = "http://quabedor.com/protocol/search";
local vcards = module:open_store("vcard");

local function vcard_names(username)
	local vcard = vcards:get(username);
	if not vcard then return ""; end
	vcard = st.deserialize(vcard);
	if not vcard then return ""; end
	return ((vcard:get_child_text("NICKNAME") or "").." "..(vcard:get_child_text("FN") or "")):lower();
end

local function handle_search(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local term = (query:get_child_text("term") or ""):lower();
	local max = tonumber(query:get_child_text("max")) or 10;
	local after = query:get_child_text("after");
	local matches = {};
	for username in usermanager.users(module.host) do
		if username:find(term, 1, true) or vcard_names(username):find(term, 1, true) then
			matches[#matches + 1] = username;
		end
	end
	if #matches == 0 then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No users found."));
		return true;
	end
	table.sort(matches);
	local first = 1;
	if after then
		while first <= #matches and matches[first] <= after do
			first = first + 1;
		end
	end
	local reply = st.reply(stanza):tag("query", { xmlns = xmlns_search });
	for i = first, math.min(first + max - 1, #matches) do
		reply:tag("item"):text_tag("userid", matches[i]):text_tag("jid", matches[i].."@"..module.host):up();
	end
	reply:text_tag("first", tostring(first)):text_tag("total", tostring(#matches));
	origin.send(reply);
	return true;
end
-- The client sends it without a to (an iq to the own account) or to the host.
module:hook("iq-get/self/"..xmlns_search..":query", handle_search);
module:hook("iq-get/host/"..xmlns_search..":query", handle_search);
