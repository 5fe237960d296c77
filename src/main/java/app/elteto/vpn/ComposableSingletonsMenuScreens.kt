/*
 * Holds fixed Compose content for the menu screens: button labels, dialog titles and texts, and
 * two icons. The RowScope receivers let the labels fill content slots typed as RowScope lambdas,
 * such as Material3 button content. The plain lambdas suit slots without a receiver, such as
 * dialog titles and texts. Because these are vals on an object and capture nothing, each lambda is
 * built once and the same instance is passed on every recomposition.
 */
package app.elteto.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the menu screens.
object ComposableSingletonsMenuScreens {
    /**
     * Tinted emerald, the same tint as renameIcon.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = 
         {
            Text("‹ Назад", color = emerald)
        }

    /**
     * Uses muted rather than backLabel's emerald, so the two actions differ in colour.
     */
    internal val changeKeyLabel: @Composable RowScope.() -> Unit = 
         {
            Text("Сменить ключ", color = muted)
        }

    internal val deleteKeyConfirmLabel: @Composable RowScope.() -> Unit = 
         {
            Text("Удалить", color = red)
        }

    /**
     * Has no colour argument, so it takes Text's default colour, unlike the red confirm label.
     */
    internal val deleteKeyCancelLabel: @Composable RowScope.() -> Unit = 
         {
            Text("Отмена")
        }

    internal val deleteKeyTitle: @Composable () -> Unit = 
         {
            Text("Удалить ключ с этого устройства?")
        }

    internal val deleteKeyText: @Composable () -> Unit = 
         {
            Text("Сначала скопируйте или сохраните ключ: после удаления посмотреть его здесь будет нельзя.")
        }

    /**
     * Identical to deleteKeyConfirmLabel but a separate instance, so each dialog keeps its own
     * reference.
     */
    internal val removeDeviceConfirmLabel: @Composable RowScope.() -> Unit = 
         {
            Text("Удалить", color = red)
        }

    /**
     * Same text as deleteKeyCancelLabel, kept as a separate lambda for the remove-device dialog.
     */
    internal val removeDeviceCancelLabel: @Composable RowScope.() -> Unit = 
         {
            Text("Отмена")
        }

    internal val removeDeviceText: @Composable () -> Unit = 
         {
            Text("VPN на этом устройстве перестанет работать.")
        }

    /**
     * Drawn at 18 dp, against 20 dp for removeIcon; contentDescription gives screen readers a
     * label.
     */
    internal val renameIcon: @Composable () -> Unit = 
         {
            Icon(
                painter = painterResource(R.drawable.ic_edit),
                contentDescription = "Переименовать",
                modifier = Modifier.size(18.dp),
                tint = emerald
            )
        }

    /**
     * Uses the same red tint as the Удалить labels, so delete actions share one colour.
     */
    internal val removeIcon: @Composable () -> Unit = 
         {
            Icon(
                painter = painterResource(R.drawable.ic_delete),
                contentDescription = "Удалить",
                modifier = Modifier.size(20.dp),
                tint = red
            )
        }

    internal val renameTitle: @Composable () -> Unit = 
         {
            Text("Название устройства")
        }

    /**
     * Only displays the hint; nothing here turns an empty name into the model.
     */
    internal val renameHint: @Composable () -> Unit = 
         {
            Text("Пустое поле — показывать модель")
        }

    internal val renameSaveLabel: @Composable RowScope.() -> Unit = 
         {
            Text("Сохранить")
        }

    internal val renameCancelLabel: @Composable RowScope.() -> Unit = 
         {
            Text("Отмена")
        }
}
