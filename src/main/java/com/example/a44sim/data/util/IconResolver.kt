/*
 * Turns free-form service names and country names or codes into image URLs: a service becomes a
 * favicon URL on DuckDuckGo's icon service, and a country becomes a flag PNG URL on flagcdn. Each
 * of the two public methods reduces its input to a compact lowercase key and looks it up in its
 * own read-only map. When the key is absent, it falls back to a guessed domain or a two-letter
 * code. Nothing is fetched here; callers get only a URL string or null. The maps are fixed at
 * initialisation and no other state is kept, so calls can come in any order.
 */
package com.example.a44sim.data.util

object IconResolver {

    /**
     * Keys are in the form getServiceIcon produces, lowercase ASCII letters and digits only, so a
     * key holding any other character could never match. Several aliases share one domain, such as
     * twitter and x, vk and vkontakte, or proton and protonmail, so they resolve alike. Keys
     * shorter than three characters, such as x, are reachable only through this map, because the
     * .com fallback needs at least three.
     */
    private val SERVICE_DOMAINS = mapOf(

        "telegram"       to "telegram.org",
        "whatsapp"       to "whatsapp.com",
        "google"         to "google.com",
        "youtube"        to "youtube.com",
        "facebook"       to "facebook.com",
        "instagram"      to "instagram.com",
        "tiktok"         to "tiktok.com",
        "discord"        to "discord.com",
        "twitter"        to "x.com",
        "x"              to "x.com",
        "microsoft"      to "microsoft.com",
        "openai"         to "openai.com",
        "claude"         to "claude.ai",
        "gemini"         to "gemini.google.com",
        "amazon"         to "amazon.com",
        "apple"          to "apple.com",
        "icloud"         to "icloud.com",
        "netflix"        to "netflix.com",
        "spotify"        to "spotify.com",
        "uber"           to "uber.com",
        "airbnb"         to "airbnb.com",
        "signal"         to "signal.org",
        "viber"          to "viber.com",
        "wechat"         to "wechat.com",
        "alipay"         to "alipay.com",

        // ── Payments ──────────────────────────────────────────────────────────
        "paypal"         to "paypal.com",
        "payoneer"       to "payoneer.com",
        "skrill"         to "skrill.com",
        "wise"           to "wise.com",
        "revolut"        to "revolut.com",

        // ── Crypto / Finance ──────────────────────────────────────────────────
        "binance"        to "binance.com",
        "coinbase"       to "coinbase.com",
        "bybit"          to "bybit.com",
        "okx"            to "okx.com",
        "bitget"         to "bitget.com",
        "mexc"           to "mexc.com",
        "kucoin"         to "kucoin.com",

        "linkedin"       to "linkedin.com",
        "snapchat"       to "snapchat.com",
        "pinterest"      to "pinterest.com",
        "reddit"         to "reddit.com",
        "quora"          to "quora.com",
        "medium"         to "medium.com",
        "github"         to "github.com",
        "gitlab"         to "gitlab.com",
        "dropbox"        to "dropbox.com",
        "notion"         to "notion.so",
        "slack"          to "slack.com",
        "zoom"           to "zoom.us",
        "twitch"         to "twitch.tv",
        "steam"          to "steampowered.com",
        "tinder"         to "tinder.com",
        "bumble"         to "bumble.com",

        "yandex"         to "yandex.ru",
        "vkontakte"      to "vk.com",
        "vk"             to "vk.com",
        "mailru"         to "mail.ru",
        "ozon"           to "ozon.ru",
        "wildberries"    to "wildberries.ru",
        "avito"          to "avito.ru",
        "olx"            to "olx.com",
        "ebay"           to "ebay.com",
        "aliexpress"     to "aliexpress.com",
        "alibaba"        to "alibaba.com",
        "1688"           to "1688.com",
        "taobao"         to "taobao.com",
        "temu"           to "temu.com",
        "shein"          to "shein.com",
        "lazada"         to "lazada.com",
        "shopee"         to "shopee.com",
        "grab"           to "grab.com",
        "gojek"          to "gojek.com",
        "bolt"           to "bolt.eu",
        "glovo"          to "glovoapp.com",
        "deliveroo"      to "deliveroo.com",
        "doordash"       to "doordash.com",
        "instacart"      to "instacart.com",
        "walmart"        to "walmart.com",
        "target"         to "target.com",
        "costco"         to "costco.com",
        "nike"           to "nike.com",
        "adidas"         to "adidas.com",

        // ── SMS / Messaging apps ──────────────────────────────────────────────
        "zalo"           to "zalo.me",
        "imo"            to "imo.im",
        "line"           to "line.me",
        "kakaotalk"      to "kakaocorp.com",
        "naver"          to "naver.com",

        // ── Proton / Mail ─────────────────────────────────────────────────────
        "protonmail"     to "proton.me",
        "proton"         to "proton.me",
        "tutanota"       to "tuta.com",

        // ── Gaming / Betting ──────────────────────────────────────────────────
        "bet365"         to "bet365.com",
        "1xbet"          to "1xbet.com",
        "parimatch"      to "parimatch.com",
        "melbet"         to "melbet.com",

        // ── Misc ──────────────────────────────────────────────────────────────
        "bkash"          to "bkash.com",
        "nagad"          to "nagad.com.bd",
        "daraz"          to "daraz.com.bd",
        "pathao"         to "pathao.com",
        "foodpanda"      to "foodpanda.com",
        "robi"           to "robi.com.bd",
        "grameenphone"   to "grameenphone.com",
        "aol"            to "aol.com",
        "craigslist"     to "craigslist.org",
        "yahoo"          to "yahoo.com"
    )

