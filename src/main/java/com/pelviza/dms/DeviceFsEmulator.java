package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.io.DeviceFile;
import com.pelviza.config.io.DeviceFileImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class handles rci_do_command device requests by storing device
 * file system data in a local file cache.
 *
 * To activate, DeviceFsDoCommandHelper.emulator can be set directly.
 * To de-activate, DeviceFsDoCommandHelper.emulator can be set to null.
 *
 */
public class DeviceFsEmulator {

	private static DeviceFsEmulator instance = null;
	/**
	 * Every cached file lives under this root, with one subdirectory per device id.
	 */
	private static String DESTINATION_ROOT = "C:/DFS";


    private DeviceFsEmulator() {
    }


    /**
     * Singleton static accessor method for constructing the single instance.
     */
    public static DeviceFsEmulator getInstance() {

    	// Created lazily on first access.
    	if (instance == null) {
    		instance = new DeviceFsEmulator();
    	}

    	return instance;
    }




	/**
	 * Method executes a do_command/file_system/ls command and fills in the result_data.
	 *
	 * @param rci - Unmodified container for the file_system/ls command.
	 * @param node - The ls parameter data.
	 */
	public void doLs(RCIDeviceDoCommand rci, KvpNode node) {

		String devId = (String) rci.getAttributes().get("device_id");

		// The request's ls tree, minus options, is filled in and returned, so the reply mirrors
		// the dir/file structure that was asked for.
		KvpNode container = new KvpNode();
		container.merge(node);
		container.removeChild("options");

		list(container, "", devId);

		KvpNode kvp = new KvpNode(node.getName());
		kvp.addChild(container);

		rci.getResultData().addChild(kvp);

		System.out.printf("DeviceFsDoCache command %s:\n%s", node.getName(), rci.toString());

	}


	/**
	 * Method executes a do_command/file_system/get_file command and fills in the result_data successes.
	 *
	 * @param rci - Unmodified container for the file_system/get_file command.
	 * @param node - The get_file parameter data.
	 */
	public void doGetFile(RCIDeviceDoCommand rci, KvpNode node) {

		String devId = (String) rci.getAttributes().get("device_id");

		int successCnt = 0;

		DeviceFileImpl context = new DeviceFileImpl(node);
		successCnt = getFile(context, devId);

		KvpNode kvp = new KvpNode(node.getName());

		kvp.setAttribute("successes", String.valueOf(successCnt));
		// Failures are always reported as zero. Entries with no matching file are simply left out
		// of successes.
		kvp.setAttribute("failures", String.valueOf(0));
		// Only get_file returns file entries (with encoded data); put_file and rm replies carry
		// just the counts.
		kvp.addChild(context.toKvpNode());

		rci.getResultData().addChild(kvp);

		System.out.printf("DeviceFsDoCache command %s:\n%s", node.getName(), rci.toString());

	}


	/**
	 * Method executes a do_command/file_system/put_file command and fills in the result_data successes.
	 *
	 * @param rci - Unmodified container for the file_system/put_file command.
	 * @param node - The put_file parameter data.
	 */
	public void doPutFile(RCIDeviceDoCommand rci, KvpNode node) {

		String devId = (String) rci.getAttributes().get("device_id");

		int successCnt = 0;

		DeviceFileImpl context = new DeviceFileImpl(node);
		successCnt = putFile(context, devId);

		KvpNode kvp = new KvpNode(node.getName());

		kvp.setAttribute("successes", String.valueOf(successCnt));
		kvp.setAttribute("failures", String.valueOf(0));

		rci.getResultData().addChild(kvp);

		System.out.printf("DeviceFsDoCache command %s:\n%s", node.getName(), rci.toString());

	}


	public void doRemoveFile(RCIDeviceDoCommand rci, KvpNode node) {

		String devId = (String) rci.getAttributes().get("device_id");

		int successCnt = 0;

		DeviceFileImpl context = new DeviceFileImpl(node);
		successCnt = removeFile(context, devId);

		KvpNode kvp = new KvpNode(node.getName());

		kvp.setAttribute("successes", String.valueOf(successCnt));
		kvp.setAttribute("failures", String.valueOf(0));

		rci.getResultData().addChild(kvp);

		System.out.printf("DeviceFsDoCache command %s:\n%s", node.getName(), rci.toString());

	}


	// Fill in the rest of the ls-result data based on the parameter data.
	private void list(KvpNode node, String relpath, String deviceId) {

		ArrayList<KvpNode> nodelist = new ArrayList<KvpNode>();

		node.getChildren(nodelist);

		for (KvpNode kvp : nodelist) {
			String fsName = kvp.getName();
			if ("dir".equals(fsName)) {
				// Paths are joined with "/" starting from "", so dir "a" becomes "/a" and a nested
				// dir "b" becomes "/a/b".
				String dirPath = relpath + "/" + kvp.getAttribute("name");
				// A dir with no children is listed from disk. One with children resolves only the
				// entries that were named.
				if (kvp.getChildCount() == 0) {
					listFiles(dirPath, kvp, deviceId);
				} else {
					list(kvp, dirPath, deviceId);
				}
			} else if ("file".equals(fsName)) {
				copyMetadata(relpath + "/" + kvp.getAttribute("name"), kvp, deviceId);
			}
		}

	}

