/*
 * Wraps a few platform calls and supplies the game clock. now returns real milliseconds when
 * useRealTime is set, and otherwise ticks times tickScale, so each tick call adds 100 at the
 * default scale.
 */
import java.io.PrintStream;

public final class SystemUtil {
	public static PrintStream out;
	public static long ticks;
	public static long tickScale;
	/* Flags */
	public static boolean useRealTime;

	static {
		SystemUtil.out = System.out;
		SystemUtil.ticks = 0L;
		SystemUtil.tickScale = 100L;
		SystemUtil.useRealTime = false;
	}

	public SystemUtil() {
		super();
	}

	public static long now() {
		if (SystemUtil.useRealTime) {
			return System.currentTimeMillis();
		}
		return SystemUtil.ticks * SystemUtil.tickScale;
	}

	public static void runGc() {
		System.gc();
	}

	public static void copyArray(Object src, int srcPos, Object dst,
			int dstPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	public static void yieldThread() {
		Thread.yield();
	}

	public static void tick() {
		++SystemUtil.ticks;
	}
}
