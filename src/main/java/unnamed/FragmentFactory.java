package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * Creates fragments by class name; subclasses may build them another way.
 */
public class FragmentFactory
{
  public Fragment instantiate(Context context, String className, Bundle arguments)
  {
    return Fragment.instantiate(context, className, arguments);
  }
}
