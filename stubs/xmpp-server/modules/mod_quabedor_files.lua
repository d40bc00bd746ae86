-- Stand-in for the Quabedor server's store-and-forward file service, loaded as the component
-- files.<domain> (Component "files.localhost" "quabedor_files"). It speaks the private protocol
-- of the program's Account "files and voice" part (namespace urn:quabedor:files, bytes as
-- XEP-0047 open/data/close inside IQs):
--   upload   <file id name size [type='voicemessage' duration] [avatar='true']><comment/><to jid/>..</file>
--            then <open sid block-size mode='saf'|'avatar'/>, <data sid seq>base64</data>..., <close sid/>:
--            each answered with a result; after the close a "saf" file is stored for every recipient
--            (who gets a headline notice, kept offline until the next login), an "avatar" image
--            becomes the sender's vCard PHOTO.
--   list     <list type='all'|'image'|'audio'|'video'|'voicemessage'/> -> <list><item .../></list>
--   download <download name/> (id Chat_FT_GetIBBFile) -> result, then pushes open (size = bytes),
--            data (seq from 0, 4096 bytes each), close and <done/>, each sent after the client's
--            result for the one before; an error answer aborts the download.
--   delete / decline <... name/>, forward <forward name><to jid/>..</forward>.
-- Files are kept per recipient in the component's store "files" (base64 text).
local st = require "util.stanza";
local jid_util = require "util.jid";
local base64 = require "util.encodings".base64;
local storagemanager = require "core.storagemanager";

local xmlns_files = "urn:quabedor:files";
local xmlns_ibb = "http://jabber.org/protocol/ibb";
local download_id = "Chat_FT_GetIBBFile";
local block_size = 4096;

local store = module:open_store("files");
local uploads = {};   -- [sender bare jid .. "/" .. sid] = upload in progress
local downloads = {}; -- [full jid] = download being pushed
local counter = 0;

local function next_id(prefix)
	counter = counter + 1;
	return prefix .. counter;
end

local function media_type(name)
	local ext = (name or ""):match("%.([^%.]+)$");
	ext = ext and ext:lower() or "";
	if ext == "jpg" or ext == "jpeg" or ext == "png" or ext == "gif" or ext == "bmp" then
		return "image";
	elseif ext == "amr" or ext == "mp3" or ext == "wav" or ext == "mid" or ext == "midi" or ext == "aac" then
		return "audio";
	elseif ext == "3gp" or ext == "mp4" or ext == "avi" or ext == "mpg" then
		return "video";
	end
	return "file";
end

local function load_files(username)
	return store:get(username) or {};
end

local function find_file(files, name)
	for i, item in ipairs(files) do
		if item.name == name then
			return i, item;
		end
	end
end

-- Stores a copy of item for the recipient and tells them with a headline notice. A recipient
-- with no available resource gets the notice from the offline store at the next login (mod_offline
-- keeps it as it keeps messages; Prosody itself drops headlines for offline users).
local function deliver(item, recipient)
	local username, host = jid_util.split(recipient);
	if not username then
		return;
	end
	local files = load_files(username);
	local copy = {};
	for k, v in pairs(item) do
		copy[k] = v;
	end
	copy.id = tostring(os.time()) .. next_id("");
	table.insert(files, copy);
	store:set(username, files);
	local kind = copy.type == "voicemessage" and "voicemail" or "file";
	local text = copy.type == "voicemessage" and ("Voice message from " .. copy.sender)
		or ("File " .. copy.name .. " from " .. copy.sender);
	local notice = st.message({ type = "headline", from = module.host, to = jid_util.bare(recipient) })
		:tag("body"):text(text):up()
		:tag("x", { xmlns = xmlns_files, type = kind, from = copy.from, sender = copy.sender, name = copy.name,
			id = copy.id, size = tostring(copy.size), comment = copy.comment, duration = copy.duration,
			time = tostring(copy.time), stamp = os.date("!%Y-%m-%dT%H:%M:%S.000Z", math.floor(copy.time / 1000)) }):up();
	local user = prosody.bare_sessions[username .. "@" .. host];
	if user and user.top_resources then
		module:send(notice);
	elseif prosody.hosts[host] then
		prosody.hosts[host].events.fire_event("message/offline/handle", { origin = prosody.hosts[host], stanza = notice });
	end
