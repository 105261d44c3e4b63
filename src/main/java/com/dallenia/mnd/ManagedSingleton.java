/*
 * Keeps a process-wide registry of every constructed subclass instance, held through weak
 * references so being registered does not keep an instance alive; resetManagedSingletons calls
 * onReset on each live one and drops entries already collected.
 */
package com.dallenia.mnd;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ManagedSingleton
{
	private static final String LOGTAG = "MNDLOG_JAVA_MNGDSNGLTON";

	private static final List<WeakReference<ManagedSingleton>> MANAGED_SINGLETONS = new ArrayList<WeakReference<ManagedSingleton>>();

	protected ManagedSingleton()
	{
		synchronized (MANAGED_SINGLETONS) 
		{
			MANAGED_SINGLETONS.add(new WeakReference<ManagedSingleton>(this));
			Log.v(LOGTAG, "Adding new managed singleton: " + this.getClass());
		}
	}

	public static void resetManagedSingletons()
	{
		synchronized (MANAGED_SINGLETONS)
		{
			// An explicit iterator lets collected entries be removed during the walk without a
			// ConcurrentModificationException.
			Iterator<WeakReference<ManagedSingleton>> iter = MANAGED_SINGLETONS.iterator();
			while(iter.hasNext())
			{
				ManagedSingleton ms = iter.next().get();
				if(ms!=null)
				{
					Log.v(LOGTAG, "resetManagedSingletons(), resetting managed singleton: " + ms.getClass());
					ms.onReset();
				}
				else
				{
					Log.v(LOGTAG, "resetManagedSingletons(), entry is garbage collected, removing from list...");
					iter.remove();
				}
			}
		}
	}

	protected abstract void onReset();
}
