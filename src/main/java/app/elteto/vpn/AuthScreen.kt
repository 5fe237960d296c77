package app.elteto.vpn

enum class AuthScreen { Key, Email, Code, Created }
