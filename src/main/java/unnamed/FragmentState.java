/*
 * Parcelable snapshot of a fragment's class, ids, tag, flags and arguments, used to save a
 * fragment and rebuild it later. The Fragment constructor copies these from a live fragment.
 * writeToParcel and the Parcel constructor move them through a Parcel in one fixed order.
 * instantiate builds a new Fragment from the class name and arguments on the first call, then
 * copies the saved fields onto it.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

final class FragmentState implements Parcelable
{
  /**
   * The Parcelable framework uses CREATOR to rebuild instances and arrays from a Parcel.
   */
  public static final Parcelable.Creator<FragmentState> CREATOR;
  final Bundle arguments;
  final String className;
  final int containerId;
  final boolean detached;
  Fragment fragment;
  final int fragmentId;
  final String fragmentTag;
  final boolean fromLayout;
  final boolean hidden;
  Bundle savedState;
  final int viewId;
  final boolean userVisible;
  
  static
  {
    CREATOR = new Parcelable.Creator<FragmentState>()
    {
      public FragmentState createFromParcel(Parcel parcel)
      {
        return new FragmentState(parcel);
      }
      
      public FragmentState[] newArray(int size)
      {
        return new FragmentState[size];
      }
    };
  }
  
  public FragmentState(Parcel parcel)
  {
    // Fields are read in exactly the order writeToParcel writes them; booleans arrive as ints,
    // where any nonzero value means true.
    this.className = parcel.readString();
    this.fragmentId = parcel.readInt();
    this.fromLayout = parcel.readInt() != 0;
    this.containerId = parcel.readInt();
    this.viewId = parcel.readInt();
    this.fragmentTag = parcel.readString();
    this.hidden = parcel.readInt() != 0;
    this.detached = parcel.readInt() != 0;
    // Both bundles are read without a class loader; instantiate sets the context's loader on them
    // before the fragment uses them.
    this.arguments = parcel.readBundle();
    this.userVisible = parcel.readInt() != 0;
    this.savedState = parcel.readBundle();
  }
  
  public FragmentState(Fragment source)
  {
    this.className = source.getClass().getName();
    this.fragmentId = source.mFragmentId;
    this.fromLayout = source.mFromLayout;
    this.containerId = source.mContainerId;
    this.viewId = source.mViewId;
    this.fragmentTag = source.mTag;
    this.hidden = source.mHidden;
    this.detached = source.mDetached;
    this.arguments = source.mArguments;
    // savedState and fragment are not set here and stay null until assigned.
    this.userVisible = source.mUserVisible;
  }
  
  public Fragment instantiate(FragmentHost host, FragmentFactory factory, Fragment parent, FragmentContainer container)
  {
    // Only the first call creates the fragment; later calls return the cached one and just update
    // its container.
    if (this.fragment == null)
    {
      Context context = host.getContext();
      if (this.arguments != null) {
        this.arguments.setClassLoader(context.getClassLoader());
      }
      // A supplied factory creates the fragment; with none, Fragment.instantiate does it from the
      // class name and arguments.
      if (factory != null) {
        this.fragment = factory.instantiate(context, this.className, this.arguments);
      } else {
        this.fragment = Fragment.instantiate(context, this.className, this.arguments);
      }
      if (this.savedState != null)
      {
        this.savedState.setClassLoader(context.getClassLoader());
        // The restored bundle is handed to the new fragment as its saved state.
        this.fragment.mSavedFragmentState = this.savedState;
      }
      this.fragment.setIndex(this.fragmentId, parent);
      this.fragment.mFromLayout = this.fromLayout;
      // mRestored marks the fragment as rebuilt from saved state rather than newly added.
      this.fragment.mRestored = true;
      this.fragment.mContainerId = this.containerId;
      this.fragment.mViewId = this.viewId;
      this.fragment.mTag = this.fragmentTag;
      this.fragment.mHidden = this.hidden;
      this.fragment.mDetached = this.detached;
      this.fragment.mUserVisible = this.userVisible;
      this.fragment.mFragmentManager = host.mFragmentManager;
      if (FragmentManager.DEBUG) {
        Log.v("FragmentManager", "Instantiated fragment " + this.fragment);
      }
    }
    // The container is set on every call, even when the cached fragment is returned.
    this.fragment.mContainer = container;
    return this.fragment;
  }
  
  @Override
  public int describeContents()
  {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.className);
    parcel.writeInt(this.fragmentId);
    // Booleans are written as 1 or 0 to match the nonzero checks in the Parcel constructor.
    parcel.writeInt(this.fromLayout ? 1 : 0);
    parcel.writeInt(this.containerId);
    parcel.writeInt(this.viewId);
    parcel.writeString(this.fragmentTag);
    parcel.writeInt(this.hidden ? 1 : 0);
    parcel.writeInt(this.detached ? 1 : 0);
    parcel.writeBundle(this.arguments);
    parcel.writeInt(this.userVisible ? 1 : 0);
    parcel.writeBundle(this.savedState);
  }
}
