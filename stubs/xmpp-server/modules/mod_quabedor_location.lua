-- Stand-in for the Quabedor location services (namespace http://quabedor.com/protocol/location).
--   <countries code="ALL"/> get: the country list for the number page, <country code="..">name;
--     a single code gives that country only. (The real server guessed the country from the IP.)
--   <location/> get to a contact's full JID: answered here for the contact, whose phone has no
--     positioning. The position is the contact's "lat", "lon" and "accuracy" account settings
--     (mod_quabedor_account's store), else quabedor_location_default {lat, lon, accuracy}.
local st = require "util.stanza";
local jid_split = require "util.jid".split;

local xmlns = "http://quabedor.com/protocol/location";
local settings_store = module:open_store("quabedor_account");
local default = module:get_option_array("quabedor_location_default", { "52.3702", "4.8952", "1000" });
local countries = {
	{ "AR", "Argentina" }, { "AU", "Australia" }, { "AT", "Austria" }, { "BE", "Belgium" },
	{ "BR", "Brazil" }, { "CA", "Canada" }, { "CN", "China" }, { "DK", "Denmark" },
	{ "FI", "Finland" }, { "FR", "France" }, { "DE", "Germany" }, { "IN", "India" },
	{ "ID", "Indonesia" }, { "IE", "Ireland" }, { "IT", "Italy" }, { "MX", "Mexico" },
	{ "NL", "Netherlands" }, { "NO", "Norway" }, { "PL", "Poland" }, { "PT", "Portugal" },
	{ "RU", "Russia" }, { "ES", "Spain" }, { "SE", "Sweden" }, { "CH", "Switzerland" },
	{ "TR", "Turkey" }, { "GB", "United Kingdom" }, { "US", "United States" },
};

local function handle_countries(event)
	local code = event.stanza.tags[1].attr.code or "ALL";
	local reply = st.reply(event.stanza):tag("countries", { xmlns = xmlns });
	for _, country in ipairs(countries) do
		if code == "ALL" or code:upper() == country[1] then
			reply:tag("country", { code = country[1] }):text(country[2]):up();
		end
	end
	event.origin.send(reply);
	return true;
end

for _, target in ipairs({ "self", "host" }) do
	module:hook("iq-get/"..target.."/"..xmlns..":countries", handle_countries);
end

module:hook("iq/full", function(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "get" or not stanza:get_child("location", xmlns) then return; end
	local username = jid_split(stanza.attr.to);
	local settings = settings_store:get(username) or {};
	event.origin.send(st.reply(stanza):tag("location", { xmlns = xmlns })
		:text_tag("lat", settings.lat or default[1])
		:text_tag("lon", settings.lon or default[2])
		:text_tag("accuracy", settings.accuracy or default[3]));
	return true;
end, 10);
