package unnamed;

import android.content.Context;

/**
 * What hosts the fragments: their context and their manager.
 */
public class FragmentHost
{
  private final Context mContext;
  FragmentManager mFragmentManager;
  
  public FragmentHost(Context context, FragmentManager fragmentManager)
  {
    this.mContext = context;
    this.mFragmentManager = fragmentManager;
  }
  
  public Context getContext()
  {
    return mContext;
  }
}
