/*
 * A RecyclerView adapter for the attachment menu grid. It shows a fixed list of entries, each a
 * title, an icon and an index, followed by one signature entry whose look is chosen once at
 * construction. Every cell uses the item_menu layout and greys out its title when the index is
 * 100. A tap passes the entry's index, not its position, to the listener. Because the signature
 * preference is read only in init, a change to it shows only in a newly built adapter.
 */
package com.tm.mms.TeleMessageClientApp.ui

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.pref.PrefManager
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils

class GridMenuAdapter(var context: Context) : RecyclerView.Adapter<GridMenuAdapter.MenuViewHolder>() {
    /**
     * List order is display order, filled row by row across the three columns set by
     * MenuRecyclerView.
     */
    private val menus = arrayListOf(
        Menu(R.string.doc_title, R.drawable.document, 11),
        Menu(R.string.camera_pic, R.drawable.capture_image, 1),
        Menu(R.string.camera_movie, R.drawable.capture_video, 3),
        Menu(R.string.gallery_image, R.drawable.image_gallery, 0),
        Menu(R.string.gallery_videox, R.drawable.video_gallery, 2),
        Menu(
            R.string.attach_quick_text,
            R.drawable.quick_text_message,
            13
        ),
        Menu(R.string.location_title_tag, R.drawable.location_udi, 10),
        Menu(R.string.add_contact_tag, R.drawable.contact_udi, 12)
    )

    private val menus_short = arrayListOf(
        Menu(R.string.camera_pic, R.drawable.capture_image, 1),
        Menu(R.string.camera_movie, R.drawable.capture_video, 3),
        Menu(
            R.string.attach_quick_text,
            R.drawable.quick_text_message,
            13
        ),
        Menu(R.string.location_title_tag, R.drawable.location_udi, 10),
        Menu(R.string.add_contact_tag, R.drawable.contact_udi, 12)
    )

    /**
     * These are the entries actually displayed: all eight from menus followed by one signature
     * entry, nine in total.
     */
    private val data = ArrayList<Menu>()

    init {
        data.addAll(menus)
        // The signature entry is disabled (index 100) unless a signature is set and the state allows adding it
        val buttonSignature = if (SignatureUtils.getState(context) == SignatureUtils.SIGNATURA_STATE.ALWAYS
                || SignatureUtils.getState(context) == SignatureUtils.SIGNATURA_STATE.DISABLE
                || TextUtils.isEmpty(
                PrefManager.getStringPref(
                        context,
                        R.string.pref_add_signature_key,
                        ""
                    )
                )
            )
            Menu(R.string.attch_signature, R.drawable.signature_dis, 100)
        else Menu(R.string.attch_signature, R.drawable.signature, 14)
        data.add(buttonSignature)
    }

    var listener: GridMenuListener? = null

    /**
     * getItemViewType is not overridden, so viewType is always the default and every cell uses the
     * same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        return MenuViewHolder.create(parent, viewType)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.bind(data[position],this)
    }

    /**
     * name and drawable are resource ids. index is what a tap reports, and the value 100 also
     * marks the entry as disabled.
     */
    data class Menu(@StringRes val name: Int, @DrawableRes val drawable: Int,val index :Int)

    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(menu: Menu,adapter: GridMenuAdapter) {
            itemView.findViewById<TextView>(R.id.tvTitle).text= itemView.context.getText(menu.name)
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(menu.drawable)
            // The colour is set in both branches because holders are recycled; a holder reused
            // after showing the disabled entry would otherwise keep the grey title.
            if (menu.index== 100){
                itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(itemView.context,R.color.attchment_disable_color))
            }else{
                itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(itemView.context,R.color.attchment_text_color))
            }
            // The adapter's listener is read at tap time, so cells bound before
            // addMenuClickListener report to it too; with none a tap does nothing.
            itemView.setOnClickListener {
                // The disabled signature entry still reports taps, passing index 100.
                adapter.listener?.dismissPopup(menu.index)
            }
        }

        companion object {
            val LAYOUT = R.layout.item_menu

            fun create(parent: ViewGroup, viewType: Int): MenuViewHolder {
                // Passing the parent with attachToRoot false applies its layout params while
                // leaving attachment to RecyclerView.
                val view = LayoutInflater.from(parent.context)
                    .inflate(LAYOUT, parent, false)

                return MenuViewHolder(view)
            }
        }
    }

    /**
     * The listener receives the tapped entry's index and is left to act on it, for example by
     * closing the popup.
     */
    public interface GridMenuListener{
        fun dismissPopup(index : Int)
    }
}
