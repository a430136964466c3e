/*
 * Sets and tints icons and badges on navigation drawer items, and injects a page style into a web
 * view. The drawer item builders call the Boolean overload of setIconToDrawerItem. When tinting is
 * asked for at night, it passes the work to the colour overload, which tints through UIUtils with
 * the application context from App. Otherwise it stores the raw drawable resource.
 */
@file:JvmName("KtUtilsKt")

package values

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.drawerlayout.widget.DrawerLayout
import com.melvevex.apphelpers.MyLog
import com.melvevex.apphelpers.UIUtils
import com.melvevex.stickersvk.App
import com.melvevex.stickersvk.R
import com.melvevex.stickersvk.helpers.UiHelper
import com.mikepenz.materialdrawer.holder.BadgeStyle
import com.mikepenz.materialdrawer.holder.ColorHolder
import com.mikepenz.materialdrawer.holder.DimenHolder
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.Iconable
import com.mikepenz.materialdrawer.util.getDrawerItem
import com.mikepenz.materialdrawer.util.updateIcon
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView

/**
 * Internal, so only this module can call it; the colour overload stays public.
 */
internal fun setIconToDrawerItem(drawerItem: Iconable, @DrawableRes icon: Int, tintingNight: Boolean) {
    // Both conditions must hold; during the day, or with tintingNight false, the icon keeps its
    // own colours.
    if (tintingNight && UiHelper.isNight()) {
        setIconToDrawerItem(drawerItem, icon, R.color.nav_icon_color)
    } else {
        drawerItem.icon = ImageHolder(icon)
    }
}

/**
 * The tinted drawable is built here, once, and wrapped in the holder, rather than being tinted
 * later from the resource id.
 */
fun setIconToDrawerItem(drawerItem: Iconable, @DrawableRes icon: Int, @ColorRes color: Int) {
    drawerItem.icon = ImageHolder(UIUtils.getTintDrawable(App.getContext(), icon, color))
}

fun updateSliderIcon(slider: MaterialDrawerSliderView, id: Long, b: Bitmap) {
    // Looks the item up first, so an unknown id leaves the slider untouched and logs nothing.
    if (slider.getDrawerItem(id) != null) {
        slider.updateIcon(id, ImageHolder(b))
        MyLog.log("$id is set icon")
    }
}

fun setWarningBadge(item: PrimaryDrawerItem) {
    // Shows a fixed exclamation mark; the style below gives it a red fill, white text and 16 dp
    // corners.
    item.badge = StringHolder("!")
    item.badgeStyle = BadgeStyle().apply {
        color = ColorHolder.fromColorRes(R.color.red)
        corners = DimenHolder.fromDp(16)
        textColor = ColorHolder.fromColorRes(R.color.white)
    }
}

fun test() {
    val layout = DrawerLayout(App.getContext())
    val view = MaterialDrawerSliderView(App.getContext()).apply {
        background = ColorDrawable(0xffff0000.toInt())
        setBackgroundColor(0xffff0000.toInt())
        layout.closeDrawer(this)
    }
}

/**
 * Runs a script through a javascript: URL that appends a style element to the document head,
 * making every input background red. It needs JavaScript enabled on the web view and a loaded page
 * that has a head element.
 */
fun WebViewMod(ww:WebView){
    ww.loadUrl("javascript:(function() { \n" +
            "    \n" +
            "        var node = document.createElement(\'style\');\n" +
            "\n" +
            "        node.type = \'text/css\';\n" +
            "        node.innerHTML = \'input {\n" +
            "            background: red !important;\n" +
            "        }\';\n" +
            "\n" +
            "        document.head.appendChild(node);\n" +
            "     \n" +
            "    })()");
}
