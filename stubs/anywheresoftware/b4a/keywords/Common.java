// Replacement for the runtime library's keywords, with the message loop that resumable subs run on.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Common {
	public static final File File = new File();
	public static final Regex Regex = new Regex();
	public static final Object Null = null;
	public static final Locale stringLocale = Locale.ROOT;

	private interface Task {
		void run() throws Exception;
	}

	private static final LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<>();
	// Each waiting sub as { event, sender, sub, ba }; used on the loop's thread only.
	private static final java.util.List<Object[]> waiting = new ArrayList<>();
	private static boolean looping;

	public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> {
	}

	public static void LogDebug(String message) {
		System.out.println(message);
	}

	public static void LogImpl(String id, String message, int color) {
		System.out.println(message);
	}

	public static Map createMap(Object[] keysAndValues) {
		Map m = new Map();
		m.Initialize();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.Put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/**
	 * The format is ignored and the value printed as is, whereas B4X smart strings apply formats
	 * such as $1.2{x}$ to numbers.
	 */
	public static String SmartStringFormatter(String format, Object value) {
		return BA.ObjectToString(value);
	}

	public static String NumberFormat2(double number, int minInts, int maxFractions, int minFractions,
			boolean grouping) {
		java.text.NumberFormat f = java.text.NumberFormat.getInstance(Locale.ROOT);
		f.setMinimumIntegerDigits(minInts);
		f.setMaximumFractionDigits(maxFractions);
		f.setMinimumFractionDigits(minFractions);
		f.setGroupingUsed(grouping);
		return f.format(number);
	}

	public static char Chr(int code) {
		return (char) code;
	}

	public static List ArrayToList(Object[] array) {
		return AbsObjectWrapper.ConvertToWrapper(new List(), new ArrayList<>(Arrays.asList(array)));
	}

	public static String GetSystemProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static Exception LastException(BA ba) {
		return ba.getLastException();
	}

	// Runs queued work on this thread until StopMessageLoop; an exception out of it ends the loop.
	public static void StartMessageLoop(BA ba) throws InterruptedException {
		looping = true;
		while (looping) {
			Task task = queue.take();
			try {
				task.run();
			} catch (Exception e) {
				BA.printException(e, true);
				looping = false;
			}
		}
	}

	public static void StopMessageLoop(BA ba) {
		looping = false;
	}

	public static void WaitFor(String event, BA ba, BA.ResumableSub sub, Object sender) {
		if (sender instanceof AbsObjectWrapper) {
			sender = ((AbsObjectWrapper<?>) sender).getObject();
		}
		waiting.add(new Object[] { event.toLowerCase(), sender, sub, ba });
	}

	public static void ReturnFromResumableSub(BA.ResumableSub sub, Object value) {
		RaiseEventOnLoop(null, sub, "complete", new Object[] { value });
	}

	public static void Sleep(BA ba, BA.ResumableSub sub, int milliseconds) {
		CompletableFuture.delayedExecutor(milliseconds, TimeUnit.MILLISECONDS)
				.execute(() -> queue.add(() -> sub.resume(ba, null)));
	}

	// Queues an event from any thread. On the loop it resumes the sub that waits for it from that
	// sender, or else goes to ba's event sub.
	public static void RaiseEventOnLoop(BA ba, Object sender, String event, Object[] params) {
		queue.add(() -> {
			for (Object[] w : waiting) {
				// Senders match by identity, so a Wait For without a sender (null) only gets
				// events raised with a null sender, whereas in B4X it takes the event from any
				// sender.
				if (w[0].equals(event.toLowerCase()) && w[1] == sender) {
					waiting.remove(w);
					((BA.ResumableSub) w[2]).resume((BA) w[3], params);
					return;
				}
			}
			if (ba != null) {
				ba.raiseEvent(sender, event, params);
			}
		});
	}
}
