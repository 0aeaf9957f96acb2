package de.draterex.pictureextractor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.draterex.storage.Constants;
import de.draterex.storage.Picture;
import de.draterex.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

/**
 * A fragment representing a list of Picture.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class ListFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback,
    View.OnClickListener, Storage.ContentChangedListener {

    /**
     * Request code that onRequestPermissionsResult matches to resume saving.
     */
    private static final int REQUEST_SAVE = 1;

    private OnCompleteListener onCompleteListener;

    private OnFragmentInteractionListener mListener;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private PictureAdapter mAdapter;

    private Comparator<Picture> comparator;

    SharedPreferences sharedPref;
    
    /**
     * Takes no arguments, so the fragment needs no Bundle to be restored.
     */
    public static ListFragment newInstance() {
        ListFragment fragment = new ListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);

        //Configuring the FloatingActionButton
        final FloatingActionButton saveButton = (FloatingActionButton) root.findViewById(R.id.action_save);
        saveButton.setBackgroundTintList(
                ColorStateList.valueOf(getResources().getColor(R.color.color_primary)));
        saveButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //initializing the RecyclerView
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.picture_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Using the PreloadLinearLayoutManager, which extends the LinearLayoutManager.
        // This Layout manager allows to set a distance on which the next Items are loaded.
        mLayoutManager = new PreloadLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        //Adding listeners
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), mRecyclerView, new OnPictureItemLongTouchListener()));

        // Applies to the shared Storage singleton, not only to this fragment.
        Storage.getInstance().setThumbnailCacheSize(10);

        // The adapter is kept across view recreation, so the same instance and its dataset are
        // reattached. A new one is built only the first time.
        if (mAdapter == null) {
            // Initializing the PictureAdapter
            mAdapter = new PictureAdapter(Storage.getInstance().getPictureList(), (PictureViewActivity) getActivity(), mRecyclerView);
        }
        mRecyclerView.setAdapter(mAdapter);

        // Adding listeners
        Storage.getInstance().addContentChangedListener(this);

        // get Shared Preferences
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //Restore Settings
        Storage.setShowSingleColored(sharedPref.getBoolean("pref_showSingleColored", false));

        // Load the stored thumbnails in a worker thread when no pictures are shown yet.
        if (mAdapter.getItemCount() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.addThumbnailFolder(Constants.thumbnailDirectory);
                }
            }).start();
        }

        // Called last, so a listener can rely on getRecyclerView() and the adapter being set. A
        // listener set after this point is not called for this creation.
        if (onCompleteListener != null) {
            onCompleteListener.onComplete();
        }
    }

    @Override
    public void onDestroyView() {
        // Registered again by onActivityCreated for the next view.
        Storage.getInstance().removeContentChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with the activity named so a missing interface fails right away in onAttach
            // rather than later.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * May be called from worker threads. The list size is captured on the calling thread, and the
     * adapter is notified on the UI thread. If the fragment is detached (no activity), the event is
     * dropped.
     */
    @Override
    public void contentChanged(final Storage.ChangeEvent event) {
        final Activity activity = getActivity();
        final int dataSizeOnCall = Storage.getInstance().getPictureList().size();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (event.changeType) {
                        case 0:
                            // For type 0, a list size that differs from the one seen at call time
                            // means more changes happened in between. In that case the whole list
                            // is refreshed, because a single insertion would leave the adapter out
                            // of step.
                            if (dataSizeOnCall != Storage.getInstance().getPictureList().size()) {
                                mAdapter.notifyDataSetChanged();
                            } else {
                                mAdapter.notifyItemInserted(event.position);
                            }
                            break;
                        case 1:
                            mAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            // The item may be off screen, where it has no view holder.
                            mAdapter.notifyItemChanged(event.position);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_save) {
            savePictures();
        }
    }

    /**
     * Sorting the PictureList by their name
     *
     * @param descending ascending or descending order
     */
    public void sortByName(final boolean descending) {
        // Sorting runs off the UI thread. The adapter is only notified through contentChanged,
        // which posts to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Storage.getInstance().sortByName(descending);
            }
        }).start();
    }

    /**
     * Sorting the PictureList by their size
     *
     * @param descending ascending or descending order
     */
    public void sortBySize(final boolean descending) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Storage.getInstance().sortBySize(descending);
            }
        }).start();
    }

    /**
     * Sorting the PictureList by their resolution
     *
     * @param descending ascending or descending order
     */
    public void sortByResolution(final boolean descending) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Storage.getInstance().sortByResolution(descending);
            }
        }).start();
    }

    /**
     * Changes every picture's selection off the UI thread, like the sort methods.
     */
    public void selectAll(final boolean isSelected) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Storage.getInstance().setAllSelected(isSelected);
            }
        }).start();
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    private void requestStoragePermission() {
        FragmentCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_SAVE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_SAVE) {
            // Only one permission is requested, so only grantResults[0] is checked; a cancelled
            // request gives no results. Once it is granted, savePictures runs again and now passes
            // its permission check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePictures();
            } else {
                Util.showErrorDialog(getText(R.string.error_no_save_permission), getActivity());
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Checks run in order. An empty list shows an error, no selection shows a toast, and a missing
     * write permission triggers a request whose grant calls back into this method. Only then is
     * the save started on a worker thread.
     */
    private void savePictures() {
        if (Storage.getInstance().getPictureList().size() == 0) {
            Util.showErrorDialog(getText(R.string.error_no_pictures_loaded), getActivity());
        } else if (!Storage.getInstance().isPictureSelected()) {
            Toast.makeText(getActivity(), getText(R.string.pictures_saved_0_selected), Toast.LENGTH_LONG).show();
        } else if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            // Kept for the worker, which may outlive this fragment's attachment, e.g. on rotation.
            final PictureViewActivity activity = (PictureViewActivity) getActivity();
            activity.setProgressSpinnerVisibility(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The target folder comes from the "pref_folder" preference, falling back
                        // to Constants.standardSaveDirectory. The success toast reads the same
                        // key, so it names the same folder.
                        Storage.getInstance().saveSelectedPictures(
                                new File(sharedPref.getString("pref_folder", Constants.standardSaveDirectory)),
                                activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getText(R.string.pictures_saved) + " "
                                        + sharedPref.getString("pref_folder", Constants.standardSaveDirectory),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (final IOException e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An IOException is reported as missing media when external
                                // storage is not mounted, and as a general save error otherwise.
                                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    Util.showErrorDialog(activity.getText(R.string.error_save_no_media_mounted), activity);
                                } else {
                                    Util.showErrorDialog(activity.getText(R.string.pictures_saved_error), activity);
                                }
                            }
                        });
                    } finally {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                activity.setProgressSpinnerVisibility(false);
                            }
                        });
                    }
                }
            }).start();

        }
    }

    /**
     * Requires onActivityCreated to have run, since mRecyclerView is set there.
     */
    public void setPosition(int position) {
       mRecyclerView.getLayoutManager().scrollToPosition(position);
    }

    /**
     * A long press toggles selection. Short clicks are handled by the card's own listeners in
     * PictureAdapter.
     */
    private class OnPictureItemLongTouchListener implements RecyclerItemClickListener.OnItemClickListener {

        @Override
        public void onItemClick(View view, int position) {
            // Clicks on the pictures are not handled here.
        }

        @Override
        public void onItemLongClick(View view, int position) {
            Storage.getInstance().invertSelected(position);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    public interface OnCompleteListener {
        public void onComplete();
    }

    /**
     * This class represents a {@link LinearLayoutManager} which enables the RecyclerView to
     * preload new the list-items, so that no lack dropping occurs.
     */
    private static class PreloadLinearLayoutManager extends LinearLayoutManager {

        /**
         * The extra layout space to preload in pixels.
         */
        private static final int EXTRA_LAYOUT_SPACE = 300;

        public PreloadLinearLayoutManager(Context context) {
            super(context);
        }

        public PreloadLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public PreloadLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * The same extra space is returned for every state, so items are laid out this far beyond
         * the visible area in scroll direction.
         */
        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            return EXTRA_LAYOUT_SPACE;
        }
    }
}