    /**
     * Keys are in the form getFlagIcon produces, lowercase letters with spaces and punctuation
     * removed, so South Africa becomes southafrica. Digits are stripped there too, so no key holds
     * one. Values are lowercase two-letter codes put straight into the flag URL. This map is
     * checked before the two-letter fallback, so a two-letter slug such as uk maps to gb instead
     * of passing through unchanged.
     */
    private val COUNTRY_SLUG_TO_ISO = mapOf(
        "afghanistan"    to "af",
        "albania"        to "al",
        "algeria"        to "dz",
        "angola"         to "ao",
        "argentina"      to "ar",
        "armenia"        to "am",
        "australia"      to "au",
        "austria"        to "at",
        "azerbaijan"     to "az",
        "bahrain"        to "bh",
        "bangladesh"     to "bd",
        "belgium"        to "be",
        "benin"          to "bj",
        "bolivia"        to "bo",
        "bosnia"         to "ba",
        "bih"            to "ba",
        "brazil"         to "br",
        "bulgaria"       to "bg",
        "cambodia"       to "kh",
        "cameroon"       to "cm",
        "canada"         to "ca",
        "chile"          to "cl",
        "colombia"       to "co",
        "congo"          to "cg",
        "costarica"      to "cr",
        "croatia"        to "hr",
        "cyprus"         to "cy",
        "czech"          to "cz",
        "denmark"        to "dk",
        "dominicana"     to "do",
        "ecuador"        to "ec",
        "egypt"          to "eg",
        "england"        to "gb",
        "uk"             to "gb",
        "estonia"        to "ee",
        "ethiopia"       to "et",
        "finland"        to "fi",
        "france"         to "fr",
        "georgia"        to "ge",
        "germany"        to "de",
        "ghana"          to "gh",
        "greece"         to "gr",
        "guatemala"      to "gt",
        "haiti"          to "ht",
        "hongkong"       to "hk",
        "hungary"        to "hu",
        "india"          to "in",
        "indonesia"      to "id",
        "ireland"        to "ie",
        "israel"         to "il",
        "italy"          to "it",
        "ivorycoast"     to "ci",
        "jamaica"        to "jm",
        "japan"          to "jp",
        "jordan"         to "jo",
        "kazakhstan"     to "kz",
        "kenya"          to "ke",
        "kuwait"         to "kw",
        "kyrgyzstan"     to "kg",
        "laos"           to "la",
        "latvia"         to "lv",
        "lithuania"      to "lt",
        "luxembourg"     to "lu",
        "macau"          to "mo",
        "madagascar"     to "mg",
        "malaysia"       to "my",
        "mexico"         to "mx",
        "moldova"        to "md",
        "mongolia"       to "mn",
        "montenegro"     to "me",
        "morocco"        to "ma",
        "mozambique"     to "mz",
        "nepal"          to "np",
        "netherlands"    to "nl",
        "newzealand"     to "nz",
        "nicaragua"      to "ni",
        "nigeria"        to "ng",
        "northmacedonia" to "mk",
        "norway"         to "no",
        "oman"           to "om",
        "pakistan"       to "pk",
        "panama"         to "pa",
        "paraguay"       to "py",
        "peru"           to "pe",
        "philippines"    to "ph",
        "poland"         to "pl",
        "portugal"       to "pt",
        "puertorico"     to "pr",
        "qatar"          to "qa",
        "romania"        to "ro",
        "russia"         to "ru",
        "rwanda"         to "rw",
        "saudiarabia"    to "sa",
        "senegal"        to "sn",
        "serbia"         to "rs",
        "singapore"      to "sg",
        "slovakia"       to "sk",
        "slovenia"       to "si",
        "southafrica"    to "za",
        "southkorea"     to "kr",
        "spain"          to "es",
        "srilanka"       to "lk",
        "sweden"         to "se",
        "switzerland"    to "ch",
        "taiwan"         to "tw",
        "tajikistan"     to "tj",
        "tanzania"       to "tz",
        "thailand"       to "th",
        "tunisia"        to "tn",
        "turkey"         to "tr",
        "uganda"         to "ug",
        "ukraine"        to "ua",
        "uae"            to "ae",
        "uruguay"        to "uy",
        "usa"            to "us",
        "uzbekistan"     to "uz",
        "venezuela"      to "ve",
        "vietnam"        to "vn",
        "zambia"         to "zm",
        "zimbabwe"       to "zw",
    )

