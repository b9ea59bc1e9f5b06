/*
 * Uploads one photo over FTP as the uploadFile step of the CloudUploadPicture task. uploadFile
 * runs connnectFTP, which reuses a live connection or logs in afresh. Next, makeDirs reaches or
 * builds the target directory. Finally, mResizedFile is streamed to mPath plus the photo's name,
 * publishing byte counts for the base class's progress broadcast. Each step reports failure by
 * returning false and leaving a string-resource message in mErrorMsg.
 */
package com.midato.GeoJotPlus.Cloud;

import android.content.Context;
import android.util.Log;

import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class CloudFtpUploadPicture extends CloudUploadPicture
{
    private final static String TAG = "CloudFtpUploadPicture";
    /**
     * Holds the FTPSClient given to the constructor, or a plain FTPClient that connnectFTP creates
     * when none was given.
     */
    private FTPClient mFtpClient;

    public CloudFtpUploadPicture (Context context, FTPSClient ftpClient, String path, String filePath)
    {
        super(context, path, filePath);
        mFtpClient = ftpClient;
    }

    /**
     * A connected client that still answers STAT is reused; an IOException from that check falls
     * through to a fresh connection. Otherwise it connects to the default FTP port with a 10 s
     * timeout and logs in. Success is judged from the last reply code, after which binary mode,
     * passive mode, a 10 s socket timeout and a 100 KB buffer are set.
     */
    public Boolean connnectFTP(String ip, String username, String password)
    {
        try
        {
            if (mFtpClient != null && mFtpClient.isConnected() && mFtpClient.getStatus() != null)
            {
                // already connected
                return true;
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "FTP Not Connected");
        }
        boolean status = false;
        try
        {
            if (mFtpClient != null)
            {
                mFtpClient.disconnect();
            }
            else
            {
                mFtpClient = new FTPClient();
            }
            mFtpClient.setConnectTimeout(10000);
            InetAddress fptAddress = InetAddress.getByName(ip);
            mFtpClient.connect(fptAddress, FTP.DEFAULT_PORT);
            status = mFtpClient.login(username, password);

            Log.e("isFTPConnected", String.valueOf(status));
            if (FTPReply.isPositiveCompletion(mFtpClient.getReplyCode()))
            {
                status = true;
                mFtpClient.changeWorkingDirectory("/");
                mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
                mFtpClient.enterLocalPassiveMode();
                mFtpClient.setSoTimeout(10000);
                mFtpClient.setBufferSize(1024 * 100);
                // Lists the root only to log the entry count.
                Log.e("Size", String.valueOf(mFtpClient.listFiles().length));
            }
            else
            {
                status = false;
                mErrorMsg = mContext.getString(R.string.ftp_cant_connect);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mErrorMsg = mContext.getString(R.string.ftp_cant_connect);
        }
        return status;
    }

    /**
     * Returns true only if connecting, directory setup and storeFile all succeed. The remote name
     * is mPath joined to the file name with no separator, so only a trailing slash on mPath places
     * the file inside that directory.
     */
    public Boolean uploadFile()
    {
        Boolean status;
        try
        {
            if (!connnectFTP(Settings.ftp_ip, Settings.ftp_username, Settings.ftp_password))
            {
                status = false;
            }
            else if (!makeDirs(mPath))
            {
                status = false;
            }
            else
            {
                // Track upload progress
                FileInputStream srcFileStream = new FileInputStream(mResizedFile);
                CountingInputStream countingInputStream = new CountingInputStream(srcFileStream) {
                    private Date lastUpdate = new Date();

                    @Override
                    protected synchronized void afterRead(int n) {
                        super.afterRead(n);
                        // Publishes the running byte count at most once per 333 ms, so bytes read
                        // after the last update are not reported before the upload ends.
                        if (new Date().getTime() - lastUpdate.getTime() > 333)
                        {
                            CloudFtpUploadPicture.this.publishProgress((long)getCount());
                            lastUpdate = new Date();
                        }
                    }
                };

                try
                {
                    if (mFtpClient.storeFile(mPath + mFile.getName(), countingInputStream) == false)
                    {
                        status = false;
                        mErrorMsg = mContext.getString(R.string.ftp_cant_upload_photo);
                    }
                    else
                    {
                        status = true;
                    }
                }
                finally
                {
                    srcFileStream.close();
                    countingInputStream.close();
                }
            }

            return status;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = false;
            mErrorMsg = mContext.getString(R.string.ftp_cant_upload_photo);
        }
        return status;
    }

    /**
     * First tries to change into the whole path. If that fails, it walks the path one level at a
     * time, making each level that cannot be entered. new File normalises the path first, so
     * "/photos/trip/" becomes "/photos/trip", which splits into the levels "/photos" and
     * "/photos/trip". Each level is built from the root, so a relative path becomes absolute. Once
     * a makeDirectory fails, the remaining levels are skipped and false is returned.
     */
    private Boolean makeDirs(String serverfilePath)
    {
        Boolean status;
        if (mFtpClient != null && mFtpClient.isConnected())
        {
            File file = new File(serverfilePath);
            String serverPath = file.getPath();
            try
            {
                if (mFtpClient.changeWorkingDirectory(serverPath))
                {
                    status = true;
                }
                else
                {
                    status = false;
                }
            }
            catch (IOException e)
            {
                status = false;
                e.printStackTrace();
            }
            if (!status)
            {
                try
                {
                    // MKD makes no missing parent, so each missing level is made in turn
                    String level = "";
                    status = true;
                    for (String name : serverPath.split("/"))
                    {
                        if (name.isEmpty()) continue;
                        level += "/" + name;
                        if (status && !mFtpClient.changeWorkingDirectory(level))
                            status = mFtpClient.makeDirectory(level);
                    }
                    if (!status)
                        mErrorMsg = mContext.getString(R.string.ftp_cant_create_dir);
                }
                catch (IOException e)
                {
                    status = false;
                    e.printStackTrace();
                    mErrorMsg = mContext.getString(R.string.ftp_cant_create_dir);
                }
            }
        }
        else
        {
            status = false;
            mErrorMsg = mContext.getString(R.string.ftp_cant_connect);
        }
        return status;
    }
}
