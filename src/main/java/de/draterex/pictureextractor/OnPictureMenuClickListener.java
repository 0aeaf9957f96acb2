package de.draterex.pictureextractor;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import de.draterex.storage.Storage;

/**
 * This Class is used to represent the onClick-behaviour for PopUpMenus created by the ImageViews in
 * each PictureCard.
 * </p>
 * The ImageView should show the available items and then start the chosen operation, like details or
 * selection.
 */
public class OnPictureMenuClickListener implements PopupMenu.OnMenuItemClickListener {

    PictureViewActivity context;
    RecyclerView.ViewHolder picHolder;

    /**
     * Constructor for a OnPictureMenuClickLister
     *
     * @param context       application context
     * @param picHolder     view holder of the picture card the menu belongs to
     */
    OnPictureMenuClickListener(PictureViewActivity context, PictureAdapter.ViewHolder picHolder) {
        this.context = context;
        this.picHolder = picHolder;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The position is read when the item is clicked, not when the menu is built, so it follows
        // moves in the list.
        int picPosition = picHolder.getAdapterPosition();
        switch (menuItem.getItemId()) {
            case R.id.menu_item_picture_details:
                Intent intent = new Intent(context, PictureDetailsActivity.class);
                // The details screen receives the adapter position under the key "picPos".
                intent.putExtra("picPos", picPosition);
                context.startActivity(intent);
                break;
            case R.id.menu_item_picture_select:
                Storage.getInstance().invertSelected(picPosition);
                break;
            case R.id.menu_item_picture_preview:
                context.startPicturePreview(picHolder);
                break;
        }

        // Returns false for every item, which reports the click as not consumed.
        return false;
    }
}
