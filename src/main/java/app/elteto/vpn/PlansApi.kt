/*
 * Fetches /v1/plans and maps its JSON into a PlanCatalog; a missing field throws instead of being
 * skipped.
 */
package app.elteto.vpn

object PlansApi {
    fun load(): PlanCatalog {
        val root = Api.get("/v1/plans")
        val periodsArr = root.getJSONArray("periods")
        val periods = (0 until periodsArr.length()).map { i ->
            val o = periodsArr.getJSONObject(i)
            o.getInt("months") to o.getInt("discount")
        }
        val plansArr = root.getJSONArray("plans")
        val plans = (0 until plansArr.length()).map { i ->
            val o = plansArr.getJSONObject(i)
            val prices = o.getJSONObject("prices")
            Plan(
                devices = o.getInt("devices"),
                monthly = o.getInt("monthly"),
                prices = prices.keys().asSequence().associate { k -> k.toInt() to prices.getInt(k) }
            )
        }
        return PlanCatalog(periods, plans)
    }
}
