/*
 * Subclasses the library secondary drawer item with chainable setters that each assign one
 * property and return this instance. It matches PrimaryDrawerItemMy but adds Drawable icons and a
 * level setter, and has no bitmap, badge, description, selectable or tag setters.
 */
package values

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.textColorRes

class SecondaryDrawerItemMy : SecondaryDrawerItem() {

    fun withIdentifier(id: Long): SecondaryDrawerItemMy {
        this.identifier = id
        return this;
    }

    fun withName(@StringRes nameIdRes: Int): SecondaryDrawerItemMy {
        this.name = StringHolder(nameIdRes)
        return this
    }

    fun withName(name: String): SecondaryDrawerItemMy {
        this.name = StringHolder(name)
        return this
    }

    fun withIcon(@DrawableRes icon: Int): SecondaryDrawerItemMy {
        this.icon = ImageHolder(icon)
        return this
    }

    fun withIcon(icon: Drawable): SecondaryDrawerItemMy {
        this.icon = ImageHolder(icon)
        return this
    }

    /**
     * Stores the level on the item without checks, so any Int, including zero or a negative value,
     * is accepted.
     */
    fun withLevelCustom(level:Int): SecondaryDrawerItemMy {
        this.level = level
        return this
    }
    fun withTextColorRes(@ColorRes color: Int): SecondaryDrawerItemMy {
        textColorRes = color
        return this
    }

    /**
     * Takes the same night-tint path as the primary item: it tints with nav_icon_color only when
     * tintingNight is true and the UI is in night mode.
     */
    fun withIcon(@DrawableRes icon: Int, tintingNight: Boolean): SecondaryDrawerItemMy {
        setIconToDrawerItem(this, icon, tintingNight)
        return this
    }
}
