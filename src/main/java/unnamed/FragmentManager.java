package unnamed;

/**
 * Manages an activity's fragments.
 */
public class FragmentManager
{
  /** Logs each fragment that FragmentState instantiates. */
  static boolean DEBUG = false;
}
