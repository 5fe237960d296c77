/*
 * Shows the plan and pricing screen. On first composition it starts loading the plan catalog and
 * the account's device list, and each result is written into remembered state, which recomposes
 * the screen. Once the device list arrives, a card for the current plan appears. Once the catalog
 * loads, the screen shows period chips and plan rows. The chosen month count and plan index are
 * kept in state, so every shown price is worked out again from them on each recomposition.
 */
package app.elteto.vpn

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Picks the Russian noun form from the last one and two digits. 1, 21 and 101 take the first form,
 * but 11 and 111 do not. 2–4 and 22–24 take the second form, except 12–14. Everything else,
 * including 0 and 5–20, takes the third.
 */
private fun devicesWord(n: Int): String = when {
    n % 10 == 1 && n % 100 != 11 -> "устройство"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "устройства"
    else -> "устройств"
}

/**
 * String.format groups digits with the default locale's separator, and any commas are then turned
 * into spaces: 12500 → "12,500 ₽" → "12 500 ₽".
 */
private fun rub(n: Int) = "%,d ₽".format(n).replace(',', ' ')

@Composable
fun TariffsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var catalog by remember { mutableStateOf<PlanCatalog?>(null) }
    var current by remember { mutableStateOf<DeviceList?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts at 1 month. If the catalog has no 1-month period, no chip is highlighted, but prices
    // are still computed for 1 month.
    var months by remember { mutableIntStateOf(1) }
    // Index into cat.plans, starting at the first plan. getOrNull on the pay button covers an
    // empty plan list.
    var selected by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so both loads start once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        runAsync({ PlansApi.load() }) { result ->
            result.onSuccess { catalog = it }
                .onFailure { error = it.message ?: "Не удалось загрузить тарифы" }
        }
        // Only success is handled here. On failure, current stays null and the current-plan card
        // is never shown.
        Accounts.api.devices { result -> result.onSuccess { current = it } }
    }

    PageColumn("Тарифы", onBack) {
        current?.let { d ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(indigo, RoundedCornerShape(16.dp)).padding(16.dp),
            ) {
                Text("Ваш тариф", color = muted, fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                Text("До ${d.limit} ${devicesWord(d.limit)}", color = Color.White, fontSize = 18.sp)
                // expiresAt is taken as epoch seconds and scaled to milliseconds for DateUtils. A
                // null value shows the no-expiry text instead of a date.
                Text(
                    d.expiresAt?.let {
                        "Действует до " + DateUtils.formatDateTime(
                            ctx, it * 1000L, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR,
                        )
                    } ?: "Бессрочно",
                    color = emerald, fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(20.dp))
        }

        val cat = catalog
        // Until the catalog loads, only the error message or the loading text is shown. The
        // labelled return skips the rest of the page content.
        if (cat == null) {
            Text(
                error ?: "Загрузка…",
                color = if (error != null) red else muted,
                fontSize = 14.sp,
            )
            return@PageColumn
        }

        // Период
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each period is a month count paired with a discount percent. The badge appears only
            // for a discount above zero.
            cat.periods.forEach { (m, discount) ->
                val active = m == months
                Column(
                    modifier = Modifier.weight(1f)
                        .background(if (active) emerald else indigo, RoundedCornerShape(12.dp))
                        .clickable { months = m }
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("$m мес.", color = if (active) night else Color.White, fontSize = 15.sp)
                    if (discount > 0) {
                        Text(
                            "−${discount}%",
                            color = if (active) night else emerald,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        cat.plans.forEachIndexed { i, plan ->
            val total = plan.prices[months] ?: plan.monthly * months
            val isSel = i == selected
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(indigo, RoundedCornerShape(16.dp))
                    .border(2.dp, if (isSel) emerald else Color.Transparent, RoundedCornerShape(16.dp))
                    .clickable { selected = i }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("${plan.devices} ${devicesWord(plan.devices)}", color = Color.White, fontSize = 17.sp)
                    Text("${rub(plan.monthly)} в месяц", color = muted, fontSize = 13.sp)
                }
                Spacer(Modifier.width(12.dp))
                Column(horizontalAlignment = Alignment.End) {
                    Text(rub(total), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    // Integer division truncates the monthly average: a total of 1000 over 3
                    // months shows ≈ 333.
                    if (months > 1) {
                        Text(
                            "≈ ${rub(total / months)}/мес.",
                            color = emerald, fontSize = 12.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {},
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = emerald, contentColor = night),
        ) {
            // Repeats the row's total formula, so the button amount matches the highlighted plan
            // for the chosen period.
            val plan = cat.plans.getOrNull(selected)
            Text(plan?.let { "Оплатить ${rub(it.prices[months] ?: it.monthly * months)}" } ?: "Оплатить")
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Оплата в приложении появится скоро. Чтобы сменить тариф сейчас, напишите администратору.",
            color = muted, fontSize = 13.sp,
        )
    }
}
