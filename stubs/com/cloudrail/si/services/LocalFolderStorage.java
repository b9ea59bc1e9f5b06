// Part of the stand-ins for CloudRail's services.Dropbox and services.GoogleDrive (their servers and
// sign-in can't be reached here): a cloud storage kept in a folder under the app's files dir.
// Cloud paths start with "/" and are taken relative to that folder. Sign-in is a plain stand-in.
package com.cloudrail.si.services;

import android.content.Context;

import com.cloudrail.si.exceptions.NotFoundException;
import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class LocalFolderStorage implements CloudStorage {

    private final File root;
    private boolean loggedIn;

    LocalFolderStorage(Context context, String folderName) {
        root = new File(context.getFilesDir(), "cloud/" + folderName);
    }

    private File file(String path) {
        if (path == null || !path.startsWith("/"))
            throw new IllegalArgumentException("Path must start with / : " + path);
        return new File(root, path);
    }

    @Override
    public void login() {
        root.mkdirs();
        loggedIn = true;
    }

    @Override
    public void logout() {
        loggedIn = false;
    }

    // The account is the folder the files are kept in
    @Override
    public String getUserLogin() {
        return loggedIn ? root.getPath() : null;
    }

    @Override
    public String saveAsString() {
        // The saved state is only the login flag as "true" or "false"; CloudRail's services save
        // the account's credentials here.
        return Boolean.toString(loggedIn);
    }

    @Override
    public void loadAsString(String savedState) throws ParseException {
        if (!"true".equals(savedState) && !"false".equals(savedState))
            throw new ParseException("Unknown saved state: " + savedState);
        loggedIn = Boolean.parseBoolean(savedState);
    }

    @Override
    public InputStream download(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (FileNotFoundException e) {
            throw new NotFoundException(path);
        }
    }

    @Override
    public void upload(String path, InputStream stream, long size, boolean overwrite) {
        File target = file(path);
        if (!target.getParentFile().isDirectory()) throw new NotFoundException(target.getParent());
        if (target.exists() && !overwrite) throw new IllegalArgumentException("File exists: " + path);
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) > 0) out.write(buffer, 0, count);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void createFolder(String path) {
        File folder = file(path);
        if (folder.exists()) throw new IllegalArgumentException("Exists: " + path);
        if (!folder.mkdirs()) throw new RuntimeException("Can't create " + path);
    }

    @Override
    public boolean exists(String path) {
        return file(path).exists();
    }

    @Override
    public List<CloudMetaData> getChildren(String path) {
        File[] files = file(path).listFiles();
        if (files == null) throw new NotFoundException(path);
        Arrays.sort(files);
        List<CloudMetaData> children = new ArrayList<>(files.length);
        for (File child : files) {
            CloudMetaData data = new CloudMetaData();
            data.setName(child.getName());
            data.setPath((path.endsWith("/") ? path : path + "/") + child.getName());
            data.setFolder(child.isDirectory());
            data.setSize((int) child.length());
            data.setModifiedAt(child.lastModified());
            children.add(data);
        }
        return children;
    }

    // Not called by the app
    @Override
    public void uploadWithContentModifiedDate(String path, InputStream stream, long size, boolean overwrite, long modified) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void move(String from, String to) {
        // move, delete, copy and the rest of the calls below throw UnsupportedOperationException
        // in this stub, where CloudRail's services carry them out on the account.
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(String from, String to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloudMetaData getMetadata(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CloudMetaData> getChildrenPage(String path, long offset, long limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUserName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String createShareLink(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SpaceAllocation getAllocation() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getThumbnail(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CloudMetaData> search(String query) {
        throw new UnsupportedOperationException();
    }
}
