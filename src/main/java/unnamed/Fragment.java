package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * A piece of an activity's screen, with the identity and flags that FragmentState saves and
 * restores.
 */
public class Fragment
{
  int mFragmentId;
  boolean mFromLayout;
  int mContainerId;
  int mViewId;
  String mTag;
  boolean mHidden;
  boolean mDetached;
  Bundle mArguments;
  boolean mUserVisible;
  Bundle mSavedFragmentState;
  boolean mRestored;
  FragmentManager mFragmentManager;
  FragmentContainer mContainer;
  
  /**
   * Gives the fragment its id within its parent, the activity when parent is null.
   */
  final void setIndex(int index, Fragment parent)
  {
    this.mFragmentId = index;
  }
  
  /**
   * Creates the named Fragment subclass through the context's class loader, with the given
   * arguments. The class needs a public constructor without parameters.
   */
  public static Fragment instantiate(Context context, String className, Bundle arguments)
  {
    try
    {
      Fragment fragment = (Fragment) Class.forName(className, true, context.getClassLoader())
          .getDeclaredConstructor().newInstance();
      if (arguments != null)
      {
        arguments.setClassLoader(fragment.getClass().getClassLoader());
        fragment.mArguments = arguments;
      }
      return fragment;
    }
    catch (ReflectiveOperationException e)
    {
      throw new RuntimeException("Unable to instantiate fragment " + className, e);
    }
  }
}
