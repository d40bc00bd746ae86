-- Stand-in for the Quabedor server's group messages (XEP-0033 extended addressing): a message to
-- the server itself carrying <addresses xmlns='http://jabber.org/protocol/address'> is sent on to
-- every to/cc/bcc address, as if the sender had sent it there. The copies carry the to and cc
-- addresses only (bcc ones are stripped), with delivered='true'.
local st = require "util.stanza";

local xmlns_address = "http://jabber.org/protocol/address";

module:add_feature(xmlns_address);

module:hook("message/host", function(event)
	local origin, stanza = event.origin, event.stanza;
	local addresses = stanza:get_child("addresses", xmlns_address);
	if not addresses or origin.type ~= "c2s" then
		return;
	end
	local targets = {};
	local public = st.stanza("addresses", { xmlns = xmlns_address });
	for address in addresses:childtags("address") do
		local kind, jid = address.attr.type, address.attr.jid;
		if jid and (kind == "to" or kind == "cc" or kind == "bcc") then
			table.insert(targets, jid);
			if kind ~= "bcc" then
				public:tag("address", { type = kind, jid = jid, delivered = "true" }):up();
			end
		end
	end
	if #targets == 0 then
		origin.send(st.error_reply(stanza, "modify", "bad-request", "No addresses"));
		return true;
	end
	for _, jid in ipairs(targets) do
		local copy = st.clone(stanza);
		copy:maptags(function(tag)
			if tag.name == "addresses" and tag.attr.xmlns == xmlns_address then
				return st.clone(public);
			end
			return tag;
		end);
		copy.attr.to = jid;
		copy.attr.from = origin.full_jid;
		prosody.core_post_stanza(origin, copy);
	end
	return true;
end, 10);
