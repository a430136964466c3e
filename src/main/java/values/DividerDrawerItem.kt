/*
 * Subclasses the library divider item to add a chainable identifier setter.
 */
package values

class DividerDrawerItem : com.mikepenz.materialdrawer.model.DividerDrawerItem() {

    fun withIdentifier(id: Long): DividerDrawerItem {
        this.identifier = id
        return this;
    }
}
