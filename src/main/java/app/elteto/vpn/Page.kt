/*
 * Pages of the signed-in UI that EltetoApp switches between.
 */
package app.elteto.vpn

enum class Page { Main, Menu, Key, Profile, Settings, Payments, Invite }
