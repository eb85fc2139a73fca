package com.brisato.install.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records what the listeners hear as "taskId:state", and waits on the main looper. */
public class Recorder implements OnNetworkTaskListener, OnDownloadTaskListener {
	public final List<String> events = new ArrayList<String>();
	public final List<NetworkTask> tasks = new ArrayList<NetworkTask>();

	@Override
	public void onNetworkTaskStateChanged(int taskID, String oldToken, int state, NetworkTask nt) {
		events.add(taskID + ":" + state);
		tasks.add(nt);
	}

	@Override
	public void onDownloadTaskStateChanged(int taskID, int state, long copySize, int percent,
			DownloadFileTask dt) {
		events.add(taskID + ":" + state);
		tasks.add(dt);
	}

	/** The first recorded task with this taskId and state, after waiting for it. */
	public NetworkTask await(int taskId, int state) {
		String event = taskId + ":" + state;
		until(() -> events.contains(event));
		return tasks.get(events.indexOf(event));
	}

	/** Idles the main looper until the condition holds; fails after 30 seconds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Idles the main looper for a while, so that late events can arrive. */
	public static void settle() {
		long end = System.currentTimeMillis() + 500;
		until(() -> System.currentTimeMillis() > end);
	}
}
