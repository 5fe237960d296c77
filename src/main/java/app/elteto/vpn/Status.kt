package app.elteto.vpn

enum class Status { Disconnected, Connecting, Connected, Error }
