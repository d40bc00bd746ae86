-- Stand-in for the legacy delay stamp the Quabedor server put on offline messages: the client
-- reads only <x xmlns='jabber:x:delay' stamp='CCYYMMDDThh:mm:ss'/> (XEP-0091), while mod_offline
-- adds only the XEP-0203 delay. The stamp is added before mod_offline stores the message.
local jid_host = require "util.jid".host;

module:hook("message/offline/handle", function(event)
	local stanza = event.stanza;
	stanza:tag("x", { xmlns = "jabber:x:delay", from = jid_host(stanza.attr.to) or module.host,
		stamp = os.date("!%Y%m%dT%H:%M:%S") }):up();
end, 10);
