/*
 * Robolectric tests for cloud sending: a photo saved with auto send on is queued, and
 * CloudUploadService uploads it either to the Dropbox provider, whose files land under the app's
 * files folder, or to a local Apache FTP server, ending as UPLOADED or ERROR. The tests also cover
 * FTP login and folder errors, and a form placed in the cloud folder that shows up in the forms
 * list after a sync. setUp loads settings, grants a licence and prepares the ServicesCloud
 * singleton with a throwaway activity. tearDown stops whatever service or server a test started,
 * and helpers poll the photo list's cloud status with bounded waits.
 */
package com.midato.GeoJotPlus.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Data.PhotoList;
import com.midato.GeoJotPlus.Forms.FormsFragment;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.TestData;
import com.midato.GeoJotPlus.Tools.Settings;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

	private ServiceController<CloudUploadService> service;
	private FtpServer ftp;
	private File ftpHome;

	@Before
	public void setUp() {
		Settings.context = RuntimeEnvironment.getApplication();
		Settings.LoadSettings();
		// Tests begin behind the licence check
		TestData.licensed();
		Settings.photoList = new PhotoList();
		Settings.settingsLoaded = true;
		// The activity is built but not set up; prepare only needs an instance.
		ServicesCloud.getInstance().prepare(Robolectric.buildActivity(Activity.class).get());
	}

	@After
	public void tearDown() {
		// Both may be null because only some tests start the service or the server.
		if (service != null) service.destroy();
		if (ftp != null) ftp.stop();
		Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
		Settings.licenseExpire = null;
		Settings.settingsLoaded = false;
	}

	/**
	 * Runs pending main-looper work, then sleeps so background threads can move on between polls.
	 */
	private static void idle(int millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
	}

	private void logInDropbox() throws InterruptedException {
		Settings.CloudProvider = Settings.context.getString(R.string.dropbox);
		ServicesCloud.getInstance().logIn(1);
		// Waits at most 100 × 50 ms = 5 s for the login to complete.
		for (int i = 0; i < 100 && !ServicesCloud.getInstance().isLoggedIn(1); i++) idle(50);
	}

	// Takes a photo with auto send on, which queues it, and lets the upload service run
	private PhotoInfo.CloudStatus captureAndUpload() throws InterruptedException {
		Settings.CloudAutoSend = true;
		Settings.NewPhotoData.localTime = new GregorianCalendar();
		Settings.NewPhotoData.rawPhoto = TestData.jpeg();
		// With auto send on, saving the photo marks it QUEUED, which the next lines check.
		PhotoInfo.savePhotoData(Robolectric.buildActivity(Activity.class).get());
		String name = Settings.photoList.getFileKeyArray()[0].getFileName();
		assertEquals(PhotoInfo.CloudStatus.QUEUED, Settings.photoList.getCloudStatus(name));

		// Starts the upload service with start id 1.
		service = Robolectric.buildService(CloudUploadService.class, new Intent(Intent.ACTION_VIEW)).create().startCommand(0, 1);
		PhotoInfo.CloudStatus status = null;
		// Polls up to 200 × 50 ms = 10 s until UPLOADED or ERROR; after a timeout the last status
		// seen is returned, which then fails the caller's check.
		for (int i = 0; i < 200 && status != PhotoInfo.CloudStatus.UPLOADED && status != PhotoInfo.CloudStatus.ERROR; i++) {
			idle(50);
			status = Settings.photoList.getCloudStatus(name);
		}
		return status;
	}

	// A local FTP server on the port the app connects to, with one user
	private void startFtp(String password, boolean mayWrite) throws Exception {
		ftpHome = new File(Settings.context.getCacheDir(), "ftp");
		ftpHome.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 21 is the standard FTP port, which the app connects to.
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("surveyor");
		// The server password is always secret; the app is given the password argument, so passing
		// wrong makes the login fail.
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.getPath());
		// Without WritePermission the user can't make folders, which the folder error test relies
		// on.
		user.setAuthorities(mayWrite ? Collections.<Authority>singletonList(new WritePermission()) : Collections.<Authority>emptyList());
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		Settings.CloudProvider = Settings.context.getString(R.string.ftp);
		Settings.ftp_ip = "127.0.0.1";
		Settings.ftp_username = "surveyor";
		Settings.ftp_password = password;
	}

	@Test
	public void queuedPhotoIsUploadedToDropboxFolder() throws Exception {
		logInDropbox();
		assertEquals(PhotoInfo.CloudStatus.UPLOADED, captureAndUpload());
		String name = Settings.photoList.getFileKeyArray()[0].getFileName();
		assertTrue(new File(Settings.context.getFilesDir(), "cloud/Dropbox/" + Settings.CloudPath + "/" + name).isFile());
	}

	@Test
	public void queuedPhotoIsUploadedIntoNewSubfolderOnFtpServer() throws Exception {
		startFtp("secret", true);
		Settings.curAttrList = new AttributeList("Survey");
		// With the subfolder set to Form Name, the upload goes under the current form's name,
		// Survey.
		Settings.CloudSubfolder = "Form Name";
		assertEquals(PhotoInfo.CloudStatus.UPLOADED, captureAndUpload());
		String name = Settings.photoList.getFileKeyArray()[0].getFileName();
		assertTrue(new File(ftpHome, Settings.CloudPath + "/Survey/" + name).isFile());
	}

	@Test
	public void folderFtpServerWontMakeGivesErrorWithReason() throws Exception {
		startFtp("secret", false);
		assertEquals(PhotoInfo.CloudStatus.ERROR, captureAndUpload());
		// The first log line under this tag carries the failure reason, which must end with the
		// app's cannot-create-folder text.
		String reason = ShadowLog.getLogsForTag("CloudUploadPicture").get(0).msg;
		assertTrue(reason, reason.endsWith(Settings.context.getString(R.string.ftp_cant_create_dir)));
	}

	@Test
	public void ftpServerRefusingLoginGivesError() throws Exception {
		startFtp("wrong", true);
		assertEquals(PhotoInfo.CloudStatus.ERROR, captureAndUpload());
	}

	@Test
	public void formInCloudFolderAppearsInFormsAfterSync() throws Exception {
		logInDropbox();
		AttributeList form = new AttributeList("Trees");
		form.getAttributes().add(new Attribute("Species", "Memo01", 0, 1, "", "", false, false, false, true));
		form.saveList(Settings.context);
		File cloudForms = new File(Settings.context.getFilesDir(), "cloud/Dropbox/Forms");
		cloudForms.mkdirs();
		// Moves the saved form file out of app storage into the cloud Forms folder, so the forms
		// list starts empty and can only gain Trees by syncing.
		assertTrue(Settings.context.getFileStreamPath("Trees.gseal").renameTo(new File(cloudForms, "Trees.gseal")));
		FormsFragment forms = FormsFragment.newInstance(2);
		Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
				.beginTransaction().add(android.R.id.content, forms).commitNow();
		assertEquals(0, forms.getListAdapter().getCount());

		Settings.FormsSyncPath = "Forms";
		Settings.CloudSyncForms();
		// Waits up to 100 × 50 ms = 5 s for the sync to fill the list.
		for (int i = 0; i < 100 && forms.getListAdapter().getCount() == 0; i++) idle(50);
		assertEquals("Trees", forms.getListAdapter().getItem(0));
	}
}
