package de.renlalia.app;

import java.io.File;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Gives every test the same, emptied external storage folder before the app is created, as a device keeps one
 * path for the whole process (DBUtil reads it once). Registered in META-INF/services.
 */
public class FixedStorage implements TestEnvironmentLifecyclePlugin {

	private static final File EXTERNAL = new File("target/external").getAbsoluteFile();

	@Override
	public void onSetupApplicationState() {
		// Emptying the folder before each application is set up keeps one test's files out of the
		// next test.
		delete(EXTERNAL);
		EXTERNAL.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
	}

	private static void delete(File aFile) {
		// Children go first, because File.delete does not remove a non-empty directory.
		if (aFile.isDirectory())
			for (File lChild : aFile.listFiles())
				delete(lChild);
		aFile.delete();
	}
}
