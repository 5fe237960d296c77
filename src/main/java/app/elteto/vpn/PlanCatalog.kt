/*
 * Pairs the offered periods, as (months, discount), with the plans.
 */
package app.elteto.vpn

data class PlanCatalog(val periods: List<Pair<Int, Int>>, val plans: List<Plan>)
