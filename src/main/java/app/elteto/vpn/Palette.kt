package app.elteto.vpn

// Цвета палитры (Theme.kt) под именами, которыми их зовут другие экраны; в отдельном файле,
// чтобы геттеры не совпали с геттерами Emerald, Muted, Night и Indigo.
val emerald = Emerald
val muted = Muted
val night = Night
val indigo = Indigo
