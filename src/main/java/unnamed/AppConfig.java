package unnamed;

/**
 * Process-wide flag that the activities set when their classes load.
 */
public class AppConfig {
	private static boolean enabled;

	public static void init(boolean flag) {
		enabled = flag;
	}
}
