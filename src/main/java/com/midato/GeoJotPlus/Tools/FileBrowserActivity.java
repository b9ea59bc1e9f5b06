/*
 * Browses the file system from a start folder and returns one chosen path to the activity that
 * started it. onCreate reads the extras into currentDir, ext and dirOnly, and showFolder rebuilds
 * the list from currentDir. The list click handler and the Select button both read currentDir, so
 * moving between folders only changes that field and calls showFolder again. Tapping a file
 * returns it at once; in folder mode files are never listed, and Select returns the folder being
 * shown.
 */
package com.midato.GeoJotPlus.Tools;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Picks a file or a folder. Extras: "path" the folder to start in, "ext" the file extension to
 * show (all files when absent), "dirOnly" true to pick a folder instead of a file, "title" the
 * screen title. The chosen absolute path comes back in the "geojotFile" extra with RESULT_OK.
 */
public class FileBrowserActivity extends ActionBarActivity {

    /**
     * Text of the row that moves up one level; the click handler tells it apart from real entries
     * by this text.
     */
    private static final String PARENT = "..";

    /**
     * The folder being shown, shared by showFolder, the Select button and the list click handler.
     */
    private File currentDir;
    private String ext;
    private boolean dirOnly;

    private TextView pathText;
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        dirOnly = intent.getBooleanExtra("dirOnly", false);
        ext = intent.getStringExtra("ext");
        // Example: "GPX" and ".gpx" both become ".gpx". An empty string is left as it is and, like
        // null, shows every file.
        if (ext != null && !ext.isEmpty()) {
            ext = ext.toLowerCase(Locale.US);
            if (!ext.startsWith("."))
                ext = "." + ext;
        }
        String title = intent.getStringExtra("title");
        if (title != null)
            setTitle(title);

        // Start in the nearest folder of the given path that exists
        String path = intent.getStringExtra("path");
        currentDir = new File(path != null ? path : "/");
        // Climbs from a missing path or a file to the nearest existing folder above it, for
        // example from a file's path to its own folder. If nothing above exists, it ends at the
        // root, whose parent is null.
        while (!currentDir.isDirectory() && currentDir.getParentFile() != null)
            currentDir = currentDir.getParentFile();

        pathText = (TextView) findViewById(R.id.fileBrowserPath);

        Button selectButton = (Button) findViewById(R.id.fileBrowserSelect);
        // The Select button exists only in folder mode; in file mode a choice is made by tapping a
        // file.
        selectButton.setVisibility(dirOnly ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPath(currentDir);
            }
        });

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.fileBrowserList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                // ".." is listed only when a parent exists, so getParentFile is not null when that
                // row is tapped.
                File chosen = PARENT.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
                // Anything that is not a directory counts as a file choice and is returned.
                if (chosen.isDirectory()) {
                    currentDir = chosen;
                    showFolder();
                } else {
                    returnPath(chosen);
                }
            }
        });

        showFolder();
    }

    /**
     * Lists ".." (unless at the top), the folders, then the files that may be picked.
     */
    private void showFolder() {
        pathText.setText(currentDir.getAbsolutePath());

        ArrayList<String> dirs = new ArrayList<>();
        ArrayList<String> files = new ArrayList<>();
        // listFiles returns null for a folder that cannot be read; the list then shows only "..",
        // if there is a parent.
        File[] entries = currentDir.listFiles();
        if (entries != null) {
            for (File f : entries) {
                if (f.isHidden())
                    continue;
                if (f.isDirectory())
                    dirs.add(f.getName());
                else if (!dirOnly && (ext == null || ext.isEmpty() || f.getName().toLowerCase(Locale.US).endsWith(ext)))
                    files.add(f.getName());
            }
        }
        Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(files, String.CASE_INSENSITIVE_ORDER);

        // Cleared first so that no entries from the previous folder stay in the list; the order is
        // "..", then sorted folders, then sorted files.
        adapter.clear();
        if (currentDir.getParentFile() != null)
            adapter.add(PARENT);
        adapter.addAll(dirs);
        adapter.addAll(files);
        adapter.notifyDataSetChanged();
    }

    private void returnPath(File file) {
        Intent result = new Intent();
        // The path is returned as an absolute path even when the start path was relative.
        result.putExtra("geojotFile", file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without setResult, so the caller gets RESULT_CANCELED and no path.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
