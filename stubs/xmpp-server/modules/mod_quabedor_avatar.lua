-- Stand-in for the Quabedor avatar service (namespace http://quabedor.com/protocol/avatar). The
-- image is the PHOTO (TYPE, BINVAL) of the user's stored vCard (mod_vcard's store); its id is the
-- md5 of the image bytes.
--   <avatars/> get: the own avatar as <avatar jid md5/> (an empty result without one), then one
--     pushed notice (iq set with <avatar jid md5/>) per roster contact that has an avatar.
--   <avatar jid="x"/> get: x's avatar notice; item-not-found without one.
--   <avatar jid="x" md5="h" send="true"/> get: an empty result, then x's image pushed to the asking
--     resource as a stream offer (XEP-0096 si with the file size; the iq id is "<sid>/<x>") and
--     in-band bytestream (XEP-0047 open, data chunks of quabedor_avatar_block_size bytes, close).
--   <avatar type="image/png">base64</avatar> set: sets the own avatar; empty text removes it.
--     Online contacts get a notice (md5 "" when removed).
-- A vCard set without PHOTO (the profile editor) keeps the stored PHOTO.
local st = require "util.stanza";
local hashes = require "util.hashes";
local base64 = require "util.encodings".base64;
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;
local rostermanager = require "core.rostermanager";
local id = require "util.id";

local xmlns = "http://quabedor.com/protocol/avatar";
local xmlns_si = "http://jabber.org/protocol/si";
local xmlns_ibb = "http://jabber.org/protocol/ibb";
local block_size = module:get_option_number("quabedor_avatar_block_size", 4096);
local vcards = module:open_store("vcard");

-- Children by name only: elements built here and elements parsed from the client differ in
-- whether they carry their xmlns.
local function find_child(element, name)
	for _, child in ipairs(element.tags) do
		if child.name == name then return child; end
	end
end

local function child_text(element, name)
	local child = element and find_child(element, name);
	return child and child:get_text();
end

local function load_vcard(username)
	local stored = username and vcards:get(username);
	return stored and st.deserialize(stored);
end

-- The image bytes and mime type of a user's avatar, or nil.
local function load_photo(username)
	local vcard = load_vcard(username);
	local photo = vcard and find_child(vcard, "PHOTO");
	local binval = child_text(photo, "BINVAL");
	if not binval or binval == "" then return nil; end
	local data = base64.decode((binval:gsub("%s", "")));
	return data, child_text(photo, "TYPE") or "image/png";
end

local function notice(jid, data)
	return st.stanza("avatar", { xmlns = xmlns, jid = jid, md5 = data and hashes.md5(data, true) or "" });
end

local function push(to, child)
	module:send(st.iq({ type = "set", to = to, from = module.host, id = "avatarpush_"..id.short() }):add_child(child));
end

local function local_user(jid)
	local node, host = jid_split(jid);
	if host == module.host then return node; end
end

local function handle_get(event)
	local origin, stanza = event.origin, event.stanza;
	local request = stanza.tags[1];
	local jid = jid_bare(request.attr.jid or "");
	local data = load_photo(local_user(jid));
	if request.attr.send ~= "true" then
		if not data then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No avatar."));
		else
			origin.send(st.reply(stanza):add_child(notice(jid, data)));
		end
		return true;
	end
	origin.send(st.reply(stanza));
	if not data then return true; end
	local sid = "stream"..id.short();
	local to = origin.full_jid;
	-- The offer's iq id names the owner after a "/": the client files the image under it.
	module:send(st.iq({ type = "set", to = to, from = module.host, id = sid.."/"..jid })
		:tag("si", { xmlns = xmlns_si, id = sid, profile = xmlns_si.."/profile/file-transfer" })
		:tag("file", { xmlns = xmlns_si.."/profile/file-transfer", name = "avatar", size = tostring(#data) }));
	module:send(st.iq({ type = "set", to = to, from = module.host, id = sid.."_open" })
		:tag("open", { xmlns = xmlns_ibb, sid = sid, ["block-size"] = tostring(block_size), stanza = "iq" }));
	local seq = 0;
	for offset = 1, #data, block_size do
		module:send(st.iq({ type = "set", to = to, from = module.host, id = sid.."_"..seq })
			:tag("data", { xmlns = xmlns_ibb, sid = sid, seq = tostring(seq) })
			:text(base64.encode(data:sub(offset, offset + block_size - 1))));
		seq = seq + 1;
	end
	module:send(st.iq({ type = "set", to = to, from = module.host, id = sid.."_close" })
		:tag("close", { xmlns = xmlns_ibb, sid = sid }));
	return true;
end

local function handle_all(event)
	local origin, stanza = event.origin, event.stanza;
	local own = jid_bare(origin.full_jid);
	local data = load_photo(origin.username);
	local reply = st.reply(stanza);
	if data then reply:add_child(notice(own, data)); end
	origin.send(reply);
	local roster = rostermanager.load_roster(origin.username, module.host) or {};
	for contact in pairs(roster) do
		if contact then
			local contact_data = load_photo(local_user(contact));
			if contact_data then
				push(origin.full_jid, notice(contact, contact_data));
			end
		end
	end
	return true;
end

-- Tells the user's online contacts (and the user's own resources) about a new or removed avatar.
local function notify_contacts(username, data)
	local own = username.."@"..module.host;
	local roster = rostermanager.load_roster(username, module.host) or {};
	for contact in pairs(roster) do
		local sessions = contact and prosody.bare_sessions[contact];
		if sessions then
			for _, session in pairs(sessions.sessions) do
				push(session.full_jid, notice(own, data));
			end
		end
	end
end

local function handle_set(event)
	local origin, stanza = event.origin, event.stanza;
	local request = stanza.tags[1];
	local text = (request:get_text() or ""):gsub("%s", "");
	local vcard = load_vcard(origin.username) or st.stanza("vCard", { xmlns = "vcard-temp" });
	vcard:maptags(function (tag) if tag.name ~= "PHOTO" then return tag; end end);
	local data;
	if text ~= "" then
		data = base64.decode(text);
		vcard:tag("PHOTO", { xmlns = "vcard-temp" })
			:text_tag("TYPE", request.attr.type or "image/png", { xmlns = "vcard-temp" })
			:text_tag("BINVAL", text, { xmlns = "vcard-temp" }):up();
	end
	vcards:set(origin.username, st.preserialize(vcard));
	origin.send(st.reply(stanza));
	notify_contacts(origin.username, data);
	return true;
end

for _, target in ipairs({ "self", "host" }) do
	module:hook("iq-get/"..target.."/"..xmlns..":avatars", handle_all);
	module:hook("iq-get/"..target.."/"..xmlns..":avatar", handle_get);
	module:hook("iq-set/"..target.."/"..xmlns..":avatar", handle_set);
end

-- mod_vcard answers the generic iq/bare event (an own vCard set has no to, or the own bare JID).
module:hook("iq/bare/vcard-temp:vCard", function(event)
	local stanza, vcard = event.stanza, event.stanza.tags[1];
	local own = event.origin.username and event.origin.username.."@"..module.host;
	if stanza.attr.type ~= "set" or (stanza.attr.to and jid_bare(stanza.attr.to) ~= own) or find_child(vcard, "PHOTO") then
		return;
	end
	local stored = load_vcard(event.origin.username);
	local photo = stored and find_child(stored, "PHOTO");
	if photo then
		vcard:add_child(photo);
	end
end, 10);
