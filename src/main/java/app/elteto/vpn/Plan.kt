/*
 * One tier: device count, monthly price and integer-keyed prices.
 */
package app.elteto.vpn

data class Plan(val devices: Int, val monthly: Int, val prices: Map<Int, Int>)