end

-- The uploaded image becomes the PHOTO of the sender's stored vCard (mod_vcard's store).
local function set_avatar(sender, upload)
	local username, host = jid_util.split(sender);
	local vcards = storagemanager.open(host, "vcard");
	local stored = vcards:get(username);
	local vcard = stored and st.deserialize(stored) or st.stanza("vCard", { xmlns = "vcard-temp" });
	vcard:maptags(function(tag)
		if tag.name == "PHOTO" then
			return nil;
		end
		return tag;
	end);
	local mime = media_type(upload.name) == "image" and ("image/" .. ((upload.name:match("%.([^%.]+)$") or "jpeg"):lower():gsub("jpg", "jpeg"))) or "image/jpeg";
	vcard:tag("PHOTO"):tag("TYPE"):text(mime):up():tag("BINVAL"):text(base64.encode(table.concat(upload.parts))):up():up();
	vcards:set(username, st.preserialize(vcard));
	-- As mod_quabedor_avatar's own set does: the sender's online contacts get a notice with the md5.
	local notice = st.stanza("avatar", { xmlns = "http://quabedor.com/protocol/avatar", jid = username .. "@" .. host,
		md5 = require "util.hashes".md5(table.concat(upload.parts), true) });
	for contact in pairs(require "core.rostermanager".load_roster(username, host) or {}) do
		local sessions = contact and prosody.bare_sessions[contact];
		for _, session in pairs(sessions and sessions.sessions or {}) do
			module:send(st.iq({ type = "set", from = host, to = session.full_jid, id = next_id("avatarpush_") }):add_child(notice));
		end
	end
end

local function push(session_jid, download, child)
	download.push_id = next_id("ftpush_");
	module:send(st.iq({ type = "set", from = module.host, to = session_jid, id = download.push_id }):add_child(child));
end

-- Sends the next step of a download after the client accepted the previous one.
local function push_next(session_jid, download)
	if download.pos < #download.data then
		local chunk = download.data:sub(download.pos + 1, download.pos + block_size);
		download.pos = download.pos + #chunk;
		push(session_jid, download, st.stanza("data", { xmlns = xmlns_ibb, sid = download_id, seq = tostring(download.seq % 65536) })
			:text(base64.encode(chunk)));
		download.seq = download.seq + 1;
	elseif download.stage == "data" then
		download.stage = "close";
		push(session_jid, download, st.stanza("close", { xmlns = xmlns_ibb, sid = download_id }));
	elseif download.stage == "close" then
		download.stage = "done";
		push(session_jid, download, st.stanza("done", { xmlns = xmlns_files, sid = download_id }));
	else
		downloads[session_jid] = nil;
	end
end

