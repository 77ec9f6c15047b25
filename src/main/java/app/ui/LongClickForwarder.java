/*
 * Passes a long press on one view to the target label. Every mode returns
 * target.performLongClick(), so the handled flag comes from the target.
 */
package app.ui;

public final class LongClickForwarder implements android.view.View.OnLongClickListener
{
	public final int mode;
	public final FramedLabel target;

	public LongClickForwarder(FramedLabel target, int mode)
	{
		this.mode = mode;
		this.target = target;
	}

	@Override public final boolean onLongClick(android.view.View v)
	{
		switch(mode)
		{
			case 0:return target.performLongClick();
			case 1:
				return target.performLongClick();
			default:
				return target.performLongClick();
		}
	}
}
