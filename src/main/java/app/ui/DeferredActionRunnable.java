/*
 * Runs one deferred action on a target whose type depends on kind: dream mode on MainActivity, a
 * home-launcher switch, or a flag update on a J.D_2 target.
 */
package app.ui;

import android.os.Handler;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

public final class DeferredActionRunnable implements Runnable
{
	public final int kind;
	public final Object target;
	public final boolean flag;

	public DeferredActionRunnable(Object target, boolean flag, int kind)
	{
		this.kind = kind;
		this.target = target;
		this.flag = flag;
	}

	@Override public final void run()
	{
		final boolean b=flag;final Object target=this.target;
		switch(kind)
		{
			case 0:
			{
				// Kind 0 needs a MainActivity target and passes the flag straight to
				// setDreamsEnabled.
				final int columnCount=MainActivity.columnCount;((MainActivity)target).setDreamsEnabled(b);return;
			}
			case 1:
			{
				// With flag false, the app first takes over home and reports original_enabled.
				// With flag true, it reports restored or failed depending on restoreHomeLauncher.
				// Any Throwable switches the message to original_needs_adb and also posts
				// MainActionRunner kind 16. The chosen message is then always posted through
				// CommandRunnable2 kind 6.
				final MainActivity act=(MainActivity)target;final Handler h=act.handler;String msg;try{if(!b)TvHelpers.takeOverHome(act);msg=b?act.getString(TvHelpers.restoreHomeLauncher(act)?R.string.original_home_restored:R.string.original_home_failed):act.getString(R.string.original_enabled);}catch(Throwable t){msg=act.getString(R.string.original_needs_adb);h.post(new MainActionRunner(act,16));}final String fm=msg;h.post(new CommandRunnable2(6,act,fm));return;
			}
			default:
			{
				// only notify listeners when the flag actually changes
				final J.D_2 p=(J.D_2)target;{final int sdk=q.v_2.a;final u.B_2 t=p.b.a;if(t.U!=b){t.U=b;final IntBoolSetting event=new IntBoolSetting(17,b);t.l.e(23,event);}}return;
			}
		}
	}
}
