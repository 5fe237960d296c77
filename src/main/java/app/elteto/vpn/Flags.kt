/*
 * Normalizes a country name, looks it up in a fixed table of lowercase Russian names, and turns
 * the two-letter code it finds into a pair of regional-indicator characters that render as a flag.
 */
package app.elteto.vpn

// Country name → emoji flag. Common country names are mapped to ISO codes, then
// to regional-indicator emoji. Returns null if a country isn't in the table.
object Flags {
    /**
     * Keys are lowercase and contain no parentheses, because lookup strips and lowercases input
     * first; several aliases share one code, as both names for GB do.
     */
    private val CODES = mapOf(
        "австралия" to "AU", "австрия" to "AT", "азербайджан" to "AZ", "албания" to "AL",
        "аргентина" to "AR", "армения" to "AM", "беларусь" to "BY", "бельгия" to "BE",
        "болгария" to "BG", "бразилия" to "BR", "великобритания" to "GB", "англия" to "GB",
        "венгрия" to "HU", "вьетнам" to "VN", "германия" to "DE", "гонконг" to "HK",
        "греция" to "GR", "грузия" to "GE", "дания" to "DK", "израиль" to "IL",
        "индия" to "IN", "индонезия" to "ID", "ирландия" to "IE", "исландия" to "IS",
        "испания" to "ES", "италия" to "IT", "казахстан" to "KZ", "канада" to "CA",
        "кипр" to "CY", "киргизия" to "KG", "кыргызстан" to "KG", "китай" to "CN",
        "латвия" to "LV", "литва" to "LT", "люксембург" to "LU", "малайзия" to "MY",
        "мексика" to "MX", "молдова" to "MD", "нидерланды" to "NL", "голландия" to "NL",
        "новая зеландия" to "NZ", "норвегия" to "NO", "оаэ" to "AE", "эмираты" to "AE",
        "польша" to "PL", "португалия" to "PT", "россия" to "RU", "румыния" to "RO",
        "сербия" to "RS", "сингапур" to "SG", "словакия" to "SK", "словения" to "SI",
        "сша" to "US", "таиланд" to "TH", "тайвань" to "TW", "турция" to "TR",
        "узбекистан" to "UZ", "украина" to "UA", "финляндия" to "FI", "франция" to "FR",
        "хорватия" to "HR", "черногория" to "ME", "чехия" to "CZ", "швейцария" to "CH",
        "швеция" to "SE", "эстония" to "EE", "юар" to "ZA", "южная корея" to "KR",
        "корея" to "KR", "япония" to "JP",
    )

    fun emoji(countryName: String): String? {
        // Use the text before any "(", handling "Германия (2)" style names.
        val base = countryName.substringBefore('(').trim().lowercase()
        // Lookup is an exact match, so a name with extra words or another spelling yields null.
        val code = CODES[base] ?: return null
        // Each letter is offset from U+1F1E6: for DE, D gives 0x1F1E9 and E gives 0x1F1EA; toChars
        // returns surrogate pairs because these lie above the BMP.
        return code.map { c -> String(Character.toChars(0x1F1E6 + (c - 'A'))) }
            .joinToString("")
    }
}
