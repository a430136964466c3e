/*
 * Subclasses the library primary drawer item with with-setters that each assign one property and
 * return this same instance, so an item can be built in one chained expression. Icons can come
 * from a resource, a bitmap or the night-tint helper; names and descriptions take a string
 * resource or literal text.
 */
package values

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.melvevex.stickersvk.R
import com.mikepenz.materialdrawer.holder.BadgeStyle
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.textColorRes

class PrimaryDrawerItemMy : PrimaryDrawerItem() {

    fun withIdentifier(id: Long): PrimaryDrawerItemMy {
        this.identifier = id
        return this
    }

    fun withIcon(@DrawableRes icon: Int): PrimaryDrawerItemMy {
        this.icon = ImageHolder(icon)
        return this
    }

    /**
     * Delegates to setIconToDrawerItem, which tints with nav_icon_color only at night and only
     * when tintingNight is true.
     */
    fun withIcon(@DrawableRes icon: Int, tintingNight: Boolean): PrimaryDrawerItemMy {
        setIconToDrawerItem(this, icon, tintingNight)
        return this
    }

    /**
     * Uses a drawable frame as the badge background with 10 sp text; unlike setWarningBadge, it
     * sets no colour holders.
     */
    fun withBadge(text: String, c: Context): PrimaryDrawerItemMy {
        badge = StringHolder(text)
        val item = BadgeStyle()
        item.badgeBackground = c.resources.getDrawable(R.drawable.ad_badge_ramka)
        item.textSizeSp = 10f
        badgeStyle = item
        return this
    }

    fun withIcon(b: Bitmap): PrimaryDrawerItemMy {
        this.icon = ImageHolder(b)
        return this
    }

    /**
     * The overloads differ only in argument type: an Int is read as a string resource id, so a
     * number meant as text picks this one.
     */
    fun withName(@StringRes nameIdRes: Int): PrimaryDrawerItemMy {
        this.name = StringHolder(nameIdRes)
        return this
    }

    fun withName(name: String): PrimaryDrawerItemMy {
        this.name = StringHolder(name)
        return this
    }

    fun withDescription(@StringRes descriptionIdRes: Int): PrimaryDrawerItemMy {
        description = StringHolder(descriptionIdRes)
        return this
    }

    fun withDescription(description: String): PrimaryDrawerItemMy {
        this.description = StringHolder(description)
        return this
    }

    fun withSelectable(selectable: Boolean): PrimaryDrawerItemMy {
        isSelectable = selectable
        return this
    }

    /**
     * Accepts null, which overwrites any earlier tag.
     */
    fun withTag(tag: Any?): PrimaryDrawerItemMy {
        this.tag = tag
        return this
    }

    /**
     * Sets the colour through the library's textColorRes extension property.
     */
    fun withTextColorRes(@ColorRes color: Int): PrimaryDrawerItemMy {
        textColorRes = color
        textColor
        return this
    }
}
