package com.ibm.etools.webtools.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Installs the Firefox extensions that ship in the plugin's extensions/ folder into the internal
 * Firefox profile kept in the plugin state location, and tells whether that profile can be used.
 */
public class FirefoxExtensionInstaller {
	private static final String EXTENSIONS_FOLDER = "extensions"; //$NON-NLS-1$
	private static final String FIREBUG_PREFIX = "firebug"; //$NON-NLS-1$
	private static final String COMPATIBLE = "FF_COMPAT_VER"; //$NON-NLS-1$

	/**
	 * Created on first use, under the class lock, so every caller shares one installer.
	 */
	private static FirefoxExtensionInstaller instance;

	/**
	 * Null until a launch configuration sets it; every check here treats null like false.
	 */
	private Boolean internalProfile;
	private boolean installedFirebug = false;

	public static synchronized FirefoxExtensionInstaller getInstance() {
		if (instance == null) {
			instance = new FirefoxExtensionInstaller();
		}
		return instance;
	}

	/**
	 * @return the folder of the internal Firefox profile, in the plugin state location
	 */
	public IPath getInternalProfilePath() {
		return FireclipsePlugin.getDefault().getStateLocation().append("firefox_profile"); //$NON-NLS-1$
	}

	/**
	 * @return whether launches use the internal profile; null until a launch configuration said so
	 */
	public Boolean isInternalProfile() {
		return internalProfile;
	}

	public void setInternalProfile(boolean internal) {
		internalProfile = Boolean.valueOf(internal);
	}

	/**
	 * @return whether the internal profile holds Firebug; null when launches use another profile,
	 *         whose extensions are not known here
	 */
	public Boolean isFirebugInstalled() {
		// Only the internal profile's extensions folder is known here, so any other profile gives
		// null rather than false.
		if (!Boolean.TRUE.equals(internalProfile)) {
			return null;
		}
		// list() gives null when the folder is missing or not a directory, which ends as FALSE.
		String[] names = getProfileExtensionsFolder().list();
		if (names != null) {
			for (String name : names) {
				// Prefix match on unpacked folder names, so "firebug-1.2" counts as Firebug.
				if (name.startsWith(FIREBUG_PREFIX)) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * @return whether installExtensions installed Firebug in this session
	 */
	public boolean didInstallFirebug() {
		return installedFirebug;
	}

	/**
	 * @return null while no Firebug has reported, "FF_COMPAT_VER" once one has
	 */
	public String isFirefoxCompatible() {
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		if (plugin == null || plugin.getConnectedFirebugVersion() == null) {
			return null;
		}
		return COMPATIBLE;
	}

	/**
	 * Unpacks each extension archive of the plugin's extensions/ folder into the internal profile.
	 */
	public void installExtensions(IProgressMonitor monitor) {
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		monitor.subTask(Messages.bind(Messages.FireclipsePlugin_Check_for_extensions_directory_at_, EXTENSIONS_FOLDER));
		File[] archives = null;
		try {
			URL entry = FileLocator.find(plugin.getBundle(), new Path(EXTENSIONS_FOLDER), null);
			if (entry != null) {
				// toFileURL gives a file URL for the bundle entry, so listFiles works on a real
				// folder.
				archives = new File(FileLocator.toFileURL(entry).getPath()).listFiles();
			}
		} catch (IOException e) {
			FireclipseLogger.logErrorMessage(Messages.bind(Messages.FireclipsePlugin_Failed_to_find_, EXTENSIONS_FOLDER), e);
		}
		// A missing folder, a lookup failure and an empty folder all end here, and nothing is
		// installed.
		if (archives == null || archives.length == 0) {
			String message = Messages.bind(Messages.FireclipsePlugin_Failed_to_find__extensions__in_plugin_, FireclipsePlugin.PLUGIN_ID);
			monitor.subTask(message);
			FireclipseLogger.logErrorMessage(message, null);
			return;
		}
		monitor.subTask(Messages.FireclipsePlugin_Extensions_directory_exists__check_for_extensions);
		File target = getProfileExtensionsFolder();
		// mkdirs gives false for a folder that already exists, so isDirectory must be checked
		// first.
		if (!target.isDirectory() && !target.mkdirs()) {
			FireclipseLogger.showError(Messages.bind(Messages.FireclipsePlugin_Firefox_extensions_directory_could_not_be_created_at_, target));
			return;
		}
		for (File archive : archives) {
			// Strips one trailing .xpi or .zip, e.g. "firebug-1.2.xpi" becomes folder
			// "firebug-1.2"; other names are kept whole.
			String name = archive.getName().replaceFirst("\\.(xpi|zip)$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			boolean firebug = name.startsWith(FIREBUG_PREFIX);
			File folder = new File(target, name);
			monitor.subTask(Messages.bind(firebug ? Messages.FireclipsePlugin_Installing_Firebug_extension_at_
					: Messages.FireclipsePlugin_Installing_eclipse_Firefox_extension_at_, folder));
			try {
				unzip(archive, folder, monitor);
				// Set only once the whole archive is unpacked, and never cleared again.
				installedFirebug |= firebug;
			} catch (IOException e) {
				FireclipseLogger.showError(e, Messages.bind(firebug ? Messages.FireclipsePlugin_Could_not_install_firebug_extension_in_Firefox_profile_at_
						: Messages.FireclipsePlugin_Could_not_install_eclipse_extension_in_Firefox_profile_at_, folder));
			}
		}
	}

	/**
	 * @return whether the profile can be used: always for a profile that is not the internal one,
	 *         and for the internal one when Firebug is installed in it
	 */
	public boolean checkInstallation(IProgressMonitor monitor) {
		// Null counts as not internal, so the check passes.
		if (!Boolean.TRUE.equals(internalProfile)) {
			return true;
		}
		if (Boolean.TRUE.equals(isFirebugInstalled())) {
			monitor.subTask(Messages.FireclipsePlugin_Firefox_profile_is_ready);
			return true;
		}
		FireclipseLogger.showError(Messages.FireclipsePlugin_Starting_Fireclipse_plugin__but_Firebug_is_not_installed_);
		return false;
	}

	private File getProfileExtensionsFolder() {
		return getInternalProfilePath().append(EXTENSIONS_FOLDER).toFile();
	}

	private static void unzip(File archive, File folder, IProgressMonitor monitor) throws IOException {
		monitor.subTask(Messages.bind(Messages.FireclipsePlugin_unzipping_, archive));
		try (ZipFile zip = new ZipFile(archive)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				monitor.subTask(Messages.bind(Messages.FireclipsePlugin_unzip_entry_, entry.getName()));
				File file = new File(folder, entry.getName());
				// A directory entry makes its own folder and a file entry makes its parent, so
				// archives without directory entries still unpack.
				File parent = entry.isDirectory() ? file : file.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException(Messages.bind(Messages.FireclipsePlugin_Failed_to_create_unzipped_subdirectory_, parent));
				}
				if (!entry.isDirectory()) {
					// FileOutputStream truncates, so a reinstall overwrites files that are already
					// there.
					try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
						in.transferTo(out);
					}
				}
			}
		}
		monitor.subTask(Messages.bind(Messages.FireclipsePlugin_unzipped_, archive));
	}
}
