/*
 * Shows and edits the attributes of one named list that is read from a file. A list screen hosts a
 * list fragment whose rows show each attribute's name and type. A context menu on a row offers
 * edit, delete and reordering, and the options menu offers add and help. Each add, edit and delete
 * goes through localDialogFragment, which validates the input and sends a local broadcast; the
 * fragment's receiver, registered only between onResume and onPause, applies the change to its
 * AttributeList, saves it and calls refreshList. Tapping a row opens ValuesActivity, and a
 * successful return reloads the list from file.
 */
package com.midato.GeoJotPlus.Forms;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Home.BaseListFragment;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Hosts a single AttributesFragment in the content area and routes action bar items to it; the
 * fragment reads the list name from this activity's launching intent.
 */
public class AttributesActivity extends ActionBarActivity {

	private AttributesFragment	fragment;

	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a fresh start adds the fragment. After recreation the fragment manager has already
        // restored it, so it is looked up instead of being added a second time.
        if (savedInstanceState == null) {
            fragment = new AttributesFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            fragment = (AttributesFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
	}

	@Override
	public void onBackPressed () {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Up in the action bar closes this screen; any other item, including the fragment's add and
	 * help items, is passed to the fragment, and true is returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			fragment.onOptionsItemSelected(item);
			break;
		}
		return true;
	}

	/**
	 * Owns the AttributeList for the current list name and keeps the on-screen list in step with
	 * it; changes made in the dialogs arrive as local broadcasts on br rather than as direct
	 * calls.
	 */
	public static class AttributesFragment extends BaseListFragment {
		private static final String	TAG              = "AttributesActivity";
		/**
		 * Context menu ids start at Menu.FIRST and the options menu ids sit ten above, so the two
		 * sets never share a value.
		 */
		private static final int	MENU_ITEM_EDIT   = Menu.FIRST;
		private static final int	MENU_ITEM_DELETE = Menu.FIRST + 1;
		private static final int	MENU_ITEM_UP     = Menu.FIRST + 2;
		private static final int	MENU_ITEM_DOWN   = Menu.FIRST + 3;
		private static final int	ADD_ID           = Menu.FIRST + 10;
		private static final int	HELP_ID          = Menu.FIRST + 11;

		private AttributeList		attrList;
		private String				listName;
		private FragmentActivity	faActivity;
		private BroadcastReceiver	br;
		private CustomAdapter		adapter;
		private android.view.LayoutInflater mInflater;
		/**
		 * Row to select on the next refreshList; -1 means none, and a pending selection takes
		 * priority over mListState.
		 */
		private int					mListSelected = -1;
		/**
		 * Scroll state of the list view, kept across recreation and applied once by the next
		 * refreshList, then cleared.
		 */
		@Nullable private Parcelable mListState;
		private static final String LIST_STATE = "listState";
		/**
		 * Request code for ValuesActivity; only a RESULT_OK with this code reloads the list from
		 * file.
		 */
		private static final int EDIT_VALUES = 1001;
		private TextView		listOverlay;

		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);

			faActivity = getActivity();
			View layout = inflater.inflate(R.layout.list_view_container, container, false);

			setHasOptionsMenu(true);

			// The listName extra of the launching intent names both the AttributeList and the file
			// read into it.
			listName = faActivity.getIntent().getStringExtra("listName");
			attrList = new AttributeList(listName);
			attrList.readFromFile(faActivity, listName);

			// A locked list, under a license with the locked-lists feature, shows a notice that
			// cannot be cancelled and whose only button finishes the activity, so the list cannot
			// be edited.
			if (attrList.isLocked() && Settings.LicenseHasFeature(Settings.LicenseFeatures.LOCKED_LISTS)) {
                showLocalDialog(R.string.list_locked_title, getString(R.string.list_locked), -1);
			}

			listOverlay = (TextView)layout.findViewById(R.id.ListOverlay);
			listOverlay.setText(R.string.no_attributes);
			TextView subheaderTitle = (TextView)layout.findViewById(R.id.subscreenTitle);
			subheaderTitle.setText(getString(R.string.list_title) + " '" + listName + "'");
			RelativeLayout searchRowLayout = (RelativeLayout)layout.findViewById(R.id.editTextLayout);
			searchRowLayout.setVisibility(View.GONE);

