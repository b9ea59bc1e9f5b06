/*
 * Lists the attributes of the current photo (field name and entered value) from
 * Settings.NewPhotoData.photoInfo, sorted, and lets the user edit one value at a time. changePhoto
 * rebuilds the list when the current file key differs from the one last shown; it runs on resume
 * and when an UPDATE_PHOTO broadcast arrives. A row click sends the field, plus its definition
 * from the form file named by the photo's list name, to ValuesEnterActivity. When a changed value
 * comes back, a worker thread writes it into the photo, replaces curFile and broadcasts
 * UPDATE_PHOTO so the list reloads. The list's scroll state is saved with the instance state and
 * reapplied after the next rebuild.
 */
package com.midato.GeoJotPlus.Camera;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.FileKey;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Forms.ValuesEnterActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureAttributesFragment extends ListFragment {
    private static final String LIST_STATE = "listState";
    private static final String TAG = "PictureAttributesFrag";
    /**
     * Request code that ties the ValuesEnterActivity result to onActivityResult.
     */
    public static final int EDIT_VALUE = 1002;

    private BroadcastReceiver br;
    private Context context;
    private LayoutInflater mInflater;
    private ProgressDialog mDialog;
    private TextView listTitle;

    @Nullable
    private Parcelable mListState;
    @Nullable
    private FileKey curPhoto;
    @Nullable
    private AttributeList attrList;
    @Nullable
    private Attribute mListSelected;


    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.picture_attributes, container, false);
        mInflater = inflater;

        if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable(LIST_STATE);
        }

        this.context = getActivity();

        // The action is the package name plus ".UPDATE_PHOTO", the same string the save thread
        // sends, so its own saves reach this receiver.
        final IntentFilter intentFilter = new IntentFilter(Settings.context.getPackageName() + ".UPDATE_PHOTO");
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (null != action && action.equals(Settings.context.getPackageName() + ".UPDATE_PHOTO")) {
                    // Clearing curPhoto makes changePhoto rebuild even when the file key is
                    // unchanged.
                    curPhoto = null;
                    changePhoto();
                }
            }
        };

        // Unregistered in onDestroyView.
        getActivity().registerReceiver(br, intentFilter);

        listTitle = (TextView) layout.findViewById(R.id.listTitle);
        listTitle.setText(getString(R.string.listNone));
        listTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        return layout;
    }

    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each created view registers and
        // unregisters once.
        getActivity().unregisterReceiver(br);
        super.onDestroyView();
    }

    public void onResume() {
        changePhoto();
        super.onResume();
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Capturing the list's own state keeps the scroll position across recreation.
        mListState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, mListState);
        super.onSaveInstanceState(outState);
    }

    private void changePhoto() {
        FileKey curFile = Settings.NewPhotoData.curFile;

        // Rebuilds when nothing is shown yet, when there is no current file (then on every call)
        // or when the file changed.
        if (curPhoto == null || curFile == null || !curFile.equals(curPhoto)) {
            PhotoInfo photoInfo = Settings.NewPhotoData.photoInfo;

            if (curFile == null) {
                curPhoto = null;
            } else {
                // A new key with the same name and date is stored, and later calls compare curFile
                // against it.
                curPhoto = new FileKey(curFile.getFileName(), curFile.getDate());
            }
            CustomAdapter adapter = null;
            if (photoInfo != null && photoInfo.getAttrList() != null) {
                ArrayList<Attribute> curAttr = photoInfo.getAttrList().getAttributes();
                // onListItemClick and onActivityResult index photoInfo's attribute list with the
                // adapter position, so they rely on this sorted order being the order of that
                // list.
                Collections.sort(curAttr);
                adapter = new CustomAdapter(context, R.id.title, curAttr);

                if (photoInfo.getAttrList().getListName() == null || photoInfo.getAttrList().getListName().isEmpty()) {
                    listTitle.setText("   " + getString(R.string.listNone));
                } else {
                    listTitle.setText("   " + getString(R.string.list_title) + " '" + photoInfo.getAttrList().getListName() + "'");
                }
                if (mListSelected != null) {
                    // indexOf finds the attribute by Attribute.equals; -1 leaves the scroll
                    // position alone.
                    int pos = curAttr.indexOf(mListSelected);
                    if (pos >= 0) {
                        getListView().setSelection(pos);
                        // A found selection wins over any saved scroll state.
                        mListState = null;
                    }
                    mListSelected = null;
                }
            } else {
                listTitle.setText("   " + getString(R.string.listNone));
            }
            attrList = null;
            // A null adapter empties the list when the photo has no attributes.
            setListAdapter(adapter);
            if (adapter != null) {
                // Saved scroll state is reapplied only when there is a list to scroll.
                if (mListState != null) getListView().onRestoreInstanceState(mListState);
            }
            mListState = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_VALUE && resultCode == Activity.RESULT_OK) {
            // The position is the one onListItemClick sent, an index into photoInfo's attribute
            // list.
            final int attrPosition = data.getExtras().getInt("attrPosition");
            final String userValue = data.getExtras().getString("userValue");
            if (userValue != null) {
                final PhotoInfo photoInfo = Settings.NewPhotoData.photoInfo;
                // An unchanged value starts no save and shows no dialog.
                if (photoInfo != null && !userValue.equals(photoInfo.getAttrList().getAttributes().get(attrPosition).getUserValue())) {

                    // The non-cancelable dialog blocks input until the worker ends.
                    mDialog = new ProgressDialog(context);
                    // Setting Dialog Message
                    mDialog.setMessage(getString(R.string.SavingPhoto));
                    mDialog.setCancelable(false);
                    mDialog.show();

                    // Kept so the attribute can be reset if saving throws.
                    final String oldValue = photoInfo.getAttrList().getAttributes().get(attrPosition).getUserValue();
                    Thread saveThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                photoInfo.getAttrList().getAttributes().get(attrPosition).setUserValue(userValue);
                                final FileKey curFile = Settings.NewPhotoData.curFile;
                                photoInfo.addDataToPhoto(context, curFile, "");
                                // curFile becomes a key built from the file name alone, without
                                // the date; a null curFile stays null.
                                Settings.NewPhotoData.curFile = (curFile == null) ? null : new FileKey(curFile.getFileName());

                                final Intent intentPhoto = new Intent(Settings.context.getPackageName() + ".UPDATE_PHOTO");
                                // The broadcast reaches this fragment's receiver, which clears
                                // curPhoto and rebuilds the list with the saved value.
                                context.sendBroadcast(intentPhoto);
                            } catch (Exception e) {
                                // The photo keeps its old value, so the list shows that one
                                photoInfo.getAttrList().getAttributes().get(attrPosition).setUserValue(oldValue);
                                PictureDetailActivity.showSaveError(context);
                            } finally {
                                // Runs on success and on failure, so the dialog is always
                                // dismissed.
                                mDialog.cancel();
                            }
                        }
                    }, "verifyThread");

                    // This name replaces the "verifyThread" name given in the constructor.
                    saveThread.setName("PictureAttributesFrag SaveThread");
                    saveThread.start();

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position always goes in; name, value, definition flags and list name are added only
        // when photoInfo exists.
        Bundle b = new Bundle();
        b.putInt("attrPosition", position);
        PhotoInfo photoInfo = Settings.NewPhotoData.photoInfo;
        if (photoInfo != null) {
            b.putString("attrName", photoInfo.getAttrList().getAttributes().get(position).getName());
            b.putString("userValue", photoInfo.getAttrList().getAttributes().get(position).getUserValue());


            // The definition is read once per rebuild, from the file named by the photo's list
            // name.
            if (attrList == null) {
                attrList = new AttributeList(photoInfo.getAttrList().getListName());
                attrList.readFromFile(context, photoInfo.getAttrList().getListName());
            }

            // The form may have changed since the photo was taken, so the row's field is found in
            // the definition by name (Attribute.equals). A field it no longer holds gets no value
            // options or flags.
            int def = (attrList.getAttributes() == null) ? -1 : attrList.getAttributes().indexOf(photoInfo.getAttrList().getAttributes().get(position));
            // With def at -1 the editor gets only the position, name, current value and list name.
            if (def >= 0) {
                b.putParcelableArrayList("valueList", attrList.getAttributes().get(def).getValues());
                b.putBoolean("userInput", attrList.getAttributes().get(def).getUserInput());
                b.putBoolean("required", attrList.getAttributes().get(def).getRequired());
                b.putBoolean("retainValue", attrList.getAttributes().get(def).getRetainValue());
                b.putBoolean("autoIncrement", attrList.getAttributes().get(def).getAutoIncrement());
                b.putString("description", attrList.getAttributes().get(def).getDescription());
            }

            b.putString("listName", photoInfo.getAttrList().getListName());
        }

        Intent launchValuesActivity = new Intent(context, ValuesEnterActivity.class);
        launchValuesActivity.putExtra("valuesBundle", b);
        // The edited value comes back through onActivityResult with EDIT_VALUE.
        startActivityForResult(launchValuesActivity, EDIT_VALUE);
    }

    private final class CustomAdapter extends ArrayAdapter<Attribute> {
        private CustomAdapter(Context context, int textViewResourceId,
                              List<Attribute> objects) {
            // Each row uses list_view_detail, and the given id names the TextView ArrayAdapter
            // fills.
            super(context, R.layout.list_view_detail, textViewResourceId, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows keep their holder; only a newly inflated row gets one.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_view_detail, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            Attribute attr = getItem(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();
            TextView title = holder.gettitle();
            title.setText(attr.getName());
            TextView detail = holder.getdetail();
            ImageView img = holder.getImage();
            // The image slot is hidden on every row, reused ones included.
            img.setVisibility(View.GONE);

            // An empty value shows the "none" string instead of a blank line.
            if (attr.getUserValue().isEmpty()) {
                detail.setText(R.string.none);
            } else {
                detail.setText(attr.getUserValue());
            }

            return convertView;
        }

        /**
         * Each lookup runs findViewById once per row and caches the view for reuse.
         */
        private final class ViewHolder {
            private final View mRow;
            private TextView title;
            private TextView detail;
            private ImageView pictureView;
            private ImageView arrow;

            private ViewHolder(View row) {
                mRow = row;
            }

            public TextView gettitle() {
                if (title == null) {
                    title = (TextView) mRow.findViewById(R.id.title);
                }
                return title;
            }

            public TextView getdetail() {
                if (detail == null) {
                    detail = (TextView) mRow.findViewById(R.id.detail);
                }
                return detail;
            }

            public ImageView getImage() {
                if (pictureView == null) {
                    pictureView = (ImageView) mRow.findViewById(R.id.img);
                }
                return pictureView;
            }

            public ImageView getArrow() {
                if (arrow == null) {
                    arrow = (ImageView) mRow.findViewById(R.id.arrow_more);
                }
                return arrow;
            }
        }
    }

}
