package app.elteto.vpn

/**
 * Values as read in Referral.load, where absent server fields become 0, false or "".
 */
data class ReferralInfo(
    val available: Boolean,
    val link: String,
    val friends: Int,
    val daysEarned: Int,        // бонус-дни за друзей
    val moneyEarned: Long,      // заработано с оплат друзей
    val balance: Long,
    val bonusDays: Int,         // дней в бонус-счёте
    val daysPerFriend: Int,     // дней за друга
    val percent: Int,           // % с оплат друзей
)
