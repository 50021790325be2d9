package de.renlalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.os.Binder;
import android.os.IInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.renlalia.views.gui.ASActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part under Robolectric, for the start command and the tests: it puts the given files into the
 * app's storage folder, starts MainActivity and creates each activity and service that the app starts or binds,
 * as Android would.
 */
public class Host {

	/** Android still takes GpsStatus listeners from an app that targets SDK 22, as this one does (DeviceInformations); robolectric.properties registers it. */
	@Implements(LocationManager.class)
	public static class Gps extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener aListener) {
			return true;
		}
	}

	/** The services that the app started or bound, one instance per class, as Android keeps them. */
	public static final Map<String, Service> SERVICES = new HashMap<String, Service>();

	@SuppressWarnings("unchecked")
	public static Service service(Intent aIntent) {
		String lName = aIntent.getComponent().getClassName();
		if (!SERVICES.containsKey(lName))
			try {
				ServiceController<Service> lService = Robolectric.buildService((Class<Service>) Class.forName(lName), aIntent);
				SERVICES.put(lName, lService.get());
				lService.create();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		return SERVICES.get(lName);
	}

	/** A bind hands on the service's own binder; the service is created when the app first uses it. */
	private static void bindable(final Class<?> aService) {
		final Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), aService);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(lIntent,
				lIntent.getComponent(), new Binder() {
					@Override
					public IInterface queryLocalInterface(String aDescriptor) {
						return service(lIntent).onBind(lIntent).queryLocalInterface(aDescriptor);
					}
				});
	}

	public static File storage() {
		return new File(Environment.getExternalStorageDirectory(), "renlalia");
	}

	/** Copies the files of a folder into the storage folder; the app reads its config again, as at a process start. */
	public static void install(File aDir) throws Exception {
		storage().mkdirs();
		for (File lFile : aDir.listFiles())
			if (lFile.isFile())
				Files.copy(lFile.toPath(), new File(storage(), lFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		ASConfiguration.init(RuntimeEnvironment.getApplication());
	}

	/** Writes one file into the storage folder. */
	public static void write(String aName, String aText) throws Exception {
		storage().mkdirs();
		Files.write(new File(storage(), aName).toPath(), aText.getBytes("UTF-8"));
	}

	/** Serves the given text at /aPath on 127.0.0.1 and returns its URL. */
	public static String serve(String aPath, String aText) throws Exception {
		com.sun.net.httpserver.HttpServer lServer = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		lServer.createContext("/" + aPath, aExchange -> {
			byte[] lBody = aText.getBytes("UTF-8");
			aExchange.sendResponseHeaders(200, lBody.length);
			aExchange.getResponseBody().write(lBody);
			aExchange.close();
		});
		lServer.start();
		return "http://127.0.0.1:" + lServer.getAddress().getPort() + "/" + aPath;
	}

	public static MainActivity start() {
		ASConfiguration.init(RuntimeEnvironment.getApplication());
		SERVICES.clear();
		bindable(de.renlalia.core.CoreService.class);
		bindable(de.renlalia.core.IKEAService.class);
		MainActivity lMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(2000);
		return lMain;
	}

	/**
	 * Ends the threads that run from the project's code (the app's, and a test's own), as the end of the app's process does;
	 * what they throw then goes nowhere.
	 */
	@SuppressWarnings("removal")
	public static void stop() {
		for (Map.Entry<Thread, StackTraceElement[]> lThread : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] lStack = lThread.getValue();
			int i = lStack.length - (lStack.length > 0 && lStack[lStack.length - 1].getClassName().equals("java.lang.Thread") ? 2 : 1);
			if (i >= 0 && lStack[i].getClassName().startsWith("de.renlalia.") && lThread.getKey() != Thread.currentThread()) {
				lThread.getKey().setUncaughtExceptionHandler((aThread, aException) -> {});
				lThread.getKey().stop();
			}
		}
	}

	/** Lets the app's threads and main looper run for the given time, creating the activities it starts. */
	public static void run(long aMillis) {
		long lEnd = System.currentTimeMillis() + aMillis;
		while (System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent lIntent;
			while ((lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (lIntent.getComponent() != null && ASActivity.class.getName().equals(lIntent.getComponent().getClassName()))
					Robolectric.buildActivity(ASActivity.class, lIntent).setup().visible();
			}
			while ((lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				service(lIntent).onStartCommand(lIntent, 0, 1);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs until the shown view's root has a control whose text contains the given text, at most 10 s. */
	public static boolean waitForText(String aText) {
		for (int i = 0; i < 50; i++) {
			if (ASApp.CurrentActivity != null && find(ASApp.CurrentActivity.getWindow().getDecorView(), aText) != null)
				return true;
			run(200);
		}
		return false;
	}

	public static TextView find(View aView, String aText) {
		if (aView instanceof TextView && ((TextView) aView).getText().toString().contains(aText))
			return (TextView) aView;
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				TextView lFound = find(((ViewGroup) aView).getChildAt(i), aText);
				if (lFound != null)
					return lFound;
			}
		return null;
	}

	public static String log(Activity aMain) {
		return ((TextView) aMain.findViewById(R.id.errorlog)).getText().toString();
	}
}