local function handle_set(origin, stanza, from, bare, username)
	local file = stanza:get_child("file", xmlns_files);
	if file then
		local recipients = {};
		for to in file:childtags("to") do
			if to.attr.jid then
				table.insert(recipients, jid_util.bare(to.attr.jid));
			end
		end
		local voice = file.attr.type == "voicemessage";
		uploads[bare .. "/" .. (file.attr.id or "")] = {
			name = file.attr.name or "file", size = tonumber(file.attr.size) or 0,
			type = voice and "voicemessage" or media_type(file.attr.name),
			duration = voice and (file.attr.duration or "0") or nil,
			comment = file:get_child_text("comment"), recipients = recipients,
			avatar = file.attr.avatar == "true", parts = {}, seq = nil,
		};
		origin.send(st.reply(stanza));
		return true;
	end
	local open = stanza:get_child("open", xmlns_ibb);
	local data = stanza:get_child("data", xmlns_ibb);
	local close = stanza:get_child("close", xmlns_ibb);
	local ibb = open or data or close;
	if ibb then
		local key = bare .. "/" .. (ibb.attr.sid or "");
		local upload = uploads[key];
		if not upload then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No such upload"));
			return true;
		end
		if open then
			upload.mode = open.attr.mode or "saf";
		elseif data then
			-- The first block sets the count; every later one must follow it by one (16-bit wrap).
			if upload.seq == nil then
				upload.seq = tonumber(data.attr.seq) or 0;
			end
			if tonumber(data.attr.seq) ~= upload.seq % 65536 then
				uploads[key] = nil;
				origin.send(st.error_reply(stanza, "cancel", "unexpected-request", "Out of sequence"));
				return true;
			end
			upload.seq = upload.seq + 1;
			table.insert(upload.parts, base64.decode(data:get_text() or "") or "");
		else
			uploads[key] = nil;
			if upload.avatar or upload.mode == "avatar" then
				set_avatar(bare, upload);
			else
				local item = {
					name = upload.name, size = #table.concat(upload.parts), type = upload.type,
					duration = upload.duration, comment = upload.comment, from = bare,
					sender = username, time = os.time() * 1000, data = base64.encode(table.concat(upload.parts)),
				};
				for _, recipient in ipairs(upload.recipients) do
					deliver(item, recipient);
				end
			end
		end
		origin.send(st.reply(stanza));
		return true;
	end
	local files = load_files(username);
	local delete = stanza:get_child("delete", xmlns_files) or stanza:get_child("decline", xmlns_files);
	if delete then
		local index = find_file(files, delete.attr.name);
		if not index then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No such file"));
			return true;
		end
		table.remove(files, index);
		store:set(username, files);
		origin.send(st.reply(stanza));
		return true;
	end
	local forward = stanza:get_child("forward", xmlns_files);
	if forward then
		local _, item = find_file(files, forward.attr.name);
		if not item then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No such file"));
			return true;
		end
		local copy = {};
		for k, v in pairs(item) do
			copy[k] = v;
		end
		copy.from, copy.sender, copy.time = bare, username, os.time() * 1000;
		for to in forward:childtags("to") do
			if to.attr.jid then
				deliver(copy, to.attr.jid);
			end
		end
		origin.send(st.reply(stanza));
		return true;
	end
end

local function handle_get(origin, stanza, from, bare, username)
	local files = load_files(username);
	local list = stanza:get_child("list", xmlns_files);
	if list then
		local kind = list.attr.type or "all";
		local reply = st.reply(stanza):tag("list", { xmlns = xmlns_files, type = kind });
		for _, item in ipairs(files) do
			if kind == "all" or item.type == kind then
				reply:tag("item", { name = item.name, size = tostring(item.size), type = item.type, from = item.from,
					sender = item.sender, comment = item.comment, duration = item.duration, id = item.id,
					time = os.date("!%Y-%m-%d %H:%M", math.floor(item.time / 1000)) }):up();
			end
		end
		origin.send(reply);
		return true;
	end
	local download = stanza:get_child("download", xmlns_files);
	if download then
		local _, item = find_file(files, download.attr.name);
		if not item then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No such file"));
			return true;
		end
		origin.send(st.reply(stanza));
		local state = { data = base64.decode(item.data or "") or "", pos = 0, seq = 0, stage = "data" };
		downloads[from] = state;
		push(from, state, st.stanza("open", { xmlns = xmlns_ibb, sid = download_id, ["block-size"] = tostring(block_size),
			stanza = "iq", size = tostring(#state.data) }));
		return true;
	end
end

module:hook("iq/host", function(event)
	local origin, stanza = event.origin, event.stanza;
	local from = stanza.attr.from;
	local bare = jid_util.bare(from);
	local username = jid_util.split(from);
	local kind = stanza.attr.type;
	if kind == "result" or kind == "error" then
		-- The client's answer to a download push: go on, or drop the download.
		local state = downloads[from];
		if state and stanza.attr.id == state.push_id then
			if kind == "result" then
				push_next(from, state);
			else
				downloads[from] = nil;
			end
		elseif state and kind == "error" and stanza.attr.id == download_id then
			downloads[from] = nil;
		end
		return true;
	end
	if not username then
		origin.send(st.error_reply(stanza, "auth", "forbidden", "Users only"));
		return true;
	end
	local handled;
	if kind == "set" then
		handled = handle_set(origin, stanza, from, bare, username);
	elseif kind == "get" then
		handled = handle_get(origin, stanza, from, bare, username);
	end
	if not handled then
		origin.send(st.error_reply(stanza, "cancel", "feature-not-implemented"));
	end
	return true;
end, 10);
