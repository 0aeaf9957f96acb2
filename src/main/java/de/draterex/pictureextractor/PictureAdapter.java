/*
 * Shows Picture entries from a shared list as cards in a RecyclerView and loads their thumbnails
 * off the UI thread. Binding fills each card's texts, colour and click handlers and shows a
 * placeholder image. It then uses a cached thumbnail, or queues a task on a pool of five threads
 * that either creates and stores a missing thumbnail and asks for a rebind, or reads the stored
 * one and sets it. Two folder readers build pictures from image files or serialized thumbnails,
 * and both add them through Storage on the UI thread instead of changing the list here.
 */
package de.draterex.pictureextractor;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.draterex.storage.Picture;
import de.draterex.storage.Storage;
import de.draterex.storage.Thumbnail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used as an adapter for a list of Pictures which gets shown in the RecyclerViews,
 * used by {@link ListFragment}.
 */
public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.ViewHolder> {

    /**
     * Size of the adapter's thumbnail pool and of each pool that addImageFolder creates.
     */
    private static final int MAX_THUMBNAIL_LOAD_THREADS = 5;

    /**
     * Read by position on the UI thread while binding and from thumbnail workers; this class only
     * reads it with get and size, and additions go through Storage.
     */
    private List<Picture> mDataset;

    private PictureViewActivity context;

    private RecyclerView recyclerView;
    /**
     * Read once in the constructor and appended after the resolution on every card.
     */
    private String pixelUnit = "";

    private ThreadPoolExecutor thumbnailLoadThreadPoolExecutor;

    /**
     * Shared placeholder shown on every card until its thumbnail is set.
     */
    private Drawable dummy;

    /**
     * Initialize by ArrayList dataSet.
     *
     * @param myDataset    the dataSet the adapter should operate on
     * @param context      the activity this adapter lives in
     * @param recyclerView the RecyclerView showing the pictures
     */
    public PictureAdapter(List<Picture> myDataset, PictureViewActivity context, RecyclerView recyclerView) {
        this.mDataset = myDataset;
        this.context = context;
        this.recyclerView = recyclerView;

        pixelUnit = context.getString(R.string.picture_card_res_unit);

        // Five core threads that stay alive, since core threads don't time out by default, and an
        // unbounded deque, so bind tasks queue up instead of being rejected.
        thumbnailLoadThreadPoolExecutor = new ThreadPoolExecutor(MAX_THUMBNAIL_LOAD_THREADS, MAX_THUMBNAIL_LOAD_THREADS, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new LinkedBlockingDeque<Runnable>());

        // Context.getDrawable(int) exists only from API 21, so older devices use
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dummy = context.getDrawable(R.drawable.image_dummy);
        } else {
            dummy = context.getResources().getDrawable(R.drawable.image_dummy);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_card_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final TextView textViewName,
                textViewResolution,
                textViewSize,
                textViewType;

        final ImageView imageMenu;

        final ImageView imageView;

        final LinearLayout textBox;

        final CardView cardView;

        // Child views are looked up again on every bind instead of being kept in the holder.
        textViewName = (TextView) holder.pictureView.findViewById(R.id.textView);
        textViewResolution = (TextView) holder.pictureView.findViewById(R.id.textView2);
        textViewSize = (TextView) holder.pictureView.findViewById(R.id.textView3);
        textViewType = (TextView) holder.pictureView.findViewById(R.id.textView4);

        imageMenu = (ImageView) holder.pictureView.findViewById(R.id.image_menu);

        imageView = (ImageView) holder.pictureView.findViewById(R.id.imageView);

        // Reset first, because a recycled card still shows the previous item's image.
        imageView.setImageDrawable(dummy);

        Thumbnail thumbnail;
        // The cache lookup runs on the UI thread, and only a miss queues work.
        if ((thumbnail = Storage.getInstance().loadThumbnailFromCache(mDataset.get(position))) != null) {
            imageView.setImageBitmap(thumbnail.getBitmapThumbnail());
        } else {
            thumbnailLoadThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads the holder's current position instead of the bound one, since the
                        // card may have moved or been recycled while the task waited; -1 means it
                        // no longer shows an item.
                        final int position = holder.getAdapterPosition();
                        if (position != -1) {
                            // With no thumbnail yet, it is created and stored, and the item is
                            // then marked changed so it is bound again.
                            if (mDataset.get(position).getThumbnail() == null) {
                                Storage.getInstance().saveThumbnail(mDataset.get(position));
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Adapter notifications must run on the UI thread.
                                        notifyItemChanged(position);
                                    }
                                });
                            } else {
                                // The thumbnail exists but was not in the cache, so it is read on
                                // the worker and only the bitmap is set on the UI thread.
                                final Thumbnail thumbnail = Storage.getInstance().loadThumbnailFromStorage(mDataset.get(position));
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Not set if the card was rebound to another item meanwhile.
                                        if (holder.getAdapterPosition() == position)
                                            imageView.setImageBitmap(thumbnail.getBitmapThumbnail());
                                    }
                                });
                            }
                        }
                    } catch (IOException | OutOfMemoryError | ClassNotFoundException e) {
                        // Failures, including running out of memory, are only logged and the card
                        // keeps the placeholder.
                        e.printStackTrace();
                    }
                }
            });

        }

        // The position is read when the menu is opened, not when the card was bound, so it stays
        // right after items move.
        imageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos != -1) {
                    PopupMenu popup = new PopupMenu(context, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.picture_menu, popup.getMenu());

                    // Change the Title of the Selection Item, reusing the same menu just
                    // for the appearance.
                    MenuItem menuItem = popup.getMenu().findItem(R.id.menu_item_picture_select);
                    // The same menu item toggles, titled deselect for a selected picture and
                    // select otherwise.
                    if (mDataset.get(pos).isSelected()) {
                        menuItem.setTitle(R.string.action_picture_deselect);
                    } else {
                        menuItem.setTitle(R.string.action_picture_select);
                    }

                    //OnClickListener for different menu items of a single cardView
                    OnPictureMenuClickListener onPictureMenuClickListener = new OnPictureMenuClickListener(context, holder);
                    // The listener keeps the holder and reads its position only when an item is
                    // picked.
                    popup.setOnMenuItemClickListener(onPictureMenuClickListener);

                    popup.show();
                }
            }
        });

        textBox = (LinearLayout) holder.pictureView.findViewById(R.id.card_view_textbox);

        textBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != -1) {
                    // Only the selection state in Storage changes here, and the card colour
                    // follows when the item is bound again.
                    Storage.getInstance().invertSelected(pos);
                }
            }
        });

        // Empty listener when no operation is requested, this is just that no onClickListener from other items shows up here (just color change)
        textBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview gets the holder, not a position.
                context.startPicturePreview(holder);
            }
        });

        //Sets the color according to the selection state
        cardView = (CardView) holder.pictureView.findViewById(R.id.card_view);
        // Unlike the listeners, this uses the bound position, which is current during binding.
        if (mDataset.get(position).isSelected()) {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.color_card_view_selected));
        } else {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.color_card_view));
        }

        //Setting all the String values for each card

        String title;
        // A null or whitespace-only title, e.g. "  ", falls back to the file name.
        if ((mDataset.get(position).getTitle() != null) && !mDataset.get(position).getTitle().trim().isEmpty()) {
            title = mDataset.get(position).getTitle();
        } else {
            title = mDataset.get(position).getFileName();
        }

        textViewName.setText(holder.pictureView.getResources().getString(R.string.picture_card_name) + " " + title);
        // The label, then width "x" height, then the unit, e.g. "1920x1080" followed by pixelUnit.
        textViewResolution.setText(holder.pictureView.getResources().getString(R.string.picture_card_resolution) + " " + mDataset.get(position).getWidth() + "x" + mDataset.get(position).getHeight() + " " + pixelUnit);
        textViewSize.setText(holder.pictureView.getResources().getString(R.string.picture_card_size) + " " + de.draterex.storage.Util.byteCountToReadableFileSize(mDataset.get(position).getSize()));
        // The type is shown with a leading dot, e.g. "jpg" becomes ".jpg".
        textViewType.setText(holder.pictureView.getResources().getString(R.string.picture_card_type) + " ." + mDataset.get(position).getType());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Reads all pictures out of a folder
     *
     * @param directory directory where the pictures lay
     * @throws java.io.IOException
     */
    public void addImageFolder(File directory) throws IOException {

        // listFiles gives null when the path isn't a readable directory, and then nothing is
        // added.
        File[] files = directory.listFiles();
        if (files != null) {
            // A new pool for each call, separate from the thumbnail pool, and the method returns
            // once all files are queued, not when they are read.
            ExecutorService executorService = Executors.newFixedThreadPool(MAX_THUMBNAIL_LOAD_THREADS);
            for (int i = 0; i < files.length; i++) {
                // A copy of i, because the Runnable may only capture effectively final locals.
                final int j = i;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Subdirectories are skipped, not searched.
                        if (!files[j].isDirectory()) {
                            Picture picture = new Picture();
                            picture.setPicture(files[j]);
                            // Measures the picture, so that Storage.addPicture takes it.
                            try {
                                Storage.getInstance().saveThumbnail(picture);
                            } catch (IOException e) {
                                // A failed thumbnail save is only logged, and the picture is still
                                // passed on to Storage.
                                e.printStackTrace();
                            }
                            addPictureOnUiThread(picture);
                        }
                    }
                };
                executorService.execute(runnable);
            }
            // The threads end once the queued pictures are read.
            executorService.shutdown();
        }
    }

    /**
     * Reads all thumbnails out of a folder
     *
     * @param directory directory where the thumbnails lay
     */
    public void addThumbnailFolder(File directory) {

        // Runs entirely on the calling thread and expects each file to hold one serialized
        // Thumbnail.
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(files[i]);
                    Thumbnail thumbnail;
                    try {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                        ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
                        thumbnail = (Thumbnail) objectInputStream.readObject();
                        objectInputStream.close();
                    } finally {
                        // The finally closes the file even when reading fails before
                        // objectInputStream.close is reached.
                        fileInputStream.close();
                    }
                    // The picture comes from the thumbnail, not from the image file.
                    final Picture picture = thumbnail.getPicture();
                    addPictureOnUiThread(picture);
                } catch (ClassNotFoundException | IOException e) {
                    // An unreadable file is logged and skipped, and the loop goes on with the next
                    // one.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from worker threads, so it posts the add and the shared list grows only on the UI
     * thread, in the order the posts arrive.
     */
    public void addPictureOnUiThread(final Picture picture) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Storage.getInstance().addPicture(picture);
            }
        });
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The whole inflated card, whose children onBindViewHolder looks up on each bind.
         */
        public View pictureView;

        public ViewHolder(View v) {
            super(v);
            pictureView = v;
        }
    }
}
