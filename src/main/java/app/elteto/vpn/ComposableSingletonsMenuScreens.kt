package app.elteto.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the menu screens.
object ComposableSingletonsMenuScreens {
    /**
     * Each lambda is stored once, so a slot receives the same reference on every recomposition and
     * Compose can skip it. RowScope receivers match Material 3 button content slots.
     */
    internal val lambda1233099615: @Composable RowScope.() -> Unit = 
         {
            Text("‹ Назад", color = emerald)
        }

    internal val lambda308914513: @Composable RowScope.() -> Unit = 
         {
            Text("Сменить ключ", color = muted)
        }

    internal val lambda180193702: @Composable RowScope.() -> Unit = 
         {
            Text("Удалить", color = Color(0xFFFF8A80))
        }

    internal val lambda651550052: @Composable RowScope.() -> Unit = 
         {
            Text("Отмена")
        }

    /**
     * Title of the delete-key confirmation. The body below warns that the key cannot be viewed
     * here after deletion.
     */
    internal val lambda_neg2103791041: @Composable () -> Unit = 
         {
            Text("Удалить ключ с этого устройства?")
        }

    internal val lambda_neg1868112866: @Composable () -> Unit = 
         {
            Text("Сначала скопируйте или сохраните ключ: после удаления посмотреть его здесь будет нельзя.")
        }

    /**
     * Identical to lambda180193702 but a separate instance, so each dialog keeps its own
     * reference.
     */
    internal val lambda_neg1053313586: @Composable RowScope.() -> Unit = 
         {
            Text("Удалить", color = Color(0xFFFF8A80))
        }

    internal val lambda_neg635424884: @Composable RowScope.() -> Unit = 
         {
            Text("Отмена")
        }

    internal val lambda_neg881909690: @Composable () -> Unit = 
         {
            Text("VPN на этом устройстве перестанет работать.")
        }

    internal val lambda1936966575: @Composable () -> Unit = 
         {
            Icon(
                painter = painterResource(R.drawable.ic_edit),
                contentDescription = "Переименовать",
                modifier = Modifier.size(18.dp),
                tint = emerald
            )
        }

    /**
     * Uses the same 0xFFFF8A80 tint as the Удалить labels, so delete actions share one colour.
     */
    internal val lambda815686374: @Composable () -> Unit = 
         {
            Icon(
                painter = painterResource(R.drawable.ic_delete),
                contentDescription = "Удалить",
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFFF8A80)
            )
        }

    internal val lambda1233253773: @Composable () -> Unit = 
         {
            Text("Название устройства")
        }

    /**
     * Hint for the name field: leaving it blank shows the device model.
     */
    internal val lambda570762741: @Composable () -> Unit = 
         {
            Text("Пустое поле — показывать модель")
        }

    internal val lambda568300550: @Composable RowScope.() -> Unit = 
         {
            Text("Сохранить")
        }

    internal val lambda686742024: @Composable RowScope.() -> Unit = 
         {
            Text("Отмена")
        }
}