	private void copyMetadata(String relpath, KvpNode node, String deviceId) {

		File file = new File(buildLocalPath(deviceId, relpath));
		// A file missing from the cache keeps its request attributes unchanged.
		if (file.exists()) {
			node.setAttribute("name", file.getName());
			node.setAttribute("length", String.valueOf(file.length()));
		}

	}


	private void listFiles(String relpath, KvpNode node, String deviceId) {

		// A null name yields the directory path itself, with no file appended.
		File directory = new File(buildLocalPath(deviceId, relpath, null));
		String[] fileList = directory.list();

		for (String fileName : fileList) {
			KvpNode f = new KvpNode("file");
			copyMetadata(relpath+"/" + fileName, f, deviceId);
			node.addChild(f);
		}

	}

	private int getFile(DeviceFileImpl context, String deviceId) {

		int cnt = 0;

		// copy the parameter context which has all the metadata and replace
		// it in the API context so we don't loose any fields.  We will just
		// be over-writing the data fields for any matching file.
		DeviceFileImpl metadataContext = new DeviceFileImpl(context.toKvpNode());
		// The context is replaced with a copy of its own metadata, so the data fields can be
		// overwritten without losing other fields.
		context.replace(metadataContext);

		// replace all the file data fields with information about
		// how to get the data locally.

		String[] filepaths = context.list();

		for (String path : filepaths) {

			DeviceFile f = context.getFile(path);

			if (f != null) {

				String localPath = buildLocalPath(deviceId, f.getParentPath(), f.getName());

				// The data source for a path is set before that path is encoded.
				context.setDataSource(path, localPath);

				context.encodeData(path);

				cnt++;

			}

		}

		return cnt;

	}

	private int putFile(DeviceFileImpl context, String deviceId) {

		int cnt = 0;

		String[] filepaths = context.list();

		for (String path : filepaths) {

			DeviceFile f = context.getFile(path);

			if (f != null) {

				String localPath = buildLocalPath(deviceId, f.getParentPath(), f.getName());

				context.setDataDestination(path, localPath);
				// The destination for a path is set before its data is decoded.
				context.decodeData(path);

				cnt++;

			}

		}

		return cnt;

	}

	private String buildLocalPath(String deviceId, String relpath) {

		// The path is split at the first "/". Callers pass paths starting with "/", so
		// "/docs/a.txt" gives parent "" and name "docs/a.txt".
		int delimIndex = relpath.indexOf("/");
		String parentPath = relpath.substring(0, delimIndex);
		String name = relpath.substring(delimIndex+1);

		return buildLocalPath(deviceId, parentPath, name);

	}

	private String buildLocalPath(String devId, String parentPath, String name) {

		StringBuilder sb = new StringBuilder();

		String deviceRoot = DESTINATION_ROOT + "/" + devId;

		//using the device id we can form a path
		sb.append(deviceRoot +
				   "/" + parentPath);

		// Canonical forms resolve ".." and links, so the checks compare real locations. The device
		// id must name a directory strictly below the root, so ".." or an empty id is rejected.
		File rootDir = canonicalFile(DESTINATION_ROOT);
		File deviceDir = canonicalFile(deviceRoot);
		if (deviceDir.equals(rootDir) || !isWithin(rootDir, deviceDir)) {
			throw new IllegalArgumentException("Invalid device id: " + devId);
		}
		// The parent path must stay inside the device directory.
		if (!isWithin(deviceDir, canonicalFile(sb.toString()))) {
			throw new IllegalArgumentException("Invalid path: " + parentPath);
		}

		// also ensure that the intermediate directories exist
		File dir = new File(sb.toString());
		// Directories are created only after the checks pass, so a rejected path creates nothing.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Add the file name.  This may be ignored.
		if (name != null) {
			sb.append("/" + name);
			// The name is checked separately because it can contain ".." or separators of its own.
			if (!isWithin(deviceDir, canonicalFile(sb.toString()))) {
				throw new IllegalArgumentException("Invalid file name: " + name);
			}
		}

		return sb.toString();

	}

	private static File canonicalFile(String path) {
		try {
			return new File(path).getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path: " + path, e);
		}
	}

	private static boolean isWithin(File base, File target) {
		// Path.startsWith compares whole name elements, so "C:/DFS2" is not treated as inside
		// "C:/DFS".
		return target.toPath().startsWith(base.toPath());
	}

	private int removeFile(DeviceFileImpl context, String devId) {

		int cnt = 0;
		String[]  filepaths = context.list();

		for (String path : filepaths) {

			DeviceFile f = context.getFile(path);

			if (f != null) {

				String localPath = buildLocalPath(devId, f.getParentPath(), f.getName());
				File localFile = new File(localPath);
				// delete returns false for a missing file or a non-empty directory, and such
				// entries are not counted.
				if (localFile.delete()) {
					cnt++;
				}

			}

		}

		return cnt;

	}

}