    /**
     * Returns a favicon URL for a service, or null when the input is null, blank, or cleans to a
     * key too short to guess a domain from.
     */
    fun getServiceIcon(slugOrName: String?): String? {
        if (slugOrName.isNullOrBlank()) return null

        // Lowercasing happens before the filter, so capitals survive as letters while spaces,
        // punctuation and non-ASCII letters are dropped. For example, Tik Tok becomes tiktok, and
        // an accented letter simply vanishes rather than being matched.
        val clean = slugOrName
            .lowercase()
            .trim()
            .replace(Regex("[^a-z0-9]"), "")

        // A map hit wins; otherwise the cleaned key is assumed to be a .com domain. Foo-Bar cleans
        // to foobar, misses the map and yields foobar.com. QQ cleans to qq, which is under three
        // characters, so the result is null. Input made only of symbols cleans to an empty string
        // and also gives null.
        val domain = SERVICE_DOMAINS[clean]
            ?: if (clean.length >= 3) "$clean.com" else null

        // The domain goes straight into the DuckDuckGo icon path, so a guessed domain still
        // produces a URL even if no such site exists. Whether the image actually loads is left to
        // the caller.
        return domain?.let { "https://icons.duckduckgo.com/ip3/$it.ico" }
    }

    /**
     * Returns a flag image URL for a country slug or two-letter code, or null when nothing usable
     * remains after cleaning.
     */
    fun getFlagIcon(isoOrSlug: String?): String? {
        if (isoOrSlug.isNullOrBlank()) return null

        // Unlike getServiceIcon, this filter removes digits as well as spaces and punctuation, so
        // the key holds only the letters a to z.
        val clean   = isoOrSlug.trim().lowercase().replace(Regex("[^a-z]"), "")
        // The slug lookup comes first; after it, any other two-letter string is taken as an ISO
        // code as it stands. For example, United Kingdom cleans to unitedkingdom, misses the map
        // and is longer than two letters, so the result is null. USA cleans to usa and maps to us.
        // DE cleans to de, misses the map, and is used as is.
        val iso2    = COUNTRY_SLUG_TO_ISO[clean]
            ?: if (clean == "uk") "gb"
               else if (clean.length == 2) clean
               else null

        // Only the two-letter code is interpolated, so a non-null result is always the flagcdn w80
        // path followed by the code and .png.
        return iso2?.let { "https://flagcdn.com/w80/$it.png" }
    }
}
