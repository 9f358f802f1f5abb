package unnamed;

/**
 * Where a fragment's view is placed.
 */
public interface FragmentContainer
{
}
