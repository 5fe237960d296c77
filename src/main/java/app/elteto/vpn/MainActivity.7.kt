package app.elteto.vpn
