-- Stand-in for the Quabedor server's room directory, loaded on the muc component
-- (conference.<domain>). Namespace http://quabedor.com/protocol/rooms:
--   <query> get with term, size, offset, locked ("false" leaves out password-protected rooms):
--     one page of the rooms whose name contains term, each <room> with name, users, max, locked,
--     plus <total> over all pages. Only public rooms are listed.
--   <occupants room="name"/> get: the occupants' nicks (<nick>), empty for a room that does not
--     exist yet, so the client can ask before it creates a room.
-- Texts are element text, never attributes: the client's parser cuts single-quoted attribute
-- values at a space.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local jid_resource = require "util.jid".resource;

local xmlns_rooms = "http://quabedor.com/protocol/rooms";
local mod_muc = module:depends("muc");
local max_users = module:get_option_number("quabedor_room_max_users", 30);

local function count_occupants(room)
	local count = 0;
	for _ in room:each_occupant() do
		count = count + 1;
	end
	return count;
end

local function child_text(query, name)
	local text = query:get_child_text(name);
	if text == nil then return ""; end
	return text;
end

module:hook("iq-get/host/"..xmlns_rooms..":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local term = child_text(query, "term"):lower();
	local size = tonumber(child_text(query, "size")) or 10;
	local offset = tonumber(child_text(query, "offset")) or 0;
	local with_locked = child_text(query, "locked") ~= "false";
	local matches = {};
	for room in mod_muc.each_room() do
		local name = jid_split(room.jid);
		local locked = room:get_password() ~= nil;
		if room:get_public() and name:find(term, 1, true) and (with_locked or not locked) then
			matches[#matches + 1] = { name = name, users = count_occupants(room), locked = locked };
		end
	end
	table.sort(matches, function (a, b) return a.name < b.name; end);
	local reply = st.reply(stanza):tag("query", { xmlns = xmlns_rooms });
	for i = offset + 1, math.min(offset + size, #matches) do
		local match = matches[i];
		reply:tag("room")
			:text_tag("name", match.name)
			:text_tag("users", tostring(match.users))
			:text_tag("max", tostring(max_users))
			:text_tag("locked", match.locked and "true" or "false")
		:up();
	end
	reply:text_tag("total", tostring(#matches));
	origin.send(reply);
	return true;
end);

module:hook("iq-get/host/"..xmlns_rooms..":occupants", function(event)
	local origin, stanza = event.origin, event.stanza;
	local name = stanza.tags[1].attr.room or "";
	local reply = st.reply(stanza):tag("occupants", { xmlns = xmlns_rooms });
	local room = mod_muc.get_room_from_jid(name:lower().."@"..module.host);
	if room then
		for occupant_jid in room:each_occupant() do
			reply:text_tag("nick", jid_resource(occupant_jid));
		end
	end
	origin.send(reply);
	return true;
end);
