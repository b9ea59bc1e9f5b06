/*
 * Lets the user link each attribute of a named list to a field of a map layer, and stores the
 * links in the static Settings.fieldMapping. The fragment's onCreateView gathers the layer's field
 * names, reads the list's attributes and, the first time only, fills the mapping with attributes
 * whose names match a field. Tapping a row opens localDialogFragment, which writes the chosen
 * field name onto the mapping entry with the same unique id, saves Settings and broadcasts
 * UPDATE_FIELDS_LIST. The fragment's receiver is registered in onResume and removed in onPause,
 * and it rebuilds the list from that broadcast, so rows show the new mapping.
 */
package com.midato.GeoJotPlus.MapLayers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Home.BaseListFragment;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.google.maps.android.geojson.GeoJsonFeature;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Hosts FieldMappingFragment full screen and passes every menu item except Up to it.
 */
public class FieldMapping extends ActionBarActivity {
    private FieldMappingFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings is static and may not be loaded yet when this screen is restored on its own.
        if (!Settings.settingsLoaded) {
            Settings.context = getApplicationContext();
            Settings.LoadSettings();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a fresh start the fragment is added. After recreation the fragment manager has
        // already restored it, so it is only looked up; adding another would stack a second copy
        // on android.R.id.content.
        if (savedInstanceState == null) {
            fragment = new FieldMappingFragment();
            // display our fragment
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commit();
        }
        else {
            fragment = (FieldMappingFragment) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                break;
            default:
                // Every item other than Up goes to the fragment, and this method returns true
                // whatever the fragment does with it.
                fragment.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Lists the attributes of a list and lets each one be mapped to a field of the current layer.
     */
    public static class FieldMappingFragment extends BaseListFragment {
        private static final String TAG = "FieldMappingFragment";
        private static final String LIST_STATE = "listState";
        private static final int DONE_ID = Menu.FIRST;
        private static final int HELP_ID = Menu.FIRST + 1;

        /**
         * Request code matched in onActivityResult; a matching OK result rereads the attribute
         * list from file.
         */
        private static final int EDIT_VALUES = 1001;
        private FragmentActivity faActivity;
        private AbstractList<String> fields;
        private AttributeList attrList;
        private String listName;
        private CustomAdapter adapter;
        private TextView listOverlay;
        private LayoutInflater mInflater;
        /**
         * A row index waiting to be selected by refreshList; -1 means none is waiting, and
         * refreshList resets it to -1 after using it.
         */
        private int mListSelected = -1;
        private BroadcastReceiver br;
        @Nullable
        private Parcelable mListState;
        private String layerName;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            faActivity = getActivity();

            faActivity.setResult(Activity.RESULT_OK);

            // Inflate the layout for this fragment
            final View layout = inflater.inflate(R.layout.list_view_container, container,
                    false);
            setHasOptionsMenu(true);

            listName = faActivity.getIntent().getStringExtra("listName");
            String snippet = faActivity.getIntent().getStringExtra("snippet");
            layerName = faActivity.getIntent().getStringExtra("layerName");
            boolean launchCamera = faActivity.getIntent().getBooleanExtra("launchCamera", false);
            // Replaces the RESULT_OK set above. With no launchCamera extra the activity now
            // finishes with RESULT_CANCELED, and only launchCamera=true keeps RESULT_OK.
            faActivity.setResult((launchCamera ? Activity.RESULT_OK : Activity.RESULT_CANCELED));

            // Holds the layer's field names offered in the mapping dialog. A layer name ending in
            // none of .json, .geojson or .gpx leaves it empty, so the dialog then offers only "none".
            fields = new ArrayList<>(0);

            //iterate through layer fields
            if (layerName.toLowerCase(Locale.getDefault()).endsWith(".json") || layerName.toLowerCase(Locale.getDefault()).endsWith(".geojson")) {
                if (Settings.layerJSON != null) {
                    // Only the property keys of the single feature found for the snippet are
                    // offered; null or empty keys are skipped, and a missing feature leaves the
                    // field list empty.
                    GeoJsonFeature geoJsonFeature = LayerManager.getJsonFeature(snippet);
                    if (geoJsonFeature != null)
                        for (String property : geoJsonFeature.getPropertyKeys()) {
                            if (property == null || property.isEmpty()) continue;
                            fields.add(property);
                        }
                }
            }
            if (layerName.toLowerCase(Locale.getDefault()).endsWith(".gpx")) {
                if (Settings.layerGpx != null) {
                    // GPX layers always offer these three fixed names, whatever the GPX data
                    // holds.
                    fields.add("Name");
                    fields.add("Description");
                    fields.add("Comment");
                }

            }

            attrList = new AttributeList(listName);
            attrList.readFromFile(faActivity, listName);
            // Runs only while the mapping has no list name; once a name is set, later visits skip
            // it whatever list they show. Each field is compared case-insensitively with every
            // attribute name, so field "Name" and attribute "name" with id "a1" add an entry named
            // "Name" with id "a1".
            if (Settings.fieldMapping.getListName() == null) { //just create it when first used
                Settings.fieldMapping.setListName(listName);
                for(String field : fields) //builds an attribute list with just the important fields
                {
                    for (Attribute attribute : attrList.getAttributes()) {
                        if (field.toLowerCase(Locale.getDefault()).equals(attribute.getName().toLowerCase(Locale.getDefault()))) {
                            Attribute newAttribute = new Attribute(field,attribute.getUniqueId(), 0, 0, null);
                            Settings.fieldMapping.getAttributes().add(newAttribute);
                        }
                    }
                }
                Settings.SaveSettings();
            }

            listOverlay = (TextView) layout.findViewById(R.id.ListOverlay);
            listOverlay.setVisibility(View.GONE);

            TextView descriptionTitle = ((TextView) layout.findViewById(R.id.descriptionTitle));
            descriptionTitle.setText("Layer : " + layerName);
            ((RelativeLayout) layout.findViewById(R.id.descriptionLayout)).setVisibility(View.VISIBLE);

            TextView subheaderTitle = ((TextView) layout.findViewById(R.id.subscreenTitle));
            subheaderTitle.setText(getString(R.string.list_title) + " '" + listName + "'");
            ((RelativeLayout) layout.findViewById(R.id.editTextLayout)).setVisibility(View.GONE);

            mInflater = (LayoutInflater) faActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rebuilds the rows when the dialog broadcasts that a mapping changed.
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(Settings.context.getPackageName() + ".UPDATE_FIELDS_LIST")) {
                        refreshList();
                    }

                }
            };