			// Handles the two local broadcasts sent by localDialogFragment; each action string is
			// built from the package name in the same way as by the sender, so both sides must
			// change together.
			br = new BroadcastReceiver() {
				@Override
				public void onReceive (Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Settings.context.getPackageName() + ".AttributesActivity.DELETE_ATTR")) {
						final int dialogId = intent.getExtras().getInt("id", -1);

						// remove is given an int, so it removes by position, not by object. The
						// display indices are then renumbered from 0 so that they stay contiguous
						// and match the list positions.
						attrList.getAttributes().remove(dialogId);

						for (int i = 0; i < attrList.getAttributes().size(); i++) {
							attrList.getAttributes().get(i).setDisplayIndex(i);
						}

						attrList.saveList(getContext());

						// The selection moves to the row that took the deleted row's place, or to
						// the new last row when the last one was removed. For example, deleting
						// index 2 of 3 leaves size 2, so 2 > 1 and row 1 is selected; an emptied
						// list selects nothing.
						if (attrList.getAttributes().isEmpty() == false) {
							if (dialogId > (attrList.getAttributes().size() - 1)) {
								mListSelected = dialogId - 1;
							} else {
								mListSelected = dialogId;
							}
						}
						refreshList();
					} else if (action.equals(Settings.context.getPackageName() + ".AttributesActivity.EDIT_ATTR")) {
						mListSelected = intent.getExtras().getInt("id", -1);
						String attrName = intent.getExtras().getString("name", "");
						String uniqueId = intent.getExtras().getString("uniqueId", "");
						String defaultValue = intent.getExtras().getString("defaultValue", "");
						String description = intent.getExtras().getString("description", "");
						boolean required = intent.getExtras().getBoolean("required", false);
						boolean retainValue = intent.getExtras().getBoolean("retainValue", false);
						boolean autoIncrement = intent.getExtras().getBoolean("autoIncrement", false);
						boolean userInput = intent.getExtras().getBoolean("userInput", false);

						// An id equal to the list size marks a new attribute, because checkEdits
						// turns a -1 id into the size of its copy of the list; the new attribute
						// is appended with that id passed to its constructor. Any other id updates
						// the attribute at that position in place.
						if (mListSelected == attrList.getAttributes().size()) {
							Attribute attributeNew = new Attribute(attrName, uniqueId, mListSelected, 1, defaultValue, description, required, retainValue, autoIncrement, userInput);
							attrList.getAttributes().add(attributeNew);
						} else {
							attrList.getAttributes().get(mListSelected).setName(attrName);
							attrList.getAttributes().get(mListSelected).setUniqueId(uniqueId);
							attrList.getAttributes().get(mListSelected).setDefaultValue(defaultValue.trim());
							attrList.getAttributes().get(mListSelected).setDescription(description.trim());
							attrList.getAttributes().get(mListSelected).setRequired(required);
							attrList.getAttributes().get(mListSelected).setRetainValue(retainValue);
							attrList.getAttributes().get(mListSelected).setAutoIncrement(autoIncrement);
							attrList.getAttributes().get(mListSelected).setUserInput(userInput);
						}
						// The list is saved before the refresh, so the file matches what is shown.
						attrList.saveList(context);

						refreshList();
					}
				}
			};

			// This inflater is used by CustomAdapter to build list rows.
			mInflater = (android.view.LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			return layout;
		}

		@Override
		public void onPause () {
			super.onPause();
			// Unregistering removes the receiver for both filters, so a broadcast sent while the
			// fragment is paused is not applied.
			LocalBroadcastManager.getInstance(faActivity).unregisterReceiver(br);
		}

		@Override
		public void onResume () {
			// refreshList runs on every resume, which shows a list reloaded by onActivityResult
			// and applies any restored scroll state. The same receiver is registered twice, once
			// for each action.
			if (!isAdded()) {
				Log.e(TAG, "onResume - Fragment not added");
			} else {
				refreshList();
				LocalBroadcastManager.getInstance(faActivity).registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".AttributesActivity.EDIT_ATTR"));
				LocalBroadcastManager.getInstance(faActivity).registerReceiver(br, new IntentFilter(Settings.context.getPackageName() + ".AttributesActivity.DELETE_ATTR"));
				super.onResume();
			}
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Registering the list view makes a long press on a row open onCreateContextMenu.
			registerForContextMenu(getListView());
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onSaveInstanceState(@NonNull Bundle outState) {
			// Keeps the list's scroll position so that refreshList can restore it after
			// recreation.
			mListState = getListView().onSaveInstanceState();
			outState.putParcelable(LIST_STATE, mListState);
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
			super.onViewStateRestored(savedInstanceState);
			// The restored scroll state waits in mListState until the next refreshList applies it.
			if (savedInstanceState != null)
				mListState = savedInstanceState.getParcelable(LIST_STATE);
		}

		/**
		 * Sorts the attributes by Attribute's own ordering, rebuilds the adapter over them, and
		 * updates the empty-list overlay and the title with the attribute count. It then applies
		 * either the pending selection or the saved scroll state.
		 */
		private void refreshList () {
			// Tells the list that the old adapter's data is no longer valid before a new adapter
			// replaces it.
			if (adapter != null)
				adapter.notifyDataSetInvalidated();
			Collections.sort(attrList.getAttributes());
			if ((attrList == null) || (attrList.getAttributes() == null) || (attrList.getAttributes().isEmpty())) {
				listOverlay.setVisibility(View.VISIBLE);
			} else {
				listOverlay.setVisibility(View.GONE);
			}
			adapter = new CustomAdapter(faActivity, R.id.title, attrList.getAttributes());
			// The header string is a format that takes the attribute count as its argument.
			faActivity.setTitle(String.format(Locale.getDefault(), getString(R.string.attributes_header), attrList.getAttributes().size()));
			setListAdapter(adapter);
			// A pending selection discards the saved scroll state, so a row just edited, moved or
			// next to a deleted one is brought into view instead of the old scroll position.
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
		public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(R.string.AttributeActions);
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit);
			menu.add(0, MENU_ITEM_DELETE, 1, R.string.delete);
			if (((AdapterView.AdapterContextMenuInfo) menuInfo).id > 0) {
				menu.add(0, MENU_ITEM_UP, 2, R.string.moveup);
			}
			if (((AdapterView.AdapterContextMenuInfo) menuInfo).id < attrList.getAttributes().size() - 1) {
				menu.add(0, MENU_ITEM_DOWN, 3, R.string.movedown);
			}
		}

		/**
		 * showLocalDialog - Creates a dialog fragment based on the passed parameters which is saved then displayed.
		 * @param title    The dialog box title string resource
		 * @param message  The dialog box message
		 * @param id       The dialog box response location id (integer). 'Delete' field uses it for the id to remove.
		 *                 Used by edit field to indicate the attribute number to edit. A -1 indicates edit a
		 *                 new attribute instead of an existing one. Passed in list of fields for validation.
		 */
		public void showLocalDialog(int title, String message, int id) {
			// The dialog gets the current attributes for its name and type checks. The title
			// resource id serves as both the fragment tag and the dialog kind that
			// localDialogFragment switches on.
			DialogFragment dialogFragment = localDialogFragment.newInstance(title, message, id, attrList.getAttributes());
			dialogFragment.show(getFragmentManager(), getString(title));
		}

		@Override
		public boolean onContextItemSelected (MenuItem item) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final Context context = faActivity;
			// The row id is used directly as an index into the attribute list, since ArrayAdapter
			// row ids are positions.
			final int id = (int) info.id;
			boolean result;

			switch (item.getItemId()) {
			case MENU_ITEM_EDIT:
				showLocalDialog(R.string.EditAttribute, null, id);
				result = true;
				break;
			case MENU_ITEM_DELETE:
				showLocalDialog(R.string.DeleteField, String.format(Locale.getDefault(), getString(R.string.DeleteQuestion), attrList.getAttributes().get(id).getName()), id);
				result = true;
				break;
			// Moving swaps the display indices of two neighbours. The list order itself changes
			// only when refreshList re-sorts it, and the selection is set to id, the row's old
			// position.
			case MENU_ITEM_UP:
				if (info.id > 0) {
					attrList.getAttributes().get(id).setDisplayIndex(id - 1);
					attrList.getAttributes().get(id - 1).setDisplayIndex(id);

					attrList.saveList(context);
					mListSelected = id;
					refreshList();
				}
				result = true;
				break;
			// Mirror of move up, swapping with the row below; for example, moving row 2 gives it
			// index 3 and gives row 3 index 2.
			case MENU_ITEM_DOWN:
				if (info.id < (attrList.getAttributes().size() - 1)) {
					attrList.getAttributes().get(id).setDisplayIndex(id + 1);
					attrList.getAttributes().get(id + 1).setDisplayIndex(id);

					attrList.saveList(context);
					mListSelected = id;
					refreshList();
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
			}

			return result;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			// Add is shown in the action bar when there is room, while help stays in the overflow
			// menu.
			menu.add(0, ADD_ID, 0, R.string.add).setIcon(R.drawable.ic_add_box_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, HELP_ID, 1, R.string.help);
		}

		/**
		 * showAddDialog This function is called when the user selects the add button, or presses the physical
		 * menu button and chooses add. A dialog is shown for creating a new attribute, or a notice if the list is full. */
		private void showAddDialog () {
			// At 84 or more attributes only the list-full notice is shown. Both dialogs pass -1,
			// so an accepted new attribute is appended.
			if (attrList.getAttributes().size() >= 84) {
                showLocalDialog(R.string.list_full, getString(R.string.CannotAddAttribute), -1);
			} else {
                showLocalDialog(R.string.CreateNewAttribute, null, -1);
			}
		}

		@Override
		public boolean onOptionsItemSelected (MenuItem item) {
			boolean result;

			switch (item.getItemId()) {
			case ADD_ID: {
				showAddDialog();
				result = true;
				break;
			}
			case HELP_ID: {
				Intent helpIntent = new Intent(faActivity, HelpActivity.class);
				// The help screen is told which page to open through the helpPage extra.
				helpIntent.putExtra("helpPage", "Android-HelpAttributes.html");
				startActivity(helpIntent);
				result = true;
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
			}

			return result;
		}
		
		@Override
		public void onActivityResult (int requestCode, int resultCode, Intent data) {
			// Only a successful return from ValuesActivity reloads the list from file; the
			// reloaded list is then shown by refreshList in onResume, which runs after this
			// callback.
			switch (resultCode) {			     
				case Activity.RESULT_OK:
					if (requestCode == EDIT_VALUES)
						attrList.readFromFile(faActivity, listName);
					break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onListItemClick (ListView l, View v, int position, long id) {
			// ValuesActivity gets the tapped position and the list's file name, and it is started
			// for a result so that the list can be reloaded on return.
			Intent launchValuesActivity = new Intent(faActivity, ValuesActivity.class);
			launchValuesActivity.putExtra("attrPosition", position);
			launchValuesActivity.putExtra("listName", attrList.getFileName());
			startActivityForResult(launchValuesActivity, EDIT_VALUES);
		}

		/**
		 * Binds each Attribute to a list_view_detail row; the list it wraps is the fragment's own
		 * attribute list.
		 */
		private final class CustomAdapter extends ArrayAdapter<Attribute> {
			private CustomAdapter (Context context, int textViewResourceId, List<Attribute> objects) {
				super(context, R.layout.list_view_detail, textViewResourceId, objects);
			}

            /**
             * A row is inflated only when the list view offers no view to reuse, and each new row
             * carries its ViewHolder as its tag. Every call then rebinds the name, the type name
             * and the fixed icon, because a reused row still shows its previous attribute.
             */
            @Override
			public View getView (int position, View convertView, ViewGroup parent) {
				// A ViewHolder keeps references to children views to avoid unnecessary calls
				// to findViewById() on each row.
				ViewHolder holder;

				View convertViewNew = convertView;
				Attribute attr = getItem(position);

				// When convertView is not null, we can reuse it directly, there is no need
				// to reinflate it. We only inflate a new View when the convertView supplied
				// by ListView is null.
				if (convertViewNew == null) {
					convertViewNew = mInflater.inflate(R.layout.list_view_detail, parent, false);

					// Creates a ViewHolder and stores it on the row.
					holder = new ViewHolder(convertViewNew);
					convertViewNew.setTag(holder);
				}

				// Get the ViewHolder back to get fast access to the TextViews and the ImageView.
				holder = (ViewHolder) convertViewNew.getTag();

				// Bind the data efficiently with the holder.
				TextView title = holder.gettitle();
				title.setText(attr.getName());

				TextView detail = holder.getdetail();
				// The detail line formats the attribute's type name into the TypeTitle string.
				detail.setText(String.format(Locale.getDefault(), getString(R.string.TypeTitle), attr.getUniqueIdName()));

				ImageView image = holder.getImage();
				image.setImageResource(R.drawable.list);

				return convertViewNew;
			}

			/**
			 * Looks up each child view the first time it is asked for and caches it, so
			 * findViewById runs at most once per child per row.
			 */
			private final class ViewHolder {
				// Each row in the ListView keeps a ViewHolder for the Title TextView,
				// Detail Value TextView and picture ImageView.
				private final View		mRow;
				private TextView		title;
				private TextView		detail;
				private ImageView		pictureView;

				private ViewHolder (View row) {
					mRow = row;
				}

				public TextView gettitle () {
					if (title == null) {
						title = (TextView) mRow.findViewById(R.id.title);
					}
					return title;
				}

				public TextView getdetail () {
					if (detail == null) {
						detail = (TextView) mRow.findViewById(R.id.detail);
					}
					return detail;
				}

				public ImageView getImage () {
					if (pictureView == null) {
						pictureView = (ImageView) mRow.findViewById(R.id.img);
					}
					return pictureView;
				}
			}
		}

		/** Class - localDialogFragment
		 * Used for all of the dialogs in this activity. This class handles all of the logic required to generate a new dialog, or manage the ones which exist so that the proper title, message and ID are displayed when the dialog is restored. All functions for all dialogs are handled by methods here as well. */
		public static class localDialogFragment extends DialogFragment {
			/**
			 * The values passed to newInstance live in plain fields, not in fragment arguments, so
			 * onSaveInstanceState must write them and onCreateDialog must read them back when the
			 * fragment is recreated.
			 */
			private String				dialogMessage;
			private int					dialogTitle;
			private int					dialogId;
			private ArrayList<Attribute> dialogAttributes;
			/**
			 * The edit widgets are set only by getEditDialog and stay null for the message-only
			 * dialogs, which is how onSaveInstanceState tells the two kinds apart.
			 */
			private CheckBox            required;
			private CheckBox            retainValue;
			private CheckBox            autoIncrement;
			private CheckBox            userInput;
			private EditText            input;
			private EditText            defaultText;
			@Nullable private EditText  descriptionText;
			private Spinner             spinType;

			/** newInstance - Called to create a new instance of the dialog fragment. This creates the dialog with the passed
			 * parameters which will be used in the onCreateDialog function when it creates the dialog to be displayed.
			 * @param title - Title of the dialog (and a R.string identifier so we know which dialog this is)
			 * @param message - Message to be shown in the text box viewer area of the dialog
			 * @param id - Location in the list to be used for operations (such as edit or delete), or -1 for a new entry
			 * @param attributes - List of field names to be used to validate name changes to prevent duplicates.
			 * @return localDialogFragment with the requested title, message, id, and attributes.
			 */
			public static localDialogFragment newInstance(int title, String message, int id, ArrayList<Attribute> attributes) {
				localDialogFragment frag = new localDialogFragment();
				// A new ArrayList holds the same Attribute objects, so later adds or removals on
				// the fragment's list do not change the set this dialog validates against.
				frag.dialogAttributes = new ArrayList<>(attributes);
				frag.dialogTitle = title;
				frag.dialogMessage = message;
				frag.dialogId = id;
				return frag;
			}

			/* checkEdits - validates the edited attribute. A blank name, or a memo name already used by
			 * another memo attribute, shows a toast and returns false. Otherwise the changes are
			 * broadcast to the list and true is returned. */
			private boolean checkEdits (String name, int id, String uniqueId, String defaultValue, String description, Boolean required, Boolean retainValue, Boolean autoIncrement, Boolean userInput, Context context) {
				String newName;

				// The name that is sent is the unique id itself, unless that id starts with Memo;
				// only then is the typed name used, trimmed.
				if (!uniqueId.startsWith("Memo")) {
					newName = uniqueId;
				} else {
					newName = name.trim();
				}

				if (newName.isEmpty()) {
					Toast t = Toast.makeText(context, getString(R.string.NameCannotBeBlank), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					return false;
				}

				// Duplicates are checked only between attributes whose unique ids both start with
				// Memo and differ from each other; a matching name on any such pair stops the
				// save.
				for (Attribute attrTest : dialogAttributes) {						    			
					if ((uniqueId.startsWith("Memo") && (attrTest.getUniqueId().startsWith("Memo"))) && (!uniqueId.equals(attrTest.getUniqueId())) && (attrTest.getName().equals(newName))) {
						Toast t = Toast.makeText(context, getString(R.string.NameAlreadyInUse), Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						return false;
					}
				}

				// A negative id means a new attribute, which is sent with the size of the copied
				// list as its position. For example, with 5 attributes the new one is sent as 5,
				// which the receiver sees as equal to its list size and appends.
				int mAttrPos = id;
				if (id < 0)
					mAttrPos = dialogAttributes.size();

				Intent intent = new Intent(Settings.context.getPackageName() + ".AttributesActivity.EDIT_ATTR");
				intent.putExtra("id", mAttrPos);
				intent.putExtra("name", newName);
				intent.putExtra("uniqueId", uniqueId);
				intent.putExtra("defaultValue", defaultValue.trim());
				intent.putExtra("description", description.trim());
				intent.putExtra("required", required);
				intent.putExtra("retainValue", retainValue);
				intent.putExtra("autoIncrement", autoIncrement);
				intent.putExtra("userInput", userInput);
				// Sent through LocalBroadcastManager, so the broadcast reaches the list fragment
				// only while its receiver is registered.
				LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
				return true;
			}

			/* (non-Javadoc)
			 * @see android.support.v4.app.DialogFragment#onStart() */
			@Override
			public void onStart () {
				// super.onStart shows the dialog, and only after that does getButton return the
				// positive button. Its click handling is replaced because AlertDialog dismisses on
				// any builder button; this listener dismisses only when the action succeeds, so a
				// failed check keeps the dialog open with its input.
				super.onStart();

				AlertDialog dialog = (AlertDialog) getDialog();
				if (dialog != null) {
					Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick (View v) {
							// The title resource id given to newInstance decides what the positive
							// button does.
							switch (dialogTitle) {
							case R.string.list_locked_title:
								// First dismiss the dialog so the window will be ready to finish, then
								// finish the parent activity.
								dialog.dismiss();
								getActivity().finish();
								break;
							case R.string.list_full:
								dialog.dismiss();
								break;
							case R.string.EditAttribute:					    			
							case R.string.CreateNewAttribute:
								// The spinner shows type names, so the unique id passed to
								// checkEdits is derived from the selected name.
								String type = Attribute.getUniqueIdFromName(spinType.getSelectedItem().toString());
								if (checkEdits(input.getText().toString(), dialogId, type, defaultText.getText().toString().trim(), descriptionText.getText().toString().trim(), required.isChecked(), retainValue.isChecked(), autoIncrement.isChecked(), userInput.isChecked(), getContext())) {
									dialog.dismiss();
								}
								break;							    		
							case R.string.DeleteField:
								// Delete sends the stored position back to the list fragment,
								// which removes the attribute at that index.
								Intent intent = new Intent(Settings.context.getPackageName() + ".AttributesActivity.DELETE_ATTR");
								intent.putExtra("id", dialogId);
								LocalBroadcastManager.getInstance(Settings.context).sendBroadcast(intent);
								dialog.dismiss();
								break;
							default:
								break;
							}
						}
					});
				}
			}

			/* (non-Javadoc)
			 * @see android.support.v4.app.DialogFragment#onSaveInstanceState(android.os.Bundle) */
			@Override
			public void onSaveInstanceState (Bundle outState) {
				super.onSaveInstanceState(outState);

				// These keys must match the ones read back in onCreateDialog.
				outState.putInt("title", dialogTitle);
				outState.putInt("id", dialogId);
				outState.putString("message", dialogMessage);
				outState.putSerializable("attributes", dialogAttributes);

				// Edit values are saved only when the edit widgets exist, that is, for the edit
				// and create dialogs.
				if (input != null) {
					outState.putString("curName", input.getText().toString().trim());
					outState.putString("curDefault", defaultText.getText().toString().trim());
					outState.putString("curDescription", descriptionText.getText().toString());
					outState.putString("curType", Attribute.getUniqueIdFromName(spinType.getSelectedItem().toString()));
					outState.putBoolean("curRequired", required.isChecked());
					outState.putBoolean("curRetainValue", retainValue.isChecked());
					outState.putBoolean("curAutoIncrement", autoIncrement.isChecked());
					outState.putBoolean("curUserInput", userInput.isChecked());
				}
			}
			
			/* (non-Javadoc)
			 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle) */
			@NonNull
			@Override
			public Dialog onCreateDialog (Bundle savedInstanceState) {			    
				// On recreation the fields start empty, so they are read back from the keys
				// written by onSaveInstanceState.
				if (savedInstanceState != null) {
					dialogTitle = savedInstanceState.getInt("title");
					dialogId = savedInstanceState.getInt("id");
					dialogMessage = savedInstanceState.getString("message");
					dialogAttributes = (ArrayList<Attribute>) savedInstanceState.getSerializable("attributes");
				}			    

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(dialogTitle);
				// The positive listener is empty because onStart replaces the button's click
				// handling once the dialog is shown.
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
					}
				});
				// The locked notice gets no negative button and cannot be cancelled, so its only
				// way out is the button that finishes the activity.
				setCancelable(dialogTitle != R.string.list_locked_title);
				if (dialogTitle != R.string.list_locked_title) {
					builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int which) {
						}
					});
				}

				Dialog editDialog;
				// Message-only dialogs show the message passed in, edit and create build the form,
				// and any other title gives an empty dialog.
				switch (dialogTitle) {
				case R.string.DeleteField:					    	
				case R.string.list_full:
				case R.string.list_locked_title:
					builder.setMessage(dialogMessage);
					editDialog = builder.create();
					break;
				case R.string.EditAttribute:
				case R.string.CreateNewAttribute:
					editDialog = getEditDialog(builder, savedInstanceState);
					break;
				default:
					editDialog = new AlertDialog.Builder(getActivity()).create();
				}
				return editDialog;
			}

			private Dialog getEditDialog(AlertDialog.Builder builder, Bundle savedInstanceState) {
				// A negative id means a new attribute with no current values; otherwise the
				// attribute at that position in the copied list is edited.
				Attribute attr;
				if (dialogId < 0)
					attr = null;
				else
					attr = dialogAttributes.get(dialogId);

				// After recreation the values typed before it replace the attribute's stored ones,
				// or form a new Attribute, so the form below shows the in-progress input rather
				// than the saved values.
				if (savedInstanceState != null) {
					String curName = savedInstanceState.getString("curName", null);
					String curDefault = savedInstanceState.getString("curDefault", null);
					String curDescription = savedInstanceState.getString("curDescription", null);
					String curType = savedInstanceState.getString("curType", null);
					boolean curRequired = savedInstanceState.getBoolean("curRequired", false);
					boolean curRetainValue = savedInstanceState.getBoolean("curRetainValue", false);
					boolean curAutoIncrement = savedInstanceState.getBoolean("curAutoIncrement", false);
					boolean curUserInput = savedInstanceState.getBoolean("curUserInput", false);

					if (attr != null) {
						attr.setName(curName);
						attr.setDefaultValue(curDefault);
						attr.setDescription(curDescription);
						attr.setUniqueId(curType);
						attr.setRequired(curRequired);
						attr.setRetainValue(curRetainValue);
						attr.setAutoIncrement(curAutoIncrement);
						attr.setUserInput(curUserInput);
					} else {
						attr = new Attribute(curName, curType, dialogAttributes.size(), 1, curDefault, curDescription, curRequired, curRetainValue, curAutoIncrement, curUserInput);
					}
				}

				// Get the layout inflater
				LayoutInflater inflater = getActivity().getLayoutInflater();

				// Inflate and set the layout for the dialog
				// Pass null as the parent view because its going in the dialog layout
				View inflate = inflater.inflate(R.layout.edit_attribute, null);
				builder.setView(inflate);

				input = (EditText) inflate.findViewById(R.id.renameText);
				// Focusing the name field forces the soft keyboard to be visible for the dialog
				// window.
				input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				defaultText = (EditText) inflate.findViewById(R.id.defaultText);
				descriptionText = (EditText) inflate.findViewById(R.id.descriptionText);
				required = (CheckBox) inflate.findViewById(R.id.required);
				retainValue = (CheckBox) inflate.findViewById(R.id.retainValue);
				autoIncrement = (CheckBox) inflate.findViewById(R.id.autoIncrement);
				userInput = (CheckBox) inflate.findViewById(R.id.userInput);

				// Build a list of the available field types. It is reduced further below by removing
				// the field types already in use.
				ArrayList<String> validTypes = new ArrayList<>(0);
				// validTypes starts with every type name from Attribute, and the spinner adapter
				// is later built on this same list, so the removals further down change what the
				// spinner offers.
				Collections.addAll(validTypes, Attribute.getAttributeNames());

				// Without the advanced-attributes license the extra fields are reset to defaults,
				// with user input checked, and disabled. With it they show the attribute's values,
				// or defaults for a new attribute.
				if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.ADVANCED_ATTRIBUTES)) {
					defaultText.setText("");
					descriptionText.setText("");
					required.setChecked(false);
					retainValue.setChecked(false);
					autoIncrement.setChecked(false);
					userInput.setChecked(true);

					descriptionText.setEnabled(false);
					defaultText.setEnabled(false);
					userInput.setEnabled(false);
					required.setEnabled(false);
					retainValue.setEnabled(false);
					autoIncrement.setEnabled(false);
				} else {
					defaultText.setText(attr == null ? "" : attr.getDefaultValue());
					descriptionText.setText(attr == null ? "" : attr.getDescription());
					required.setChecked(attr == null ? false : attr.getRequired());
					retainValue.setChecked(attr == null ? false : attr.getRetainValue());
					autoIncrement.setChecked(attr == null ? false : attr.getAutoIncrement());
					userInput.setChecked(attr == null ? true : attr.getUserInput());
				}
				ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinnertype, validTypes);
				spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinType = (Spinner) inflate.findViewById(R.id.spinnerType);
				spinType.setAdapter(spinAdapter);
				spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Only type names starting with Field show the name box; for any other
						// type it is hidden.
						if (!parent.getItemAtPosition(position).toString().startsWith("Field")) {
							input.setVisibility(View.INVISIBLE);
						} else {
							input.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
						// Done, or enter on a hardware keyboard (IME_NULL), runs the same check as
						// the positive button and dismisses only on success. Returning false
						// leaves the default handling of the action in place.
						if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE)) {
							String type = Attribute.getUniqueIdFromName(spinType.getSelectedItem().toString());
							if (checkEdits(input.getText().toString(), dialogId, type, defaultText.getText().toString().trim(), descriptionText.getText().toString().trim(), required.isChecked(), retainValue.isChecked(), autoIncrement.isChecked(), userInput.isChecked(), getContext())) {
								dismiss();
							}
						}
						return false;
					}
				});

				// Remove the field types used by the other attributes so only unused types (plus the
				// type of the attribute being edited) remain, then select the current type.
				if (attr != null) {
					// When editing, a type is removed only if its attribute's name differs from
					// that of the attribute being edited, so the edited attribute keeps its own
					// type available; attributes are matched by name, not by position.
					for (Attribute attribute : dialogAttributes) {
						if (!attribute.getName().equals(attr.getName())) {
							validTypes.remove(attribute.getUniqueIdName());
						}
					}
					// The spinner starts on the position of the edited attribute's type name
					// within the reduced list.
					spinType.setSelection(spinAdapter.getPosition(attr.getUniqueIdName()));
					input.setText(attr.getName());
				} else {
					for (Attribute attribute : dialogAttributes) {
						validTypes.remove(attribute.getUniqueIdName());
					}
					input.setText("");
					// A new attribute starts on the first type left after used types were removed.
					spinType.setSelection(0);
				}
				return builder.create();
			}
		}
	}
}
