/*
 * Stores the app's files in folders under external app storage, one folder per FileExt, laid out
 * as <external files>/<CONSTANT>/SolteRix/<subfolder>. At most one log file is open at a time, and
 * it is shared by all types: writeToLogFile opens a file with a timestamp name through
 * getNewLogStorageFile on first use and keeps the stream and the File in static fields. closeFile
 * releases both. writeDynoFileToCloud uploads the file that is still held, so it has to run before
 * closeFile. Profiles are ".profile" files that hold JSON, parsed by Gson into ProfileModel and
 * keyed by the file name without the suffix.
 */
package com.solterix.mobile.statics;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.solterix.android.R;
import com.solterix.mobile.dynomometer.model.ProfileModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileUtils {
	/**
	 * Each suffix is used both to filter listings and to end new log file names. The constant's
	 * name, not its suffix, names the top-level external folder. NONE has an empty suffix and an
	 * empty subfolder.
	 */
	public enum FileExt {
		NONE(""),
		LOG(".log"),
		VDYNO(".vdyno"),
		PROFILE(".profile"),
		SETTINGS(".settings"),
		TEMPGRAPHIMAGE(".graph.png");

		private final String value;

		FileExt(String value) {
			this.value = value;
		}

		public String getValue(){
			return value;
		}
	}

	private static final String TAG = "FileUtils";

	/**
	 * Non-null while a log file is open. It is shared by writeToLogFile, getNewLogStorageFile and
	 * closeFile, whatever the type.
	 */
	private static FileOutputStream mFileOutputStream;

	/**
	 * Outlives the writes so writeDynoFileToCloud can upload it. Only closeFile, or a failed open,
	 * clears it.
	 */
	private static File mFile;

	/**
	 * The base folder is named after the enum constant, not its extension, e.g. <external
	 * files>/PROFILE/SolteRix.
	 */
	private static File getAppFilesDir(final Context context, FileExt type) {
		File externalFilesDir = context.getExternalFilesDir(String.valueOf(type));

		return new File(externalFilesDir + "/SolteRix/");
	}

	/**
	 * Returns null, not an empty list, when the folder is unavailable or cannot be listed, so
	 * callers must check for both null and empty.
	 */
	public static List<File> getProfilesList(final Context context) {
		final File profileDirectory = FileUtils.getFolder(context, FileExt.PROFILE);
		List<File> profilesList = null;

		if (profileDirectory != null) {
			// The name is lower-cased before matching, so "Car.PROFILE" is listed too.
			final File[] files = profileDirectory.listFiles((dir, filename) -> filename.toLowerCase(Locale.US).endsWith(FileExt.PROFILE.getValue()));

			if (files != null) {
				profilesList = Arrays.asList(files);
			}
		}
		return profilesList;
	}

	/**
	 * Returns null instead of an empty array when there are no profiles. For example,
	 * "track.profile" becomes "track".
	 */
	public static String [] getProfileNames(final Context context) {
		List<File> profiles = getProfilesList(context);

		if (profiles == null || profiles.isEmpty()) {
			return null;
		}

		List<String> names = new ArrayList<>();
		for (File file : profiles) {
			names.add(file.getName().replace(FileExt.PROFILE.getValue(), ""));
		}

		String[] array = new String[names.size()];
		names.toArray(array);

		return array;
	}

	/**
	 * Creates the folder if missing, e.g. .../LOG/SolteRix/MonitorLogs. Returns null when it
	 * still does not exist afterwards.
	 */
	public static File getFolder(final Context context, FileUtils.FileExt type) {
		// For example, VDYNO gives <external files>/VDYNO/SolteRix/DynoLogs. NONE has an empty
		// subfolder, so the path ends at the SolteRix folder.
		File storageDirectory = new File(getAppFilesDir(context, type) + File.separator + getPathExtensionByType(type));
		if (!storageDirectory.exists()){
			// The result of mkdirs is not checked. The exists() test below alone decides whether
			// null is returned.
			storageDirectory.mkdirs();
			storageDirectory.setWritable(true);
			storageDirectory.setReadable(true);
		}
		return storageDirectory.exists() ? storageDirectory : null;
	}

	private static String getPathExtensionByType(FileUtils.FileExt type) {
		String path = "";

		switch (type) {
			case NONE: break;
			case LOG:
				path = "MonitorLogs";
				break;
			case VDYNO:
				path = "DynoLogs";
				break;
			case SETTINGS:
				path = "Settings";
				break;
			case TEMPGRAPHIMAGE:
				path = "Temp";
				break;
			case PROFILE:
				path = "Profiles";
				break;
		}
		return path;
	}

	/**
	 * Deletes only the direct entries of the folder and logs the outcome for each one. File.delete
	 * fails on a subfolder that is not empty, and that failure is only logged.
	 */
	public static void clearFolder(final Context context, FileUtils.FileExt type) {
		File folder = getFolder(context, type);
		if (folder != null) {
			File[] files = folder.listFiles();

			if (files != null && files.length > 0) {
				for (final File file : folder.listFiles() ) {
					if (file.delete()) {
						Log.i(TAG, "File deleted: "+ file.getName());
					} else {
						Log.i(TAG, "Failed to delete: " + file.getName());
					}
				}
			}
		}
	}

	/**
	 * Appends raw bytes to whatever log file is open. The type only matters when a new file has to
	 * be opened. IOException and NullPointerException are dropped, so after a failed open the next
	 * call tries again to open a file.
	 */
	public static void writeToLogFile(final Context context, final byte[] params, FileUtils.FileExt type) {
		try {
			if (mFileOutputStream == null) {
				FileUtils.getNewLogStorageFile(context, type);
			}

			if (mFileOutputStream != null) {
				mFileOutputStream.write(params);
			}
		} catch (IOException | NullPointerException e) {}
	}

	/**
	 * The finally block clears both fields even when close throws, so the next write always starts
	 * a new file.
	 */
	public static void closeFile() {
		if (mFileOutputStream == null) { return; }
		try {
			mFileOutputStream.close();
		} catch (IOException e) {}
		finally {
			mFileOutputStream = null;
			mFile = null;
		}
	}

	public static void writeDynoFileToCloud(final Context context) {
		GoogleSignInAccount account = AppContext.getGoogleSigninAccountInfo();
		if (account == null || account.getEmail() == null || mFile == null) { return; }

		FirebaseStorage storage = FirebaseStorage.getInstance(context.getString(R.string.firebase_storage_base_bucket));
		StorageReference storageRef = storage.getReference();
		StorageReference vDynoRef = storageRef.child("dyno-logs").child(account.getEmail()).child(mFile.getName());
		try {
			FileInputStream dynoFileIS = new FileInputStream(mFile);
			StorageMetadata metadata = new StorageMetadata.Builder()
					.setContentType("text/plain")
					.setCustomMetadata("Uploaded by", account.getDisplayName())
					.build();

			UploadTask uploadTask = vDynoRef.putStream(dynoFileIS, metadata);
			uploadTask
					.addOnFailureListener(exception -> {})
					.addOnSuccessListener(taskSnapshot -> {});
		} catch (FileNotFoundException e){}
	}

	/**
	 * Reads each readable profile whole as UTF-8 and skips unreadable ones. IOException reaches
	 * the caller. Returns null only when the profile list itself is null.
	 */
	public static HashMap<String, ProfileModel> getProfiles(final Context context) throws IOException {
		final List<File> profiles = getProfilesList(context);
		if (profiles != null) {
			HashMap<String, ProfileModel> profileList = new HashMap<>();

			for (final File profile : profiles) {
				if (profile.canRead()) {
					FileInputStream fileInputStream = new FileInputStream(profile);
					byte[] rawProfile = new byte[(int) profile.length()];
					fileInputStream.read(rawProfile);
					fileInputStream.close();
					String jsonProfile = new String(rawProfile, StandardCharsets.UTF_8);
					profileList.put(
							profile.getName().replace(FileExt.PROFILE.getValue(), ""),
							new Gson().fromJson(jsonProfile, ProfileModel.class));
				}
			}

			return profileList;
		}

		return null;
	}

	/**
	 * Unlike getProfilesList, this falls back to an empty list rather than null.
	 */
	public static List<File> getLogFiles(Context context, FileExt type) {
		File folder = getFolder(context, type);
		if (folder != null && folder.isDirectory()) {
			final File[] files = folder.listFiles((dir, filename) -> filename.toLowerCase(Locale.US).endsWith(type.getValue()));
			if (files != null) {
				return Arrays.asList(files);
			}
		}
		// Empty list
		return new ArrayList<>();
	}

	/**
	 * The month counts from 1 and the time fields are not padded. So 9:30:07.012 in January
	 * gives "...-1-..._9307.12" plus the extension.
	 */
	private static void getNewLogStorageFile(final Context context, FileExt type) {
		String filename = "";
		filename += String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + "-";
		filename += String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1) + "-";
		filename += String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "_";
		filename += String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		filename += String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
		filename += String.valueOf(Calendar.getInstance().get(Calendar.SECOND)) + ".";
		filename += String.valueOf(Calendar.getInstance().get(Calendar.MILLISECOND));
		filename += type.value;

		File storageDirectory = null;
		try {
			storageDirectory = FileUtils.getFolder(context, type);

			mFile = new File(storageDirectory, filename);

			// createNewFile returns false when the name already exists, for example a second file
			// opened in the same millisecond. In that case both fields stay null and nothing is
			// written.
			if (mFile.createNewFile() && mFile.canWrite()) {
				mFileOutputStream = new FileOutputStream(mFile);
			} else {
				mFileOutputStream = null;
				mFile = null;
			}
		} catch (IOException e) {
			// This path shows a toast, while the createNewFile-false path above is silent.
			if (context != null) {
				Toast.makeText(context, context.getString(R.string.error_writing_logfile), Toast.LENGTH_SHORT).show();
			}
			mFileOutputStream = null;
			mFile = null;
		}
	}

	public static Uri getUriFromFile(final Context context, File file) {
		String ourPackageName = context.getApplicationContext().getPackageName();
		// FileProvider.getUriForFile throws IllegalArgumentException unless this authority is
		// declared and the file lies under one of its configured paths.
		String authority = ourPackageName + ".providers.GenericFileProvider";
		return FileProvider.getUriForFile(context, authority, file);
	}
}