            return layout;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume.
            faActivity.unregisterReceiver(br);
        }

        @Override
        public void onResume() {
            if (!isAdded()) {
                Log.e(TAG, "onResume - Fragment not added");
            } else {
                // Registered before refreshList, so a broadcast sent while the screen is showing
                // is received.
                faActivity.registerReceiver(br,
                        new IntentFilter(Settings.context.getPackageName() + ".UPDATE_FIELDS_LIST"));

                refreshList();
                super.onResume();
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            // Keeps the list's scroll position so refreshList can restore it after recreation.
            mListState = getListView().onSaveInstanceState();
            outState.putParcelable(LIST_STATE, mListState);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            if (savedInstanceState != null) {
                // Held until the next refreshList, which applies it once the adapter is set.
                mListState = savedInstanceState.getParcelable(LIST_STATE);
            }
        }

        /**
         * Sorts the shared attribute list in place, then wraps it in a new adapter. A pending
         * selection wins over saved scroll state, because setting a selection clears mListState
         * before the restore check.
         */
        private void refreshList() {
            if(adapter != null)
                adapter.notifyDataSetInvalidated();

            Collections.sort(attrList.getAttributes());

            adapter = new CustomAdapter(faActivity, R.id.title, attrList.getAttributes());

            faActivity.setTitle(R.string.map_fields);

            setListAdapter(adapter);

            if (mListSelected >= 0) {
                getListView().setSelection(mListSelected);
                mListState = null;
                mListSelected = -1;
            }

            if (mListState != null) {
                getListView().onRestoreInstanceState(mListState);
                mListState = null;
            }
        }


        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Done is always shown in the action bar; Help goes to the overflow menu.
            menu.add(Menu.NONE, DONE_ID, Menu.FIRST, R.string.done)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, HELP_ID, Menu.FIRST + 1, R.string.help);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            boolean retVal;
            switch (item.getItemId()) {
                case DONE_ID: {
                    // Finishes with the result already set in onCreateView.
                    faActivity.finish();
                    retVal = true;
                }
                break;
                case HELP_ID: {
                    Intent helpApp = new Intent(faActivity, HelpActivity.class);
                    helpApp.putExtra("helpPage", "Android-HelpAttributes.html");
                    startActivity(helpApp);
                    retVal = true;
                }
                break;
                default: {
                    retVal = super.onOptionsItemSelected(item);
                }
            }
            return retVal;
        }

        private void showLocalDialog(Bundle bundle) {
            // The field names go into the arguments bundle, so a dialog restored by the fragment
            // manager still has them.
            DialogFragment newFragment = localDialogFragment
                    .newInstance(bundle, fields);
            newFragment.show(faActivity.getSupportFragmentManager(), "0");
        }

        @Override
        public void onActivityResult(int requestCode,
                                     int resultCode, Intent data) {
            switch (requestCode) {
                case EDIT_VALUES: {
                    if (resultCode == Activity.RESULT_OK) {
                        // Rereads the attributes into the same list object; rows change only on
                        // the next refreshList.
                        attrList.readFromFile(faActivity, listName);
                    }
                }
                break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Bundle bundle = new Bundle();
            // The dialog uses uniqueId to find the mapping entry and name as its title.
            Attribute attr = adapter.getItem(position);

            bundle.putString("name", attr.getName());
            bundle.putString("uniqueId", attr.getUniqueId());
            bundle.putInt("title", 0);
            showLocalDialog(bundle);
        }

        /**
         * Shows each attribute with the layer field it is mapped to.
         */
        private final class CustomAdapter extends ArrayAdapter<Attribute> {

            private CustomAdapter(Context context, int textViewResourceId,
                                  List<Attribute> objects) {
                super(context, R.layout.list_view_detail, textViewResourceId,
                        objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                Attribute attr = getItem(position);
                View convertViewNew = convertView;
                if (convertViewNew == null) {
                    convertViewNew = mInflater.inflate(R.layout.list_view_detail,
                            parent, false);
                    holder = new ViewHolder(convertViewNew);
                    convertViewNew.setTag(holder);
                } else {
                    holder = (ViewHolder) convertViewNew.getTag();
                }

                TextView title = holder.gettitle();
                title.setText(attr.getName());

                TextView detail = holder.getdetail();
                // Shows "none" unless a mapping entry has this attribute's unique id and a
                // non-empty name. If several entries match, the last one with a name wins; an
                // entry whose name is "" shows as none.
                String mapName = faActivity.getString(R.string.none);
                if(Settings.fieldMapping != null)
                    for(Attribute mapAttr : Settings.fieldMapping.getAttributes()){
                        if(mapAttr.getUniqueId().equals(attr.getUniqueId())) {
                            if (!mapAttr.getName().isEmpty())
                                mapName = mapAttr.getName();
                        }
                    }
                detail.setText(String.format(Locale.getDefault(),getString(R.string.TypeTitle), mapName));
                ImageView pictView = holder.getImage();
                pictView.setImageResource(R.drawable.list);

                return convertViewNew;
            }

            /**
             * Caches a row's child views, so each findViewById runs once per inflated row, not on
             * every bind.
             */
            private final class ViewHolder {
                private final View mRow;
                private TextView title;
                private TextView detail;
                private ImageView pictureView;

                private ViewHolder(View row) {
                    this.mRow = row;
                }

                public TextView gettitle() {
                    if (title == null)
                        title = (TextView) mRow.findViewById(R.id.title);

                    return title;
                }

                public TextView getdetail() {
                    if (detail == null)
                        detail = (TextView) mRow.findViewById(R.id.detail);

                    return detail;
                }

                public ImageView getImage() {
                    if (pictureView == null)
                        pictureView = (ImageView) mRow.findViewById(R.id.img);

                    return pictureView;
                }
            }

        }

        public static class localDialogFragment extends DialogFragment {
            /**
             * Static, so it is shared by every instance of the dialog; onCreateDialog overwrites
             * it from the arguments each time.
             */
            private static AbstractList<String> fieldsList;

            public static localDialogFragment newInstance(Bundle bundle, AbstractList<String> fieldsIn) {
                localDialogFragment frag = new localDialogFragment();
                // The caller's bundle is changed in place: a copy of the field names is added
                // under "fields", and the bundle becomes the dialog's arguments.
                bundle.putStringArrayList("fields", new ArrayList<>(fieldsIn));
                frag.setArguments(bundle);
                return frag;
            }

            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                Bundle args = getArguments();
                fieldsList = args.getStringArrayList("fields");

                final String name = args.getString("name");
                final String uniqueId = args.getString("uniqueId");

                final Attribute mappedAttribute;
                //find layer field mapped to this attribute
                Attribute tempAttr = null;
                // Scans the whole mapping; if several entries share the unique id, the last one is
                // used.
                for (Attribute attribute : Settings.fieldMapping.getAttributes()) {
                    if (attribute.getUniqueId().equals(uniqueId)) {
                        tempAttr = attribute;
                    }
                }
                mappedAttribute = tempAttr;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(name);
                // Slot 0 is "none" and field i sits at i+1. With fields [Name, Description,
                // Comment] and a mapped name "Comment", selField becomes 3; a name that matches no
                // field leaves it at 0.
                final CharSequence[] validFields = new CharSequence[fieldsList.size()+1];
                validFields[0] = getString(R.string.none);
                int selField = 0;

                for (int i = 0; i < fieldsList.size(); i++) {
                    validFields[i+1] = fieldsList.get(i);
                    if (mappedAttribute != null && mappedAttribute.getName().equals(fieldsList.get(i))) {
                        selField = i + 1; //+1 to account for first entry being none
                    }
                }

                builder.setSingleChoiceItems(validFields, selField,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no entry yet, a new one is added. Choosing "none" (which 0)
                                // stores an empty name, and getView shows that as none.
                                if (mappedAttribute == null) {
                                    Attribute newAttribute = new Attribute(which == 0 ? "" : (String) validFields[which], uniqueId, 0, 0, null);
                                    Settings.fieldMapping.getAttributes().add(newAttribute);
                                } else {
                                    mappedAttribute.setName(which == 0 ? "" : (String) validFields[which]);
                                }
                                // Saved before broadcasting, so the fragment's refresh reads the
                                // updated mapping.
                                Settings.SaveSettings();
                                getActivity().sendBroadcast(new Intent(
                                        Settings.context.getPackageName() + ".UPDATE_FIELDS_LIST"));
                                dialog.dismiss();
                            }
                        });

                // Cancel closes the dialog and leaves the mapping as it was.
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                return builder.create();
            }
        }
    }
}
