/*
 * Shows the state of the embedded player on its activity: a playing status with elapsed time, or
 * an error. position holds seconds for kind 0 and an error code for any other kind.
 */
package app.ui;

import com.dorravio.home.YoutubeEmbedActivity;

public final class PlaybackStatusUpdater implements Runnable
{
	public final int kind;
	public final YoutubeEmbedBridge host;
	public final int position;

	public PlaybackStatusUpdater(YoutubeEmbedBridge host, int position, int kind)
	{
		this.kind = kind;
		this.host = host;
		this.position = position;
	}

	@Override public final void run()
	{
		switch(kind)
		{
			case 0:
			{
				// Sets loaded before the text is touched, so it happens even when loadingText is
				// null. For example, 125 seconds shows "Playing · 2:05", and 0 shows just
				// "Playing".
				YoutubeEmbedBridge b=host;final int s=position;b.activity.loaded=true;{final android.widget.TextView ld=b.activity.loadingText;if(ld!=null)ld.setText(s>0?"Playing · "+s/60+":"+String.format(java.util.Locale.ROOT,"%02d",s%60):"Playing");}return;
			}
			default:
			{
				// negative and listed codes go to the activity; others are only shown
				final YoutubeEmbedActivity act=host.activity;final int code=position;if(code<0||code==101||code==150||code==153||code==152||code==5||code==2||code==100)act.onPlayerError(code);else{final android.widget.TextView ld=act.loadingText;if(ld!=null)ld.setText("Player error "+code);}return;
			}
		}
	}
}
