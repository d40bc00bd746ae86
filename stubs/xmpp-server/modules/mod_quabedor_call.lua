-- Stand-in for the Quabedor call service (namespace http://quabedor.com/protocol/call). It bridges
-- no call: it hands out the dial-in number from its own setting, quabedor_call_number, which the
-- phone then dials with platformRequest("tel:...").
--   <call> get with target and protocol (or member children for a group call): the number to
--     dial, echoing target. A contact on the own network who is offline gives error code 12
--     (modify, unavailable). quabedor_call_callback = true answers as a callback
--     (<callback>true</callback>); quabedor_call_allow_callback = false refuses those with code 11
--     (cancel).
--   <call> get without target or members: the account's own dial-in number (empty when unset).
--   <call> set with action invite: acknowledged, and handed on to each callee (target, or the
--     members of a group call) as a headline message carrying the caller's <call>.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;

local xmlns = "http://quabedor.com/protocol/call";
local number = module:get_option_string("quabedor_call_number", "+15550100");
local callback = module:get_option_boolean("quabedor_call_callback", false);
local allow_callback = module:get_option_boolean("quabedor_call_allow_callback", true);

local function error_with_code(stanza, error_type, condition, code, text)
	local reply = st.error_reply(stanza, error_type, condition, text);
	reply:get_child("error").attr.code = tostring(code);
	return reply;
end

local function is_offline_local(target)
	local username, host = jid_split(jid_bare(target));
	return username ~= nil and host == module.host and not prosody.bare_sessions[jid_bare(target)];
end

local function handle_get(event)
	local origin, stanza = event.origin, event.stanza;
	local call = stanza.tags[1];
	local target = call:get_child_text("target");
	local members = call:get_child("member");
	local reply = st.reply(stanza):tag("call", { xmlns = xmlns });
	if not target and not members then
		origin.send(reply:text_tag("number", number));
		return true;
	end
	if target and is_offline_local(target) then
		origin.send(error_with_code(stanza, "modify", "recipient-unavailable", 12, "The contact cannot be called now."));
		return true;
	end
	if callback and not allow_callback then
		origin.send(error_with_code(stanza, "cancel", "not-allowed", 11, "Callback is not allowed."));
		return true;
	end
	reply:text_tag("number", number)
		:text_tag("type", call:get_child_text("protocol") or "quabedor")
		:text_tag("mode", members and "group" or "single")
		:text_tag("callback", callback and "true" or "false")
		:text_tag("confirm", "false");
	if target then
		reply:text_tag("target", jid_bare(target));
	end
	origin.send(reply);
	return true;
end

local function handle_set(event)
	local origin, stanza = event.origin, event.stanza;
	local call = stanza.tags[1];
	local callees = { call:get_child_text("target") };
	for member in call:childtags("member") do
		table.insert(callees, member.attr.jid);
	end
	for _, callee in ipairs(callees) do
		module:send(st.message({ type = "headline", from = stanza.attr.from or origin.full_jid, to = jid_bare(callee) })
			:add_child(st.clone(call)));
	end
	origin.send(st.reply(stanza));
	return true;
end

for _, target in ipairs({ "self", "host" }) do
	module:hook("iq-get/"..target.."/"..xmlns..":call", handle_get);
	module:hook("iq-set/"..target.."/"..xmlns..":call", handle_set);
end
